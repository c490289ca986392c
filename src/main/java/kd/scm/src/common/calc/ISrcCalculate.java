package kd.scm.src.common.calc;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 通用计算过程扩展接口
 */
@SdkPublic
public interface ISrcCalculate extends Serializable{
	 /**
     * 计算
     *
     * @param context 计算上下文
     */
	 void process(SrcCalcContext context);
}
