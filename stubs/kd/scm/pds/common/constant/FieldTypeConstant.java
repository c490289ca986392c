// Stand-in for the shared sourcing module's field-type groups: the control types of the fields,
// as the metadata stand-in (PdsMetadataUtil.getProTypeMap) names them.
package kd.scm.pds.common.constant;

import java.util.Set;

import kd.scm.pds.common.util.PdsCommonUtils;

public class FieldTypeConstant {

    public static Set<String> getBasedataType() {
        return PdsCommonUtils.buildSet("BasedataEdit");
    }

    public static Set<String> getMulBasedataType() {
        return PdsCommonUtils.buildSet("MulBasedataEdit");
    }

    public static Set<String> getAttachType() {
        return PdsCommonUtils.buildSet("AttachmentEdit");
    }

    public static Set<String> getNumberType() {
        return PdsCommonUtils.buildSet("DecimalEdit", "IntegerEdit");
    }

    public static Set<String> getDateType() {
        return PdsCommonUtils.buildSet("DateEdit", "DateTimeEdit");
    }

    public static Set<String> getTextType() {
        return PdsCommonUtils.buildSet("TextEdit", "ComboEdit", "MulComboEdit", "BillStatusEdit", "CheckBoxEdit");
    }
}
