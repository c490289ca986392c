// Stand-in for the shared sourcing module's tender-bill audit context: the bill, the operation and
// the caller's parameters.
package kd.scm.pds.common.tndaudit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TndBillAuditContext {

    private DynamicObject billObj;

    private String operationKey;

    private final Map<String, Object> paramMap = new HashMap<>();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
