// Stand-in for the shared sourcing module's validation context: the bill, the operation and the
// outcome the validators leave.
package kd.scm.pds.common.validator;

import kd.bos.dataentity.entity.DynamicObject;

public class SrcValidatorData {

    private DynamicObject billObj;

    private String operationKey;

    private boolean succed = true;

    private String message = "";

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

    /** The operation key, under the name the validators read. */
    public String getOperation() {
        return operationKey;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
