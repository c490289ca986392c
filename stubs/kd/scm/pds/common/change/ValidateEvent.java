// Stand-in for the shared sourcing module's change framework: what a change validator is given, the
// change bill and the caller's parameters (the bill's unsaved component data by component key, and
// "opkey").
package kd.scm.pds.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidateEvent {

    private final DynamicObject obj;

    private final Map<String, Object> params;

    public ValidateEvent(DynamicObject obj, Map<String, Object> params) {
        this.obj = obj;
        this.params = params == null ? new HashMap<>() : params;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
