// Stand-in for the host platform's push report on one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
