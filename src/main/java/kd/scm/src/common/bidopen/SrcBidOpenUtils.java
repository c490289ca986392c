/*
 * Static helpers for the bid-opening forms. Most of them first look up the embedded opening
 * component by the "src_bidopen_open" entry of the facade's name map and then read that
 * component's "entryentity" rows. getSelectIndexs decides which rows an open operation acts on,
 * and the package and supplier ID methods turn those row indexes into IDs. For
 * supplier-by-supplier opening with supopentype "2" or "3", getRandomOrSortedIndex picks one row,
 * may shuffle and save ranks through updateRank, and the pick is parked in PdsObjectPools so that
 * a second call in the same flow reuses it. The remaining helpers resolve open type, scoring and
 * base-price settings, scheme links, index-type filters and closing unaudited bills.
 */
package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 开标工具类
 */
public class SrcBidOpenUtils {
    /**
     * 获取已选择的标段的ID集合
     * 
     * @param view
     * @return
     */
    public static Set<Long> getSelectPackageIds(IFormView view){
        // The looked-up value is the component's entity name; getSelectIndexs later compares it
        // with "src_supplier_open" to choose the supplier-open rules.
        String bidopen_open= (String) SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get(
                "src_bidopen_open");
        IFormView compView= SrcComponentUtil.getComponentView(view,bidopen_open);
        // With no component view there are no rows to inspect, so nothing counts as selected.
        if(null==compView){
            return Collections.emptySet();
        }
        DynamicObjectCollection rows=compView.getModel().getEntryEntity("entryentity");
        // A row counts if any of its technical, business or qualification open flags is set;
        // collecting into a set collapses several rows of the same package into one ID.
        return rows.stream().filter(row -> row.getBoolean("istecopen")
                || row.getBoolean("isbizopen")
                || row.getBoolean("isaptopen"))
                .map(row -> SrmCommonUtil.getPkValue(row.getDynamicObject("package"))).collect(Collectors.toSet());
    }
    
    /**
     * 获取选中分录的标段ID集合
     * 
     * @param view 视图
     * @param args 事件参数
     * @param opKey 操作变量
     * @return
     */
    public static Set<Long> getSelectPackageIds(IFormView view,BeforeDoOperationEventArgs args, String opKey) {
        // compView is not null-checked here, but getSelectIndexs returns an empty list when the
        // component is missing, so the loop body never runs in that case.
        String bidopen_open= (String) SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get(
                "src_bidopen_open");
        IFormView compView= SrcComponentUtil.getComponentView(view,bidopen_open);
        Set<Long> selectPackageIds = new HashSet<Long>(16);
        // Indexes refer to rows of the component's "entryentity", so the view, args and opKey
        // passed here must match those used for the index lookup.
        List<Integer> selectIndexs = getSelectIndexs(view, args, opKey);
        for (int i = 0; i < selectIndexs.size(); i++) {
            DynamicObject row=compView.getModel().getEntryRowEntity("entryentity",selectIndexs.get(i));
            selectPackageIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
        }
        return selectPackageIds;
    }
    
    /**
     * 获取选中分录的供应商ID集合
     * 
     * @param view 视图
     * @param args 事件参数
     * @param opKey 操作变量
     * @return
     */
    public static Set<Long> getSelectSupplierIds(IFormView view,BeforeDoOperationEventArgs args, String opKey) {
        String bidopen_open= (String) SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get(
                "src_bidopen_open");
        IFormView compView= SrcComponentUtil.getComponentView(view,bidopen_open);
        Set<Long> selectSupplierIds = new HashSet<Long>(16);
        List<Integer> selectIndexs = getSelectIndexs(view, args, opKey);
        for (int i = 0; i < selectIndexs.size(); i++) {
            DynamicObject row=compView.getModel().getEntryRowEntity("entryentity",selectIndexs.get(i));
            selectSupplierIds.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
        }
        return selectSupplierIds;
    }
    
