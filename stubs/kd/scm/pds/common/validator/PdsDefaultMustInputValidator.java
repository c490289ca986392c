// Stand-in for the shared sourcing module's required-field check: each required field of the
// component configuration ("entry.field" or a head field) must hold a value. An entry field is
// checked by volidateEntry, which a subclass may replace, on the rows that isUnValidRow keeps.
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.util.PdsCompConfigUtil;

public class PdsDefaultMustInputValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        PdsMustInputValidatorData data = (PdsMustInputValidatorData) context;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> field : PdsCompConfigUtil.getMustInputValByCompConfig(data.getCompConfigId()).entrySet()) {
            String[] keys = field.getKey().split("\\.");
            if (keys.length > 1) {
                message.append(volidateEntry(data, keys[0], keys[1], field.getValue()));
            } else if (!PdsCompConfigUtil.isValidate(data.getBillObj().get(keys[0]), keys[0])) {
                message.append(field.getValue()).append("不能为空。\r\n");
            }
        }
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

    /** One line for each kept row whose field is empty. */
    public String volidateEntry(PdsMustInputValidatorData validatorData, String entryKey, String fieldKey, String displayName) {
        StringBuilder message = new StringBuilder();
        DynamicObjectCollection rows = validatorData.getBillObj().getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (!isUnValidRow(rows.get(i), entryKey, i) && !PdsCompConfigUtil.isValidate(rows.get(i).get(fieldKey), fieldKey)) {
                message.append(String.format("第%1$s行%2$s不能为空。", i + 1, displayName)).append("\r\n");
            }
        }
        return message.toString();
    }

    /** Whether the row is left out of the check; none is here. */
    public boolean isUnValidRow(DynamicObject row, String entryKey, int index) {
        return false;
    }
}
