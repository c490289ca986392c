/*
 * The page overload finds the project id, builds the context from the project through the id
 * overload, then layers the page's values on top.
 */
package kd.scm.src.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Builds the vie context of a project: its vie bill (src_vie_rule, of the project's id) with the
 * bid status, the turn and vie turn, the rule (purchase-list scope, pattern, refresh seconds), the
 * technical scheme (application parameter vietechscheme, "1" when unset) and the fields copied
 * from a quote (the field maps from src_vie_detailf7 to src_purlistf7). From a page, also the page,
 * its handle type (result), opinion and delay minutes (delaytime); the project is the page's
 * srcbillid parameter, or its parent page's.
 */
public class SrcVieInitContext implements ISrcVieInitContext {

    private static final long serialVersionUID = 1L;

    @Override
    public PdsVieContext createVieContext(IFormView view) {
        Object projectId = view.getFormShowParameter().getCustomParam("srcbillid");
        // The parent page is asked only when this page has no srcbillid.
        if (projectId == null && view.getParentView() != null) {
            projectId = view.getParentView().getFormShowParameter().getCustomParam("srcbillid");
        }
        PdsVieContext context = createVieContext(PdsCommonUtils.object2Long(projectId));
        context.setView(view);
        DynamicObject pageObj = view.getModel().getDataEntity();
        context.setHandleType(pageObj.getString("result"));
        // Replaces the opinion the id overload read from the vie bill, so a page's opinion wins.
        context.setOpinion(pageObj.getString("opinion"));
        context.setDelayTimes(pageObj.getLong("delaytime"));
        return context;
    }

    @Override
    public PdsVieContext createVieContext(long projectId) {
        PdsVieContext context = new PdsVieContext();
        context.setProjectId(projectId);
        DynamicObject vieBillObj = PdsVieHelper.getVieBillObj(projectId);
        // The vie bill is read at once with no null check, so the project must have one.
        context.setVieBillObj(vieBillObj);
        context.setBidStatus(vieBillObj.getString("bidstatus"));
        // Turns must be set before vie turns, because the last vie turn is looked up within
        // context.getTurns().
        context.setTurns(PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(projectId)));
        context.setVieturns(PdsVieHelper.getLastVieTurns(projectId, context.getTurns()));
        context.setVie_purlist(vieBillObj.getString("vie_purlist"));
        context.setViePattern(vieBillObj.getString("viepattern"));
        context.setSrcRefreshTimes(vieBillObj.getInt("refreshtimes"));
        context.setOpinion(vieBillObj.getString("opinion"));
        Object techScheme = ParamUtil.getParamObj("0DUM2+6E41IA", "vietechscheme");
        // An unset parameter falls back to "1"; any other value is kept in its string form.
        context.setVieTechScheme(techScheme == null ? "1" : techScheme.toString());
        context.setExtProperties(
                PdsCommonUtils.getPropertiesFromFieldMapper(null, "src_vie_detailf7", "src_purlistf7"));
        return context;
    }
}
