// Stand-in for the host platform's form page states.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
