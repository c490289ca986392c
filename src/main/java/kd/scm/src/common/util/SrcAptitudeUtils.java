/*
 * Static helpers for the two aptitude-review bill forms, src_aptitudeaudit and src_aptitudeaudit2.
 * Most checks are existence queries on related entities, filtered by the current bill id. The
 * view's entity id chooses which config and result page keys to use, so both bill variants share
 * one code path. The push, repush and delete operations run inside TX.required(); on any failure
 * they mark a rollback and rethrow as KDBizException. Supplier-reply mode comes from the
 * pds_flowconfig extension parameter of the bill's srctype, and it changes the operation key, the
 * visible controls and the messages shown.
 */
package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.bidopencomm.SrcBidOpenAptOldDataDelete;

/**
 * 资审相关工具类
 */
public class SrcAptitudeUtils {


    /**
     * 是否存在未下推的资审方案
     * @param view
     * @return
     */
    public static boolean isExistsUnPushConfig(IFormView view){
        // Only a saved bill of one of the two aptitude entities can have unpushed configs; any
        // other form returns false without running a query.
        if(!isAptitudeAndSaveStatus(view))
            return false;
        // Looks for rows of this bill whose entrystatus is "A"; the entity queried follows
        // getAptitudeConfigF7Key, e.g. src_aptitudeconfigf7 for src_aptitudeaudit and
        // src_aptitudeconfig2f7 otherwise.
        QFilter qfilters = new QFilter("billid", "=", SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        qfilters.and("entrystatus", "=", "A");
        return QueryServiceHelper.exists(getAptitudeConfigF7Key(view), qfilters.toArray());
    }

    /**
     * 是否存在未下推的供应商资审
     * @param view
     * @return
     */
    public static boolean isExistsUnPushSupplier(IFormView view){
        // Same guard as isExistsUnPushConfig: non-aptitude or unsaved bills return false before
        // any query.
        if(!isAptitudeAndSaveStatus(view)){
            return false;
        }
        DynamicObject billObj = (DynamicObject)view.getModel().getDataEntity();
        long billId = SrmCommonUtil.getPkValue(billObj);
        // A null supplier type defaults to "3", which also sends the final query to
        // src_bidopensupplier.
        String supplierType = PdsCommonUtils.object2String(billObj.get("suppliertype"), "3");
        QFilter qfilters = new QFilter("billid", "=", billId);
        // Only supplier rows that are not discarded and whose isaptitude is not "2" are counted.
        qfilters.and("isdiscard", "=", "0");
        qfilters.and("isaptitude","!=","2");
        boolean isOpenBySupplier =false;
        // Only supplier type "3" adds the tender filter and reads the flow's isopenbysupplier
        // parameter; for other types isOpenBySupplier stays false, so the open-flag filters below
        // are never added.
        if ("3".equals(supplierType)) {
            qfilters.and("istender", "=", "1");
            long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
            isOpenBySupplier= ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isopenbysupplier", Boolean.FALSE, billId));
        }

        // The first variant tracks pushing with isaptpush and opening with isaptopen; the other
        // uses isaptpush2 and istecopen. In both, rows with isexemptapt set are skipped.
        if ("src_aptitudeaudit".equals(view.getEntityId())) {
            qfilters.and("isaptpush", "=", "0");
            qfilters.and("isexemptapt", "=", "0");
            if ("3".equals(supplierType)){
                if (isOpenBySupplier){
                    qfilters.and("isaptopen","=","1");
                }
            }
        }
        else {
            qfilters.and("isaptpush2", "=", "0");
            qfilters.and("isexemptapt", "=", "0");
            if ("3".equals(supplierType)){
                if (isOpenBySupplier){
                    qfilters.and("istecopen","=","1");
                }
            }
        }
        // The supplier type picks the table, e.g. "2" queries src_supplierinvite, while any value
        // other than "1" or "2" queries src_bidopensupplier.
        if ("1".equals(supplierType))
            return QueryServiceHelper.exists("src_enrollsupplier", qfilters.toArray());
        if ("2".equals(supplierType))
            return QueryServiceHelper.exists("src_supplierinvite", qfilters.toArray());
        return QueryServiceHelper.exists("src_bidopensupplier", qfilters.toArray());
    }

    /**
     * 是否为资审单据且处于保存状态
     * @param view
     * @return
     */
    public static boolean isAptitudeAndSaveStatus(IFormView view){
        // Both entity ids are accepted; any other entity returns false before the status is read.
        if (!"src_aptitudeaudit".equals(view.getEntityId()) && !"src_aptitudeaudit2".equals(view.getEntityId()))
            return false;
        if(!PdsCommonUtils.isSaveStatus(view.getModel().getDataEntity()))
            return false;
        return true;
    }

    /**
     * 指定开标类型下是否已经开标
     * @param view
     * @param openType
     * @return
     */
    public static boolean isOpenApt(IFormView view, String openType) {
        // Delegates to PdsAptitudeUtils with the bill entity; openType names the open flag to
        // test, such as isaptopen.
        return PdsAptitudeUtils.isOpenApt(view.getModel().getDataEntity(), openType);
    }

    /**
     * 是否存在未开标
     * @param view
     * @return
     */
    public static boolean isExistsUnOpenApt(IFormView view, String openType){
        // openType is a boolean field name, and rows where that field is false count as not yet
        // opened.
        long pkValue = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        QFilter aptFilter = new QFilter("billid", "=", pkValue);
        aptFilter.and(openType, "=", false);
        // Bills opened per supplier check per-supplier records in src_supplieropen, passing true
        // for every openType except isaptopen; other bills check package-level rows in
        // src_bidopenpackage.
        if(PdsCommonUtils.isOpenBySupplier(view.getModel().getDataEntity())){
            SrcBidOpenFacade.addSupplierOpenFilter(aptFilter, !"isaptopen".equals(openType));
            return QueryServiceHelper.exists("src_supplieropen", aptFilter.toArray());
        }
        return QueryServiceHelper.exists("src_bidopenpackage", aptFilter.toArray());
    }

    /**
     * 是否存在资审评估结果
     * @param view
     * @return
     */
    public static boolean isExistsAptitudeResult(IFormView view){
        // Any result row for this bill in the variant's result F7 entity counts; the method
        // returns exactly the exists outcome.
        QFilter resultFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(view.getModel().getDataEntity()));
        if(QueryServiceHelper.exists(getAptitudeResultF7Key(view), resultFilter.toArray()))
            return true;
        return  false;
    }

