/*
 * Applies a bid change's supplier additions and edits to its sourcing project. handle runs the
 * steps in a fixed order. When managetype is "3", it first rebuilds the change's invite-supplier
 * component from the per-package supplier rows, then copies those supplier sets into the project's
 * per-package settings. For every project, it then merges the change's invite rows into the
 * project's invite and enrollment suppliers, adds missing bid-opening suppliers and regenerates
 * payment entries. Rows are matched throughout by a "packageId|supplierId" key. Agent-flag changes
 * go back to the caller through the event's params map.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcBidReplenishSupplierService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public HandleResult handle(HandleEvent handleEvent) {

        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = (DynamicObject) handleEvent.getObj();
        String manageType = bidChangeObj.getDynamicObject("project").getString("managetype");
        // The rebuild must come before updateProjectInviteSupplier and
        // updateProjectTenderSupplier, because both re-read the src_invitesupplier_chg component
        // and would otherwise see the rows as they stood before the per-package suppliers were
        // copied in.
        if ("3".equals(manageType)) {
            //新增按包投标供应商
            createInviteSupplierByItemSupplier(bidChangeObj);

            //更新按包设置供应商
            updateProjectItemSupplier(bidChangeObj);
        }
        //更新邀请供应商
        updateProjectInviteSupplier(handleEvent, bidChangeObj);

        //更新开标供应商
        updateProjectTenderSupplier(bidChangeObj);

        // This runs after every supplier save above, so the project's saved suppliers are already
        // current when FeeManageUtils.createPaymentEntry is called.
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        FeeManageUtils.createPaymentEntry(projectId);

        String message = ResManager.loadKDString("变更成功",
                "SrcBidReplenishSupplierService_0", "scm-src-common");
        // Success is set unconditionally. Each step returns quietly when its data is missing, so
        // only an exception from a helper stops the change.
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 清空变更表单"src_invitesupplier_chg"中的供应商，再将变更表单"src_itemsupplier_chg"中的"供应商"录入到"src_invitesupplier_chg"中
     *
     * @param bidChangeObj 招标变更单
     */
    private void createInviteSupplierByItemSupplier(DynamicObject bidChangeObj) {
        //获取变更表单中的按包投标供应商单据体
        DynamicObject chgItemSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_itemsupplier_chg");
        // Without per-package supplier rows there is nothing to copy, and the existing invite rows
        // are left as they are rather than cleared.
        if (null == chgItemSupObj) {
            return;
        }
        DynamicObjectCollection chgItemSupRows = chgItemSupObj.getDynamicObjectCollection("entryentity");
        if (null == chgItemSupRows || chgItemSupRows.size() == 0) {
            return;
        }

        // getInviteSupplierObj creates the component when the change has none, so this null check
        // only guards against creation itself yielding null.
        DynamicObject chgInviteSupObj = this.getInviteSupplierObj(bidChangeObj);
        if (null == chgInviteSupObj) {
            return;
        }

        DynamicObjectCollection chgInviteSupRows = chgInviteSupObj.getDynamicObjectCollection("entrysupplier");
        //先置空邀请供应商单据体中的数据
        if (null != chgInviteSupRows && chgInviteSupRows.size() > 0) {
            // removeAll called with the collection itself empties it. Saving here persists the
            // cleared entry before the replacement rows below are saved.
            chgInviteSupRows.removeAll(chgInviteSupRows);
            SaveServiceHelper.save(new DynamicObject[]{chgInviteSupObj});
        }

        //创建邀请供应商投标记录
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        List<DynamicObject> chgInviteSupObjs = new ArrayList<>(8);
        for (DynamicObject chgItemSupRow : chgItemSupRows) {
            // A per-package row can hold several suppliers, and each one becomes its own invite
            // row with that row's package id. A supplier listed under two packages therefore
            // yields two rows.
            long packageId = chgItemSupRow.getLong("purlist.package.id");
            Set<Long> supplierIdSet = MultiBasedataUtils.getBasedataIdSet(chgItemSupRow, "supplier");
            //获取供应商
            DynamicObject[] supplierObjs = BusinessDataServiceHelper
                    .load(supplierIdSet.toArray(), supplierObj.getDataEntityType());
            for (DynamicObject supplier : supplierObjs) {
                DynamicObject chgInviteSupRow = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
                SupplierUtil.setInviteSupplierEntry(chgInviteSupRow, supplier,
                        SrmCommonUtil.getPkValue(chgInviteSupObj),
                        packageId);
                chgInviteSupObjs.add(chgInviteSupRow);
            }
        }
        if (chgInviteSupObjs.size() > 0) {
            // The rows are saved as standalone src_supplierinvite objects, tied to the component
            // through the pk and packageId passed to setInviteSupplierEntry.
            SaveServiceHelper.save(chgInviteSupObjs.toArray(new DynamicObject[chgInviteSupObjs.size()]));
        }
    }

    /**
     * 更新按包设置中的供应商单据体字段
     *
     * @param bidChangeObj 招标变更单
     */
    private void updateProjectItemSupplier(DynamicObject bidChangeObj) {
        DynamicObject chgItemSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_itemsupplier_chg");
        if (null == chgItemSupObj) {
            return;
        }
        DynamicObjectCollection chgItemSupRows = chgItemSupObj.getDynamicObjectCollection("entryentity");
        if (null == chgItemSupRows || chgItemSupRows.size() == 0) {
            return;
        }

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        DynamicObject proItemSupObj = TemplateUtil.getComponentData(projectObj.getString("id"), "src_itemsupplier");
        if (null == proItemSupObj) {
            return;
        }
        DynamicObjectCollection proItemSupRows = proItemSupObj.getDynamicObjectCollection("entryentity");
        if (null == proItemSupRows || proItemSupRows.size() == 0) {
            return;
        }
        // Rows are matched by purlist id. Each change row updates only the first project row with
        // the same id, and change rows with no match are ignored, so no project row is ever added
        // here.
        for (DynamicObject chgItemSupRow : chgItemSupRows) {
            long chgPurlistId = chgItemSupRow.getLong("purlist.id");
            for (DynamicObject proItemSupRow : proItemSupRows) {
                if (chgPurlistId == proItemSupRow.getLong("purlist.id")) {
                    Set<Long> supplierIds = MultiBasedataUtils.getBasedataIdSet(chgItemSupRow, "supplier");
                    // The project row's supplier set is replaced by the change row's set, so
                    // suppliers absent from the change are dropped.
                    MultiBasedataUtils.setMultiBasedataForEntryRow(proItemSupRow, supplierIds, "supplier");
                    break;
                }
            }
        }
        // The component is saved once after the loop, even when no row matched.
        SaveServiceHelper.save(new DynamicObject[]{proItemSupObj});
    }

    /**
     * 更新邀请供应商表单投标供应商单据体，不删除原单据体数据
     *
     * @param handleEvent  事件处理对象
     * @param bidChangeObj 招标变更单
     */
    @SuppressWarnings("unchecked")
    private void updateProjectInviteSupplier(HandleEvent handleEvent, DynamicObject bidChangeObj) {
        DynamicObject chgInviteSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if (null == chgInviteSupObj) {
            return;
        }
        DynamicObjectCollection chgInviteSupRows = chgInviteSupObj.getDynamicObjectCollection("entrysupplier");
        if (null == chgInviteSupRows || chgInviteSupRows.size() == 0) {
            return;
        }

        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        DynamicObject proInviteSupObj = TemplateUtil.getComponentData(projectObj.getString("id"), "src_supplier_invite");
        if (null == proInviteSupObj) {
            return;
        }
        // This entry may be null or empty. In that case the map and set stay empty and every
        // change row below is treated as new.
        DynamicObjectCollection proInviteSupRows = proInviteSupObj.getDynamicObjectCollection("entrysupplier");

        Map<String, DynamicObject> proInviteSupMap = new HashMap<>(16);
        Set<String> proInviteSupSet = new HashSet<>(16);
        if (null != proInviteSupRows && proInviteSupRows.size() > 0) {
            // Keys look like "101|7" for package 101 and supplier 7. groupingBy followed by
            // value.get(0) keeps the first row when the project already holds duplicates for a
            // key.
            proInviteSupMap = proInviteSupRows.stream().collect(Collectors.groupingBy(e -> e.getString("package.id") + '|' +
                            e.getString("supplier.id"),
                    Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
            proInviteSupSet = proInviteSupRows.stream().map(e -> e.getString("package.id") + '|' +
                    e.getString("supplier.id")).collect(Collectors.toSet());
        }

        // The project's packages are used only as the fallback for change rows that carry no
        // package.
        QFilter pkgfilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(projectObj));
        DynamicObjectCollection pkgRows = QueryServiceHelper.query("src_packagef7", "id", new QFilter[]{pkgfilter});

        List<DynamicObject> proInviteSupObjs = new ArrayList<>(8);
        List<DynamicObject> proEnrollSupObjs = new ArrayList<>(8);
        // Property lists are read once, from the first new row of each entity type, and reused for
        // every later copy.
        List<String> enrollRowProperties = null;
        List<String> inviteRowProperties = null;
        Set<String> excludedFields = Collections.emptySet();

        // These maps are keyed by supplier id and filled only for existing rows whose flags or
        // contacts changed.
        Map<Long, DynamicObject> purAgent = new HashMap<>(8);
        Map<Long, DynamicObject> feeAgent = new HashMap<>(8);
        Map<Long, DynamicObject> aptAgent = new HashMap<>(8);
        boolean isChanged = false;
        for (DynamicObject chgInviteSupRow : chgInviteSupRows) {
            DynamicObject supplierObj = chgInviteSupRow.getDynamicObject("supplier");
            long packageId = SrmCommonUtil.getPkValue(chgInviteSupRow.getDynamicObject("package"));
            //未指定包时取项目查询到的第一个包
            if (packageId == 0 && null != pkgRows && pkgRows.size() > 0) {
                packageId = pkgRows.get(0).getLong("id");
            }
            String key = String.valueOf(packageId) + '|' + supplierObj.getString("id");
            // add returns false when the key is already present, either from the project or from
            // an earlier change row in this loop. Such rows are updated in place instead of
            // inserted. A repeated change row whose key came only from this loop has no entry in
            // proInviteSupMap and is skipped.
            if (!proInviteSupSet.add(key)) {
                DynamicObject proSupObj = proInviteSupMap.get(key);
                // isexemptapt is compared too, so a change to it alone is written here.
                if (null != proSupObj && isChanged(proSupObj, chgInviteSupRow)) {
                    isChanged = true;
                    // The agent maps are filled before the flags are overwritten, because
                    // getSupplierAgentMap compares the old project values with the change row.
                    this.getSupplierAgentMap(supplierObj.getLong("id"), proSupObj, chgInviteSupRow, purAgent, feeAgent, aptAgent);
                    //同步邀请标识
                    proSupObj.set("isinvite", chgInviteSupRow.get("isinvite"));
                    //处理代理商资质和代理商收费标识
                    proSupObj.set("ispuragent", chgInviteSupRow.get("ispuragent"));
                    proSupObj.set("isfeeagent", chgInviteSupRow.get("isfeeagent"));
                    proSupObj.set("ispuraptitude", chgInviteSupRow.get("ispuraptitude"));
                    proSupObj.set("isexemptapt", chgInviteSupRow.get("isexemptapt"));
                    Set<Long> userSet = MultiBasedataUtils.getBasedataIdSet(chgInviteSupRow, "supplieruser");
                    //处理用户
                    MultiBasedataUtils.setMultiBasedataForBillObj(proSupObj, userSet, "supplieruser");
                }
                continue;
            }
            DynamicObject proInviteSupRow = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
            if (inviteRowProperties == null) {
                inviteRowProperties = DynamicObjectUtil.getDynamicAllProperties(proInviteSupRow);
            }
            // Every matching property is copied from the change row first. setInviteSupplierEntry
            // then sets the parent component pk and the resolved packageId, which can differ from
            // the copied package when the fallback applied.
            PdsCommonUtils.copyDynamicObjectValue(chgInviteSupRow, proInviteSupRow, inviteRowProperties, new HashSet(),
                    -1);
            SupplierUtil.setInviteSupplierEntry(proInviteSupRow, supplierObj, SrmCommonUtil.getPkValue(proInviteSupObj),
                    packageId);
            //处理代理商资质和代理商收费标识
            proInviteSupRow.set("isinvite", chgInviteSupRow.get("isinvite"));
            proInviteSupRow.set("ispuragent", chgInviteSupRow.get("ispuragent"));
            proInviteSupRow.set("isfeeagent", chgInviteSupRow.get("isfeeagent"));
            proInviteSupRow.set("ispuraptitude", chgInviteSupRow.get("ispuraptitude"));
            proInviteSupRow.set("isexemptapt", chgInviteSupRow.get("isexemptapt"));
            proInviteSupRow.set("source", "9");

            // 处理邀请供应商的联系人多选基础资料字段
            DynamicObjectCollection rows = chgInviteSupRow.getDynamicObjectCollection("supplieruser");
            // Contacts are set only when the change row has at least one.
            if (null != rows && rows.size() > 0) {
                MultiBasedataUtils.setMultiBasedataForObject(proInviteSupRow, rows, "supplieruser");
            }

            // The enrollment row is copied from the finished invite row, so this copy must come
            // after every flag and contact above has been set.
            DynamicObject proEnrollSupRow = BusinessDataServiceHelper.newDynamicObject("src_enrollsupplier");
            if (enrollRowProperties == null) {
                enrollRowProperties = DynamicObjectUtil.getDynamicAllProperties(proEnrollSupRow);
            }
            //同步生成报名供应商
            PdsCommonUtils
                    .copyDynamicObjectValue(proInviteSupRow, proEnrollSupRow, enrollRowProperties, excludedFields, -1);
            proInviteSupObjs.add(proInviteSupRow);
            proEnrollSupObjs.add(proEnrollSupRow);
        }

        // The whole project invite component is saved only when some existing row changed, and the
        // agent maps are published only then. The maps can still be empty when only isinvite or
        // isexemptapt differed, since neither flag feeds them.
        if (isChanged) {
            //保存已变更的邀请供应商，并传递代理商变更数据
            PdsCommonUtils.saveDynamicObjects(proInviteSupObj);
            this.getSupplierAgentMap(handleEvent, purAgent, feeAgent, aptAgent);
        }

        // New invite and enrollment rows are saved as separate entities, invites first. The two
        // lists always have the same length, one enrollment row per invite row.
        if (proInviteSupObjs.size() > 0) {
            SaveServiceHelper.save(proInviteSupObjs.toArray(new DynamicObject[proInviteSupObjs.size()]));
            SaveServiceHelper.save(proEnrollSupObjs.toArray(new DynamicObject[proEnrollSupObjs.size()]));
        }
    }

    /**
     * 更新开标供应商
     *
     * @param bidChangeObj 招标变更单
     */
    private void updateProjectTenderSupplier(DynamicObject bidChangeObj) {
        DynamicObject inviteSupplierObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if (null == inviteSupplierObj) {
            return;
        }
        DynamicObjectCollection supplierRows = inviteSupplierObj.getDynamicObjectCollection("entrysupplier");
        if (null == supplierRows || supplierRows.size() == 0) {
            return;
        }
        DynamicObject projectObj = bidChangeObj.getDynamicObject("project");
        // The project's existing bid-opening suppliers are read as "package|supplier" keys, so
        // that only new pairs are added.
        QFilter tenderQFilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(projectObj));
        DynamicObjectCollection tenderSupRows = QueryServiceHelper
                .query("src_bidopensupplier", "package.id,supplier.id", tenderQFilter.toArray());
        Set<String> proTenderSupSet = tenderSupRows.stream()
                .map(e -> e.getString("package.id") + '|' + e.getString("supplier.id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection newSupplierRows = new DynamicObjectCollection();
        for (DynamicObject supplierRow : supplierRows) {
            String key = supplierRow.getString("package.id") + '|' + supplierRow.getString("supplier.id");
            // add also rejects repeats within the change rows, so each pair yields at most one new
            // bid-opening supplier.
            if (proTenderSupSet.add(key)) {
                newSupplierRows.add(supplierRow);
            }
        }
        if (newSupplierRows.size() > 0) {
            //为新增供应商生成开标供应商记录
            List<DynamicObject> objList = new ArrayList<>(8);
            // The project is reloaded as a full src_project. isneedinvite is changed only on this
            // in-memory copy, which is passed to createTenderSupEntry and is not saved here.
            projectObj = BusinessDataServiceHelper.loadSingle(
                    bidChangeObj.getDynamicObject("project").getPkValue(), "src_project");
            DynamicObject srcType = projectObj.getDynamicObject("srctype");
            if (Objects.nonNull(srcType)) {
                srcType.set("isneedinvite", false);
            }
            SrcPurListUtil.createTenderSupEntry(projectObj, newSupplierRows, objList);
            if (objList.size() > 0) {
                // The confirmation flag is applied before the save, so isconfirm is persisted
                // together with the new rows.
                this.updateConfirmStatus(projectObj, objList);
                SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * 获取变更表单中的邀请供应商单据体
     *
     * @param bidChangeObj 招标变更单
     * @return DynamicObject 邀请供应商数据
     */
    private DynamicObject getInviteSupplierObj(DynamicObject bidChangeObj) {
        DynamicObject chgInviteSupObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_invitesupplier_chg");
        if (null == chgInviteSupObj) {
            // The new component is created under src_bidchange for this change, so the per-package
            // rebuild can proceed even for a change that never had invite rows.
            chgInviteSupObj = TemplateUtil.createCompData("src_bidchange", SrmCommonUtil.getPkValue(bidChangeObj), "src_invitesupplier_chg");
        }
        return chgInviteSupObj;
    }

    /**
     * 判断单据体有没有修改
     *
     * @param proSupObj       单据体
     * @param chgInviteSupRow 变更对象
     * @return boolean 是否有变更
     */
    public boolean isChanged(DynamicObject proSupObj, DynamicObject chgInviteSupRow) {
        // isexemptapt is part of this comparison.
        boolean isSupUserChg = !PdsCommonUtils.isEqualCollection(proSupObj.getDynamicObjectCollection("supplieruser"), chgInviteSupRow.getDynamicObjectCollection("supplieruser"));
        // Any single difference among the five flags or the contact set marks the row as changed,
        // and a row that differs only in its contacts counts as well.
        return proSupObj.getBoolean("isinvite") != chgInviteSupRow.getBoolean("isinvite") ||
                proSupObj.getBoolean("ispuragent") != chgInviteSupRow.getBoolean("ispuragent") ||
                proSupObj.getBoolean("isfeeagent") != chgInviteSupRow.getBoolean("isfeeagent") ||
                proSupObj.getBoolean("ispuraptitude") != chgInviteSupRow.getBoolean("ispuraptitude") ||
                proSupObj.getBoolean("isexemptapt") != chgInviteSupRow.getBoolean("isexemptapt") ||
                isSupUserChg;
    }

    //项目已存在已提交或已审核的供应商通知时，将开标供应商标记为已确认
    private void updateConfirmStatus(DynamicObject projectObj, List<DynamicObject> objList) {

        // One matching notice in status B or C is enough to mark every row in objList. Otherwise
        // the rows are left as createTenderSupEntry built them.
        QFilter filter = new QFilter("project", "=", projectObj.getPkValue());
        Set<String> billStatusSet = new HashSet(4);
        billStatusSet.add("B");
        billStatusSet.add("C");
        filter.and("billstatus", "in", billStatusSet);

        boolean isExist = QueryServiceHelper.exists("pds_noticesupplier", new QFilter[]{filter});
        if (isExist) {
            for (DynamicObject bidOpenSupplier : objList) {
                bidOpenSupplier.set("isconfirm", Boolean.TRUE);
            }
        }
    }

    /**
     * Records chgRow under supplierId in each map whose flag differs between the project row and
     * the change row, and a contact change records it in all three. A supplier changed in several
     * packages is keyed once, so the last row processed wins. isinvite and isexemptapt are not
     * considered here.
     */
    public void getSupplierAgentMap(long supplierId, DynamicObject preRow, DynamicObject chgRow,
                                    Map<Long, DynamicObject> purAgent, Map<Long, DynamicObject> feeAgent, Map<Long, DynamicObject> aptAgent){
        boolean isSupUserChg = !PdsCommonUtils.isEqualCollection(preRow.getDynamicObjectCollection("supplieruser"), chgRow.getDynamicObjectCollection("supplieruser"));
        //处理代理商资质标识
        if(preRow.getBoolean("ispuragent") != chgRow.getBoolean("ispuragent") || isSupUserChg){
            purAgent.put(supplierId, chgRow);
        }
        //处理代理商收费标识
        if(preRow.getBoolean("isfeeagent") != chgRow.getBoolean("isfeeagent") || isSupUserChg){
            feeAgent.put(supplierId, chgRow);
        }
        //处理高级代理商资质标识
        if(preRow.getBoolean("ispuraptitude") != chgRow.getBoolean("ispuraptitude") || isSupUserChg){
            aptAgent.put(supplierId, chgRow);
        }
    }

    /**
     * Publishes the three maps into the event's params under the keys "ispuragent", "isfeeagent"
     * and "ispuraptitude", replacing any values already stored under those keys.
     */
    public void getSupplierAgentMap(HandleEvent handleEvent, Map<Long, DynamicObject> purAgent, Map<Long, DynamicObject> feeAgent, Map<Long, DynamicObject> aptAgent){
        handleEvent.getParams().put("ispuragent", purAgent);
        handleEvent.getParams().put("isfeeagent", feeAgent);
        handleEvent.getParams().put("ispuraptitude", aptAgent);
    }

}
