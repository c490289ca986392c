/*
 * Enumerates proposed bidding result codes, each constant's name obtained from
 * PdsCommonUtils.getResultNameByValue for its own code at class initialization. Lookups work in
 * both directions. getValueByName and fromName match the name, and fromVal matches the code. Both
 * enum lookups fall back to UN_KNOW.
 */
package kd.scm.src.common.enums;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 招标拟定结果枚举类
 */
@SdkPublic
public enum SrcPurListResultEnum {

    WIN(getNameByValue("1"), "1"),
    BACKUP(getNameByValue("2"), "2"),
    FAIL(getNameByValue("3"), "3"),
    CULTIVATE(getNameByValue("5"), "5"),
    UN_KNOW(getNameByValue("-1"), "-1"),
    DISCARD(getNameByValue("0"), "0"),
    NOTRECOMMEND(getNameByValue("6"), "6"),
    QUALIFIED(getNameByValue("7"), "7"),
    PREWIN(getNameByValue("9"), "9");

    private String name;
    private String value;


    SrcPurListResultEnum(String name, String value) {

        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constants' names are built through this helper, so they always equal what PdsCommonUtils
     * returns for each code.
     */
    public static String getNameByValue(String value) {
        return PdsCommonUtils.getResultNameByValue(value);
    }

    /**
     * Returns an empty string, not null, when no constant carries the given name.
     */
    public static String getValueByName(String name) {
        SrcPurListResultEnum[] srcPurListResultEnums = values();
        for (SrcPurListResultEnum srcPurListResultEnum : srcPurListResultEnums) {
            if (srcPurListResultEnum.getName().equals(name)) {
                return srcPurListResultEnum.getValue();
            }
        }
        return "";
    }

    /**
     * 结果转枚举
     */
    public static SrcPurListResultEnum fromVal(String val) {
        // For example, "9" returns PREWIN, and "4" matches nothing and returns UN_KNOW. A null
        // argument throws NullPointerException because equals is called on it.
        for (SrcPurListResultEnum status : SrcPurListResultEnum.values()) {
            if (val.equals(status.getValue())) {
                return status;
            }
        }
        return UN_KNOW;
    }

    /**
     * 结果转枚举
     */
    public static SrcPurListResultEnum fromName(String name) {
        // Calls equals on the argument, so a null name throws NullPointerException instead of
        // returning UN_KNOW.
        for (SrcPurListResultEnum status : SrcPurListResultEnum.values()) {
            if (name.equals(status.getName())) {
                return status;
            }
        }
        return UN_KNOW;
    }
}
