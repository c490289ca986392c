// Stand-in for the shared sourcing module's change framework: what a change validator or handler is
// given, the change bill and the caller's parameters (an empty map when none).
package kd.scm.pds.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

abstract class ChangeEvent {

    private final DynamicObject obj;

    private final Map<String, Object> params;

    protected ChangeEvent(DynamicObject obj, Map<String, Object> params) {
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
