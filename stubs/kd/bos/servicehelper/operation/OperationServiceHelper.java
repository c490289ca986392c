// Stand-in for the host platform's operation service: save, submit (billstatus B), audit (C),
// unaudit (A) and delete change the stored rows; other operation keys succeed and change nothing.
// A bill that keeps its status in "status" instead of billstatus gets it there.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    /** Operation keys run through the stand-in, latest last; a test may read and clear them. */
    public static final List<String> EXECUTED = new ArrayList<>();

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        synchronized (EXECUTED) {
            EXECUTED.add(operationKey + "|" + entityNumber);
        }
        for (DynamicObject row : dataEntities) {
            String status = statusOf(operationKey);
            if ("delete".equals(operationKey)) {
                DataStore.delete(entityNumber, row.getPkValue());
            } else if (status != null || "save".equals(operationKey)) {
                if (status != null) {
                    row.set(isStatusField(row) ? "status" : "billstatus", status);
                }
                DataStore.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject stored = DataStore.stored(entityNumber, id);
            if (stored != null) {
                rows.add(DataStore.copyOf(stored));
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    /** A bill that keeps its status in "status" (and has no billstatus), as the expert bills do. */
    private static boolean isStatusField(DynamicObject row) {
        return row.containsProperty("status") && !row.containsProperty("billstatus");
    }

    private static String statusOf(String operationKey) {
        switch (operationKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unaudit":
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }
}
