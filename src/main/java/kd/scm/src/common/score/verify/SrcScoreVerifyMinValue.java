/*
 * Score verification step that fails a row whose evaluation value is the minimum score of zero
 * when no note was entered, and writes a localized message into the context; a non-blank note or
 * any nonzero value leaves the context unchanged.
 */
package kd.scm.src.common.score.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 最低分值校验时，校验是否填写备注
 *
 */
public class SrcScoreVerifyMinValue implements ISrcScoreVerifyData {

	private static final long serialVersionUID = 1L;


	@Override
	public void process(SrcScoreContext context) {		
		verifyMinNote(context);
	}

	protected void verifyMinNote(SrcScoreContext context) {
		if (!StringUtils.isBlank(context.getNote())) {
			return;
		}
		// 校验点。评估值为最低分（0）且未填写备注时校验不通过
		if (context.getValue().compareTo(BigDecimal.ZERO) == 0) {
			context.setVerifySucced(false);
			context.setVerifyMessage(
					String.format(
							ResManager.loadKDString("第%1$s行评估值%2$s为最低分%3$s，请填写备注。",
									"SrcScoreVerifyMinValue_0", "scm-src-common",new Object[0]),
							context.getCurrentRowIndex() + 1, context.getSbValue(),
							BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)));
			return;
		}
	}
}
