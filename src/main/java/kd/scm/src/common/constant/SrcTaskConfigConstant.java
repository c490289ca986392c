/*
 * Holds string keys that name calculation and validation configurations: one for sourcing project
 * approval and two for price checking.
 */
package kd.scm.src.common.constant;

/**
 * @Description 寻源单据计算校验配置类
 */
public class SrcTaskConfigConstant {
    public static final String SRCPROJECTAUDIT = "srcprojectaudit"; // 寻源单审批计算校验配置

    public static final String SRCPROJECTCALCULATE = "SrcProjectCalculate";// 核价的手动生成计算配置
    public static final String SRCVIEFINISHCALCULATE = "SrcVieFinishCal";// 核价的核价完成计算配置
}