    /**
     * 保存单据数据
     * @param view
     */
    public static void saveModelData(IFormView view) {
        IFormView compView;
        // A null billstatus is treated as the saved status, so saving still proceeds.
        String billstatus = PdsCommonUtils.object2String(view.getModel().getDataEntity().get("billstatus"), BillStatusEnum.SAVE.getVal());
        if(BillStatusEnum.SAVE.getVal().equals(billstatus)){
            // Only saved bills are persisted. The main entity is saved first, then each child page
            // whose page id was cached in SrcAppCache under its key; a page that is not found
            // gives null and is skipped.
            PdsCommonUtils.saveDynamicObjects(view.getModel().getDataEntity(true));
            String compPageId = SrcAppCache.get(getAptitudeConfigKey(view), String.class, view);
            compView = view.getView(compPageId);
            if(compView != null){
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }

            compPageId = SrcAppCache.get(getAptitudeResultKey(view), String.class, view);
            compView = view.getView(compPageId);
            if(compView != null){
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }

            // The bid-open page uses the fixed cache key src_bidopen_open for both variants.
            compPageId = SrcAppCache.get("src_bidopen_open", String.class, view);
            compView = view.getView(compPageId);
            if(compView != null){
                PdsCommonUtils.saveDynamicObjects(compView.getModel().getDataEntity(true));
            }
        }
    }

