/*
 * Looks up the plug-in instances for each bid-open step from the ExtPluginFactory singleton, with
 * one static method per step, so a caller picks a step and runs every returned instance with a
 * shared SrcBidOpenContext. Each lookup uses a fixed code string and passes null as the second
 * argument.
 */
package kd.scm.src.common.bidopen;

import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 开标通用工厂：每个环节的处理器按其扩展编码注册
 */
public class SrcBidOpenFactory {

	/**
	 * 标书文件开标处理
	 */
	public static List<ISrcBidOpenHandler> getBiddocOpenHandlerInstances() {
		// The code is the interface's simple name, an underscore and a step suffix. A handler
		// registered under any other code is not found here, and every call asks the factory
		// again.
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenHandler_biddoc", null);
	}

	/**
	 * 采购清单开标处理
	 */
	public static List<ISrcBidOpenHandler> getPurlistOpenHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenHandler_purlist", null);
	}

	/**
	 * 包开标状态处理
	 */
	public static List<ISrcBidOpenHandler> getPackageStatusHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenHandler_packagestatus", null);
	}

	/**
	 * 包资质开标状态处理
	 */
	public static List<ISrcBidOpenHandler> getPackageAptStatusHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenHandler_packageaptstatus", null);
	}

	/**
	 * 项目开标状态处理
	 */
	public static List<ISrcBidOpenAfterHandler> getProjectStatusHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenAfterHandler_projectstatus", null);
	}

	/**
	 * 下达评标任务
	 */
	public static List<ISrcBidOpenAfterHandler> getPushScoreTaskHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenAfterHandler_pushscoretask", null);
	}

	/**
	 * 综合评标计算
	 */
	public static List<ISrcBidOpenAfterHandler> getSynthCalculateHandlerInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenAfterHandler_synthcalculate", null);
	}

	/**
	 * 开标提示信息
	 */
	public static List<ISrcBidOpenPrepare> getBidOpenTipMessagePrepareInstances() {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcBidOpenPrepare_tipmessage", null);
	}
}
