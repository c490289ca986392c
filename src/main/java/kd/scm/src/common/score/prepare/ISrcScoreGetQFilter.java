/*
 * Pipeline step through which implementations narrow the score query filter: process takes the
 * context's filter, or one for audited bills when none is set, passes it to buildQFilter and
 * stores the returned filter on the context.
 */
package kd.scm.src.common.score.prepare;

import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcScoreGetQFilter extends ISrcScore {
	@Override
	default void process(SrcScoreContext context) {
		QFilter preQFilter = context.getScoreQFilter();
		if (preQFilter == null) {
			preQFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		}
		QFilter newQFilter = buildQFilter(context, preQFilter);
		context.setScoreQFilter(newQFilter);
	}

	QFilter buildQFilter(SrcScoreContext context, QFilter qFilter);
}
