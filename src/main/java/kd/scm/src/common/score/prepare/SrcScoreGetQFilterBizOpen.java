/*
 * Filter step that hides business-type score rows until their package's business bid is opened: it
 * reads the opened package ids from src_bidopenpackage and ANDs a condition onto the incoming
 * filter. The src_evaluateassist view gets the filter unchanged.
 */
package kd.scm.src.common.score.prepare;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.score.SrcScoreContext;

public class SrcScoreGetQFilterBizOpen implements ISrcScoreGetQFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public QFilter buildQFilter(SrcScoreContext context, QFilter qfilter) {
		if("src_evaluateassist".equals(context.getView().getEntityId())){
			return qfilter;
		}
		QFilter openfilter = new QFilter("isbizopen", "=", "1");
		// A project id of zero or less reads opened packages across all projects.
		if(context.getProjectId() >0){
			openfilter.and("billid", "=", context.getProjectId());
		}
		// Business scores (base type 2) are shown only for the packages whose business bids are open.
		Set<Long> packageIds = QueryServiceHelper.query("src_bidopenpackage", "package", openfilter.toArray()).stream()
				.map(e -> e.getLong("package")).collect(Collectors.toSet());
		// A row passes if its bill's base type is not 2 or its package is among the opened ones.
		return qfilter.and(new QFilter("billid.basetype", "!=", "2").or("package", "in", packageIds));
	}

}
