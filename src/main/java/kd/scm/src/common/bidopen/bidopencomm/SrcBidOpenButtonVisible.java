/*
 * Shows or hides the button named in the context. It finds the open component named under
 * src_bidopen_open and makes the button visible as soon as one entry row is still openable by it,
 * checking rows in order and stopping at the first match. Without a component the button is
 * hidden.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 开标按钮控制：按开标方式，存在可开标的记录时才显示整体开标、技术开标或商务开标按钮
 */
public class SrcBidOpenButtonVisible implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		setButtonVisible(context);
	}

	protected void setButtonVisible(SrcBidOpenContext context) {
		IFormView view = context.getView();
		String bidopen_open = SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get("src_bidopen_open");
		DynamicObject compObj = TemplateUtil.getCompData(view.getModel().getDataEntity(), bidopen_open);
		boolean isVisible = false;
		if (null != compObj) {
			// Only the name src_supplier_open sets this; any other component name takes the
			// istecassess branch when a type 2 business open is checked.
			boolean isOpenBySupplier = "src_supplier_open".equals(bidopen_open);
			// 与开标处理一致：开标方式为空时按整体开标
			String openType = PdsCommonUtils.object2String(compObj.get("opentype"), "1");
			for (DynamicObject row : compObj.getDynamicObjectCollection("entryentity")) {
				if (isOpenable(context.getButton(), openType, row, isOpenBySupplier)) {
					isVisible = true;
					break;
				}
			}
		}
		// The same key both selects the rule in isOpenable and names the control to toggle.
		view.setVisible(isVisible, context.getButton());
	}

	/**
	 * 整体开标（开标方式1）时技术标或商务标未开；分开开标时技术标未开（先商务后技术需商务已开），
	 * 或商务标未开（先技术后商务需技术已评审，按供应商开标时需技术已开）
	 */
	protected boolean isOpenable(String button, String openType, DynamicObject row, boolean isOpenBySupplier) {
		switch (button) {
			case "bar_allopen":
				return "1".equals(openType) && (!row.getBoolean("istecopen") || !row.getBoolean("isbizopen"));
			case "bar_tecopen":
				// Example: open type 3 with isbizopen true and istecopen false shows bar_tecopen,
				// while the same row with isbizopen false keeps it hidden.
				return !"1".equals(openType) && !row.getBoolean("istecopen") && (!"3".equals(openType) || row.getBoolean("isbizopen"));
			case "bar_bizopen":
				return !"1".equals(openType) && !row.getBoolean("isbizopen")
						&& (!"2".equals(openType) || row.getBoolean(isOpenBySupplier ? "istecopen" : "istecassess"));
			default:
				return false;
		}
	}
}
