// Stand-in for the shared sourcing module's change framework: what a change handler is given, the
// saved change bill and one parameter map shared along the chain of handlers.
package kd.scm.pds.common.change;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleEvent extends ChangeEvent {

    public HandleEvent(DynamicObject obj, Map<String, Object> params) {
        super(obj, params);
    }
}
