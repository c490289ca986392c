// Stand-in for the shared sourcing module's change framework: what a validator's or handler's result
// holds, success (until it is said otherwise) and a message.
package kd.scm.pds.common.change;

abstract class ChangeResult {

    private boolean success = true;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
