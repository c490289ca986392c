/*
 * Checks that a given field is filled on each row of an entry and returns one message line per
 * empty row, or an empty string when nothing fails. Rows that are discarded, marked present, of
 * invalid status, or whose result is 6 or 7 are skipped. The whole check is skipped when the flow
 * configuration allows zero prices. That flag is looked up once and cached in the validator data's
 * parameter map, so later entries validated with the same data reuse it.
 */
package kd.scm.src.common.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.validator.PdsDefaultMustInputValidator;
import kd.scm.pds.common.validator.PdsMustInputValidatorData;

public class SrcPurListMustInputValidator extends PdsDefaultMustInputValidator {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(SrcPurListMustInputValidator.class);

    public String volidateEntry(PdsMustInputValidatorData validatorData, String entryKey, String fieldKey, String displayName) {
        boolean isValidate = true;
        Object proVal = null;
        DynamicObject data = validatorData.getBillObj();
        StringBuilder validateMsg = new StringBuilder();

        DynamicProperty entryProperty = data.getDynamicObjectType().getProperty(entryKey);

        // A bill type without this entry yields no message.
        if (null == entryProperty) { // 当前单子无entrykey对应字段的entry
            return validateMsg.toString();
        }

        DynamicObjectCollection cols = data.getDynamicObjectCollection(entryKey);

        DynamicProperty property = cols.getDynamicObjectType().getProperty("isdiscarded"); // 是否允许放弃属性（废标）
 
        // The entry must have the isdiscarded and result properties, which isUnValidRow reads, and
        // at least one row. The row count is also checked because isAllowZeroPrice reads the first
        // row.
        if (null == property || cols.size() == 0) {// 不存在isdiscarded的字段，或存在但是没有值的默认跳过
            return validateMsg.toString();
        }
        DynamicProperty resultProperty = cols.getDynamicObjectType().getProperty("result"); // 开标结果
        if (null == resultProperty) {
            return validateMsg.toString();
        }

        boolean isAllowZeroPrice = isAllowZeroPrice(validatorData, cols);
        if (isAllowZeroPrice) { // 允许零价格时，不做必录项校验
            return validateMsg.toString();
        }

        for (int i = 0; i < cols.size(); i++) {
            proVal = (cols.get(i)).get(fieldKey);
            // Messages use 1-based row numbers, and each ends with "\r\n". Example: if rows 0 and
            // 2 are empty, the result holds a line for row 1 and a line for row 3.
            if (isUnValidRow(cols.get(i), entryKey, i)) {
                continue;
            }
            isValidate = PdsCompConfigUtil.isValidate(proVal, fieldKey);
            if (!isValidate) {
                validateMsg.append(String.format(
                        ResManager.loadKDString("第%1$s行%2$s不能为空。", "SrcPurListMustInputValidator_1", "scm-src-common", new Object[0]),
                        i + 1, displayName)).append("\r\n");
            }
        }

        log.info("volidateEntry exected.");

        return validateMsg.toString();
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean isUnValidRow(DynamicObject row, String entryKey, int index) {
        boolean validResult = false;
        boolean isIdiscarded = row.getBoolean("isdiscarded"); // 是否允许放弃
        boolean isPresent = row.getBoolean("ispresent"); // 是否在场
        String result = row.getString("result");// 开标结果
        String entryStatus = row.getString("entrystatus"); // 行状态

        // 行状态为无效,开标结果为:废标或终止采购，默认已放弃
        if (Objects.equals(entryStatus, ProjectStatusEnums.INVALID.getValue())
                || "6".equals(result)
                || "7".equals(result)) {
            validResult = true;
        }

        if (isIdiscarded || isPresent || validResult) {
            return true;
        }

        return super.isUnValidRow(row, entryKey, index);
    }

    /**
     * The flag is cached in the parameter map under "isAllowZeroPrice". On a cache miss it is
     * looked up as an extension parameter of the flow config given by the first row's project
     * source type, defaulting to "0", and then stored. cols must not be empty.
     */
    public boolean isAllowZeroPrice(PdsMustInputValidatorData validatorData, DynamicObjectCollection cols) {
        boolean isAllowZeroPrice = false;
        boolean isCacheParam = false; // 是否缓存过参数

        // 是否从缓存获取对应参数
        Map<String, Object> paramMap = validatorData.getParamMap();
        if (null != paramMap) {
            Object isAllowZero = paramMap.get("isAllowZeroPrice");
            if (null != isAllowZero) {
                isAllowZeroPrice = (Boolean) isAllowZero;
                isCacheParam = true;
            }
        }

        if (!isCacheParam) { // 参数还没缓存过，则需要重新获取参数，并设置至缓存中
            long projectId = ((DynamicObject) cols.get(0)).getLong("project.id");
            long sourceFlowId = ((DynamicObject) cols.get(0)).getLong("project.srctype.id");
            isAllowZeroPrice = PdsCommonUtils.object2Boolean(
                    ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isAllowZeroPrice", "0", projectId));

            // A map is created when none exists, and setParamMap then stores it back so later
            // calls on the same validator data find the cached value.
            if (null == paramMap) { // 参数缓存为空，则新建参数缓存
                paramMap = new HashMap<>(8);
            }

            paramMap.put("isAllowZeroPrice", isAllowZeroPrice);
            validatorData.setParamMap(paramMap); // 保存至缓存中
        }
        return isAllowZeroPrice;
    }
}
