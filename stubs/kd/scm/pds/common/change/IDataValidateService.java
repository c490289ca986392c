// Stand-in for the shared sourcing module's change framework: a change validator (a pds_chgcondition
// row names its class in plugin), with the helpers that validators call.
package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.TemplateUtil;

public interface IDataValidateService extends Serializable {

    ValidateResult validate(ValidateEvent validateEvent);

    /** Marks the result failed with the message and hands it back. */
    default ValidateResult getUnSuccedResult(ValidateResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    /** The change component of that key: the caller's unsaved data, else the bill's saved component. */
    default DynamicObject getCompObj(ValidateEvent validateEvent, String compKey) {
        Object compObj = validateEvent.getParams().get(compKey);
        if (compObj instanceof DynamicObject) {
            return (DynamicObject) compObj;
        }
        return TemplateUtil.getCompData(validateEvent.getObj(), compKey);
    }
}
