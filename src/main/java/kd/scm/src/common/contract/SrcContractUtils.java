/*
 * Helper methods for procurement contract bills: pre-push checks, building push arguments, and
 * running extension plugins. Plugin hooks (audit and unaudit handlers, the has-pushed validators)
 * are found through ExtPluginFactory and all share one context object. The material purchase info
 * checks all go through one private existence query; the public variants differ in which rows they
 * pick and how they report, either as a form tip that cancels the operation or as a message on a
 * plugin context. The push helpers go in order: getSourceInfo reads the entry fields,
 * wrapRowsMapInfos groups them by makeRowKey and fills a property map, and getPushArgs turns one
 * group into arguments for ConvertServiceHelper.
 */
package kd.scm.src.common.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.sdk.annotation.SdkPublic;

/**
 * 采购合约工具类
 */
@SdkPublic
public class SrcContractUtils {

    /**
     * 执行合约审核处理插件
     *
     * @param context 插件上下文
     */
    public static void createContractEntry(ExtPluginContext context) {

        // Every handler gets the same context, in list order, so a later handler sees whatever
        // earlier ones changed on it.
        List<ISrcDecisonToContractHandler> auditHandlers = getAuditHandlerInstances();
        for (ISrcDecisonToContractHandler handler : auditHandlers) {
            handler.process(context);
        }

    }

