/*
 * Loads the opening records chosen by the context's package filter, recalculates each record's
 * technical and business opened state through SrcBidOpenFacade, saves them and stores the save
 * result in the context. The entity name comes from the facade's name map for the bill. When that
 * name is src_supplieropen, the package IDs of the loaded supplier records are collected, and
 * after the save their packages' isallopen status is refreshed for the project.
 */
package kd.scm.src.common.bidopen.handle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 功能描述：推进开标供应商或者标段状态，汇总供应商的开标状态至标段，并同步修改开标状态
 * 
 */
public class SrcPackageStatusHandler implements ISrcBidOpenHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcBidOpenContext context) {
        // 推进当前开标记录的开标状态
        setPackageOpenStatus(context);
    }

    protected void setPackageOpenStatus(SrcBidOpenContext context) {
        // 获取当前开标对象
        String bidopenpackage = (String) SrcBidOpenFacade.getBidOpenNameMap(context.getBillObj()).get("src_bidopenpackage");
        // 获取当前开标对象的查询字段
        String selectFields = DynamicObjectUtil.getSelectfields(bidopenpackage, false);
        // 加载当前开标对象
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load(bidopenpackage, selectFields, context.getPackageFilter().toArray());
        // The set removes duplicates: three supplier records spread over two packages give two
        // IDs, so each package is summarized once.
        Set<Long> packageIds = new HashSet<>(packageObjs.length);
        // 更新技术开标、商务开标状态
        for (DynamicObject packageObj : packageObjs) {
            SrcBidOpenFacade.updateTecOpenStatus(packageObj);
            SrcBidOpenFacade.updateBizOpenStatus(packageObj);
            if (bidopenpackage.equals("src_supplieropen")) {
                packageIds.add(packageObj.getLong("package.id"));
            }
        }
        // 保存开标对象
        Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject(bidopenpackage, packageObjs);
        context.setResultMap(resultMap);
        // 按供应商开标时，汇总供应商的开标状态至标段
        if (packageIds.size() > 0) {
            long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
            SrcBidOpenFacade.updatePackageOpenStatus(projectId, packageIds, "isallopen");
        }
    }
}
