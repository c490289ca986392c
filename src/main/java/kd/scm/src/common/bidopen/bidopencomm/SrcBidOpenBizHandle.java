/*
 * Opens the business bid for one opening row by stamping the package entries held in the context
 * and collecting which packages, suppliers and entry ids were opened. process hands the context to
 * handleBizBid, which uses the open type to decide whether the row qualifies. setBizBid then sets
 * the flag, date and current user on each package entry whose key matches the row. When the flow
 * contains a comparison or scoring node, it also appends a readable line to the shared
 * StringBuilder. The lists, the StringBuilder and the selected ids all belong to the context, so
 * the caller reads the results from it after process returns.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

public class SrcBidOpenBizHandle implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		handleBizBid(context);
	}
	
	protected void handleBizBid(SrcBidOpenContext context) {
		IFormView view = context.getView();
		String openType = context.getOpenType();
		DynamicObject row = context.getRow();
		List<Long> bizList = context.getBizList();
		List<Long> supList = context.getSupList();
		StringBuilder sb = context.getSb();
		DynamicObject[] packageObjs = context.getPackageObjs();
		// A row that already has isbizopen set is always skipped. Open type "2" also needs an
		// earlier step: in supplier mode the technical bid must be open, otherwise the technical
		// assessment must be done. For example, in supplier mode a row with istecopen=false and
		// isbizopen=false is left unchanged.
		switch (openType) {
		case "1":
			if (!row.getBoolean("isbizopen")) {
				setBizBid(context, view, row, bizList, sb, packageObjs, supList);//开启商务开标标识
			}
			break;
		case "2":
			if(context.isOpenBySupplier()){
				if (row.getBoolean("istecopen") && !row.getBoolean("isbizopen")) {
					setBizBid(context, view, row, bizList, sb, packageObjs, supList);//开启商务开标标识
				}
			}else{
				if (row.getBoolean("istecassess") && !row.getBoolean("isbizopen")) {
					setBizBid(context, view, row, bizList, sb, packageObjs, supList);//开启商务开标标识
				}
				
			}
			break;
		case "3":
		case "4":
			if (!row.getBoolean("isbizopen")) {
				setBizBid(context, view, row, bizList, sb, packageObjs, supList);//开启商务开标标识
			}
			break;
		default:
			//全部开标
			if (!row.getBoolean("isbizopen")) {
				setBizBid(context, view, row, bizList, sb, packageObjs, supList);//开启商务开标标识
			}
		}
	}
	
	protected void setBizBid(SrcBidOpenContext context,IFormView view, DynamicObject row,List<Long> bizList,StringBuilder sb,DynamicObject[] packageObjs,List<Long> supList) {
		boolean isNeedOpenBiz = false;
		DynamicObject projectObj = view.getModel().getDataEntity(true);
		// isNeedOpenBiz only controls whether a message is written; the flag, date, user and lists
		// are updated either way.
		if(PdsFlowConfigUtils.existsSpecificNode(projectObj,PdsBizNodeEnums.COMPARE.getValue())) {
			isNeedOpenBiz = true;
		}else if(PdsFlowConfigUtils.existsSpecificNode(projectObj,PdsBizNodeEnums.SCORERTASK.getValue())) {
			isNeedOpenBiz = true;
		}
		for (DynamicObject packageObj : packageObjs) {
			// In supplier mode the row points at its package entry through srcentryid, boxed as a
			// Long for the equals check. Otherwise the row's own primary key is the entry key.
			Object pkId = context.isOpenBySupplier() ? Long.valueOf(row.getLong("srcentryid")) : row.getPkValue();
			if (packageObj.getPkValue().equals(pkId)) {
				packageObj.set("isbizopen",  "1");
				packageObj.set("bizopendate", TimeServiceHelper.now());
				packageObj.set("bizopenuser", RequestContext.get().getCurrUserId());
				// A matching entry without a package still gets its flag, date and user set, but
				// it adds nothing to the message or to bizList, supList and the selected ids.
				if (row.getDynamicObject("package") != null) {
					if(isNeedOpenBiz) {
						// 记录信息，便于业务人员查看开标详情
						if(context.isOpenBySupplier()) {//按供应商开标
							sb.append(String.format(
									ResManager.loadKDString("供应商%1$s将开商务标。", "SrcBidOpenBizHandle_9",
											"scm-src-common", new Object[0]),
									row.getString("supplier.name")));
						}else {
							if((Boolean) view.getModel().getValue("ismultipackage")){
								sb.append(String.format(
										ResManager.loadKDString("标段%1$s将开商务标。", "SrcBidOpenBizHandle_10",
												"scm-src-common", new Object[0]),
										row.getDynamicObject("package").getString("packagename")));
							}else {
								sb.append(String.format(ResManager.loadKDString("项目%s将开商务标。", "SrcBidOpenBizHandle_11", "scm-src-common", new Object[0]),
										view.getModel().getDataEntity().getString("bidname")));
							}
						}
					}
					bizList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
					// Supplier and entry ids are collected only in supplier mode, so supList and
					// the selected ids stay untouched when opening by package.
					if (context.isOpenBySupplier()) {
						supList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
						context.getSelectIds().add(row.getLong("srcentryid"));
					}
				}
			}

		}
	}
}
