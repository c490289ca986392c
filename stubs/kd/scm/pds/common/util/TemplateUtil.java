// Stand-in for the shared sourcing module's component templates. A bill's component is a row of
// the entity named by its component key, with parentid (the bill id), pentitykey (the bill's
// entity) and entitykey (the component key).
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;


public class TemplateUtil {

    /** The component of the bill of that entity, or null. */
    public static DynamicObject getComponentData(Object billId, String pentityKey, String compKey) {
        QFilter filter = new QFilter("parentid", "=", PdsCommonUtils.object2Long(billId));
        filter.and("pentitykey", "=", pentityKey);
        filter.and("entitykey", "=", compKey);
        return BusinessDataServiceHelper.loadSingle(compKey, "", filter.toArray());
    }

    /** The component of that key of the bill, whatever its entity. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        return BusinessDataServiceHelper.loadSingle(compKey, "", getComponentQfilter(billId, compKey).toArray());
    }

    public static QFilter getComponentQfilter(Object billId, String compKey) {
        QFilter filter = new QFilter("parentid", "=", PdsCommonUtils.object2Long(billId));
        filter.and("entitykey", "=", compKey);
        return filter;
    }

    public static QFilter getComponentQfilter(Object billId, String pentityKey, String compKey) {
        return getComponentQfilter(billId, compKey).and("pentitykey", "=", pentityKey);
    }

    /** The component of that key of the bill row. */
    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        return getComponentData(billObj.getPkValue(), billObj.getDataEntityType().getName(), compKey);
    }

    /**
     * The component keys (tmp_bizobject) of the template entries of the bill's own template, in
     * order; of every template when isAllTemplate is set, or when the bill has no template.
     */
    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj, boolean isAllTemplate) {
        long templateId = billObj.getLong("template.id");
        List<String> compKeys = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("tplentry")) {
            String compKey = row.getString("tmp_bizobject");
            boolean isOwnTemplate = templateId == 0L || row.getLong("tmp_template.id") == templateId;
            if (!compKey.isEmpty() && (isAllTemplate || isOwnTemplate) && !compKeys.contains(compKey)) {
                compKeys.add(compKey);
            }
        }
        return compKeys;
    }

    public static List<String> getCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, false);
    }

    public static List<String> getAllCompKeyListByTplEntry(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, true);
    }

    public static List<String> getCompKeyList(DynamicObject billObj) {
        return getCompKeyListByTplEntry(billObj, false);
    }

    /** The ids of the bill's stored components. */
    public static List<Long> getCompIdList(DynamicObject billObj) {
        List<Long> ids = new ArrayList<>();
        for (String compKey : getCompKeyList(billObj)) {
            DynamicObject compObj = getCompData(billObj, compKey);
            if (compObj != null) {
                ids.add(PdsCommonUtils.object2Long(compObj.getPkValue()));
            }
        }
        return ids;
    }

    /** The keys of the purchase-list components. */
    public static Set<String> getPurListCompKeySet() {
        return PdsCommonUtils.buildSet("src_purlist_stand", "src_purlist_item", "src_purlist_tiered", "src_list_sell",
                "src_list_direct", "src_list_compare_net");
    }

    /** Adds to the negotiation bill the template entries of the source that it lacks; whether it added any. */
    public static boolean createNegTplEntryData(DynamicObject sourceObj, DynamicObject targetObj, Set<String> compKeys,
                                                boolean isOnlyCompKeys) {
        return copyTplEntries(sourceObj, targetObj, isOnlyCompKeys ? compKeys : null);
    }

    /** The same for a bill made from the source; only the entries of the given components when set. */
    public static void createTplEntryData(DynamicObject sourceObj, DynamicObject targetObj, boolean isAllTemplate,
                                          Set<String> compKeys) {
        copyTplEntries(sourceObj, targetObj, isAllTemplate ? null : compKeys);
    }

    private static boolean copyTplEntries(DynamicObject sourceObj, DynamicObject targetObj, Set<String> compKeys) {
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("tplentry");
        List<String> held = getAllCompKeyListByTplEntry(targetObj);
        boolean isChanged = false;
        for (DynamicObject row : sourceObj.getDynamicObjectCollection("tplentry")) {
            String compKey = row.getString("tmp_bizobject");
            if (!held.contains(compKey) && (compKeys == null || compKeys.contains(compKey))) {
                targetRows.add((DynamicObject) OrmUtils.clone(row, false, true));
                isChanged = true;
            }
        }
        return isChanged;
    }

    /** The component data of the bill whose parent entity is one of those given. */
    public static QFilter getComponentQfilter(Object billId, Set<String> pentityKeys, String compKey) {
        return getComponentQfilter(billId, compKey).and("pentitykey", "in", pentityKeys);
    }

    /** The component keys (compentry bizobject) of a template (pds_tplconfig), in order; none for null. */
    public static List<String> getCompKeyListByTemplate(DynamicObject template) {
        List<String> compKeys = new ArrayList<>();
        DynamicObject templateObj = template == null ? null
                : BusinessDataServiceHelper.loadSingle(template.getPkValue(), "pds_tplconfig");
        if (templateObj != null) {
            for (DynamicObject row : templateObj.getDynamicObjectCollection("compentry")) {
                if (!row.getString("bizobject").isEmpty() && !compKeys.contains(row.getString("bizobject"))) {
                    compKeys.add(row.getString("bizobject"));
                }
            }
        }
        return compKeys;
    }

    /** Gives the new bill the template and the template entries of the source bill. */
    public static void createTplEntryData(DynamicObject sourceObj, DynamicObject targetObj) {
        targetObj.set("template", sourceObj.get("template"));
        DynamicObjectCollection targetRows = targetObj.getDynamicObjectCollection("tplentry");
        for (DynamicObject row : sourceObj.getDynamicObjectCollection("tplentry")) {
            DynamicObject newRow = targetRows.addNew();
            newRow.set("tmp_template", row.get("tmp_template"));
            newRow.set("tmp_component", row.get("tmp_component"));
            newRow.set("tmp_bizobject", row.get("tmp_bizobject"));
        }
    }

    /** The component keys of the templates of a flow's nodes (pds_flowconfig entrynode, subentrynode), each once. */
    public static List<String> getAllCompKeysFromFlow(long flowId) {
        List<String> compKeys = new ArrayList<>();
        DynamicObject flowObj = flowId == 0L ? null : BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig");
        if (flowObj == null) {
            return compKeys;
        }
        List<DynamicObject> templates = new ArrayList<>();
        for (DynamicObject node : flowObj.getDynamicObjectCollection("entrynode")) {
            templates.add(node.getDynamicObject("template"));
            for (DynamicObject subNode : node.getDynamicObjectCollection("subentrynode")) {
                templates.add(subNode.getDynamicObject("subtemplate"));
            }
        }
        for (DynamicObject template : templates) {
            for (String compKey : getCompKeyListByTemplate(template)) {
                if (!compKeys.contains(compKey)) {
                    compKeys.add(compKey);
                }
            }
        }
        return compKeys;
    }

    /** A new, unsaved component of that key for the bill. */
    public static DynamicObject createCompData(String pentityKey, long billId, String compKey) {
        return ComponentUtils.createCompData(pentityKey, billId, compKey);
    }
}
