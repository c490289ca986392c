/*
 * Builds the F7 filter for purchase list entries and stores it on the context. process builds it
 * only when the context's source type and flow match this handler. The filter always limits
 * project to the context's handle ids. A supplier user gets supplier-side conditions; a purchaser,
 * or a user who is also a company user but is not on a supplier node, gets purchaser conditions.
 * The purchaser conditions depend on the project's bid-open status and the context's handleOk
 * flag.
 */
package kd.scm.src.common.extplugin.purlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsBizNodeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 采购清单F7过滤
 * 
 */
public class SrcPurlistEntryFilter implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, SrcPurlistEntryFilter.class.getName(),
				SrcPurlistEntryFilter.class.getSimpleName())) {
			getPurlistQFiler(context);
		}
	}

	/**
	 * 获取采购清单过滤条件
	 */
	public void getPurlistQFiler(ExtPluginContext context) {
		QFilter filter = new QFilter("project", "in", context.getHandleIds());
		if (PdsCommonUtils.isSupUser()) {
			// 当前单据的实体标识 
			String parentEntityKey=context.getPentitykey();
			//1、是否是从供应商门户标讯获取指定采购清单明细
			boolean	isSupplier=true;
			// 如果企业、供应商都在一个人员上，必须根据当前节点判断用户身份
			// 当前角色为企业，又为供应商时，且节点为企业节点时，应该添加如下过滤
			if (PdsCommonUtils.isCompanyUser()) {
				//2、当前单据是招投标当前前台是否为供应商中心节点
				boolean isExists=PdsBizNodeUtils.isSupplierNode(parentEntityKey);
				// A user who is both company and supplier is treated as a supplier only on a
				// supplier node.
				if(!isExists) {
					isSupplier=false;
				}
			}
			if(isSupplier)
			{
				//获取供应商类型
				String supType=SupplierUtil.getSupType(null);
				String supFilterPro=SupplierUtil.getSupProBySupType(supType);
				List<String> entryStatusList = new ArrayList<String>();
				// On tnd_apply, only unsubmitted entries (status A) whose supplier field is 0 are
				// offered. On other bills the current user's registered suppliers are required and
				// status A is excluded.
				if ("tnd_apply".equals(parentEntityKey)) {
					entryStatusList.add("A");
					filter.and("entrystatus", "in", entryStatusList); //采购清单明细未提交
					filter.and(supFilterPro, QCP.equals, 0L);//供应商
				}else {
					filter.and(SupplierUtil.getRegistSupFilterByCurrUserId());//只能搜索自己名下的供应商
					entryStatusList.add("A");
					filter.and("entrystatus", "not in", entryStatusList); //采购清单明细不等于未提交
				}
				
			}
			else {
					// 操作人员 企业、供应商都在，按标准门户逻辑跳转
					setPurFilter(filter, context);
				}
		}else {
			// 操作人员 采购方，按标准门户逻辑跳转
			setPurFilter(filter, context);
		}
		context.setQfilters(filter);
	}
	
	/**
	 * 当前节点操作角色为采购时，设置采购清单过滤条件
	 * @param filter
	 * @param context
	 */
	private void setPurFilter(QFilter filter, ExtPluginContext context) {
		// 获取项目的开标状态
		DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(context.getCompObj());
		// A component object without a project counts as not yet opened.
		String openStatus = null == projectObj ? BidOpenStatusEnums.NOOPEN.getValue()
				: projectObj.getString("openstatus");
		if (context.isHandleOk()) {
			Set<String> status = PdsCommonUtils.buildSet(new String[] { "C", "D", "E", "F", "H", "I", "J" });
			if (!BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)
					&& !BidOpenStatusEnums.NEGOTIATE.getValue().equals(openStatus)) {
				status.add("A");
			}
			filter.and("entrystatus", "in", status);
			filter.and("billtype", "in", PdsCommonUtils.buildSet(new String[] { "2", "4" }));
		} else {
			// When handleOk is false, as SrcPurlistLoadDataHandle sets it, only statuses C and J
			// pass and billtype is not limited.
			Set<String> status = PdsCommonUtils.buildSet(new String[] { "C", "J" });
			filter.and("entrystatus", "in", status);
		}
	}
}
