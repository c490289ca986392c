// Stand-in for the shared sourcing module's change framework: a validator's verdict (success until
// a check fails), its message, and the source bill and change component that the checks read.
package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidateResult extends ChangeResult {

    private DynamicObject projectObj;

    private DynamicObject chgCompObj;

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getChgCompObj() {
        return chgCompObj;
    }

    public void setChgCompObj(DynamicObject chgCompObj) {
        this.chgCompObj = chgCompObj;
    }
}