    /**
     * 获取合约审核处理插件实现类
     *
     * @return java.util.List<kd.scm.src.common.contract.ISrcDecisonToContractHandler>
     */
    public static List<ISrcDecisonToContractHandler> getAuditHandlerInstances() {

        // The factory is asked using both the simple name and the full name of
        // SrcDecisionContractHandlerAudit; whatever list it returns is iterated as is by
        // createContractEntry.
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                SrcDecisionContractHandlerAudit.class.getSimpleName(),
                SrcDecisionContractHandlerAudit.class.getName());
    }

    /**
     * 执行合约反审核处理插件
     *
     * @param context
     */
    public static void deleteContractEntry(ExtPluginContext context) {

        // This mirrors createContractEntry: each unaudit handler runs in list order on one shared
        // context.
        List<ISrcDecisonToContractHandler> unAuditHandlers = getUnAuditHandlerInstances();
        for (ISrcDecisonToContractHandler handler : unAuditHandlers) {
            handler.process(context);
        }

    }

    /**
     * 获取合约反审核处理插件实现类
     *
     * @return java.util.List<kd.scm.src.common.contract.ISrcDecisonToContractHandler>
     */
    public static List<ISrcDecisonToContractHandler> getUnAuditHandlerInstances() {

        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                SrcDecisionContractHandlerUnAudit.class.getSimpleName(),
                SrcDecisionContractHandlerUnAudit.class.getName());
    }

    /**
     * 校验合约是否已下推
     *
     * @param billObj 采购合约信息
     * @return 校验不通过时的提示信息，通过时为null
     */
    public static String contractHasPush(DynamicObject billObj) {

        // Validators come from the same plugin lookup as the contract handlers, keyed by
        // SrcContractHasPushValidator's names.
        List<ISrcValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                SrcContractHasPushValidator.class.getSimpleName(),
                SrcContractHasPushValidator.class.getName());
        // With a null or empty validator list the method returns null, which callers read as the
        // check passing.
        if (null != validators && validators.size() != 0) {
            SrcValidatorData context = new SrcValidatorData();
            context.setBillObj(billObj);
            // The flag starts as true so that it ends as false only if some validator sets it;
            // there is no short-circuit, so every validator runs even after one fails.
            context.setSucced(true);
            for (ISrcValidator validator : validators) {
                validator.validate(context);
            }
            // The message is read once all validators are done, so it is whatever the context
            // holds at the end, not the first failure.
            if (context.isSucced()) {
                return null;
            }
            return context.getMessage();
        }
        return null;
    }

    /**
     * 物料在物料采购信息中是否存在
     *
     * @param materialId 物料id
     * @param orgId      组织id
     * @return boolean
     */
    private static boolean isExistsMaterialPurchaseInfo(long materialId, long orgId) {

        // The existence test matches purchase info records whose masterid is the given material
        // id, limited by the org's base-data sharing filter.
        QFilter masterFilter = new QFilter("masterid", "=", materialId);
        // The base-data filter is built from the entity type id of bd_materialpurchaseinfo and the
        // org, so it follows the org's control strategy for that entity.
        QFilter strategyFilter = BaseDataServiceHelper.getBaseDataFilter(FormMetadataCache.getFormConfig("bd_materialpurchaseinfo").getEntityTypeId(), orgId);
        // A null strategy filter makes this return false, which means every row checked under that
        // org is reported as missing purchase info.
        if (null != strategyFilter) {
            BizLog.log("SrcContractUtils query materialpurchaseinfo filter:" + strategyFilter.and(masterFilter).toString());
            if (QueryServiceHelper.exists("bd_materialpurchaseinfo", new QFilter[]{strategyFilter.and(masterFilter)})) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提示不存在的物料采购信息行号
     *
     * @param iDataModel
     * @param iFormView
     * @param args
     */
    public static void isExistsMaterialPurchaseInfoByEdit(IDataModel iDataModel, IFormView iFormView, BeforeDoOperationEventArgs args) {

        // Every entry row is checked against the header org, not a per-row org.
        long orgId = iDataModel.getDataEntity().getLong("org.id");
        DynamicObjectCollection rows = iDataModel.getEntryEntity("entryentity");
        Set<Integer> indexSet = getExistsMaterialPurchaseInfoIndex(rows, orgId);
        showMessage(indexSet, iFormView, args);
    }


    /**
     * orgId is unboxed when passed to the private check, so it must not be null. The set holds
     * 1-based positions: the third row missing info adds 3.
     */
    public static Set<Integer> getExistsMaterialPurchaseInfoIndex(DynamicObjectCollection rows, Long orgId) {

        Set<Integer> indexSet = new HashSet<>(16);
        for (int i = 0; i < rows.size(); i++) {
            boolean exists = isExistsMaterialPurchaseInfo(rows.get(i).getLong("material.id"), orgId);
            if (!exists) {
                // Positions are index plus one, so they match what a user counts and not the row's
                // seq field.
                indexSet.add(i + 1);
            }
        }
        return indexSet;
    }

    /**
     * 提示不存在的物料采购信息行号
     *
     * @param iFormView
     * @param args
     */
    public static void isExistsMaterialPurchaseInfoByList(IFormView iFormView, BeforeDoOperationEventArgs args) {

        // Only rows chosen in the list are checked; each is resolved to its stored contract entry.
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Set<Integer> indexSet = getExistsMaterialPurchaseInfoIndex(listSelectedData);
        showMessage(indexSet, iFormView, args);
    }

    /**
     * 获取不存在物料采购信息的选中行序号
     *
     * @param listSelectedData
     */
    private static Set<Integer> getExistsMaterialPurchaseInfoIndex(ListSelectedRowCollection listSelectedData) {

        // Numbering counts from 1 in selection order, not in the entry's position on the bill;
        // with three selected entries where only the second lacks info, the set is {2}.
        Set<Integer> indexSet = new HashSet<>(16);
        int i = 1;
        for (ListSelectedRow selectedRow : listSelectedData) {
            // One load and one existence query run for each selected row, and each row is checked
            // against its own entry_org rather than a header org.
            DynamicObject contractEntry = BusinessDataServiceHelper.loadSingle(selectedRow.getEntryPrimaryKeyValue(), "src_contractentry");
            boolean exists = isExistsMaterialPurchaseInfo(contractEntry.getLong("material.id"), contractEntry.getLong("entry_org.id"));
            if (!exists) {
                indexSet.add(i);
            }
            i++;
        }
        return indexSet;
    }

    /**
     * 提示不存在的物料采购信息行号
     *
     * @param context
     */
    public static void isExistsMaterialPurchaseInfoByList(ExtPluginContext context) {

        // This does the same check as the list variant with view and args, but reports through the
        // plugin context rather than a form tip.
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        ListSelectedRowCollection listSelectedData = beforeDoOperation.getListSelectedData();
        Set<Integer> indexSet = getExistsMaterialPurchaseInfoIndex(listSelectedData);
        String indexStr = indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        // On success the context is left untouched, so a failure set earlier by another step stays
        // in place.
        if (indexStr.length() > 0) {
            String message = String.format(ResManager.loadKDString("第%1$s行分录物料在物料采购信息中不存在，"
                    + "请先维护物料采购信息再下推下游单据。", "SrcContractUtils_0", "scm-src-common", new Object[0]), indexStr);
            context.setMessage(message);
            context.setSucced(false);
        }
    }

    /**
     * 提示不存在的物料采购信息行号
     *
     * @param context
     */
    public static void isExistsMaterialPurchaseInfoByEdit(ExtPluginContext context) {

        // This is the form counterpart of the list version above: it reads the open model and
        // checks all rows against the header org.
        IDataModel model = context.getView().getModel();
        long orgId = model.getDataEntity().getLong("org.id");
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        Set<Integer> indexSet = getExistsMaterialPurchaseInfoIndex(rows, orgId);
        String indexStr = indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        if (indexStr.length() > 0) {
            String message = String.format(ResManager.loadKDString("第%1$s行分录物料在物料采购信息中不存在，"
                    + "请先维护物料采购信息再下推下游单据。", "SrcContractUtils_0", "scm-src-common", new Object[0]), indexStr);
            context.setMessage(message);
            context.setSucced(false);
        }
    }

    /**
     * 提示不存在的物料采购信息行号
     *
     * @param iDataModel
     * @param iFormView
     * @param args
     */
    public static void isExistsMaterialPurchaseInfoByEntryIds(IDataModel iDataModel, IFormView iFormView, BeforeDoOperationEventArgs args) {

        // Only rows highlighted in the entry grid are checked; when nothing is highlighted the
        // method falls back to checking every row.
        EntryGrid grid = (EntryGrid) iFormView.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            isExistsMaterialPurchaseInfoByEdit(iDataModel, iFormView, args);
            return;
        }

        long orgId = iDataModel.getDataEntity().getLong("org.id");
        DynamicObjectCollection entries = iDataModel.getEntryEntity("entryentity");
        Set<Integer> indexSet = new HashSet<>(16);
        for (int selectRow : selectRows) {
            // Grid selections are 0-based indexes into the entry collection, so selecting the
            // first row and finding it missing reports row 1.
            boolean exists = isExistsMaterialPurchaseInfo(entries.get(selectRow).getLong("material.id"), orgId);
            if (!exists) {
                indexSet.add(selectRow + 1);
            }
        }
        showMessage(indexSet, iFormView, args);
    }

    /**
     * Unlike the overloads that count positions, this reports each failing row's seq value and
     * returns the comma-joined text instead of showing it; an empty string means every row passed.
     */
    public static String isExistsMaterialPurchaseInfoByEdit(DynamicObjectCollection rows, long orgId) {

        Set<Integer> indexSet = new HashSet<>(16);
        for (DynamicObject row : rows) {
            int seq = row.getInt("seq");
            boolean exists = isExistsMaterialPurchaseInfo(row.getLong("material.id"), orgId);
            if (!exists) {
                indexSet.add(seq);
            }
        }
        return indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Positions are joined in the set's iteration order, which a HashSet does not tie to row
     * order.
     */
    private static void showMessage(Set<Integer> indexSet, IFormView iFormView, BeforeDoOperationEventArgs args) {

        if (!CollectionUtils.isEmpty(indexSet)) {
            String indexStr = indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            iFormView.showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料在物料采购信"
                    + "息中不存在，请先维护物料采购信息再下推下游单据。", "SrcContractUtils_0", "scm-src-common", new Object[0]), indexStr));
            // Cancelling stops the pending operation only when some row failed; otherwise args is
            // left as is.
            args.setCancel(true);
        }
    }

    /**
     * 设置下推单据按钮可见性
     *
     * @param iFormView
     */
    public static void setGenerateVisible(IFormView iFormView) {

        // Both buttons are hidden first, so no more than one is ever shown, and an ERP setting
        // outside the two cases leaves both hidden.
        iFormView.setVisible(false, "xh_generate", "xk_generate");
        String connectErp = PdsCommonUtils.getConnectErp();
        // The switch compares the raw setting string, so it must not be null; "0" shows
        // xh_generate and the other known value shows xk_generate.
        switch (connectErp) {
            case "0":
                iFormView.setVisible(true, "xh_generate");
                break;
            case "k3cloud":
                iFormView.setVisible(true, "xk_generate");
                break;
            default:
                break;
        }
    }

    /**
     * 设置当前节点状态;<br/>
     *
     * @param billObj:采购合约
     */
    @SuppressWarnings("unchecked")
    public static void setCurrentNodeStatus(DynamicObject billObj, String operationKey) {
        // The contract bill service works out the flow node from the bill and the operation key;
        // the returned map is expected to hold currNodeId and currNode.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBizService("scm", "src", "SrcContractBillService", "executeOperate", new Object[]{billObj, operationKey});
        // With an empty or null result the bill is left unchanged.
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        billObj.set("currentnode", result.get("currNodeId"));

        DynamicObject currNode = (DynamicObject) result.get("currNode");
        if (null == currNode) {
            return;
        }
        // The current node's two status fields are copied onto the matching main-flow row, found
        // by primary key; the method itself does not save billObj.
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrymainflow");
        for (DynamicObject row : rows) {
            // Only the first row with an equal primary key is updated, because the loop breaks
            // there.
            if (Objects.equals(row.getPkValue(), currNode.getPkValue())) {
                row.set("flowbizstatus", currNode.get("flowbizstatus"));
                row.set("flowbillstatus", currNode.get("flowbillstatus"));
                break;
            }
        }
    }

    /**
     * 获取选中的行
     *
     * @param view
     * @param model
     * @param entryentity
     * @param selectedRowList
     */
    public static DynamicObjectCollection getSelectRows(IFormView view, IDataModel model, DynamicObjectCollection entryentity, List<ListSelectedRow> selectedRowList) {
        // selectedRowList is an output parameter: this method appends push rows to it, and the
        // caller's existing entries stay.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // Rows are read from the model by grid index before branching, so each selected index must
        // be valid in the model's entry entity.
        Map<Integer, DynamicObject> selectMap = new HashMap<>(selectRows.length);
        for (int value : selectRows) {
            selectMap.put(value, model.getEntryRowEntity("entryentity", value));
        }
        boolean isSelect = false;
        // With no grid selection, a single push row carrying only the bill key stands for the
        // whole bill, and the passed-in entry collection is returned as is.
        if (selectRows.length > 0) {
            isSelect = true;
        }
        //如果未选中行
        if (!isSelect) {
            //构建ListSelectedRow
            ListSelectedRow row = new ListSelectedRow();
            // The bill key comes from view.getModel(), not the model parameter, so both should
            // refer to the same bill.
            row.setPrimaryKeyValue(view.getModel().getDataEntity().getPkValue());
            row.setEntryEntityKey("entryentity");

            selectedRowList.add(row);
            rows = entryentity;
        }
        //如果已选中行
        if (isSelect) {

            // Each selected row becomes its own push row that also carries the entry primary key,
            // and it is added to the returned collection in grid selection order.
            for (int selectRow : selectRows) {
                DynamicObject obj = selectMap.get(selectRow);
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(view.getModel().getDataEntity().getPkValue());
                row.setEntryEntityKey("entryentity");
                row.setEntryPrimaryKeyValue(obj.getPkValue());
                selectedRowList.add(row);
                rows.add(obj);
            }
        }
        return rows;
    }

    /**
     * 获取空物料的行号
     * @param rows
     * @return
     */
    public static String getEmptyMaterialIndex(DynamicObjectCollection rows) {

        // A row counts as missing its material when material.id reads as 0; the result joins the
        // distinct seq values of those rows, or is empty when none match.
        List<DynamicObject> materialIdList = rows.stream().filter(e -> e.getLong("material.id") == 0).collect(Collectors.toList());
        if (materialIdList.size() == 0) {
            return "";
        }
        Set<Integer> materialIdSet = materialIdList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return materialIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 获取潜在供应商行号
     * @param rows
     * @param sb
     * @return
     */
    public static String getPotentialSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {

        // The StringBuilder is passed on unchanged and this fixed status id is used as the
        // supplier_status_id filter.
        return getSupplierIndex(rows, sb, 880835238786237440L);
    }

    /**
     * 获取临时供应商行号
     * @param rows
     * @param sb
     * @return
     */
    public static String getTempSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {

        // Works the same way as getPotentialSupplierIndex, but with a different fixed status id.
        return getSupplierIndex(rows, sb, 1899356501294748672L);
    }

    /**
     * 获取供应商行号
     * @param rows
     * @param sb
     * @param supStatusId
     * @return
     */
    public static String getSupplierIndex(DynamicObjectCollection rows, StringBuilder sb, Long supStatusId) {

        // Grouping by supplier id lets one query check every distinct supplier, and each supplier
        // that matches is then mapped back to all of its rows.
        Map<Long, List<DynamicObject>> supplierIdMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("supplier.id")));
        QFilter qfilter = new QFilter("id", "in", supplierIdMap.keySet());
        // Only suppliers whose supplier_status_id equals the given value are returned, so rows
        // with other suppliers are never flagged.
        qfilter.and("supplier_status_id","=",supStatusId);
        DynamicObjectCollection supRows =
                QueryServiceHelper.query("bd_supplier", "id", qfilter.toArray());
        List<DynamicObject> supList = new ArrayList<>(rows.size());
        // Each id the query returns came from the map's key set, so its lookup finds that
        // supplier's list of rows.
        if (supRows.size() != 0) {
            for (DynamicObject row : supRows) {
                supList.addAll(supplierIdMap.get(row.getLong("id")));
            }
        }
        if (supList.size() == 0) {
            return "";
        }
        // Seq values are collected into a set, so two rows sharing a seq show up once in the
        // joined text.
        Set<Integer> supSet = supList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return supSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 下推
     * @param selectedRowList
     * @param srcBill
     * @param tarBill
     * @return
     */
    public static ConvertOperationResult pushBill(List<ListSelectedRow> selectedRowList, String srcBill, String tarBill) {

        // The push saves the target bills automatically and shows a conversion report; the final
        // setBuildConvReport(true) call is the one in effect.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcBill);
        pushArgs.setTargetEntityNumber(tarBill);
        pushArgs.setBuildConvReport(false);
        pushArgs.setSelectedRows(selectedRowList);
        pushArgs.setAutoSave(true);
        pushArgs.setShowReport(true);
        pushArgs.setBuildConvReport(true);
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * Runs one named check on the entries selected in a list and appends one line per failing bill
     * to msg; an empty msg afterwards means nothing failed. validType picks the check:
     * otherValidator, materialValidator, qtyValidator or supplierValidator.
     */
    public static void varifyDataByList(ExtPluginContext context, StringBuilder msg, String validType) {

        Map<Object, Object> paramMap = context.getParamMap();
        Object isList = paramMap.get("isList");
        // Nothing happens unless isList is a Boolean true and contractobjs is present;
        // contractobjs must then be a DynamicObject array.
        if (null != isList && isList instanceof Boolean && (Boolean) isList) {
            Object contractObjs = paramMap.get("contractobjs");
            if (null != contractObjs) {
                DynamicObject[] objs = (DynamicObject[]) contractObjs;
                // entryIdSet holds entry ids as strings and must be present whenever contractobjs
                // is, because it is read for every bill.
                Set<String> entryIdsSet = (Set<String>) paramMap.get("entryIdSet");
                for (DynamicObject obj : objs) {
                    DynamicObjectCollection rows = new DynamicObjectCollection();
                    DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject col : cols) {
                        // Ids are compared as strings, so only entries whose id text is in the set
                        // are checked.
                        if (entryIdsSet.contains(col.getString("id"))) {
                            rows.add(col);
                        }
                    }
                    // Bills with no selected entries are skipped and add nothing to msg.
                    if (rows.size() != 0) {
                        String billno = obj.getString("billno");
                        switch (validType) {
                            // Both the empty-material and the empty-exrate checks run, so one bill
                            // can add two lines.
                            case "otherValidator":
                                String emptyMaterialIndex = getEmptyMaterialIndex(rows);
                                String emptyExrateIndex = getEmptyExrateIndex(rows);
                                if (emptyMaterialIndex.length() != 0) {
                                    msg.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行分录物料编码为空，不允许下推采购订单。", "SrcContractUtils_1", "scm-src-common", new Object[0]),
                                            billno, emptyMaterialIndex)).append('\n');
                                }
                                if (emptyExrateIndex.length() != 0) {
                                    msg.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行分录汇率为空，不允许下推采购订单。", "SrcContractUtils_2", "scm-src-common", new Object[0]),
                                            billno, emptyExrateIndex)).append('\n');
                                }
                                break;
                            case "materialValidator":
                                // Here the material check uses the header org and positions in the
                                // filtered list, not seq; if selected entries 2 and 5 fail, they
                                // are reported as 1 and 2.
                                long orgId = obj.getLong("org.id");
                                Set<Integer> indexSet = getExistsMaterialPurchaseInfoIndex(rows, orgId);
                                String indexStr = indexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
                                if (indexStr.length() > 0) {
                                    msg.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行分录物料在物料采"
                                                    + "购信息中不存在，请先维护物料采购信息再下推下游单据。",
                                            "SrcContractUtils_3", "scm-src-common", new Object[0]), billno, indexStr)).append('\n');
                                }
                                break;
                            case "qtyValidator":
                                // When srctype.number equals SYS002, isFAJB is true, the excess
                                // check is skipped, and no quantity message is added for that
                                // bill.
                                boolean isFAJB = "SYS002".equals(obj.getString("srctype.number"));
                                String excessIndex = "";
                                if (!isFAJB) {
                                    excessIndex = getExcessIndex(rows);
                                }
                                if (excessIndex.length() != 0) {
                                    msg.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行关联订单数量大于等于数量，无法下推采购订单。", "SrcContractUtils_4", "scm-src-common", new Object[0]),
                                            billno, excessIndex)).append('\n');
                                }
                                break;
                            case "supplierValidator":
                                // msg is passed in as the StringBuilder argument, but only the
                                // returned seq text decides whether a line is appended.
                                String potentialSupplierIndex = getPotentialSupplierIndex(rows, msg);
                                if (potentialSupplierIndex.length() != 0) {
                                    msg.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行分录供应商为潜在供应商，不允许下推采购订单。",
                                            "SrcContractUtils_5", "scm-src-common", new Object[0]), billno, potentialSupplierIndex)).append('\n');
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the distinct seq values of rows whose exrate is null or numerically zero.
     */
    public static String getEmptyExrateIndex(DynamicObjectCollection rows) {

        // compareTo ignores scale, so an exrate of 0.0000 counts as empty just as 0 does.
        List<DynamicObject> emptyExrateList = rows.stream().filter(e -> (e.getBigDecimal("exrate") == null)
                || (BigDecimal.ZERO.compareTo(e.getBigDecimal("exrate")) == 0)).collect(Collectors.toList());
        if (emptyExrateList.size() == 0) {
            return "";
        }
        Set<Integer> emptyExrateIndexSet = emptyExrateList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return emptyExrateIndexSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Lists the distinct seq values of rows whose ordered quantity has reached the row quantity.
     */
    public static String getExcessIndex(DynamicObjectCollection rows) {

        // The comparison is >=, so equal values count: orderqty 10 against qty 10 is flagged,
        // while 9 against 10 is not. Both fields must be non-null.
        List<DynamicObject> excessList = rows.stream().filter(e -> e.getBigDecimal("orderqty").compareTo(e.getBigDecimal("qty")) >= 0).collect(Collectors.toList());
        if (excessList.size() == 0) {
            return "";
        }
        Set<Integer> materialIdSet = excessList.stream().map(e -> e.getInt("seq")).collect(Collectors.toSet());
        return materialIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The selected fields are exactly the ones makeRowKey and wrapRowsMapInfos read, so anything
     * added to the split key must be added here as well.
     */
    public static DynamicObjectCollection getSourceInfo(QFilter qFilter) {

        String sb = "biztype,taxtype,decisiontype,entryentity.id,entryentity.entry_org," +
                "entryentity.supplier,entryentity.currency,entryentity.exratedate," +
                "entryentity.exratetable,entryentity.quotation,entryentity.sourcebillid," +
                "entryentity.sourceentryid";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contract", sb, new QFilter[]{qFilter}, null);
        return rows;
    }

    /**
     * 包装成下推采购订单的参数
     *
     * @param propertyInfos
     * @param args
     * @return kd.bos.entity.botp.runtime.PushArgs
     */
    public static PushArgs getPushArgs(Map<String, Object> propertyInfos, PushArgs args) {

        // Target, source, auto-save and report settings are copied from args, but selected rows
        // are not, so the caller must set them on the result.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(args.getTargetEntityNumber());
        pushArgs.setSourceEntityNumber(args.getSourceEntityNumber());
        pushArgs.setAutoSave(args.isAutoSave());
        pushArgs.setShowReport(true);
        pushArgs.setBuildConvReport(args.isBuildConvReport());
        pushArgs.getCustomParams().put("formId", "src_contract");
        pushArgs.getCustomParams().put("issuppcolla", "true");
        pushArgs.getCustomParams().put("invokebizservice", "wrapOrder4src");
        // The property map is passed to the conversion as JSON under the data key, next to fixed
        // values that mark the source form and the business service to call.
        pushArgs.getCustomParams().put("data", SerializationUtils.toJsonString(propertyInfos));
        return pushArgs;
    }

    /**
     * 包装成下推采购订单的参数
     *
     * @param rows
     * @return java.util.Map<java.lang.String, java.util.List<kd.bos.entity.datamodel.ListSelectedRow>>
     */
    public static Map<String, List<ListSelectedRow>> wrapRowsMapInfos(DynamicObjectCollection rows, Map<String, Map<String, Object>> propertyMap) {

        // Rows are grouped by their split key, so every key becomes one list of push rows and one
        // entry in propertyMap.
        Map<String, List<ListSelectedRow>> rowsMap = new HashMap<>();
        for (DynamicObject contractColl : rows) {
            // Rows whose nine key fields all match land in the same group, which is meant to push
            // into one order.
            String splitType = makeRowKey(contractColl);
            List<ListSelectedRow> listSelectedRows = rowsMap.get(splitType);
            ListSelectedRow row = new ListSelectedRow();
            // Each push row points at the contract entry's source bill and source entry under the
            // billentry entity, not at the contract row itself.
            row.setPrimaryKeyValue(contractColl.getLong("entryentity.sourcebillid"));
            row.setEntryEntityKey("billentry");
            row.setEntryPrimaryKeyValue(contractColl.getLong("entryentity.sourceentryid"));
            // propertyMap is an output parameter filled here as a side effect, grouped by the same
            // split key as the returned map.
            wrapPropertyMap(splitType, propertyMap, contractColl);
            if (listSelectedRows != null) {
                listSelectedRows.add(row);
            } else {
                listSelectedRows = new ArrayList<>();
                listSelectedRows.add(row);
                rowsMap.put(splitType, listSelectedRows);
            }
        }
        return rowsMap;
    }

    /**
     * 获取下推参数
     *
     * @param selectedRowList
     * @param srcBill
     * @param tarBill
     * @return
     */
    public static PushArgs getPushArg(List<ListSelectedRow> selectedRowList, String srcBill, String tarBill) {

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcBill);
        pushArgs.setTargetEntityNumber(tarBill);
        pushArgs.setBuildConvReport(false);
        pushArgs.setSelectedRows(selectedRowList);
        pushArgs.setAutoSave(true);
        pushArgs.setShowReport(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(false);
        pushArgs.getCustomParams().put("formId", "src_contract");
        return pushArgs;
    }

    /**
     * 包装键值对参数
     *
     * @param splitType
     * @param propertyMap
     * @param compareColl
     */
    public static void wrapPropertyMap(String splitType, Map<String, Map<String, Object>> propertyMap, DynamicObject compareColl) {
        // The inner map for a split key is created the first time that key is seen.
        Map<String, Object> valuesMap = propertyMap.computeIfAbsent(splitType, k -> new HashMap<>());
        // The key is the source entry id as text and the value is the contract entry id; if two
        // rows in one group share a source entry, the later row overwrites the earlier one.
        valuesMap.put(compareColl.getString("entryentity.sourceentryid"), compareColl.getLong("entryentity.id"));
    }

    /**
     * 判定下推到哪个采购订单的key
     *
     * @param contractColl
     * @return java.lang.String
     */
    public static String makeRowKey(DynamicObject contractColl) {

        // All nine values are read as strings, so base-data fields contribute whatever their
        // string form is.
        String biztype = contractColl.getString("biztype");
        String entrypurorg = contractColl.getString("entryentity.entry_org");
        String supplier = contractColl.getString("entryentity.supplier");
        String currency = contractColl.getString("entryentity.currency");
        String exratedate = contractColl.getString("entryentity.exratedate");
        String exratetable = contractColl.getString("entryentity.exratetable");
        String quotation = contractColl.getString("entryentity.quotation");
        String taxType = contractColl.getString("taxtype");
        String decisionType = contractColl.getString("decisiontype");

        StringBuilder sb = new StringBuilder();
        // Values are joined with a pipe in a fixed order, and StringBuilder appends null as the
        // text "null", so rows missing the same fields still end up with equal keys, for example
        // "a|null|b|…".
        sb.append(biztype).append("|")
                .append(entrypurorg).append("|")
                .append(supplier).append("|")
                .append(currency).append("|")
                .append(exratedate).append("|")
                .append(exratetable).append("|")
                .append(quotation).append("|")
                .append(taxType).append("|")
                .append(decisionType);
        return sb.toString();
    }

    /**
     * Returns null when contractobjs is missing, but an empty set when bills exist with no entries
     * or no reqsource values, so callers must handle both.
     */
    public static Set<String> collectFromList(Map<Object, Object> paramMap) {

        Object contractObjs = paramMap.get("contractobjs");
        if (contractObjs == null) {
            // contractobjs must be a DynamicObject array, since it is cast below.
            return null;
        }
        Set<String> reqsourceSet = new HashSet<String>();
        DynamicObject[] objs = (DynamicObject[]) contractObjs;
        for (DynamicObject obj : objs) {
            DynamicObjectCollection entrytity = obj.getDynamicObjectCollection("entryentity");
            if (entrytity != null && !entrytity.isEmpty()) {
                reqsourceSet.addAll(getReqsource(entrytity));
            }
        }
        return reqsourceSet;
    }

    /**
     * Unlike collectFromList, an empty entry collection here gives null rather than an empty set.
     */
    public static Set<String> collectFromForm(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        if (dataEntity == null) {
            return null;
        }
        DynamicObjectCollection entrytity = dataEntity.getDynamicObjectCollection("entryentity");
        if (entrytity != null && !entrytity.isEmpty()) {
            return getReqsource(entrytity);
        } else {
            return null;
        }
    }

    /**
     * Null reqsource values are skipped and duplicates collapse, so the set holds each distinct
     * non-null value once.
     */
    public static Set<String> getReqsource(DynamicObjectCollection rows) {
        Set<String> reqSourceSet = new HashSet<String>();
        for (DynamicObject row : rows) {
            String reqsource = row.getString("reqsource");
            if (reqsource != null) {
                reqSourceSet.add(reqsource);
            }
        }
        return reqSourceSet;
    }
}
