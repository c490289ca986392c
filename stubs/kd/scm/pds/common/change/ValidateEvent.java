// Stand-in for the shared sourcing module's change framework: what a change validator is given, the
// change bill and the caller's parameters (the bill's unsaved component data by component key, and
// "opkey").
package kd.scm.pds.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidateEvent extends ChangeEvent {

    public ValidateEvent(DynamicObject obj, Map<String, Object> params) {
        super(obj, params);
    }
}
