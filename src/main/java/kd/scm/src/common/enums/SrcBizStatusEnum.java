/*
 * Maps single-character business status codes to display names, each loaded from a resource key in
 * scm-src-common when the enum is initialized. fromVal turns a stored code back into a constant.
 * toString returns the code rather than the name, so concatenating or storing the enum yields the
 * code.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 业务状态枚举类
 */
@SdkPublic
public enum SrcBizStatusEnum {

    NOTSTART(getNotStart(), "A"),
    PROCESSING(getProcessing(), "B"),
    HANDLED(getHandled(), "C"),
    ENDED(getEnded(), "D"),
    DISCARD(getDiscard(), "E"),
    CLOSED(getClosed(), "F"),
    UNHANDLE(getUnHandle(), "Z"),
    UNKNOW(getUnKnow(), "0");

    /**
     * The localized label, resolved once at class initialization rather than on each call.
     */
    private final String name;
    private final String val;

    SrcBizStatusEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    /**
     * Returns the code, so HANDLED prints as "C"; use getName for the label.
     */
    @Override
    public String toString() {
        return val;
    }

    /**
     * Linear scan over all constants. Any unmatched code, such as "X", yields UNKNOW rather than
     * null. A null argument throws NullPointerException because equals is called on it.
     */
    public static SrcBizStatusEnum fromVal(String val) {
        for (SrcBizStatusEnum status : SrcBizStatusEnum.values()) {
            if (val.equals(status.getVal())) {
                return status;
            }
        }
        return UNKNOW;
    }

    private static String getNotStart() {
        return ResManager.loadKDString("未开始", "SrcBizStatusEnum_0", "scm-src-common");
    }

    private static String getProcessing() {
        return ResManager.loadKDString("处理中", "SrcBizStatusEnum_1", "scm-src-common");
    }

    private static String getHandled() {
        return ResManager.loadKDString("已处理", "SrcBizStatusEnum_2", "scm-src-common");
    }

    private static String getEnded() {
        return ResManager.loadKDString("已终止", "SrcBizStatusEnum_3", "scm-src-common");
    }

    private static String getDiscard() {
        return ResManager.loadKDString("已废标", "SrcBizStatusEnum_6", "scm-src-common");
    }

    private static String getClosed() {
        return ResManager.loadKDString("已关闭", "SrcBizStatusEnum_7", "scm-src-common");
    }

    private static String getUnHandle() {
        return ResManager.loadKDString("无需处理", "SrcBizStatusEnum_4", "scm-src-common");
    }

    private static String getUnKnow() {
        return ResManager.loadKDString("未知", "SrcBizStatusEnum_5", "scm-src-common");
    }

}
