/*
 * Reloads the project by the context's project id, and runs SrcCalcHelper.syntheticalCalculate for
 * the context's entity and project only when that project's flow template contains a src_compare
 * node.
 */
package kd.scm.src.common.bidopen.afterhandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.src.common.bidopen.ISrcBidOpenAfterHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 开标后综合评标计算：项目流程中有比价（src_compare）节点时，计算排名推荐、定率和合计。
 */
public class SrcSynthCalculateHandler implements ISrcBidOpenAfterHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project");
        // A missing project or a flow without that node ends the step quietly, leaving the
        // context's result map untouched.
        if (null == projectObj || !SrcBidCompTplUtil.hasNode(projectObj, "src_compare")) {
            return;
        }
        SrcCalcHelper.syntheticalCalculate(context.getEntityId(), context.getProjectId());
    }
}
