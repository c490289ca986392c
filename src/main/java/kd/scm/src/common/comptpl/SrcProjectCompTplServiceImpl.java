/*
 * Drives the component template of a project bill. A template change marks each component with a
 * page-cache flag named "<compKey>_isTemplateChanged". getCompParams passes that flag to
 * components, and it is cleared on reload or after a refresh without failed operations. Save and
 * submit first sync purchase-list template entries, add purchase-list components, fill the current
 * flow node and set the bill number, then run the superclass handling. Purchase-list related
 * components are shown only while the purchase list is audited or contained as a component. After
 * a save, the matching purchase-list record is updated in a transaction and the view is refreshed.
 */
package kd.scm.src.common.comptpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcPurlistAutoAuditUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcProjectCompTplServiceImpl extends PdsCompTplServiceImpl {

    @Override
    public void propertyChanged(PdsCompTplContext context) {
        initParam(context);
        PropertyChangedArgs e = context.getPropertyChangeArgs();
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "issplitdoc":
                // The tender document component is added only when splitting is switched on and
                // the purchase list is audited. Switching it off, or an unaudited list, removes
                // it.
                if ((boolean) newValue && SrcPurListUtil.checkPurlistStatus(getModel(), BillStatusEnum.AUDIT.getVal())) {
                    addComponent("src_biddoc_tnd");
                } else {
                    removeComponent("src_biddoc_tnd");
                }
                break;
            case "template":
                // 模板更改时，界面组件需要重新加载
                IPageCache cache = getPageCache();
                List<String> compKeyList = TemplateUtil.getCompKeyList(getModel().getDataEntity(true));
                for (String compKey : compKeyList) {
                    // Flags every component of the current template. For example, component
                    // src_project_base gets the key "src_project_base_isTemplateChanged" with
                    // value "1".
                    cache.put(compKey + "_" + "isTemplateChanged", "1");
                }
                break;
            default:
        }
        // The superclass handling runs after this for every property, including the two handled
        // above.
        super.propertyChanged(context);
    }

    /**
     * Returns a map with one key, isTemplateChanged, holding the cached flag for this component.
     * The flag is "1" after a template change and stays so until reloadComponent or
     * refreshComponetByDoOp removes it.
     */
    public Map<String, Object> getCompParams(String compKey) {
        Map<String, Object> refreshMap = new HashMap<>(8);
        IPageCache cache = getPageCache();
        // 模板更改时，界面组件需要重新加载
        refreshMap.put("isTemplateChanged", cache.get(compKey + "_" + "isTemplateChanged"));
        return refreshMap;
    }

    @Override
    public boolean isShowComponent(String compKey) {
        String managetype = getModel().getDataEntity().getString("managetype");
        boolean isSplitDoc =getModel().getDataEntity(true).getBoolean("issplitdoc");
        boolean isPurlistAudit = SrcPurListUtil.checkPurlistStatus(getModel(), BillStatusEnum.AUDIT.getVal());
        boolean isContainPurlist = SrcPurListUtil.isContainPurlistComp(getView(), getModel());
        // When the purchase list is neither audited nor contained as a component, every
        // purchase-list component is hidden before the switch is reached.
        if (!isPurlistAudit && !isContainPurlist) {
            if (SrcPurListUtil.isPurlistComp(getView(), getModel(), compKey)) {
                return false;
            }
        }
        switch (compKey) {
            case "src_bidopen_tender":
            case "src_tenderinfo_summary":
            case "src_tender_quick":
            case "src_tenderinfo":
            case "src_biddiscard":
                return PdsCommonUtils.isShowTenderBeforeBidOpen(getModel().getDataEntity());
            case "src_biddoc_tnd":
                // The tender document needs both the split flag and the purchase-list condition.
                // The source document and payment configuration below need only the purchase-list
                // condition.
                if (isSplitDoc && (isPurlistAudit || isContainPurlist)) {
                    return true;
                }else {
                    return false;
                }
            case "src_biddoc_src":
                if (isPurlistAudit || isContainPurlist) {
                    return true;
                }else {
                    return false;
                }
            case "src_supplier_invite":
                // This case and src_itemsupplier split on managetype "3". When the purchase-list
                // condition holds, exactly one of the two is shown.
                if ((isPurlistAudit || isContainPurlist) && !"3".equals(managetype)) {
                    return true;
                }else {
                    return false;
                }
            case "src_itemsupplier":
                if ((isPurlistAudit || isContainPurlist) && "3".equals(managetype)) {
                    return true;
                }else {
                    return false;
                }
            case "src_paymanage_cfg":
                if (isPurlistAudit || isContainPurlist) {
                    return true;
                }else {
                    return false;
                }
            default:
                return super.isShowComponent(compKey);
        }
    }

    @Override
    public void beforeDoOperation(PdsCompTplContext context) {
        initParam(context);
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
        String opKey = ((AbstractOperate) beforeDoOperation.getSource()).getOperateKey();
        // Order matters: template entries are synced before purchase-list components are added,
        // and the current node and bill number are filled in. All of this happens before the
        // superclass handling and the save itself.
        switch (opKey) {
            case "save":
            case "submit":
                updateTplEntryData();
                addPurListCompToTplentry();
                initCurrNode();
                validateOrCreateBillNo();
                super.beforeDoOperation(context);
                break;
            default:
                super.beforeDoOperation(context);
                break;
        }
    }

    /**
     * An existing current node is kept. Otherwise the node being processed in the flow is used. If
     * the flow has not started, the biz node of the first main-flow row is used. With no main-flow
     * rows the value set is null.
     */
    private void initCurrNode() {
        DynamicObject obj = getModel().getDataEntity(true);
        DynamicObject currNode = obj.getDynamicObject("currentnode");
        if (null != currNode) {
            return;
        }
        // 获取流程处理中节点
        DynamicObject processingNode = SrcBidCompTplUtil.getProcessingNode(obj);
        // 流程没启动
        if (null == processingNode) {
            DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
            if (entryNodeCols.size() > 0) {
                currNode = entryNodeCols.get(0).getDynamicObject("biznode");
            }
        } else {
            // Sub-entry rows hold their node in subbiznode, while main rows use biznode.
            if (processingNode.getDynamicObjectType() instanceof SubEntryType) {
                currNode = processingNode.getDynamicObject("subbiznode");
            } else {
                currNode = processingNode.getDynamicObject("biznode");

            }
        }
        // 设置当前节点
        getModel().setValue("currentnode",currNode);
    }

    private void validateOrCreateBillNo() {
        DynamicObject obj = getModel().getDataEntity();
        // 版本大于1 不生成或校验单据编号
        if (obj.getInt("version") > 1) {
            return;
        }
        PdsCommonUtils.setBillNo(getView().getEntityId(), obj);
    }

    /**
     * 模版分录更新
     */
    private void updateTplEntryData() {
        // Works on the bill's template entries with a template set. Purchase-list component keys
        // found there must also have a row under the purchase-list node's template. Missing rows
        // are copied from the project template's rows. Returns early when there is no such node,
        // when the node row is not a sub-entry, or when every key is already covered.
        DynamicObject obj = getModel().getDataEntity(true);
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return;
        }
        Set<String> purlistCompSet = TemplateUtil.getPurListCompKeySet();
        Set<String> projectPurlistCompKeySet = new HashSet<>(2);
        // Keeps only the template entry keys that are purchase-list components. For example, keys
        // A, B and C where only A and B are purchase-list components leave {A, B}.
        List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj, false);
        for (String compKey : compKeyList) {
            if (purlistCompSet.contains(compKey)) {
                projectPurlistCompKeySet.add(compKey);
            }
        }
        if (projectPurlistCompKeySet.size() > 0) {
            DynamicObject nodeRow = SrcBidCompTplUtil.getCurrNode(obj, "src_purlist", false);
            if (null != nodeRow) {
                DynamicObject purlistTemplate = null;
                if (nodeRow.getDynamicObjectType() instanceof SubEntryType) {
                    purlistTemplate = nodeRow.getDynamicObject("subcomptemplate");
                } else {
                    return;
                }
                List<String> purlistCompList = TemplateUtil.getCompKeyListByTemplate(purlistTemplate);
                // Keys the purchase-list template already has are dropped. Continuing the example,
                // if that template lists A, only B is left to handle.
                projectPurlistCompKeySet.removeAll(purlistCompList);
                if (projectPurlistCompKeySet.size() == 0) {
                    return;
                }
                Map<String, DynamicObject> compEntryObjMap = new HashMap<>(projectPurlistCompKeySet.size());
                DynamicObject currTemplate = null;
                DynamicObjectCollection compCols = obj.getDynamicObjectCollection("tplentry");
                for (DynamicObject compEntryObj : compCols) {
                    Object component = compEntryObj.get("tmp_bizobject");
                    // Rows with a missing or blank business object are skipped.
                    if (null == component || component.toString().trim().length() == 0) {
                        continue;
                    } else {
                        String compKey = String.valueOf(component);
                        if (projectPurlistCompKeySet.contains(compKey)) {
                            currTemplate = compEntryObj.getDynamicObject("tmp_template");
                            if (null == currTemplate) {
                                continue;
                            }
                            // Templates are compared by the text of their primary keys. A row
                            // under the project template becomes the copy source for its key.
                            if (template.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                                compEntryObjMap.put(compKey, compEntryObj);
                            }
                            // A row that already exists under the purchase-list template means
                            // that key needs no new row.
                            if (purlistTemplate.getPkValue().toString().equals(currTemplate.getPkValue().toString())) {
                                projectPurlistCompKeySet.remove(compKey);
                            }
                            if (projectPurlistCompKeySet.size() == 0) {
                                return;
                            }
                        }
                    }
                }
                // Keys with no copy-source row in the map are skipped inside addPurlistTplEntry.
                addPurlistTplEntry(projectPurlistCompKeySet, purlistTemplate, compEntryObjMap);
            }

        }
    }

    private void addPurListCompToTplentry() {
        DynamicObject obj = getModel().getDataEntity(true);
        DynamicObject template = obj.getDynamicObject("template");
        if (null == template) {
            return;
        }
        // Only runs when the bill has a template, as in updateTplEntryData.
        SrcPurlistAutoAuditUtil.addPurListCompToTplentry(obj);
    }

    /**
     * 添加采购清单 标段 模版分录
     */
    public void addPurlistTplEntry(Set<String> addCompKeySet, DynamicObject purlistTemplate,
                                   Map<String, DynamicObject> compEntryObjMap) {
        // Appends one template entry row per key that has a source row in the map, under the
        // purchase-list template. The component and business object are copied from that source
        // row. Entry sequence numbers are reset only if at least one row was added.
        DynamicObject obj = getModel().getDataEntity(true);
        DynamicObjectCollection compEntryCols = obj.getDynamicObjectCollection("tplentry");
        boolean isNew = false;
        for (String compKey : addCompKeySet) {
            DynamicObject compEntry = compEntryObjMap.get(compKey);
            if (null == compEntry) {
                continue;
            }
            isNew = true;
            DynamicObject newEntry = compEntryCols.addNew();
            newEntry.set("tmp_template", purlistTemplate);
            newEntry.set("tmp_component", compEntry.get("tmp_component"));
            newEntry.set("tmp_bizobject", compEntry.get("tmp_bizobject"));
        }
        if (isNew) {
            DynamicObjectUtil.setBillEntrySeq(obj, "tplentry");
        }
    }

    @Override
    public void setComponentStatus(BillShowParameter bs) {
        String formId = bs.getFormId();
        Object billStatus = getModel().getValue("billstatus");
        if (null != billStatus && BillStatusEnum.SAVE.getVal().equals(billStatus.toString())) {
            List<String> compKeyList = TemplateUtil.getCompKeyList(getModel().getDataEntity(true));
            if (!compKeyList.contains(formId)) {
                Set<String> compKeySet = TemplateUtil.getPurListCompKeySet();
                if (compKeySet.contains(formId)) {
                    bs.setBillStatus(BillOperationStatus.SUBMIT);
                    return;
                }
            }
        }
        super.setComponentStatus(bs);
    }

    @Override
    public boolean isDoCompOperation(String operateKey, String entityKey, boolean isAttach) {
        // An attached component that belongs to the bill's template is always operated on,
        // whatever the superclass would answer.
        if (isAttach) {
            DynamicObject template = getModel().getDataEntity().getDynamicObject("template");
            List<String> compKeyList = TemplateUtil.getCompKeyListByTemplate(template);
            if (compKeyList.contains(entityKey)) {
                return true;
            }
        }
        return super.isDoCompOperation(operateKey, entityKey, isAttach);
    }

    @Override
    public boolean isNeedFilterEntityKey(String entityKey, String compKey) {
        // Always false here, so getCompQfilter in the shared service is never asked to add entity
        // keys for this form.
        return false;
    }

    @Override
    public void reloadComponent(String targetPage, String compKey, boolean isPlain) {
        super.reloadComponent(targetPage, compKey, isPlain);
        IPageCache cache = getPageCache();
        // The flag is removed after the reload, so later calls to getCompParams no longer report a
        // template change for this component.
        cache.remove(compKey + "_" + "isTemplateChanged");
    }

    @Override
    public void refreshComponetByDoOp(Map<String, String> reloadCompMap, String opKey, boolean existsFailOperation,
                                      boolean isPlain) {
        // Flags are cleared only when no operation failed. After a failure they stay set, and the
        // components are still treated as changed.
        if (!existsFailOperation) {
            List<String> removeKeyList = new ArrayList<>(4);
            for (Map.Entry<String, String> reloadCompEntry : reloadCompMap.entrySet()) {
                removeKeyList.add(reloadCompEntry.getKey() + "_" + "isTemplateChanged");
            }
            IPageCache cache = getPageCache();
            cache.batchRemove(removeKeyList);
        }
        super.refreshComponetByDoOp(reloadCompMap, opKey, existsFailOperation,isPlain);
    }

    @Override
    public void afterDoOperation(PdsCompTplContext context) {
        initParam(context);
        String opKey = ((AbstractOperate) context.getAfterDoOperationEventArgs().getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                // The purchase-list record is loaded with this bill's primary key and its entries
                // are updated. The view is then refreshed. A save does not pass to the superclass
                // handling.
                if (SrcPurListUtil.isContainPurlistComp(getView(), getModel())) {
                    DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(), "src_purlist");
                    doUpdatePurListEntry(purlistObj);
                }
                getView().invokeOperation("refresh");
                break;
            default:
                super.afterDoOperation(context);
        }
    }

    private void doUpdatePurListEntry(DynamicObject obj) {
        // Runs inside a required transaction. Any exception marks it for rollback and is rethrown
        // as a KDBizException carrying the stack trace text.
        try (TXHandle h = TX.required()) {
            try {
                SrcPurListUtil.updatePurListEntry(obj);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }
}
