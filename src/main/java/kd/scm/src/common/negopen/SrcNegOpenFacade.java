/*
 * Runs each negotiation-bill operation by building a shared context and passing it through handler
 * lists from the extension plugin factory, in list order. The operations are opening, the
 * pre-opening tip check, audit, offline detail creation, unaudit and the after-commit step. Most
 * entry points first reload the bill and derive project, round, type and offline flag from it, and
 * some then run a bill-info preparation chain before their own handlers. Handlers share data only
 * through the context, so a later handler depends on what earlier ones put there. Auditing ends by
 * marking the bill audited and saving it.
 */
package kd.scm.src.common.negopen;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcNegotiateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 谈判操作工具类
 */
public class SrcNegOpenFacade {
	
	/**
	 * 创建上下文
	 * @param billObj
	 * @return
	 */
	public static SrcNegOpenContext createContext(DynamicObject billObj) {
		
		SrcNegOpenContext context = new SrcNegOpenContext();
		
		//初始化
		DynamicObject negBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_negotiatebill");
		// The bill is reloaded by primary key from the src_negotiatebill entity, so handlers work
		// on the loaded object and only the argument's key is used.
		context.setNegBillObj(negBillObj);
		DynamicObject projectObj = context.getNegBillObj().getDynamicObject("project");
		context.setProjectObj(projectObj);
		context.setProjectId(SrmCommonUtil.getPkValue(projectObj));
		
		String turns = context.getNegBillObj().getString("turns");
		context.setTurns(turns);
		
		String negotiateType = context.getNegBillObj().getString("negotiatetype");
		context.setNegotiateType(negotiateType);
		
		// Offline only when the type equals one of the two offline enum values; StringUtils.equals
		// is null-safe, so a missing type leaves the flag false.
		if(StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiateType)
				|| StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiateType)) {
			 context.setOffline(true);
		}
		
		return context;
	}
	
	/**
	 * 谈判处理(谈判打开)
	 * @param negBillObj
	 */
	public static void negOpenHandle(DynamicObject negBillObj) {
		
		// Preparation handlers run before the open handlers on the same context, so open handlers
		// can rely on data the preparers placed there.
		SrcNegOpenContext context = createContext(negBillObj);
		
		//数据准备
		negOpenPrepare(context);
		
		//处理谈判
		negOpenHandle(context);
		
	}
	
	private static void negOpenPrepare(SrcNegOpenContext context){
		
		//初始化
		List<ISrcNegOpenPrepare> handlers = SrcNegOpenFactory.getNegOpenPrepareInstances();
		 for (ISrcNegOpenPrepare handler : handlers) {
			 handler.process(context);
		 }
	}
	

	private static void negOpenHandle(SrcNegOpenContext context){
		
		//初始化
		List<ISrcNegOpenHandler> handlers = SrcNegOpenFactory.getNegOpenHandlerInstances();
		 for (ISrcNegOpenHandler handler : handlers) {
			 handler.process(context);
		 }
	}
	
	
	/**
	 * 更新谈判业务状态
	 * @param billObj
	 */
	public static void updateNegBizStatus(DynamicObject billObj) {
		// Sets the status to the audited value and saves the bill at once, in its own save call.
		billObj.set("bizstatus",BillStatusEnum.AUDIT.getVal());
		SaveServiceHelper.save(new DynamicObject[] { billObj });
	}
	
	/**
	 * 谈判开标验证(校验是否可以进入线上自动开标)
	 * @param billObj
	 */
	public static String negAutoOpenVerify(DynamicObject billObj) {
		
		// Validators are looked up under the ISrcNegOpenValidator key; when none are found, the
		// bill passes.
		List<ISrcValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle("ISrcNegOpenValidator", null);
		
		if(null==validators || validators.size()==0) {
			// Callers get the literal "succed" on success, so they must compare against that exact
			// text.
			return "succed";
		}

		SrcValidatorData context = new SrcValidatorData();
		context.setBillObj(billObj);
		// Starts as passing, and every validator runs even after one fails, so each can clear the
		// flag and add to the message.
		context.setSucced(true);
		
		for (ISrcValidator validator : validators) {
			validator.validate(context);
		}
		
		if(context.isSucced()) {
			return "succed";
		}else {
			return context.getMessage();
		}
	}
	
	/**
	 * 谈判生成定标
	 * @param negBillObj
	 */
	public static void negAuditHandle(DynamicObject negBillObj) {
		
		SrcNegOpenContext context = createContext(negBillObj);
		
		//基础信息准备
		getNegBillInfo(context);
		
		//处理谈判
		 List<ISrcNegAuditHandler> handlers = SrcNegOpenFactory.getNegAuditHandlerInstances();
		 for (ISrcNegAuditHandler handler : handlers) {
			 handler.process(context);
		 }
		 
	    // Saves last, after all handlers, so any changes the handlers made to the loaded bill
	    // object are saved together with the status.
	    updateNegBizStatus(context.getNegBillObj());
	}
	
	/**
	 * 谈判创建采购清单
	 * @param negBillObj
	 */
	public static void negDetailsHandle(DynamicObject negBillObj) {
		
		SrcNegOpenContext context = createContext(negBillObj);
		
		//基础信息准备
		getNegBillInfo(context);
		
		//若是线下,则创建清单
		if(context.isOffline()) {
			SrcNegotiateUtil.createNegDetails(context);
		}
	}
	
	/**
	 * 谈判反审核
	 * @param negBillObj
	 */
	public static void negUnAuditHandle(DynamicObject negBillObj) {
		
		SrcNegOpenContext context = createContext(negBillObj);
		
		//处理谈判
		 List<ISrcNegUnAuditHandler> handlers = SrcNegOpenFactory.getNegUnAuditHandlerInstances();
		 for (ISrcNegUnAuditHandler handler : handlers) {
			 handler.process(context);
		 }
	            
	    
	}
	
	
	
	//======================================================谈判关联信息获取=========================================
	
	/**
	 * 公共：谈判关联信息获取
	 * @param context
	 */
	public static void getNegBillInfo(SrcNegOpenContext context) {	
		
		//初始化
		List<ISrcNegOpenPrepare> handlers = SrcNegOpenFactory.getNegBillInfoPrepareInstances();
		 for (ISrcNegOpenPrepare handler : handlers) {
			 handler.process(context);
		 }
	}
	
	
	/**
	 * 公共：谈判开标前信息提示
	 * @param negBillObj
	 */
	public static SrcNegOpenContext getNegOpenTipMessage(DynamicObject negBillObj) {	
		
		SrcNegOpenContext context = createContext(negBillObj);
		
		//初始化
		List<ISrcNegOpenPrepare> handlers = SrcNegOpenFactory.getNegOpenTipMessagePrepareInstances();		
		 // Uses its own preparation chain and returns the context, so the caller can read the
		 // message and success flag these handlers set.
		 for (ISrcNegOpenPrepare handler : handlers) {
			 handler.process(context);
		 }
		 
		 return context;
	}
	
	/**
	 * 公共：谈判开标事务提交后调用
	 * @param negBillObj
	 */
	public static void negOpenAfterTX(DynamicObject negBillObj) {	
		
		// Builds the context from the given object without reloading it or setting the negotiation
		// type. For these handlers the type therefore stays null and the offline flag stays false.
		SrcNegOpenContext context =new SrcNegOpenContext();
		context.setNegBillObj(negBillObj);
		context.setTurns(negBillObj.getString("turns"));
		context.setProjectObj(negBillObj.getDynamicObject("project"));
		context.setProjectId(SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project")));
		
		//初始化
		List<ISrcNegOpenHandler> negOpenHandlers = ExtPluginFactory.getInstance().getExtPluginInstances("ISrcNegOpenHandler_afterTX", "");		
		 // Handlers come from getExtPluginInstances, not the Single variant used elsewhere, under
		 // the ISrcNegOpenHandler_afterTX key.
		 for (ISrcNegOpenHandler handler : negOpenHandlers) {
			 handler.process(context);
		 }

	}
}
