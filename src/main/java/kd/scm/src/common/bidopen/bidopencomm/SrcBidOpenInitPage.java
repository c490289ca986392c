/*
 * Sets which toolbar buttons the bid opening page shows when it loads. Batch decision stays
 * visible only when openstatus equals the OPEN value and the flow's isbatchdecision option is on.
 * When the template lacks the open component, the open and push buttons are hidden. Otherwise
 * submit is shown, and, except on src_aptitudeaudit, SrcBidOpenFacade decides visibility for
 * all-open, either technical or business open, and push.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.List;

import kd.bos.form.IFormView;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

public class SrcBidOpenInitPage implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		initPage(context);
		
	}
	
	protected void initPage(SrcBidOpenContext context) {
		IFormView view = context.getView();
		String entityKey = view.getEntityId();
		String bidopen_open = SrcBidOpenFacade.getBidOpenNameMap(context.getView().getModel().getDataEntity()).get("src_bidopen_open");
		// 设置资审开标按钮是否显示
		SrcBidOpenFacade.setAptOpenButtonVisible(view);

		// 批量决策按钮：仅已开标且配置开启时显示
		view.setVisible(true, "batchdecision");
		String openStatus = context.getView().getModel().getDataEntity().getString("openstatus");
		if (BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
			// 获取配置项中的配置
			long sourceFlowId = SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity().getDynamicObject("srctype"));
			boolean isBatchDecision = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isbatchdecision", false, SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity())));
			if (!isBatchDecision) {
				view.setVisible(false, "batchdecision");
				
			}
		} else {
			view.setVisible(false, "batchdecision");
		}

		// 模板中不含开标组件时隐藏开标按钮
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(context.getView().getModel().getDataEntity(true), false);
		if (!compKeyList.contains(bidopen_open)) {
			// Only hides these four buttons; bar_submit keeps whatever visibility it already had.
			view.setVisible(Boolean.FALSE, "bar_allopen", "bar_tecopen", "bar_bizopen", "bar_push");
		}else {
			view.setVisible(true, "bar_submit");
			
			// The aptitude audit page returns here, so the facade never sets its open and push
			// buttons.
			if ("src_aptitudeaudit".equals(entityKey)) {
				return;
			}
			SrcBidOpenFacade.setOpenButtonVisible(view, "bar_allopen");
			// These four pages get the technical open button; every other page gets the business
			// open button instead.
			if("src_bidopen".equals(entityKey) || "src_bidassess".equals(entityKey) || "src_scorertask".equals(entityKey) || "src_aptitudeaudit2".equals(entityKey)) {
				SrcBidOpenFacade.setOpenButtonVisible(view, "bar_tecopen");
			}else {
				SrcBidOpenFacade.setOpenButtonVisible(view, "bar_bizopen");
			}
			SrcBidOpenFacade.setPushButtonVisible(view);
		}
    }
}
