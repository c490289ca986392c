/*
 * Question notice whose receivers are the suppliers in scope of every question that shares the
 * bill number. Its link opens the reply form when a reply can be selected, and otherwise the
 * question itself. The receiver collection and the message sending are handled by the base class,
 * which calls these overrides.
 */
package kd.scm.src.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.PdsUrlUtil;

public class SrcQuestionSendMeg extends SrcAbstractCommonSendMessage{


    /**
     * Only partner ids are added, converted from each supplier in every matching question's scope.
     * The specified-user set is left untouched, so no individual supplier users are named.
     */
    @Override
    protected void getSpecialSupUserIds(DynamicObject obj, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        // 同一提问编号时，取其供应商范围集合
            DynamicObject[] objs = getObjsByBillno(obj);
            for (DynamicObject questionObj : objs) {
                DynamicObjectCollection supplierScopes = questionObj.getDynamicObjectCollection("supplierscope");
                supplierScopes.forEach(supplier -> bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(supplier.getLong("fbasedataid.id"))));
            }
    }

    /**
     * Asks the question facade whether the reply selection check passes for this bill. On success
     * the link targets tnd_reply with the same primary key; otherwise it targets tnd_question.
     */
    @Override
    protected String getUrl(DynamicObject obj) {
        Object pkId = getPkId(obj);
        List<Object> pkIdList = new ArrayList<>(1);
        pkIdList.add(pkId);
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("billid",pkIdList);

        // 判断答复是否可以选择数据
        PdsQuestionContext context = PdsQuestionFacade.replySelectVerify("tnd_question",paramMap);
        String entityId = getEntityId();
        if (context.isSucced()){
            // 进入答复单
           entityId = "tnd_reply";
        }
        return PdsUrlUtil.getUrl(entityId,pkId);
    }


    /**
     * Loads records of the same entity type as obj with the same billno, reading only the
     * supplierscope field. The result includes obj itself.
     */
    public DynamicObject[] getObjsByBillno(DynamicObject obj){

        return BusinessDataServiceHelper.load(obj.getDynamicObjectType().getName(),"supplierscope",new QFilter[]{new QFilter("billno", "=", obj.getString("billno"))});
    }

    /**
     * Entity used for the default link and returned to the base class.
     */
    @Override
    protected String getEntityId() {
        return "tnd_question";
    }
}
