/*
 * Decides whether a bid-date change may proceed, judged by the opening state of the change's
 * sourcing project. The result starts as failed and is set to success only on the explicit paths.
 * For opening type "9" with status "1" to "4" the change is allowed at once. Otherwise each entry
 * row of the project's "src_bidopen_open" component is checked for an opened technical or
 * commercial bid, and the project's auto-open lock is probed. The first failing row ends the
 * check; an empty entry collection passes.
 */
package kd.scm.src.common.change;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
 *  招标日期变更验证：技术标未开、商务标未开且无自动开标任务执行时允许变更
 *
 */
public class SrcBidDateOpenValidateService implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = new ValidateResult();
        // Starting from failure means each early return through getUnSuccedResult reports a
        // rejection, and success is only set deliberately.
        result.setSuccess(false);

        //1. 变更单的寻源项目非空
        DynamicObject bidChangeObj = validateEvent.getObj();
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        if(null == projectObj) {
            return getUnSuccedResult(result,ResManager.loadKDString("寻源项目不存在。","SrcBidDateOpenValidateService_0","scm-src-common",new Object[0]));
        }

        //2. 校验开标情况
        String opentype = projectObj.getString("opentype");   // 开标类型
        String openstatus = projectObj.getString("openstatus"); // 开标状态
        Set<String> openstatusSet = PdsCommonUtils.buildSet("1","2","3","4");
        // Only this exact pairing of opening type and status bypasses the row checks below,
        // including the lock probe.
        if ("9".equals(opentype)&&openstatusSet.contains(openstatus)) { // 此开标类型在指定开标状态下直接允许变更
            result.setSuccess(true);
            return result;
        }

        // Computed once for the project; when true, rows with an opened technical bid are let
        // through.
        boolean isOpenTecBefore = SrcBidOpenUtils.isOpenTecBeforePublish(projectObj);

        DynamicObject bidOpenObj = TemplateUtil.getCompData(projectObj,"src_bidopen_open");
        DynamicObjectCollection openObjCol = bidOpenObj.getDynamicObjectCollection("entryentity");
        // The checks run per row and return on the first failure, so later rows are not inspected.
        for (DynamicObject openObj:openObjCol) {
            // 已开技术标（且非发布前开技术标）时不允许变更
            Boolean isTecOpen = openObj.getBoolean("istecopen");
            if (isTecOpen && !isOpenTecBefore){
                return getUnSuccedResult(result,ResManager.loadKDString("项目已开技术标，不允许变更。","SrcBidDateOpenValidateService_3","scm-src-common",new Object[0]));
            }

            // 已开商务标时不允许变更
            Boolean isBizOpen = openObj.getBoolean("isbizopen");
            if (isBizOpen){
                return getUnSuccedResult(result,ResManager.loadKDString("项目已开商务标，不允许变更。","SrcBidDateOpenValidateService_4","scm-src-common",new Object[0]));
            }

            // 3. 自动开标任务正在执行（无法加锁）时不允许变更
            String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectObj.getLong("id"));
            // The auto-open lock is only probed: it is acquired and then released, so the change
            // does not keep holding it. If it cannot be acquired, the auto-open task is taken as
            // running, and its lock is left to it.
            boolean isUnLock = SrcProjectLockUtil.tryLockProject(lockKey);
            if (!isUnLock){
                return getUnSuccedResult(result,ResManager.loadKDString("当前项目自动开标任务正在执行，不允许变更。","SrcBidDateOpenValidateService_2","scm-src-common",new Object[0]));
            }
            // The lock is released right after a successful probe so the auto-open task can still
            // take it.
            SrcProjectLockUtil.unLockProject(lockKey);
        }

        result.setSuccess(true);
        return result;
    }

}
