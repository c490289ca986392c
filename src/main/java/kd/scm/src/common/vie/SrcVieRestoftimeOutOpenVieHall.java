/*
 * Extension-plugin handler that opens the supplier online bidding page (src_vie_online) in a new
 * main tab. It opens the page when the project's src_vie_rule record is bidding or paused. A
 * page-cache flag keyed by the project's latest vie turn limits the opening to once per turn for a
 * given page. isRestoftimeOut performs the status query, and openVieHall builds the page
 * parameters and reuses a page id kept in PdsObjectPools.
 */
package kd.scm.src.common.vie;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCompeteUtils;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 询价流转报价，剩余时间为0时打开供应商竞价大厅
 *
 */
public class SrcVieRestoftimeOutOpenVieHall implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        //如果竞价轮次剩余时间为0，则直接进入竞价大厅
        String key = PdsCommonUtils.buildString("bidrestoftime","_", PdsVieHelper.getLastVieTurns(context.getProjectId(),null));
        String isOpen = context.getView().getPageCache().get(key);
        if("1".equals(isOpen)){
            //剩余时间为0，且已经打开一次后就不在打开
            return;
        }
        if(this.isRestoftimeOut(context)){
            this.openVieHall(context);
            // The flag is written only after the page opens; while the status is neither bidding
            // nor paused, the query repeats on every call.
            context.getView().getPageCache().put(key, "1");
        }
    }

    /**
     * 如果当前竞价单的竞价状态为竞价中或暂停，则返回true
     */
    public boolean isRestoftimeOut(ExtPluginContext context){

        // Only the bill status is tested here, and no remaining time is read; exists is true when
        // any src_vie_rule row has this id and status BIDDING or PAUSED.
        QFilter qfilters = new QFilter("id", "=", context.getProjectId());
        qfilters.and("bidstatus","in",PdsCommonUtils.buildSet(SrcVieStatusEnums.BIDDING.getValue(), SrcVieStatusEnums.PAUSED.getValue()));

        return QueryServiceHelper.exists("src_vie_rule", qfilters.toArray());
    }

    /**
     * 跳转到竞价大厅
     */
    public void openVieHall(ExtPluginContext context){
        // The parameters start from getValidProjectId, and the latest vie turn and the project id
        // as srcbillid are added on top.
        Map<String,Object> paraMap = SrcCompeteUtils.getValidProjectId(context.getProjectId());
        String vieturns = PdsVieHelper.getLastVieTurns(context.getProjectId(),null);
        paraMap.put("vieturns", vieturns);
        paraMap.put("srcbillid", context.getProjectId());

        // The page id is looked up in PdsObjectPools under a key built from the view, the entity
        // id and "projectId_turn"; a missing entry becomes an empty string.
        String targetPageId = PdsCommonUtils.object2String(PdsObjectPools.getInstance(PdsCommonUtils.getPageIdKey(context.getView(),context.getEntityId(),
                PdsCommonUtils.object2String(context.getProjectId(),"")+'_'+vieturns)),"");
        // When the bidding page closes, the source bill receives a callback with action id
        // "tblviehall".
        OpenFormUtils.openDynamicPage(context.getView(),"src_vie_online", ShowType.MainNewTabPage,paraMap,
                new CloseCallBack(context.getSourceBill(), "tblviehall"),targetPageId);
    }
}
