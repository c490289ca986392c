// Stand-in for the shared sourcing module's change framework: runs the handlers of a change bill's
// handleentry rows (handler -> pds_chghandler.plugin) in row order on one event, whose parameters
// pass along the chain; a failed handler ends the run and is the result, else a success with the
// handlers' messages, one a line.
package kd.scm.pds.common.change;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataHandleFactory extends ChangeFactory {

    public DataHandleFactory(DynamicObject billObj, Map<String, Object> params) {
        super(billObj, params);
    }

    public HandleResult doHandle() {
        HandleEvent event = new HandleEvent(billObj, params);
        List<IDataHandleService> handlers = instances("handleentry", "handler", "pds_chghandler");
        StringBuilder messages = new StringBuilder();
        for (IDataHandleService handler : handlers) {
            HandleResult result = handler.handle(event);
            if (result == null) {
                continue;
            }
            if (!result.isSuccess()) {
                return result;
            }
            if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                messages.append(messages.length() == 0 ? "" : "\n").append(result.getMessage());
            }
        }
        HandleResult result = new HandleResult();
        result.setMessage(messages.toString());
        return result;
    }
}