    /**
     * 获取选中分录(标段)得行
     * 
     * @param view 视图
     * @param args 事件参数
     * @param opKey 操作变量
     * @return
     */
    public static List<Integer> getSelectIndexs(IFormView view,BeforeDoOperationEventArgs args, String opKey) {
        String bidopen_open= (String) SrcBidOpenFacade.getBidOpenNameMap(view.getModel().getDataEntity()).get(
                "src_bidopen_open");
        IFormView compView= SrcComponentUtil.getComponentView(view,bidopen_open);
        if (Objects.isNull(compView)) {
            return Collections.EMPTY_LIST;
        }
        // Rows and flags are read from the component's data entity, not from the host form.
        DynamicObject compObj = compView.getModel().getDataEntity(true);
        DynamicObjectCollection rows=compObj.getDynamicObjectCollection("entryentity");
        boolean ismultipackage = compObj.getBoolean("ismultipackage");
        boolean isbypackage = false;
        boolean isOpenBySupplier = false;
        // Supplier-open components take this branch, so isbypackage stays false and the
        // grid-selection rule further down applies only because isOpenBySupplier is set.
        if(bidopen_open.equals("src_supplier_open")){
            boolean isNodeRank = compView.getModel().getDataEntity().getBoolean("isnoderank");
            isOpenBySupplier = true;
            String supOpenType = compObj.getString("supopentype");
            // Types "2" and "3" ignore the user's grid selection and let the code pick the next
            // supplier; other types fall through to the selection checks.
            if("2".equals(supOpenType) || "3".equals(supOpenType)) {
                List<Integer> indexList=null;
                // The key ties the cached pick to bill, form entity and current user, for example
                // bill 100 on src_bidassess for user 7 gives "100_src_bidassess_index_7".
                String key= String.valueOf(PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue())) + '_'
                        + view.getEntityId() + '_' + "index" + '_'
                        + String.valueOf(RequestContext.get().getCurrUserId());
                Object indexListObj = PdsObjectPools.getInstance(key);
                // A cached list is consumed once: it is removed as it is read, so the first call
                // computes and stores a pick and the next call reuses and clears it.
                if (null != indexListObj) {
                    indexList = (List<Integer>) indexListObj;
                    PdsObjectPools.removeInstance(key);
                }
                if (null == indexList || indexList.size() ==0) {
                    indexList = getRandomOrSortedIndex(opKey,compObj,supOpenType, view.getEntityId(), isNodeRank);
                    // Only a non-empty pick is stored, so a miss does not leave an empty entry for
                    // the next call.
                    if(indexList.size() > 0) {
                        PdsObjectPools.putInstance(key, indexList);
                    }
                }
                // No eligible row means the operation is cancelled; args is null-checked because
                // callers outside an operation event may pass none.
                if (indexList.size() ==0){
                    view.showTipNotification(
                        ResManager.loadKDString("没有符合条件的待开标的分录，不能进行开标处理。", "SrcBidOpenUtils_3","scm-src-common", new Object[0]));
                    if (Objects.nonNull(args))
                        args.setCancel(true);
                }
            
                return indexList;
            }
        } else{
            // Qualification audit forms keep their own by-package flag, so they read
            // isbypackage_apt instead.
            isbypackage= compObj.getBoolean("isbypackage");
            if (view.getEntityId().equals("src_aptitudeaudit")) {
                isbypackage= compObj.getBoolean("isbypackage_apt");
            }
        }
        EntryGrid grid = (EntryGrid) compView.getControl("entryentity");
        List<Integer> selectIndexs = new ArrayList<Integer>();
        // An explicit grid selection is required for multi-package projects opened by package and
        // for supplier-open components that reach this point.
        if((ismultipackage && isbypackage) || isOpenBySupplier){
            int[] indexs = grid.getSelectRows();
            if(indexs==null||indexs.length==0){
                if (isOpenBySupplier) {
                    view.showTipNotification(ResManager.loadKDString("该项目需要分供应商开标，请选择需要处理的供应商。", "SrcBidOpenUtils_4","scm-src-common", new Object[0]));
                }else {
                    view.showTipNotification(ResManager.loadKDString("该项目需要分标段开标，请选择需要处理的标段。", "SrcBidOpenUtils_5","scm-src-common", new Object[0]));
                }
                if (Objects.nonNull(args))
                    args.setCancel(true);
                return Collections.emptyList();
            } else if (isOpenBySupplier) {
                // Selecting more than one supplier cancels the operation, yet all selected indexes
                // are still returned to the caller.
                if (indexs.length > 1) {
                    view.showTipNotification(ResManager.loadKDString("该项目按供应商开标，每次只能选择一家供应商进行开标。", "SrcBidOpenUtils_6","scm-src-common", new Object[0]));
                    if (Objects.nonNull(args))
                        args.setCancel(true);
                }
            }
            for(int index:indexs){
                selectIndexs.add(index);
            }
        } else { 
            // In every other case, for example a single-package project, all component rows are
            // treated as selected.
            for (int i = 0; i < rows.size(); i++) {
                selectIndexs.add(i);
            }
        }
        return selectIndexs;
    }
    
    /**
     * 获取随机的已排序的行索引
     * 
     * @param opKey
     * @param compObj
     * @param supOpenType
     * @param entityName
     * @param isNodeRank
     * @return
     */
    @SuppressWarnings("unchecked")
    public static  List<Integer> getRandomOrSortedIndex(String opKey,DynamicObject compObj,String supOpenType,
            String entityName, boolean isNodeRank) {
        DynamicObjectCollection rows=compObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0){
            return Collections.emptyList();
        }
        List<DynamicObject> sortedList = null;
        // The opKey picks the filter. "aptopen" keeps rows not yet qualification-opened, "bizopen"
        // keeps rows technically opened but not business-opened, and any other key keeps rows not
        // yet technically opened; the result is sorted ascending by rank.
        if ("aptopen".equals(opKey)) {
            sortedList = rows.stream().filter(e -> !e.getBoolean("isaptopen"))
                    .sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        } else if ("bizopen".equals(opKey)) {
            sortedList = rows.stream().filter(e -> e.getBoolean("istecopen") && !e.getBoolean("isbizopen"))
                    .sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        }else {
            sortedList = rows.stream().filter(e -> !e.getBoolean("istecopen"))
                    .sorted(Comparator.comparing(row -> row.getInt("rank"))).collect(Collectors.toList());
        }
        if(null == sortedList || sortedList.size() == 0){
            return Collections.emptyList();
        }
        // In random mode "2", a lowest rank of 0 means the candidates are not ranked yet. They are
        // shuffled and numbered 1..n in shuffled order; for example, three unranked rows get ranks
        // 1, 2 and 3 and the row that lands first is chosen. Otherwise, including mode "3", the
        // lowest-ranked row is chosen as it is.
        if("2".equals(supOpenType) && sortedList.get(0).getInt("rank") == 0 ) {
            Collections.shuffle(sortedList);//随机
            Set<Long> idSet = sortedList.stream().map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
            // Each row's srcentryid is matched against the id of src_bidopensupplier records,
            // which receive the new ranks.
            DynamicObject[] supRows = BusinessDataServiceHelper.load("src_bidopensupplier",
                    "rank,aptrank,tecrank,bizrank", new QFilter[] {new QFilter("id", "in", idSet)});
            int rank = 1;
            for (DynamicObject obj : sortedList) {
                for (DynamicObject supRow : supRows) {
                    if ( supRow.getLong("id") == obj.getLong("srcentryid")) {//设置供应商排序名次
                        updateRank(supRow,rank,entityName,isNodeRank);
                        break;
                    }
                }
                // The rank advances for every shuffled row, even one without a matching record, so
                // ranks always follow shuffled position.
                rank++;
            }
            // Only the loaded supplier records are saved; the in-memory component rows keep their
            // old rank values.
            PdsCommonUtils.saveDynamicObjects(supRows);
        }
        // The chosen row's position in the full, unfiltered row list becomes the single index
        // returned.
        int index = 0;
        for (DynamicObject row : rows) {
            if (row.getLong("srcentryid") == sortedList.get(0).getLong("srcentryid")) {
                break;
            }
            index++;
        }
        List<Integer> indexList = new ArrayList<Integer>(1);
        indexList.add(index);
        return indexList;
    }
    /**
     * 获取项目的开标方式
     *
     * @param view
     * @return
     */
    public static String getOpenType(IFormView view) {
        // A stored opentype wins. When it is blank, a template with a src_bidassess node gives "2"
        // and any other template gives "1".
        DynamicObject billObj = view.getModel().getDataEntity();
        String openType = billObj.getString("opentype");
        if (StringUtils.isBlank(openType)) {
            if (SrcBidCompTplUtil.hasNode(billObj, "src_bidassess")) {
                openType = "2";
            } else {
                openType = "1";
            }
        }
        return openType;
    }
    
    /**
     * 是否线下打分
     * @param projectId
     * @return
     */
    public static boolean isOfflineScore(long projectId) {
        // The config record shares its id with the project; a missing record means online scoring,
        // and only scoretype "2" means offline.
        DynamicObject bidOpenCfgObj = QueryServiceHelper.queryOne("src_bidopen_config", "scoretype",
                new QFilter[] {new QFilter("id", "=", projectId)});
        if (null == bidOpenCfgObj) {
            return false;
        }
        if ("2".equals(bidOpenCfgObj.getString("scoretype"))) {
            return true;
        }
        return false;
    }
    
    /**
     * 是不是开资格审查标段
     *
     * @param view
     * @param opkey
     * @return
     */
    public static boolean isAptitudeAudit2Open(IFormView view, String opkey) {
        // Only the src_aptitudeaudit2 form qualifies, and then only for the four open operations.
        if(Objects.equals(view.getEntityId(), "src_aptitudeaudit2")) {
            return Objects.equals(opkey, "allopen") || Objects.equals(opkey, "tecopen") || Objects.equals(opkey, "bizopen")
                    || Objects.equals(opkey, "aptopen");
        }
        return false;
    }

    /**
     * 判断是否手工录入基准价
     * @param projectObj
     * @param schemeObj
     * @return
     */
    public static boolean isManualBidBaseValue(DynamicObject projectObj, DynamicObject schemeObj){
        // A project object from a list view, whose entity name is bos_list, never counts as manual
        // entry.
        if(null == schemeObj || null == projectObj || projectObj.getDataEntityType().getName().equals("bos_list")){
            return false;
        }
        // Only rank type "6" consults the source flow's isManualBidBaseValue parameter, which
        // defaults to false; every other rank type returns false.
        if("6".equals(schemeObj.getString("ranktype"))){
            long sourceFlowId = projectObj.getLong("srctype.id");
            //流程是否手工录入基准价
            return ExtParameterUtils.convertToBoolen
                    (ExtParameterUtils.getExtParameterValueById("pds_flowconfig"
                            , sourceFlowId, "isManualBidBaseValue", false, projectObj.getLong("id")));
        }
        return false;
    }

    /**
     * 更新项目下的所选方案
     *
     * @param view
     * @param evt
     */
    public static void setProjectSchemeValue(IFormView view, PropertyChangedArgs evt) {
        // Only the first changed row is used, so a batch change updates proscheme from that row
        // alone.
        int index = evt.getChangeSet()[0].getRowIndex();
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity",index);
        long schemeId = row.getLong("scheme.id");
        // Clearing the scheme also clears the linked project scheme.
        if(schemeId==0L){
            view.getModel().setValue("proscheme", null);
            return;
        }

        // When the parent view holds a valid bill, the project id comes from the parent; otherwise
        // it comes from this form.
        long projectId = PdsCommonUtils.isValidBillType(view.getParentView())
                ? view.getParentView().getModel().getDataEntity().getLong("id")
                : view.getModel().getDataEntity().getLong("id");
        QFilter qfilter = new QFilter("projectid", "=", projectId);
        qfilter.and("schemeid", "=", Long.valueOf(schemeId));
        // The src_scheme record joins project and scheme; if no such link exists, proscheme is
        // cleared instead of keeping a stale value.
        DynamicObject proSchemeObj = QueryServiceHelper.queryOne("src_scheme", "id", qfilter.toArray());
        if (null == proSchemeObj) {
            view.getModel().setValue("proscheme", null);
            return;
        }
        view.getModel().setValue("proscheme", proSchemeObj.getLong("id"));
    }

    /**
     * 获取是否公告前开技术标
     *
     * @param projectObj
     * @return
     */
    public static boolean isOpenTecBeforePublish(DynamicObject projectObj) {
        if(null==projectObj){
            return false;
        }
        // The flow configuration parameter is looked up for the project's source type and project
        // id, with false as its default.
        long sourceFlowId=SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        return PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                "isOpenTecBeforePublish", false, SrmCommonUtil.getPkValue(projectObj)));
    }
    /**
     * 按节点更新供应商的各种排名。
     *
     * @param row
     * @param rank
     * @param entityName
     * @param isNodeRank
     */
    public static void updateRank(DynamicObject row,int rank,String entityName,boolean isNodeRank) {
        // The overall rank is always set. In node mode only the current node's rank is also set,
        // and unknown entities set the technical and business ranks but not the qualification
        // rank; outside node mode all three follow. For example, rank 2 on src_compare in node
        // mode sets rank and bizrank to 2.
        row.set("rank", rank);
        if(isNodeRank) {
            switch (entityName) {
                case "src_aptitudeaudit" :
                    row.set("aptrank", rank);
                    break;
                case "src_bidassess" :
                    row.set("tecrank", rank);
                    break;
                case "src_compare" :
                    row.set("bizrank", rank);
                    break;
                default:
                    row.set("tecrank", rank);
                    row.set("bizrank", rank);
                    break;
            }
        }else {
            row.set("aptrank", rank);
            row.set("tecrank", rank);
            row.set("bizrank", rank);
        }
    }

    /**
     * 将服务供应商IP有重复的标记
     *
     * @param view
     * @param IPField
     * @param repeatedField
     * @param entryentity
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static  void setIPRepeated(IFormView view, String IPField, String repeatedField, String entryentity){
        IDataModel model = view.getModel();
        DynamicObjectCollection rows=model.getEntryEntity(entryentity);
        if(null==rows || rows.size()==0) {
            return;
        }
        // Rows are grouped by the "supplierip" field, and blank IPs are skipped so they never
        // count as shared.
        Map<String, List<DynamicObject>> ipMap =rows.stream().filter(e -> StringUtils.isNotBlank(e.getString("supplierip")))
                .collect(Collectors.groupingBy(e -> e.getString("supplierip")));
        Set<String> ipSet = new HashSet<String>(ipMap.size());
        for(Map.Entry<String, List<DynamicObject>> entry : ipMap.entrySet()){
            // An IP used by a single row cannot be a duplicate.
            if(entry.getValue().size() <= 1){
                continue;
            }
            Map<Long, List<DynamicObject>> supMap =entry.getValue().stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("supplier.id")));
            // Several rows with one IP but the same supplier are not flagged. For example, an IP
            // used by suppliers 1 and 2 is flagged, while an IP used twice by supplier 3 is not.
            if(supMap.size() <= 1){
                continue;
            }
            ipSet.add(entry.getKey());
        }
        if(ipSet.size() == 0){
            return;
        }
        // Flags are written inside the model's init block and the grid is refreshed afterwards.
        // Rows are matched by the value in IPField, and flags that are already true are never
        // reset here.
        model.beginInit();
        for(int index =0; index < rows.size(); index++){
            String supplierIp =
                    model.getEntryRowEntity(entryentity, index).getString(IPField);
            if(ipSet.contains(supplierIp)){
                model.setValue(repeatedField, true, index);
            }
        }
        model.endInit();
        view.updateView(entryentity);
    }

    public static QFilter getBaseTypeFilter(boolean isOpenTec, boolean isOthOpenByBiz) {
        // Defaults the filtered field to the index type's base type.
        return getBaseTypeFilter("indextype.basetype", isOpenTec, isOthOpenByBiz);
    }

    /**
     * The two branches are complements of each other. Technical opening excludes base type "2",
     * and also "3" when other items open with the business part; business opening takes exactly
     * "2", or "2" or "3".
     */
    public static QFilter getBaseTypeFilter(String fieldName, boolean isOpenTec, boolean isOthOpenByBiz) {
        QFilter qfilter = null;
        if (isOpenTec) {
            qfilter = new QFilter(fieldName, "!=", "2");
            if (isOthOpenByBiz) {
                qfilter.and(fieldName, "!=", "3");
            }
        }else {
            qfilter = new QFilter(fieldName, "=", "2");
            if (isOthOpenByBiz) {
                qfilter.or(fieldName, "=", "3");
            }
        }
        return qfilter;
    }

    /**
     * 开标弃标未审核的单据终止评审
     *
     * @param entityName
     * @param projectId
     * @param turns
     */
    public static void closeUnAuditBill(String entityName, long projectId, String turns) {
        // Every non-audited bill of the project is selected; a null turns value covers all rounds,
        // and any other value limits the selection to that round.
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        if (null != turns) {
            qfilter.and("turns", "=", turns);
        }
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(entityName, "billstatus,bizstatus,auditdate", qfilter.toArray());
        if (null == billObjs || billObjs.length == 0) {
            return;
        }
        // Each bill is forced to audited status with the current time and a closed business
        // status, and all of them are then saved in one call.
        for (DynamicObject billObj : billObjs) {
            billObj.set("billstatus", BillStatusEnum.AUDIT.getVal());
            billObj.set("auditdate", TimeServiceHelper.now());
            billObj.set("bizstatus", SrcBizStatusEnum.CLOSED.getVal());
        }
        PdsCommonUtils.saveDynamicObjects(billObjs);
    }
}
