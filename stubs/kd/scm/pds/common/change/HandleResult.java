// Stand-in for the shared sourcing module's change framework: a handler's outcome (success unless it
// says otherwise) and its message.
package kd.scm.pds.common.change;

public class HandleResult extends ChangeResult {
}
