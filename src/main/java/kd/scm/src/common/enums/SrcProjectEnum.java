/*
 * Pairs project bill state codes A, B and C with multilingual labels. getMessage delegates to the
 * stored MultiLangEnumBridge on every call instead of keeping a resolved string.
 */
package kd.scm.src.common.enums;

import kd.scm.pds.common.bridge.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum SrcProjectEnum {
    AUDIT("C", new MultiLangEnumBridge("已审核", "SrcProjectEnum_0", "scm-src-common")),
    STAGING("A", new MultiLangEnumBridge("暂存", "SrcProjectEnum_1", "scm-src-common")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "SrcProjectEnum_2", "scm-src-common"));

    /**
     * Codes are declared out of alphabetical order (C, A, B), so callers should use getCode rather
     * than ordinal or declaration order.
     */
    private String code;
    private MultiLangEnumBridge bridge;

    SrcProjectEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return bridge.loadKDString();
    }
}
