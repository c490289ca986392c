// Stand-in for the shared sourcing module's scheduled-task context: the scheduler hands one to
// each run; the tasks of this project read nothing from it.
package kd.scm.pds.common.task;

public class PdsAutoTaskContext {
}
