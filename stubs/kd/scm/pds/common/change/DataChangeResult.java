// Stand-in for the shared sourcing module's change framework: the outcome of a change run, the
// validation result and, when the handlers ran, their result.
package kd.scm.pds.common.change;

public class DataChangeResult {

    private ValidateResult validateResult;

    private HandleResult handleResult;

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public HandleResult getHandleResult() {
        return handleResult;
    }

    public void setHandleResult(HandleResult handleResult) {
        this.handleResult = handleResult;
    }
}
