/*
 * Moves the project's bidding rule into the evaluating status when a project-termination change
 * completes. handle takes the project id from the change bill and calls updateVieStatus. It then
 * returns a successful result and writes the same localized message to the change bill's log
 * through SrcBidChangeUtil.
 */
package kd.scm.src.common.change;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.vie.SrcVieFacade;

/**
 *项目终止，变更单完成，更新竞价规则及其轮次的竞价状态为评标中，并添加日志 <br>
 *
 *
 */
public class SrcBidProjectEndHandleVieStatus implements IDataHandleService {

    private static final long serialVersionUID = 4779901550923200713L;

    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        // 源单（竞价变更）获取到项目
        DynamicObject bidChangeObj = handleEvent.getObj();
        // The bidding rule is looked up by this same id, so a rule shares its primary key with its
        // project.
        long projectId = bidChangeObj.getDynamicObject("project").getLong("id");
        updateVieStatus(projectId);

        String message = ResManager.loadKDString("变更成功", "SrcBidProjectEndHandleVieStatus_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        handleLog(handleEvent, message);
        return result;
    }

    /**
     * 根据项目id更新存在的竞价规则及其轮次的状态为'评标中'
     *
     * @param projectId
     *            项目id
     */
    public void updateVieStatus(long projectId) {

        // Projects without a bidding rule end here with nothing saved, and the null check below
        // also stops when the load returns nothing.
        if (!QueryServiceHelper.exists("src_vie_rule", projectId)) {
            return;
        }

        DynamicObject vieRuleObj = BusinessDataServiceHelper.loadSingle(projectId, "src_vie_rule");
        if (Objects.isNull(vieRuleObj)) {
            return;
        }

        // The rule's own status is set first, then the facade applies the same evaluating value to
        // its rounds, and the single save follows both.
        vieRuleObj.set("bidstatus", SrcVieStatusEnums.EVALUATING.getValue());
        SrcVieFacade.updateTurnsStatus(vieRuleObj, null, SrcVieStatusEnums.EVALUATING.getValue(), null);
        PdsCommonUtils.saveDynamicObjects(new DynamicObject[] { vieRuleObj });
    }

    private void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }
}
