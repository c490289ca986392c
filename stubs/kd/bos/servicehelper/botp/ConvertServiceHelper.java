// Stand-in for the host platform's bill-push (convert) service. It builds the target rows from the
// selected source rows by the rule's field map (ConvertRuleElement). A source field of an entry of
// the source ("entry.field") makes each row of that entry a unit, else each source row is one.
// Units whose target head values agree go into one target row, each adding a row to the target's
// entries, which records its source (linksourceentity, linksourceid, linksourceentryid). Targets
// get ids; they are saved only when the arguments ask for it.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        // Only the first stored rule that matches the rule id, or the first rule when no id is
        // given, is used, and only its field map is read. The platform also applies a rule's data
        // conditions and its settings for splitting and merging target bills; none of these are
        // applied here.
        ConvertRuleElement rule = findRule(args);
        if (rule == null) {
            return fail(result, "No convert rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber() + ".");
        }
        Map<List<Object>, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(),
                    args.getSourceEntityNumber());
            if (head == null) {
                result.getBillReports().add(new SourceBillReport(
                        "The source row " + selected.getPrimaryKeyValue() + " does not exist."));
                continue;
            }
            for (DynamicObject unit : units(head, rule, selected.getEntryPrimaryKeyValue())) {
                convert(args.getTargetEntityNumber(), rule, head, unit == head ? null : unit, targets);
            }
        }
        if (targets.isEmpty()) {
            return fail(result, "No source row was pushed.");
        }
        result.getTargets().addAll(targets.values());
        if (args.isAutoSave()) {
            SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
        }
        return result;
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static ConvertRuleElement findRule(PushArgs args) {
        for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(),
                args.getTargetEntityNumber())) {
            if (args.getRuleId() == null || args.getRuleId().equals(rule.getId())) {
                return rule;
            }
        }
        return null;
    }

    /** The rows of the source entry that the map reads (only the selected one if given), else the head. */
    private static List<DynamicObject> units(DynamicObject head, ConvertRuleElement rule, Object entryId) {
        String entryKey = sourceEntryKey(head, rule);
        List<DynamicObject> units = new ArrayList<>();
        if (entryKey == null) {
            units.add(head);
            return units;
        }
        for (DynamicObject row : head.getDynamicObjectCollection(entryKey)) {
            if (entryId == null || String.valueOf(entryId).equals(String.valueOf(row.getPkValue()))) {
                units.add(row);
            }
        }
        return units;
    }

    private static String sourceEntryKey(DynamicObject head, ConvertRuleElement rule) {
        for (String[] pair : rule.getFieldMap()) {
            int dot = pair[0].indexOf('.');
            if (dot > 0 && head.get(pair[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return pair[0].substring(0, dot);
            }
        }
        return null;
    }

    private static void convert(String targetEntity, ConvertRuleElement rule, DynamicObject head, DynamicObject row,
                                Map<List<Object>, DynamicObject> targets) {
        String entryKey = row == null ? null : sourceEntryKey(head, rule);
        List<Object> key = new ArrayList<>();
        for (String[] pair : rule.getFieldMap()) {
            if (pair[1].indexOf('.') < 0) {
                key.add(plain(read(head, row, entryKey, pair[0])));
            }
        }
        DynamicObject target = targets.get(key);
        if (target == null) {
            target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            target.set("id", DataStore.newId());
            for (String[] pair : rule.getFieldMap()) {
                if (pair[1].indexOf('.') < 0) {
                    target.set(pair[1], read(head, row, entryKey, pair[0]));
                }
            }
            targets.put(key, target);
        }
        Map<String, DynamicObject> targetRows = new LinkedHashMap<>();
        for (String[] pair : rule.getFieldMap()) {
            int dot = pair[1].indexOf('.');
            if (dot < 0) {
                continue;
            }
            String targetEntry = pair[1].substring(0, dot);
            DynamicObject targetRow = targetRows.get(targetEntry);
            if (targetRow == null) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(targetEntry);
                targetRow = rows.addNew();
                targetRow.set("linksourceentity", head.getDataEntityType().getName());
                targetRow.set("linksourceid", head.getPkValue());
                targetRow.set("linksourceentryid", row == null ? 0L : row.getPkValue());
                targetRows.put(targetEntry, targetRow);
            }
            targetRow.set(pair[1].substring(dot + 1), read(head, row, entryKey, pair[0]));
        }
    }

    private static Object read(DynamicObject head, DynamicObject row, String entryKey, String field) {
        if (row != null && field.startsWith(entryKey + ".")) {
            return row.get(field.substring(entryKey.length() + 1));
        }
        return head.get(field);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
