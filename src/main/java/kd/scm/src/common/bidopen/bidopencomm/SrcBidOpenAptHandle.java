/*
 * Handles the aptitude part of opening for one opening row. If the row is not yet apt-opened, it
 * finds the matching package among the context's packages and stamps it as apt-opened with the
 * current time and user. When the row has a package, it records the package id in the context's
 * apt list, plus the supplier id and source entry id when opening by supplier. A notice is
 * appended to the shared StringBuilder only when the form's main flow has an aptitude-audit node.
 * The lists, the builder and the package objects all come from the context and are changed in
 * place.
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
 * 资审开标处理
 *
 */
public class SrcBidOpenAptHandle implements ISrcBidOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        handleAptBid(context);
    }

    private void handleAptBid(SrcBidOpenContext context) {
        IFormView view = context.getView();
        DynamicObject row = context.getRow();
        List<Long> aptList = context.getAptList();
        List<Long> supList = context.getSupList();
        StringBuilder sb = context.getSb();
        DynamicObject[] packageObjs = context.getPackageObjs();

        // Rows already apt-opened are skipped, so a repeat run does not restamp the date or user.
        if (!row.getBoolean("isaptopen")) {
            setAptBid(context, view, row, aptList, sb, packageObjs, supList);
        }
    }

    private void setAptBid(SrcBidOpenContext context, IFormView view, DynamicObject row, List<Long> aptList,
                           StringBuilder sb, DynamicObject[] packageObjs, List<Long> supList) {
        // 是否需要开标资审
        boolean isNeedOpenApt = false;
        // The form's main-flow entries are scanned; either aptitude-audit biz node is enough, and
        // the scan stops at the first match.
        DynamicObjectCollection flowRows = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entrymainflow");
        for (DynamicObject flowRow : flowRows) {
            String node = flowRow.getString("biznode.number");
            if (PdsBizNodeEnums.APTITUDEAUDIT.getValue().equals(node)
                    || PdsBizNodeEnums.APTITUDEAUDIT2.getValue().equals(node)) {
                isNeedOpenApt = true;
                break;
            }
        }
        for (DynamicObject packageObj : packageObjs) {
            // When opening by supplier, the row refers to its package record through srcentryid;
            // otherwise the row's own primary key is the package key.
            Object pkId = context.isOpenBySupplier() ? Long.valueOf(row.getLong("srcentryid")) : row.getPkValue();
            if (packageObj.getPkValue().equals(pkId)) {
                packageObj.set("isaptopen", "1");
                packageObj.set("aptopendate", TimeServiceHelper.now());
                packageObj.set("aptopenuser", RequestContext.get().getCurrUserId());
                // A row without a package still stamps the package object, but it adds nothing to
                // the lists or the message.
                if (null != row.getDynamicObject("package")) {
                    if (isNeedOpenApt) {
                        // The notice names the narrowest scope: the supplier when opening by
                        // supplier, the package for multi-package projects, and otherwise the
                        // project's bid name.
                        if (context.isOpenBySupplier()) {
                            sb.append(
                                    String.format(ResManager.loadKDString("供应商%1$s将开资审标。", "SrcBidOpenAptHandle_2",
                                            "scm-src-common", new Object[0]),
                                            row.getString("supplier.name")));
                        } else if ((boolean) view.getModel().getValue("ismultipackage")) {
                            sb.append(
                                    String.format(ResManager.loadKDString("标段%1$s将开资审标。", "SrcBidOpenAptHandle_0",
                                            "scm-src-common", new Object[0]),
                                            row.getDynamicObject("package")
                                                    .getString("packagename")));
                        } else {
                            sb.append(ResManager.loadKDString("项目（%1$s）将开资审标。", "SrcBidOpenAptHandle_3",
                                    "scm-src-common", new Object[] { view.getModel().getDataEntity()
                                            .getString("bidname") }));
                        }
                    }
                    // The package id is added even when no notice was written, that is, when the
                    // flow has no aptitude-audit node.
                    aptList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("package")));
                    if (context.isOpenBySupplier()) {
                        supList.add(SrmCommonUtil.getPkValue(row.getDynamicObject("supplier")));
                        context.getSelectIds().add(row.getLong("srcentryid"));
                    }
                }
            }
        }
    }
}
