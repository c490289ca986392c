/*
 * When a project ends, sets confirmation status "D" and the current time as confirmation date on
 * the invite letters and win notices of the project. handle runs the same bulk update on
 * "tnd_inviteletter" and then on "tnd_winnotice", and returns a new HandleResult without setting
 * success or a message.
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 邀请函、中标通知书终止处理
 *
 */
public class SrcBidProjectEndHandleInviteLetter implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        long projectId = PdsCommonUtils.getBaseDataId(handleEvent.getObj(), "project");
        updateInviteLetter("tnd_inviteletter", projectId);
        updateInviteLetter("tnd_winnotice", projectId);
        return result;
    }

    /**
     * @param entityName 实体标识
     * @param projectId  项目id
     * @Description 更新邀请函、中标通知书确认状态
     */
    public void updateInviteLetter(String entityName, long projectId) {
        // Matches every row of the entity whose project equals the id, whatever its current
        // status; the map is sized for the two fields written.
        QFilter qfilter = new QFilter("project", "=", projectId);
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("cfmstatus", "D");
        paramMap.put("cfmdate", TimeServiceHelper.now());
        PdsCommonUtils.updateObjectValue(entityName, qfilter, paramMap);
    }

}
