// Stand-in for the host platform's operation service: save, submit (billstatus B), audit (C),
// unaudit (A) and delete change the stored rows; other operation keys succeed and change nothing.
// A bill that keeps its status in "status" instead of billstatus gets it there. Auditing a change
// bill first runs its change, as the bill's own operation does on the host; a refused or failed
// change leaves the bill as it was.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.src.common.change.SrcDataChangeBuilder;

public class OperationServiceHelper {

    /** Operation keys run through the stand-in, latest last; a test may read and clear them. */
    public static final List<String> EXECUTED = new ArrayList<>();

    /** The change bills, whose audit runs their change. */
    private static final Set<String> CHANGE_BILLS = new HashSet<>(Arrays.asList("src_bidchange", "tnd_bidchange"));

    /**
     * The platform runs an operation's own checks and plugins before it changes a bill. Here the
     * only check is the one a change bill's audit makes. Any other row passes whatever its status:
     * for example, auditing a row still at A sets it to C and saves it.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        synchronized (EXECUTED) {
            EXECUTED.add(operationKey + "|" + entityNumber);
        }
        for (DynamicObject row : dataEntities) {
            if ("audit".equals(operationKey) && CHANGE_BILLS.contains(entityNumber)) {
                String refusal = runChange(row);
                if (refusal != null) {
                    result.setSuccess(false);
                    result.setMessage(refusal);
                    continue;
                }
            }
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

    /** Runs the change bill's validators, then its handlers; the message of a refusal or failure, else null. */
    private static String runChange(DynamicObject bill) {
        Map<String, Object> params = new HashMap<>();
        params.put("opkey", "audit");
        DataChangeResult change = new SrcDataChangeBuilder(new DataValidateFactory(bill, params),
                new DataHandleFactory(bill, params)).execute();
        if (!change.getValidateResult().isSuccess()) {
            return change.getValidateResult().getMessage();
        }
        return change.getHandleResult().isSuccess() ? null : change.getHandleResult().getMessage();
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
