/*
 * Maps each negotiation-bill step to its handler list by calling the extension plugin factory's
 * single-instance lookup with a fixed key. The open, audit and unaudit lookups pass null as the
 * second argument, while the bill-info and tip-message lookups pass the fully qualified name of a
 * prepare class. Each method asks the factory anew on every call and returns its list unchanged.
 */
package kd.scm.src.common.negopen;

import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 谈判打开通用工厂
 *
 */
public class SrcNegOpenFactory {

	/**
	 * 获取谈判打开准备实例
	 * @return
	 */
	public static List<ISrcNegOpenPrepare> getNegOpenPrepareInstances(){
		
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcNegOpenPrepare", null);
	}
	
	/**
	 * 获取谈判打开扩展实例
	 * @return
	 */
	public static List<ISrcNegOpenHandler> getNegOpenHandlerInstances(){
		
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcNegOpenHandler", null);
	}
	
	/**
	 * 获取谈判生成定标业务块
	 * @return
	 */
	public static List<ISrcNegAuditHandler> getNegAuditHandlerInstances(){
		
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcNegAuditHandler", null);
	}
	
	/**
	 *  获取谈判反审核实例
	 * @return
	 */
	public static List<ISrcNegUnAuditHandler> getNegUnAuditHandlerInstances(){
		
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcNegUnAuditHandler", null);
	}
	
	/**
	 * 获取谈判打开通用准备实例
	 * @return
	 */
	public static List<ISrcNegOpenPrepare> getNegBillInfoPrepareInstances(){
		
		// The bill-info and tip-message lookups return ISrcNegOpenPrepare lists, the same type as
		// the open preparers, so one handler type serves three chains.
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("SrcNegBillInfoPrepare", "kd.scm.src.common.negopen.prepare.SrcNegBillInfoPrepare");
	}

	/**
	 * 获取谈判打开提示信息实例
	 * @return
	 */
	public static List<ISrcNegOpenPrepare> getNegOpenTipMessagePrepareInstances(){
		
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle("SrcNegOpenTipMessagePrepare", "kd.scm.src.common.negopen.prepare.SrcNegOpenTipMessagePrepare");
	}
}
