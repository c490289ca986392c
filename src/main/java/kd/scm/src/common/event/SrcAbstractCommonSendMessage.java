/*
 * Base event-service plugin that produces, for each bill in a business event, a link to open it
 * and the supplier user ids to notify. buildBillUrl and calculateUserIds both load the bills
 * through getObjs. Both key their maps by each bill's primary key as a string. Subclasses change
 * the recipients by overriding getSpecialSupUserIds, which fills two sets that calculateUserIds
 * turns into user ids. Subclasses can also redirect links by overriding getEntityId or getPkId.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsUrlUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 寻源消息发送基类
 */
@SdkPublic
public abstract class SrcAbstractCommonSendMessage implements IEventServicePlugin {

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        Map<String, String> urlMaps = new HashMap<>(16);
        DynamicObject[] objs = getObjs(evt);
        for (DynamicObject obj : objs) {
            urlMaps.put(obj.getPkValue().toString(), getUrl(obj));
        }
        return urlMaps;
    }

    /**
     * The link is built from getEntityId and getPkId, so a subclass can point it at another form
     * or record while the map key stays the event bill's id.
     */
    protected String getUrl(final DynamicObject obj) {
        return PdsUrlUtil.getUrl(getEntityId(), getPkId(obj));
    }

    protected String getEntityId() {
        return "tnd_project";
    }

    protected long getPkId(final DynamicObject obj) {
        return PdsCommonUtils.object2Long(obj.getPkValue());
    }

    /**
     * Casts to EntityEvent, so any other event type fails with ClassCastException. The blank
     * object is created only to obtain the entity's type, which is needed to load the business
     * keys as longs.
     */
    protected DynamicObject[] getObjs(KDBizEvent evt) {
        List<String> billIds = ((EntityEvent) evt).getBusinesskeys();
        DynamicObject noticeObj = BusinessDataServiceHelper.newDynamicObject(((EntityEvent) evt).getEntityNumber());
        return BusinessDataServiceHelper.load(
                billIds.stream().map(Long::parseLong).toArray(),
                noticeObj.getDynamicObjectType());
    }

    /**
     * Hook with an empty default. Subclasses add business partner ids and supplier user ids;
     * without an override both sets stay empty.
     */
    protected void getSpecialSupUserIds(final DynamicObject obj,
                                        final Set<Long> bizPartnerIds,
                                        final Set<Long> specialSupUserIds) {
        // do nothing
    }

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        Map<String, List<Long>> userIdMaps = new HashMap<>(16);
        DynamicObject[] objs = getObjs(evt);
        for (DynamicObject obj : objs) {
            // The sets are created fresh for each bill, so recipients are not carried from one
            // bill to the next.
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> bizPartnerIds = new HashSet<>(16);
            Set<Long> specialSupUserIds = new HashSet<>(16);
            getSpecialSupUserIds(obj, bizPartnerIds, specialSupUserIds);
            // Users found for the partner ids are added first. Then PdsCommonUtils.getSupUser
            // receives the specific ids together with userIds.
            userIds.addAll(MessageUtil.getEnableAdminSupUserIdsByBizPartner(bizPartnerIds, specialSupUserIds));
            PdsCommonUtils.getSupUser(specialSupUserIds, userIds);
            userIdMaps.put(obj.getPkValue().toString(), new ArrayList<>(userIds));
            BizLog.log("supplier user ids: " + userIds.size());
        }
        return userIdMaps;
    }
}