    /**
     * 下推评分任务
     * @param view
     * @param selectedRowDatas
     */
    public static void pushScoreTask(IFormView view, List<DynamicObject> selectedRowDatas){
        // Joins or starts a transaction. Any exception from the push marks it for rollback and is
        // rethrown with the stack trace as its message.
        try(TXHandle h = TX.required()){
            try{
                pushScoreTask(view, "pushaptitude", selectedRowDatas);
            }catch (Exception e){
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 下推评分任务
     * @param view
     * @param operationKey
     * @param selectedRowDatas
     */
    public static void pushScoreTask(IFormView view, String operationKey, List<DynamicObject> selectedRowDatas){
        DynamicObject billObj = (DynamicObject) view.getModel().getDataEntity();
        // Supplier-reply mode applies only to the first variant, and there the caller's operation
        // key is replaced by "publish".
        boolean isSupplierReplyAptitude = isSupplierReplyAptitude(billObj) && "src_aptitudeaudit".equals(billObj.getDataEntityType().getName());
        if(isSupplierReplyAptitude){
            operationKey = "publish";
        }
        Map<String, Object> resultMap = SrcBidOpenFacade.pushScoreTask(view, (DynamicObject) view.getModel().getDataEntity(), operationKey, selectedRowDatas);
        // The facade reports success through a "succed" entry, where null or false means failure.
        // A null message turns into the text "null" through String.valueOf, so it is shown as
        // empty.
        Object succed = resultMap.get("succed");
        Object message = resultMap.get("message");
        String msg = "null".equals(String.valueOf(message)) ? "" : String.valueOf(message);
        if (null != succed && (Boolean)succed) {
            // A push the facade reports as successful is still treated as failed unless result
            // rows now exist for this bill.
            if (isExistsAptitudeResult(view)) {
                if(isSupplierReplyAptitude){
                    // In reply mode, each unconfirmed tnd_aptitude bill of this project gets the
                    // "sendmsg" operation before the success message appears.
                    sendSupplierAptitudeMessage(billObj, "sendmsg");
                    view.showMessage(ResManager.loadKDString("发送资审协同任务成功，供应商可以进行资审回复了。", "SrcAptitudeUtils_5", "scm-src-common", new Object[0]));
                }else{
                    view.showMessage(ResManager.loadKDString("下达资审任务成功。", "SrcAptitudeUtils_0", "scm-src-common", new Object[0]));
                }
                // Refreshes the form so the newly created results are displayed.
                view.invokeOperation("refresh");
            } else {
                view.showMessage(ResManager.loadKDString("下达资审任务失败，可能是供应商来源无效，或资审方案无效，或未开标。", "SrcAptitudeUtils_4", "scm-src-common", new Object[0]), msg, MessageTypes.Default);
            }
        } else {
            view.showMessage(ResManager.loadKDString("下达资审任务失败。", "SrcAptitudeUtils_2", "scm-src-common", new Object[0]), msg, MessageTypes.Default);
        }
    }

    /**
     * 重新下推打分任务
     * @param view
     */
    public static void rePushScoreTask(IFormView view) {
        try(TXHandle h = TX.required()){
            try{
                // Old aptitude data is deleted first and the push then runs with an empty
                // selection list. Both steps run in the same transaction, and either one failing
                // marks it for rollback.
                SrcBidOpenFacade.bidOpenCommHandle(view, SrcBidOpenAptOldDataDelete.class.getSimpleName(), SrcBidOpenAptOldDataDelete.class.getName());
                pushScoreTask(view, "pushaptitude", Collections.emptyList());
            }catch (Exception e){
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 删除打分任务
     * @param view
     */
    public static void deleteScoreTask(IFormView view) {
        try(TXHandle h = TX.required()){
            try{
                // Runs the same old-data delete as rePushScoreTask but pushes nothing new.
                SrcBidOpenFacade.bidOpenCommHandle(view, SrcBidOpenAptOldDataDelete.class.getSimpleName(), SrcBidOpenAptOldDataDelete.class.getName());
            }catch (Exception e){
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * 获取资审方案的子页面标识
     * @param view
     * @return
     */
    public static String getAptitudeConfigKey(IFormView view){
        // The entity id must not be null, since equals is called on it; every entity other than
        // src_aptitudeaudit, even an unrelated one, gets the second-variant key.
        if(view.getEntityId().equals("src_aptitudeaudit"))
            return "src_aptitudeconfig";
        else
            return "src_aptitudeconfig2";
    }

    /**
     * 获取资审方案F7子页面标识
     * @param view
     * @return
     */
    public static String getAptitudeConfigF7Key(IFormView view){
        // Same two-way choice as getAptitudeConfigKey, giving the F7 entity queried by
        // isExistsUnPushConfig.
        if(view.getEntityId().equals("src_aptitudeaudit"))
            return "src_aptitudeconfigf7";
        else
            return "src_aptitudeconfig2f7";
    }

    /**
     * 获取资审评估结果子页面标识
     * @param view
     * @return
     */
    public static String getAptitudeResultKey(IFormView view){
        // Gives the result page key used as the SrcAppCache key in saveModelData.
        if(view.getEntityId().equals("src_aptitudeaudit"))
            return "src_aptituderesult";
        else
            return "src_aptituderesult2";
    }

    /**
     * 获取资审评估结果F7子页面标识
     * @param view
     * @return
     */
    public static String getAptitudeResultF7Key(IFormView view){
        // Gives the result F7 entity queried by isExistsAptitudeResult.
        if(view.getEntityId().equals("src_aptitudeaudit"))
            return "src_aptituderesultf7";
        else
            return "src_aptituderesult2f7";
    }

    /**
     * 是否需要验证有效招标供应商家数
     * @param billObj
     * @return
     */
    public static boolean isNeedTenderSupNumVerify(DynamicObject billObj){
        // Only an aptitude entity whose supplier type is "1" or "2" skips the check; any other
        // entity or type returns true.
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
            String suppliertype = billObj.getString("suppliertype");
            if("1".equals(suppliertype) || "2".equals(suppliertype)){
                return false;
            }
        }
        return true;
    }

    /**
     * 是否勾选供应商回复资审结果参数
     * @param projectObj 寻源项目或寻源单据
     * @return
     */
    public static boolean isSupplierReplyAptitude(DynamicObject projectObj){
        if(null == projectObj){
            return false;
        }
        // An aptitudetype of "2" turns supplier reply off whatever the flow parameter says.
        String aptitudetype = PdsCommonUtils.object2String(PdsCommonUtils.getValueFromObj(projectObj, "aptitudetype"), "");
        if("2".equals(aptitudetype)){
            return false;
        }
        // 获取寻源方案参数
        long sourceFlowId = projectObj.getLong("srctype.id");
        // The parameter is read for the flow id in srctype and the bill id, and defaults to false
        // when absent.
        return PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isSupplierReplyAptitude", false, projectObj.getLong("id")));
    }

    /**
     * 根据参数控制供应商回复资审是否显示
     * @param view
     * @param projectObj 寻源项目或寻源单据
     */
    public static void showOrHideSupplierReply(IFormView view, DynamicObject projectObj){
        if(null != projectObj && isSupplierReplyAptitude(projectObj)){
            // In reply mode the reply fields and the publish button are shown. On the first
            // variant, publish is hidden again once aptitude opening has happened, and
            // repushaptitude is always hidden there.
            view.setVisible(true, "publish", "aptitudereply", "aptitudereply_fj", "aptitudedate", "isaptitudereply", "puraptattach");
            if("src_aptitudeaudit".equals(view.getEntityId())){
                if(isOpenApt(view, "isaptopen")){
                    view.setVisible(false, "publish");
                }
                view.setVisible(false, "repushaptitude");
            }
        }else{
            view.setVisible(false, "publish", "aptitudereply", "aptitudereply_fj", "aptitudedate", "isaptitudereply", "puraptattach");
        }
    }

    /**
     * 自动带出资审回复
     * @param view
     * @param entryName 资审供应商分录标识
     * @param entryidName 协同任务分录id标识
     */
    public static void loadAptitudeReplyAttach(IFormView view,String entryName,String entryidName){
        // Each entry row holds, in entryidName, the id of a scoring-task index row whose reply
        // should be copied into it.
        DynamicObjectCollection sourceRows = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        if(null == sourceRows || sourceRows.size() == 0){
            return ;
        }
        Set<Long> entryIdSet = sourceRows.stream().map(e->e.getLong(entryidName)).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", entryIdSet);
        // Only index rows whose parent bill has cfmstatus "C", or whose entrystatus is "B" or
        // later, are loaded.
        qfilter.and(new QFilter("billid.cfmstatus", "=", "C").or("entrystatus", ">=", "B"));
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask_indexf7", "aptitudereply,aptitudereply_fj", qfilter.toArray());
        if(null == rows || rows.length == 0)
            return ;
        // Index rows are grouped by id and only the first row for each id is kept.
        Map<Long, DynamicObject> replyMap = Arrays.asList(rows).stream()
                .collect(Collectors.groupingBy(e->e.getLong("id"), Collectors.collectingAndThen(Collectors.toList(), value->value.get(0))));
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // The writes happen between beginInit and endInit, and updateView then redraws the entry
        // grid.
        model.beginInit();
        for(int rowIndex = 0; rowIndex < model.getEntryRowCount(entryName); rowIndex++){
            DynamicObject row = (DynamicObject) model.getEntryEntity(entryName, rowIndex);
            // Entry rows with no matching reply keep their current values.
            DynamicObject replyObj = replyMap.get(row.getLong(entryidName));
            if(null != replyObj){
                model.setValue("aptitudereply", replyObj.get("aptitudereply"), rowIndex);
                MultiBasedataUtils.setMultiBasedataForModel(model, replyObj, "aptitudereply_fj", rowIndex);
            }
        }
        model.endInit();
        view.updateView(entryName);
    }

    /**
     * 对项目下未确认的供应商资审单执行指定操作
     * @param billObj 寻源单据
     * @param operation 操作标识
     */
    public static void sendSupplierAptitudeMessage(DynamicObject billObj, String operation){
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        // Looks for tnd_aptitude bills whose project field equals this bill's id and whose
        // cfmstatus is "A".
        QFilter qfilter = new QFilter("project", "=", billId);
        qfilter.and("cfmstatus", "=", "A");
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_aptitude", "id", qfilter.toArray());
        if(rows == null || rows.size() == 0){
            return ;
        }
        // The early return above means doOperation is never called with an empty id array.
        Long[] billIds = rows.stream().map(e->e.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        PdsCommonUtils.doOperation("tnd_aptitude", billIds, operation, null);
    }

    /**
     * 判断是否全部豁免资质认证
     * @param projectId 子项目id
     * @return true-全部豁免资质认证
     */
    public static boolean isAllExemptApt(long projectId){
        // The filter grows step by step: isinvite is added after the enrollment check and stays in
        // place for the src_bidopensupplier query. For example, one non-exempt enrolled supplier
        // returns false at once.
        QFilter qfilters = new QFilter("billid", "=", projectId);
        qfilters.and("isexemptapt", "=", "0");
        if(QueryServiceHelper.exists("src_enrollsupplier", qfilters.toArray())){
            return false;
        }
        qfilters.and("isinvite", "=", "1");
        if(QueryServiceHelper.exists("src_supplierinvite", qfilters.toArray())){
            return false;
        }
        if(QueryServiceHelper.exists("src_bidopensupplier", qfilters.toArray())){
            return false;
        }
        return true;
    }

    /**
     * 资审开标时是否需要校验投标供应商
     * @param context
     * @param operateKey
     * @return
     */
    public static boolean isNeedTenderSupplierValidate(SrcValidatorData context, String operateKey) {
        // Only the aptopen operation can skip the check, and only when aptitudetype is "2",
        // supplier reply is on, or the supplier type is "1" or "2"; every other key returns true.
        if("aptopen".equals(operateKey)){
            String aptitudetype = PdsCommonUtils.object2String(PdsCommonUtils.getValueFromObj(context.getBillObj(),"aptitudetype"), "");
            if("2".equals(aptitudetype)){
                return false;
            }
            if(isSupplierReplyAptitude(context.getBillObj())){
                return false;
            }
            String suppliertype = PdsCommonUtils.object2String(PdsCommonUtils.getValueFromObj(context.getBillObj(), "suppliertype"), "");
            if("1".equals(suppliertype) || "2".equals(suppliertype)){
                return false;
            }
        }
        return true;
    }

}
