// Stand-in for the shared sourcing module's operation validation: runs the validators registered
// under "<entity>_<operation>_ISrcValidator" and gives the messages of those that fail.
package kd.scm.pds.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class SrcCommonValidatorHelper {

    public static List<String> validate(DynamicObject billObj, String entityName, String operationKey, IFormView view,
                                        Map<String, Object> paramMap) {
        List<String> messages = new ArrayList<>();
        List<ISrcValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                entityName + "_" + operationKey + "_ISrcValidator", null);
        for (ISrcValidator validator : validators) {
            SrcValidatorData context = new SrcValidatorData();
            context.setBillObj(billObj);
            context.setOperationKey(operationKey);
            validator.validate(context);
            if (!context.isSucced()) {
                messages.add(context.getMessage());
            }
        }
        return messages;
    }
}
