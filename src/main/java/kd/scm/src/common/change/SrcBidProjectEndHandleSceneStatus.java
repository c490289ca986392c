/*
 * Resets the project's scene status to "A" after a project-end change so the scene can be used
 * again, then reports and logs success. It loads the "src_projectend" component data for the
 * change bill. It stops early and returns an unset result when that component is missing or its
 * issource is "2" or "3".
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcDemandUtils;

/**
 * 
 * @description 项目终止后重置场景状态。
 */
public class SrcBidProjectEndHandleSceneStatus implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject bidChangeObj = handleEvent.getObj();

        DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_projectend");
        if (null == endChgObj) {
            return result;
        }
        // The value is read through object2String with "1" as second argument; only the exact
        // values "2" or "3" stop the handler.
        String issource = PdsCommonUtils.object2String(endChgObj.getString("issource"), "1");
        // issource 为 2、3 时不处理场景
        if ("2".equals(issource) || "3".equals(issource)) {
            return result;
        }

        // The scene id is read through the project, and an empty id skips the update while success
        // is still reported and logged.
        String sceneId = bidChangeObj.getDynamicObject("project").getString("scene.id");

        if (StringUtils.isNotEmpty(sceneId)) {
            // The second argument passed is null, and only the status "A" is given.
            SrcDemandUtils.updateSceneStatus(sceneId, null, "A"); // 场景状态重置，可重新使用
        }

        String message = ResManager.loadKDString("变更成功", "SrcBidProjectEndHandleSceneStatus_0", "scm-src-common", new Object[0]);
        result.setSuccess(true);
        result.setMessage(message);

        // 处理日志
        handleLog(handleEvent, message);

        return result;
    }

    /**
     * 处理日志
     */
    private void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }

}
