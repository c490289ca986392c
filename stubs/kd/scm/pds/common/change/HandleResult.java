// Stand-in for the shared sourcing module's change framework: a handler's outcome (success unless it
// says otherwise) and its message.
package kd.scm.pds.common.change;

public class HandleResult {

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
