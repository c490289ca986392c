/*
 * Handles a click on the cost-detail link in the "entryentity" grid, when the project enables cost
 * details. The steps run in order: resolve a bill id from the clicked row, check whether the row
 * may be maintained, pick the cost-detail entity, run the bill-creation extension plugin, and open
 * the bill in a new main tab. The steps share state only through the ExtPluginContext: bill id,
 * entity id, parent entity key and the success flag. The first two steps can clear the flag, and
 * that stops the chain.
 */
package kd.scm.src.common.hyperlink;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.costdetail.PdsCostDetailCreateBill;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 采购清单成本明细超链接处理
 */
public class SrcPurListHyperlinkCostDetail implements IExtPluginHandler {

  private static final long serialVersionUID = 1L;

  @Override
  public void process(ExtPluginContext context) {
    // Only the field name "costdetail" is handled; a click on any other field falls to the default
    // branch and does nothing.
    switch (context.getHyperLinkClickEvent().getFieldName()) {
      case "costdetail":
        // 维护成本明细。若项目配置的是不启用成本明细，则不允许继续维护。
        if ("1".equals(
            PdsCostDetailUtils.isEnableCostDetail(PdsCostDetailUtils.getProjectObjFromView(context.getView())))) {
          // The setting must equal the string "1"; any other value, null included, skips the click
          // without a message.
          hyperlinkHandle(context);
        }
        break;
      default:
        break;
    }
  }

  /**
   * The success flag is read only after the first two steps; once both pass, the entity, create
   * and open steps run in sequence.
   */
  protected void hyperlinkHandle(ExtPluginContext context) {
    // 构造数据包
    getCostDetailBillId(context);
    if (!context.isSucced()) {
      return;
    }
    // 校验是否可以维护成本明细
    allowSetCostDetail(context);
    if (!context.isSucced()) {
      return;
    }
    // This must follow getCostDetailBillId, because an entity id already set by the negotiation
    // lookup is kept as is.
    getCostDetailEntityId(context);
    // 创建成本明细单据
    createCostDetailBill(context);
    // 打开
    openCostDetailBill(context);
  }

  protected void getCostDetailBillId(ExtPluginContext context) {
    // 获取单据Id
    int index = context.getHyperLinkClickEvent().getRowIndex();
    DynamicObject row = context.getView().getModel().getEntryRowEntity("entryentity", index);
    long billId = PdsCommonUtils.object2Long(row.getPkValue());
    // A row primary key of 0 means the row has no saved id here, so the source entry id is used
    // instead.
    if (billId == 0L) {
      // 取来源分录Id
      billId = row.getLong("srcentryid");
    }
    // When both ids are 0 the flag is cleared with a "save first" tip, yet billId 0 is still
    // stored and the negotiation lookup still runs.
    if (billId == 0L) {
      context.setSucced(false);
      context.getView().showTipNotification(ResManager.loadKDString("请保存后再维护成本明细。", "SrcPurListHyperlinkCostDetail_4", "scm-src-common",
          new Object[0]));
    }
    context.setBillId(billId);
    resetNegCostDetailBillId(context);
  }

  /**
   * 由议价单发起时，按项目和来源分录Id查询采购清单，若其已有成本明细，则改用该成本明细
   * 
   * @param context 上下文信息
   */
  protected void resetNegCostDetailBillId(ExtPluginContext context) {
    // With no parent view the key becomes an empty string, so the negotiation check below never
    // matches.
    context.setPentitykey(null == context.getView().getParentView() ? "" : context.getView().getParentView().getEntityId());
    // 非议价单发起
    if (!"src_negotiatebill".equals(context.getPentitykey())) {
      return;
    }
    // 根据项目Id和来源分录Id查询采购清单
    QFilter purlistFilter = new QFilter("project", "=",
        context.getView().getParentView().getModel().getDataEntity().getLong("project.id"))
        .and("srcentryid", "=", String.valueOf(context.getBillId()));
    // Coming from a negotiation bill, the current bill id is matched as a source entry id
    // (compared as a string) against purchase-list rows of the parent's project.
    DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlistf7", "id", purlistFilter.toArray());
    if (null == purlistObj) {
      return;
    }
    final QFilter costDetailFilter =
        new QFilter("id", "=", purlistObj.getLong("id"));
    // 成本明细中没有对应记录时直接返回
    if (!QueryServiceHelper.exists("tnd_costdetail", costDetailFilter.toArray())) {
      return;
    }
    context.setEntityId("tnd_costdetail");
    context.setBillId(purlistObj.getLong("id"));
  }

