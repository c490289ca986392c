// Stand-in for the host platform's bill-push service. With no conversion rule, each selected source
// bill gives one target bill: its head fields and its selected entry rows are copied under the same
// names (id, billno and billstatus left out), and the target is saved when the arguments ask for it.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "billno", "billstatus");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(),
                    args.getSourceEntityNumber());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("no source bill " + selected.getPrimaryKeyValue());
                return result;
            }
            DynamicObject target = targets.computeIfAbsent(source.getPkValue(), id -> newTarget(source, args));
            String entryKey = selected.getEntryEntityKey();
            if (entryKey != null && selected.getEntryPrimaryKeyValue() != null) {
                for (DynamicObject row : source.getDynamicObjectCollection(entryKey)) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                        copy(row, target.getDynamicObjectCollection(entryKey).addNew());
                    }
                }
            }
        }
        result.getTargets().addAll(targets.values());
        if (args.isAutoSave() && !targets.isEmpty()) {
            SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
        }
        return result;
    }

    private static DynamicObject newTarget(DynamicObject source, PushArgs args) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
        copy(source, target);
        return target;
    }

    private static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            if (!NOT_COPIED.contains(value.getKey()) && !"seq".equals(value.getKey())
                    && !(value.getValue() instanceof DynamicObjectCollection)) {
                target.set(value.getKey(), value.getValue());
            }
        }
    }
}
