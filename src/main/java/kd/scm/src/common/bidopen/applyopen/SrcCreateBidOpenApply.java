package kd.scm.src.common.bidopen.applyopen;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 创建开标申请单：申请单关联项目、来源单据及开标操作，为暂存状态
 */
public class SrcCreateBidOpenApply implements ISrcCreateBidOpenApply {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObject applyObj = context.getTargetObj();
		DynamicObject projectObj = context.getProjectObj();
		applyObj.set("project", projectObj);
		applyObj.set("srcbilltype", context.getEntityId());
		applyObj.set("srcbillid", context.getBillObj().getPkValue());
		applyObj.set("opentype", context.getOperationKey());
		applyObj.set("bidname", projectObj.getString("bidname"));
		applyObj.set("org", projectObj.getDynamicObject("org"));
		applyObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		applyObj.set("creator", RequestContext.get().getCurrUserId());
		applyObj.set("createtime", TimeServiceHelper.now());
	}
}
