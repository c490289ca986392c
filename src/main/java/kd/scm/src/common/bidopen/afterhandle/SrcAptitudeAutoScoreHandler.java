/*
 * Runs project-wide automatic scoring after a bid opening. It acts only when the context entity is
 * src_aptitudeaudit and the project row read from that entity counts as a supplier-reply aptitude
 * review, as judged by SrcAptitudeUtils. process delegates to the static autoScore, which other
 * code can also call directly.
 */
package kd.scm.src.common.bidopen.afterhandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.src.common.bidopen.ISrcBidOpenAfterHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 自动评分后处理
 *
 */
public class SrcAptitudeAutoScoreHandler implements ISrcBidOpenAfterHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        // 资审项目 供应商回复资审 自动评分
        autoScore(context);
    }

    public static void autoScore(SrcBidOpenContext context) {
        // Any other entity returns at once, so nothing is queried or scored.
        if (!StringUtils.equals("src_aptitudeaudit", context.getEntityId())) {
            return;
        }
        // The project is read from the context's own entity by project id, fetching only the
        // fields the aptitude check reads.
        DynamicObject projectObj = QueryServiceHelper.queryOne(context.getEntityId(), "id,aptitudetype,srctype.id", new QFilter[] {
                new QFilter("id", "=", context.getProjectId()) });
        if (SrcAptitudeUtils.isSupplierReplyAptitude(projectObj)) {
            // Only the project id is set on the score context before it is handed to the score
            // facade.
            SrcScoreContext scoreContext = new SrcScoreContext();
            scoreContext.setProjectId(context.getProjectId());
            SrcScoreFacade.autoScoreForProject(scoreContext);
        }
    }
}
