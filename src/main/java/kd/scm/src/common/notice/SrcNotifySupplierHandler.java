/*
 * Opens the supplier notice letter for the context's bill on its view, using the letter type taken
 * from the parameter map.
 */
package kd.scm.src.common.notice;

import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcNoticeSupUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 通知供应商：按“单据标识_操作标识_类名”注册，打开单据的通知函（按通知函类别）；单据可继承以自定义通知函
 */
@SdkPublic
public class SrcNotifySupplierHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// The "letterstype" value must be a PdsLettersTypeEnum or the cast throws, and a missing
		// key passes null on.
		PdsLettersTypeEnum lettersType = (PdsLettersTypeEnum) context.getParamMap().get("letterstype");
		SrcNoticeSupUtil.showNoticeSup(context.getBillObj(), context.getView(), lettersType);
	}
}
