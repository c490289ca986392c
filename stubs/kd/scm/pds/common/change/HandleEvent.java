// Stand-in for the shared sourcing module's change framework: what a change handler is given, the
// saved change bill and one parameter map shared along the chain of handlers.
package kd.scm.pds.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleEvent {

    private final DynamicObject obj;

    private final Map<String, Object> params;

    public HandleEvent(DynamicObject obj, Map<String, Object> params) {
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
