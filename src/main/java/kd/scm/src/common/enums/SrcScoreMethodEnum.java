/*
 * Lists the scoring methods of an evaluation scheme under codes "1" to "3", each with a
 * multilingual description that getMessage resolves through its bridge. getMessageByCode maps a
 * stored code straight to that description.
 */
package kd.scm.src.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;

/**
 * @Description 评标方案评分方法枚举
 */
public enum SrcScoreMethodEnum {

    CENTESIMAL_SYSTEM("1", new MultiLangEnumBridge("百分制(每个指标按百分制评分，方案=100分)。", "SrcScoreMethodEnum_2", "scm-src-common")),
    ACTUAL_VALUE("2", new MultiLangEnumBridge("实际值(每个指标按实际值评分，方案=100分)。", "SrcScoreMethodEnum_3", "scm-src-common")),
    FINAL_VALUE("3", new MultiLangEnumBridge("最终值(每个指标按最终值评分，方案<100分)。", "SrcScoreMethodEnum_4", "scm-src-common"));

    private String code;
    private MultiLangEnumBridge bridge;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return bridge.loadKDString();
    }

    SrcScoreMethodEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Each constant's code is the receiver of equals, so a null code simply matches nothing.
     * Unknown codes, such as "4", return an empty string.
     */
    public static String getMessageByCode(String code) {
        for (SrcScoreMethodEnum srcScoreMethodEnum : SrcScoreMethodEnum.values()) {
            if (srcScoreMethodEnum.getCode().equals(code)) {
                return srcScoreMethodEnum.getMessage();
            }
        }
        return "";
    }


}
