/*
 * Decides bar_aptopen visibility from the current view. Only on a src_aptitudeaudit view does it
 * look up the open component named under src_bidopen_open; on any other entity the button is
 * always hidden.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 资审开标按钮控制：资格审查单据中存在资审未开的记录时才显示
 */
public class SrcBidOpenAptBtnVisible implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		setAptButtonVisible(context);
	}

	protected void setAptButtonVisible(SrcBidOpenContext context) {
		IFormView view = context.getView();
		boolean isVisible = false;
		if ("src_aptitudeaudit".equals(view.getEntityId())) {
			String bidopen_open = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
			DynamicObject compObj = TemplateUtil.getCompData(view.getModel().getDataEntity(), bidopen_open);
			// One entry row with isaptopen false is enough to show the button; a missing component
			// or an empty entry collection hides it.
			isVisible = null != compObj && compObj.getDynamicObjectCollection("entryentity").stream()
					.anyMatch(row -> !row.getBoolean("isaptopen"));
		}
		view.setVisible(isVisible, "bar_aptopen");
	}
}
