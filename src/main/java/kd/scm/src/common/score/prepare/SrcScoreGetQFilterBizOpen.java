package kd.scm.src.common.score.prepare;

import kd.bos.orm.query.QFilter;
import kd.scm.src.common.score.SrcScoreContext;

public class SrcScoreGetQFilterBizOpen implements ISrcScoreGetQFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public QFilter buildQFilter(SrcScoreContext context, QFilter qfilter) {
		// The evaluate-assist form uses the incoming filter unchanged.
		if("src_evaluateassist".equals(context.getView().getEntityId())){
			return qfilter;
		}
		QFilter openfilter = new QFilter("isbizopen", "=", "1");
		if(context.getProjectId() >0){
			openfilter.and("billid", "=", context.getProjectId());
		}
		return qfilter;
	}

}
