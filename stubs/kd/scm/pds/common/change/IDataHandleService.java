// Stand-in for the shared sourcing module's change framework: a change handler (a pds_chghandler row
// names its class in plugin), with the helpers that handlers call.
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface IDataHandleService extends Serializable {

    HandleResult handle(HandleEvent handleEvent);

    /** The change bill's project, loaded whole as a row of the entity given, or null. */
    default DynamicObject getProjectObj(HandleEvent handleEvent, String entityName) {
        long projectId = handleEvent.getObj().getLong("project.id");
        return projectId == 0L ? null : BusinessDataServiceHelper.loadSingle(projectId, entityName);
    }
}
