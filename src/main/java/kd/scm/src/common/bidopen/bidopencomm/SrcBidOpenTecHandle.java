/*
 * Decides whether one opening record may have its technical bid opened and, if it may, marks the
 * matching package object as technically opened and gathers notices and IDs. process hands off to
 * handleTecBid, which reads the open type, current row, ID lists, message builder and package
 * objects from the shared SrcBidOpenContext and applies a rule per open type. setTecBid then
 * changes the package objects held in the context and appends to the context's tecList, supList,
 * selection IDs and message builder. A null open type does nothing, and a blank one is treated as
 * "1".
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 功能描述：技术标的开标判断业务处理
 */
public class SrcBidOpenTecHandle implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        handleTecBid(context);
    }

    /**
     * 按开标类型判断，给开标记录赋技术标的开标状态
     */
    protected void handleTecBid(SrcBidOpenContext context) {
        IFormView view = context.getView();
        String openType = context.getOpenType();
        DynamicObject row = context.getRow();
        List<Long> tecList = context.getTecList();
        List<Long> supList = context.getSupList();
        StringBuilder sb = context.getSb();
        DynamicObject[] packageObjs = context.getPackageObjs();
        // A null open type skips all work. A blank value falls back to "1": for example "  " trims
        // to length 0, becomes "1", and the record is opened if its technical bid is not yet open.
        // A value such as "5" matches no case and leaves the record untouched.
        if (null != openType) {
            if (openType.trim().length() == 0) {
                openType = "1";
            }
            switch (openType) {
                // Types "1", "2" and "4" share one rule: the only check is that the technical bid
                // is not yet open.
                case "1":
                    if (!row.getBoolean("istecopen")) {
                        setTecBid(context, view, row, tecList, sb, packageObjs, supList);
                    }
                    break;
                case "2":
                case "4":
                    // 只要技术标未开，即可开技术标
                    if (!row.getBoolean("istecopen")) {
                        setTecBid(context, view, row, tecList, sb, packageObjs, supList);
                    }
                    break;
                // Type "3" also requires the business bid to be open, so a record with isbizopen
                // false is skipped even if its technical bid is closed.
                case "3":
                    // 商务标已开且技术标未开时，才能开技术标
                    if (row.getBoolean("isbizopen") && !row.getBoolean("istecopen")) {
                        setTecBid(context, view, row, tecList, sb, packageObjs, supList);
                    }
                    break;
            }
        }
    }

    /**
     * 设置技术开标供应商和标段
     */
    protected void setTecBid(SrcBidOpenContext context, IFormView view, DynamicObject row, List<Long> tecList, StringBuilder sb,
                DynamicObject[] packageObjs, List<Long> supList) {
        // This flag only controls whether a notice is appended to sb. Marking the package and
        // collecting IDs below happen either way.
        boolean isNeedOpenTec = false;
        // 流程中含评标或评分任务节点时，才提示开技术标
        DynamicObjectCollection flowRows = view.getModel().getDataEntity(true)
            .getDynamicObjectCollection("entrymainflow");
        // The scan stops at the first bid-assessment or scorer-task node. An empty flow leaves the
        // flag false, so no notices are written.
        for (DynamicObject flowRow : flowRows) {
            String node = flowRow.getString("biznode.number");
            if (PdsBizNodeEnums.BIDASSESS.getValue().equals(node) || PdsBizNodeEnums.SCORERTASK.getValue().equals(node)) {
                isNeedOpenTec = true;
                break;
            }
        }
        for (DynamicObject packageObj : packageObjs) {
            // When opening by supplier, the row is a supplier record whose srcentryid points at
            // its package object. Otherwise the row's own primary key is matched.
            Object pkId = context.isOpenBySupplier() ? row.getLong("srcentryid") : row.getPkValue();
            if (packageObj.getPkValue().equals(pkId)) {
                // The opened flag, time and current user are set on every matching package object,
                // even when the row has no package reference.
                packageObj.set("istecopen", "1");
                packageObj.set("tecopendate", TimeServiceHelper.now());
                packageObj.set("tecopenuser", RequestContext.get().getCurrUserId());
                // Without a package reference, no notice is written and nothing is added to the ID
                // lists.
                if (null != row.getDynamicObject("package")) {
                    if (isNeedOpenTec) {
                        if (context.isOpenBySupplier()) {
                            // With managetype "2" the notice names the package and the supplier.
                            // Any other value names the project by bidname and the supplier.
                            if ("2".equals(view.getModel().getValue("managetype"))) {
                                sb.append(String.format(ResManager.loadKDString("标段(%1$s)的供应商(%2$s)将开技术标。",
                                    "SrcBidOpenTecHandle_4", "scm-src-common",
                                    new Object[] {}), row.getString("package.packagename"),
                                    row.getString("supplier.name")));
                            } else {
                                sb.append(String.format(ResManager.loadKDString("项目(%1$s)的供应商(%2$s)将开技术标。",
                                    "SrcBidOpenTecHandle_5", "scm-src-common",
                                    new Object[] {}), view.getModel().getDataEntity().getString("bidname"),
                                    row.getString("supplier.name")));
                            }
                        } else {
                            // For a multi-package project the notice names the package; otherwise
                            // it names the project by bidname.
                            if ((Boolean) view.getModel().getValue("ismultipackage")) {
                                sb.append(String.format(ResManager.loadKDString("标段%1$s将开技术标。", "SrcBidOpenTecHandle_0",
                                    "scm-src-common", new Object[] {}), row.getString("package.packagename")));
                            } else {
                                sb.append(String.format(ResManager.loadKDString("项目%1$s将开技术标。", "SrcBidOpenTecHandle_1",
                                    "scm-src-common", new Object[] {}),
                                    view.getModel().getDataEntity().getString("bidname")));
                            }
                        }
                    }
                    // 记录技术开标的标段
                    tecList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
                    // Supplier IDs and source entry IDs are recorded only when opening by
                    // supplier. The package ID above is recorded in both modes.
                    if (context.isOpenBySupplier()) {
                        supList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
                        context.getSelectIds().add(row.getLong("srcentryid"));
                    }
                }
            }
        }
    }
}
