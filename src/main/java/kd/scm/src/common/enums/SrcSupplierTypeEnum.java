/*
 * Pairs a localized supplier type name with the entity name in which that supplier is kept, and
 * converts either form to that entity name.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 供应商类别枚举类：名称与编码（供应商所在实体）
 */
public enum SrcSupplierTypeEnum {

    /**
     * The name is loaded once, when the enum constants are initialised, so getName keeps returning
     * that same text afterwards.
     */
    BD_SUPPLIER(ResManager.loadKDString("供应商", "SrcSupplierTypeEnum_0", "scm-src-common"), "bd_supplier"),
    SRC_SUPPLIER(ResManager.loadKDString("注册供应商", "SrcSupplierTypeEnum_1", "scm-src-common"), "src_supplier"),
    SRC_SUPPLIER_TMP(ResManager.loadKDString("未注册供应商", "SrcSupplierTypeEnum_2", "scm-src-common"),
            "src_supplier_tmp");

    private final String name;
    private final String value;

    SrcSupplierTypeEnum(String name, String value) {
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
     * 名称转编码：名称或编码本身都可识别，没有匹配时返回"-1"
     */
    public static String getValueByName(String name) {
        // Compares the argument with both the name and the value, so "bd_supplier" maps to itself.
        // A null argument never matches and yields "-1".
        for (SrcSupplierTypeEnum supplierType : values()) {
            if (supplierType.getName().equals(name) || supplierType.getValue().equals(name)) {
                return supplierType.getValue();
            }
        }
        return "-1";
    }
}
