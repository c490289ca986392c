// Stand-in for the shared sourcing module's change framework: runs the validators of a change bill's
// validateentry rows (condition -> pds_chgcondition.plugin) in row order on one event; the first
// failure is the result, else a success.
package kd.scm.pds.common.change;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataValidateFactory extends ChangeFactory {

    public DataValidateFactory(DynamicObject billObj, Map<String, Object> params) {
        super(billObj, params);
    }

    public ValidateResult doValidate() {
        ValidateEvent event = new ValidateEvent(billObj, params);
        List<IDataValidateService> validators = instances("validateentry", "condition", "pds_chgcondition");
        for (IDataValidateService validator : validators) {
            ValidateResult result = validator.validate(event);
            if (result != null && !result.isSuccess()) {
                return result;
            }
        }
        return new ValidateResult();
    }
}