  protected void allowSetCostDetail(ExtPluginContext context) {
    // 校验当前行是否允许维护成本明细
    int index = context.getHyperLinkClickEvent().getRowIndex();
    DynamicObject row = context.getView().getModel().getEntryRowEntity("entryentity", index);
    boolean isOffline = false;
    // The parent view's header decides the sourcing type, except for src_contract, whose own view
    // is used.
    IFormView currentView = context.getView().getParentView();
    if ("src_contract".equals(context.getView().getEntityId())) {
      currentView = context.getView();
    }
    // For tnd_vie_online no check is made, and the success flag keeps its value.
    if ("tnd_vie_online".equals(context.getView().getEntityId())) {
      // tnd_vie_online 不做校验
      return;
    }
    // 判断是否线下寻源
    if (PdsCommonUtils.getNotProjectBill().contains(currentView.getEntityId())) {
      // 非项目单据，从所属项目取来源类型
      isOffline = currentView.getModel().getDataEntity().getString("project.sourceclass.number")
          .equals("C011402");
    } else {
      isOffline = currentView.getModel().getDataEntity().getString("sourceclass.number").equals("C011402");
    }
    // Blocking needs all three: the row's costdetail is "0", sourcing is not offline, and the
    // deciding view's entity is not in allowSetCostDetailEntitys.
    if ("0".equals(row.getString("costdetail"))) {
      // 未维护成本明细，且非线下、单据也不允许直接维护时，给出提示
      if (!isOffline && !PdsCostDetailUtils.allowSetCostDetailEntitys().contains(currentView.getEntityId())) {

        context.setSucced(false);
        context.getView().showTipNotification(ResManager.loadKDString("该标的未维护成本明细。", "SrcPurListHyperlinkCostDetail_5", "scm-src-common", new Object[0]));
      }
    }
  }

  protected void getCostDetailEntityId(ExtPluginContext context) {
    // 默认src_costdetail；在线竞价单据或非寻源单据使用tnd_costdetail
    if (context.getEntityId() != null) {
      // 已确定成本明细单据，不再处理
      return;
    }
    // src_vie_online and tnd_vie_online map to tnd_costdetail and src_contract maps to
    // src_costdetail. Any other bill follows its issrc flag: true gives src_costdetail, false
    // gives tnd_costdetail.
    String entityId = "src_costdetail";
    if ("tnd_vie_online".equals(context.getView().getEntityId())) {
      entityId = "tnd_costdetail";
    } else if ("src_vie_online".equals(context.getView().getEntityId())) {
      entityId = "tnd_costdetail";
    } else if (!context.getView().getEntityId().equals("src_contract")
        && !context.getView().getModel().getDataEntity().getBoolean("issrc")) {
      // 非合同且非寻源的单据
      entityId = "tnd_costdetail";
    }
    context.setEntityId(entityId);
  }

  protected void createCostDetailBill(ExtPluginContext context) {
    // 创建单据
    ExtPluginFactory.executeExtplugin(PdsCostDetailCreateBill.class.getSimpleName(), context, true);
  }

  protected void openCostDetailBill(ExtPluginContext context) {
    Map<String, Object> paramMap = new HashMap<String, Object>(4);
    IFormView parentView = context.getView().getParentView();
    String entityId = context.getView().getEntityId();
    // For contract and src_vie_online the current entity is passed as pentitykey; otherwise the
    // parent's entity is passed, and with no parent the key is omitted.
    if (entityId.equals("src_contract")
        || entityId.equals("src_vie_online")) {
      paramMap.put("pentitykey", entityId);
    } else {
      if (null != parentView) {
        paramMap.put("pentitykey", parentView.getEntityId());
      }
    }
    // 议价单发起时，传入是否线下议价
    if (null != parentView && "src_negotiatebill".equals(parentView.getEntityId())) {
      // isoffline is true exactly when the parent negotiation bill's negotiatetype is "2".
      paramMap.put("isoffline",
          "2".equals(parentView.getModel().getDataEntity().getString("negotiatetype")));
    }
    paramMap.put("billid", context.getBillId());
    paramMap.put("index", context.getHyperLinkClickEvent().getRowIndex());
    // src_vie_online 以查看方式打开；tnd_vie_online 仅在状态为C时可编辑
    boolean isView = false;
    // src_vie_online always opens read-only, tnd_vie_online is editable only when bidstatusval is
    // "C", and every other entity opens for edit.
    if (entityId.equals("src_vie_online")) {
      isView = true;
    } else if (entityId.equals("tnd_vie_online")) {
      if (!"C".equals(context.getView().getModel().getDataEntity().getString("bidstatusval"))) {
        isView = true;
      }
    }
    // 沿用父页面的应用Id
    if (null != parentView) {
      // The parent's app id is copied onto the current view's show parameter before the page is
      // opened.
      context.getView().getFormShowParameter().setAppId(parentView.getFormShowParameter().getAppId());
    }
    // Both branches open the entity and bill id held in the context; the read-only branch also
    // passes "view"=true in the parameters.
    if (isView) {
      paramMap.put("view", true);
      OpenFormUtils.openBillPage(context.getView(), context.getEntityId(), context.getBillId(), BillOperationStatus.VIEW,
          ShowType.MainNewTabPage, paramMap, null);
    } else {
      OpenFormUtils.openBillPage(context.getView(), context.getEntityId(), context.getBillId(), BillOperationStatus.EDIT,
          ShowType.MainNewTabPage, paramMap, null);
    }
  }

}
