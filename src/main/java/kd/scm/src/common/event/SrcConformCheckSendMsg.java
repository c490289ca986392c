/*
 * Sends notices for pds_conformbill bills to the users listed in each bill's users field, not to
 * supplier users. Links open each bill in pds_conformbill.
 */
package kd.scm.src.common.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * @description: 符合性检查通知
 */
public class SrcConformCheckSendMsg extends SrcAbstractCommonSendMessage {

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        DynamicObject[] objs = getObjs(evt);
        for (DynamicObject obj : objs) {
            // The ids come straight from the multi-basedata field, bypassing the base class's
            // partner lookup.
            List<Long> userIds = MultiBasedataUtils.getBasedataIdList(obj, "users");
            userIdMaps.put(obj.getPkValue().toString(), userIds);
        }
        return userIdMaps;
    }

    @Override
    protected String getEntityId() {
        return "pds_conformbill";
    }
}
