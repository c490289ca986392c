/*
 * Form plugin that lists the change bills of one project, requisition or demand for one supplier,
 * and opens a chosen bill. beforeBindData fills the entry grid from src_bidchange through
 * setChangeData, and registerListener hooks hyperlink clicks on the grid. A click on a bill number
 * checks permission and opens the bill in view mode with a close callback. closedCallBack then
 * runs setChangeData again, so the list reflects what happened in the opened bill. All inputs come
 * from the form's custom parameters.
 */
package kd.scm.src.common.change;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.CheckPermission4OrgUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 项目变更查询
 */
public class SrcBidChangeQuery extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        setChangeData();
    }

    /**
     * 加载变更数据
     */
    private void setChangeData() {
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        // Without the caller's parameters or a projectid there is nothing to filter on, so the
        // grid is left as bound.
        if (paraMap == null) {
            return;
        }
        Object projectIdObj = paraMap.get("projectid");
        if (null == projectIdObj) {
            return;
        }

        long projectId = PdsCommonUtils.object2Long(projectIdObj);
        String entityName = (String) paraMap.get("entityname");

        // The id in projectid is matched against the field that links the change bill to the
        // calling entity: apply for src_apply, demand for src_demand, and project otherwise,
        // including when entityname is missing.
        String keyField = "project";
        if ("src_apply".equals(entityName)) {
            keyField = "apply";// 立项申请
        } else if ("src_demand".equals(entityName)) {
            keyField = "demand";// 采购申请
        }

        QFilter filters = new QFilter(keyField, "=", projectId);
        // Change bills made from a batch-decision template are excluded. The or branch keeps bills
        // whose template is 0, so bills without a template stay listed.
        QFilter templateFilter =
            new QFilter("template.biznode.number", "!=", PdsBizNodeEnums.BATCHDECISION.getValue());
        templateFilter.or("template", "=", 0L);
        filters.and(templateFilter);
        Object supplierId = getView().getFormShowParameter().getCustomParam("supplierid");
        // The supplier filter is always added, so the list holds only bills for the supplierid
        // passed in.
        filters.and("supplier.id", "=", PdsCommonUtils.object2Long(supplierId));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String selectFields = "project.billno bidnum,project.bidname bidname,billno,billdate,template.id template,remark,billstatus,id billid";
        DynamicObjectCollection rows =
            QueryServiceHelper.query("src_bidchange", selectFields, filters.toArray(), "billdate");
        // An empty result still clears rows left from an earlier load, which matters when
        // closedCallBack reloads the list.
        if (rows == null || rows.size() == 0) {
            model.deleteEntryData("entryentity");
            return;
        }
        // Rows are ordered by billdate, so the header bid number and name are taken from the
        // earliest bill.
        this.getModel().setValue("bidnum", rows.get(0).get("bidnum"));
        this.getModel().setValue("bidname", rows.get(0).get("bidname"));
        model.deleteEntryData("entryentity");
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        for (DynamicObject row : rows) {
            // Row index i is zero-based while seq is shown one-based; for example, the third bill
            // goes to index 2 with seq 3.
            ts.set("seq", i + 1, i);
            ts.set("billno", row.get("billno"), i);
            ts.set("billdate", row.get("billdate"), i);
            ts.set("template", row.get("template"), i);
            ts.set("remark", row.get("remark"), i);
            ts.set("billstatus", row.get("billstatus"), i);
            ts.set("billid", row.get("billid"), i);
            i++;

        }
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entry = this.getControl("entryentity");
        entry.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        if ("billno".equals(fieldName)) {
            Object billId = this.getModel().getValue("billid", rowIndex);
            // 判断billid是否有效
            if (billId == null || billId.toString().length() == 0) {
                return;
            }
            // The parent view's entity id decides which change entity to open and which permission
            // arguments to use. An id starting with tnd opens tnd_bidchange; anything else opens
            // src_bidchange.
            IFormView parentView = this.getView().getParentView();
            if (Objects.isNull(parentView)) {
                return;
            }
            String entityId = parentView.getEntityId();
            boolean isPermission;
            String entityName;
            if (entityId.startsWith("src")) {
                entityName = "src_bidchange";
                isPermission = CheckPermission4OrgUtils.checkPermission4Org("src_bidchange", billId.toString(), "4715a0df000000ac", "0DUM2+6E41IA");
            } else if (entityId.startsWith("tnd")) {
                entityName = "tnd_bidchange";
                isPermission = CheckPermission4OrgUtils.checkPermission4Org("tnd_bidchange", billId.toString(), "4715a0df000000ac", "0DUMFA=HL9S1");
            } else {
                entityName = "src_bidchange";
                isPermission = CheckPermission4OrgUtils.checkPermission4Org("src_bidchange", billId.toString(), "4715a0df000000ac", "0DUM2+6E41IA");
            }
            // Without permission the user only gets a tip, and nothing opens.
            if (!isPermission) {
                getView().showTipNotification(ResManager.loadKDString("无“项目变更”的新增权限，请联系管理员。", "SrcBidChangeQuery_0","scm-src-common",new Object[]{}));
                return;
            }
            Map<String, Object> paraMap = new HashMap<>(8);
            paraMap.put("entityname", entityId);
            paraMap.put("project", billId);
            // 打开变更单查看
            OpenFormUtils.openBillPage(getView(), entityName, Long.valueOf(billId.toString()), BillOperationStatus.VIEW,
                    ShowType.MainNewTabPage, paraMap,
                    new CloseCallBack(this, "SrcBidChangeQueryActionId"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of a bill opened from this grid triggers a reload.
        if ("SrcBidChangeQueryActionId".equals(closedCallBackEvent.getActionId())) {
            setChangeData();
        }
    }
}
