// Stand-in for the shared sourcing module's scheduled task: the scheduler calls execute on each run.
package kd.scm.pds.common.task;

import java.io.Serializable;

public interface IPdsAutoTaskExecutor extends Serializable {

    void execute(PdsAutoTaskContext taskContext);
}
