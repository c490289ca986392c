/*
 * Writes the link and audit fields of the apply bill held as the plug-in context's target object:
 * project, source entity id, the operation key as open type, saved status, current user and server
 * time. It only sets fields; the object is not saved here.
 */
package kd.scm.src.common.bidopen.applyopen;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 创建开标申请单：申请单关联项目、来源单据类型及开标操作，为暂存状态
 */
public class SrcCreateBidOpenApply implements ISrcCreateBidOpenApply {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObject applyObj = context.getTargetObj();
		applyObj.set("project", context.getProjectObj());
		applyObj.set("srcbilltype", context.getEntityId());
		applyObj.set("opentype", context.getOperationKey());
		applyObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		applyObj.set("creator", RequestContext.get().getCurrUserId());
		applyObj.set("createtime", TimeServiceHelper.now());
	}
}
