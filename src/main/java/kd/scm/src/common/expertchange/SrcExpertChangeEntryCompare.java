/*
 * Builds the list of differences between an expert's entries and the change bill's entries and
 * leaves it in the context's attach list. compareEntryDataDiff walks the entry keys, and
 * compareEntryRows matches rows by their stored id. Field comparison is delegated to
 * SrcExpertChangeUtils, which reads the two rows through the context's source and target objects.
 * That shared use is why those objects are swapped for every row and restored afterwards.
 */
package kd.scm.src.common.expertchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 专家信息变更——单据体比较
 */
public class SrcExpertChangeEntryCompare implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        compareEntryDataDiff(context);
    }

    /**
     * Compares each entry of the context's entry keys ("entry|name") between the source object
     * (the expert) and the target object (the change bill).
     */
    public void compareEntryDataDiff(ExtPluginContext context) {
        DynamicObject oldObj = context.getSourceObj();
        DynamicObject newObj = context.getTargetObj();
        List<Map<String, Object>> changeList = new ArrayList<>();
        for (String entryKeyName : context.getEntryKeys()) {
            // Splits on a literal pipe. A plain key such as "a" serves as both the entry key and
            // the display name, while "a|b" uses "a" for the key and "b" for the name.
            String[] keyName = entryKeyName.split("\\|");
            compareEntryRows(context, keyName[0], keyName.length > 1 ? keyName[1] : keyName[0],
                    oldObj.getDynamicObjectCollection(keyName[0]), newObj.getDynamicObjectCollection(keyName[0]), changeList);
        }
        // The row comparisons moved the compared objects; the bills are put back.
        context.setSourceObj(oldObj);
        context.setTargetObj(newObj);
        context.setAttachList(changeList);
    }

    /**
     * A change bill row holds the id of its expert row in "<entry>_entryid". A row without one was
     * added (changetype 1), an expert row that no change bill row holds was deleted (2), and each
     * changed field of a kept row is a change (3) with fieldid "entry|field".
     */
    protected void compareEntryRows(ExtPluginContext context, String entryKey, String entryName, DynamicObjectCollection oldRows,
                                    DynamicObjectCollection newRows, List<Map<String, Object>> changeList) {
        // For example, for the entry key "a", the change row's link to its expert row is the field
        // "a_entryid".
        String entryIdField = entryKey + "_entryid";
        Map<Long, DynamicObject> oldRowMap = new HashMap<>(oldRows.size());
        for (DynamicObject oldRow : oldRows) {
            oldRowMap.put(oldRow.getLong("id"), oldRow);
        }
        Set<Long> keptIds = new HashSet<>(newRows.size());
        for (int i = 0; i < newRows.size(); i++) {
            DynamicObject newRow = newRows.get(i);
            // A change row whose link matches no expert row id is reported as added, and its
            // fields are not compared.
            DynamicObject oldRow = oldRowMap.get(newRow.getLong(entryIdField));
            if (null == oldRow) {
                // The index is the 1-based position of the row in the change bill's entry.
                changeList.add(getRowChange(entryKey, i + 1, "1"));
                continue;
            }
            keptIds.add(oldRow.getLong("id"));
            // compareFieldValueDiff reads the pair of rows from the context, so the source and
            // target must point at the current rows before any field is compared.
            context.setSourceObj(oldRow);
            context.setTargetObj(newRow);
            List<String> properties = SrcExpertChangeUtils.getEntryProperties(newRow);
            // The link field is taken out of the list so that it is never reported as a field
            // change.
            properties.remove(entryIdField);
            for (String property : properties) {
                Map<String, Object> changeMap = SrcExpertChangeUtils.compareFieldValueDiff(context, property);
                if (null != changeMap) {
                    changeMap.put("fieldid", entryKey + "|" + property);
                    changeMap.put("entityname", entryName);
                    changeMap.put("index", i + 1);
                    changeMap.put("changetype", "3");
                    changeList.add(changeMap);
                }
            }
        }
        // Deleted rows are reported after all additions and changes of this entry, with their
        // 1-based position in the expert's entry.
        for (int i = 0; i < oldRows.size(); i++) {
            if (!keptIds.contains(oldRows.get(i).getLong("id"))) {
                changeList.add(getRowChange(entryKey, i + 1, "2"));
            }
        }
    }

    /**
     * Row-level changes carry only fieldid, index and changetype, with no entityname, unlike field
     * changes.
     */
    private Map<String, Object> getRowChange(String entryKey, int index, String changeType) {
        Map<String, Object> changeMap = new HashMap<>(4);
        changeMap.put("fieldid", entryKey);
        changeMap.put("index", index);
        changeMap.put("changetype", changeType);
        return changeMap;
    }
}
