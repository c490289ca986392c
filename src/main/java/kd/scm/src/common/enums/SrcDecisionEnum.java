/*
 * Maps each contract type to the code stored for it; TWO_SIDES has the code "1".
 */
package kd.scm.src.common.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 定标汇总的合同类型
 */
@SdkPublic
public enum SrcDecisionEnum {

    /**
     * 双方合同：采购方与中标供应商签订
     */
    TWO_SIDES("1");

    private String code;

    SrcDecisionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
