/*
 * Opens bids automatically for a project according to the operation key: allopen, tecopen, bizopen
 * or aptopen. process validates first, then takes a project lock. Under the lock it opens bid
 * documents, opens quotations for business openings and marks the bid-open packages. Only if those
 * steps throw nothing does it push scoring tasks, set the project open status and, for business
 * openings, build the price comparison. Messages from failed facade calls collect in one
 * StringBuilder that is set on the context, and the lock is released in finally.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcProjectLockUtil;

/**
	 * 自动开标
 *
 */
public class SrcBidAutoOpenByOpenType implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String result = SrcBidOpenFacade.bidAutoOpenVerify(context.getProjectObj(), context.getOperationKey());
        // Validation signals success only with the literal string succed. Any other text is quoted
        // in the failure message, and the run stops before locking.
        if (!"succed".equals(result)) {
            context.setMessage(String.format(ResManager.loadKDString("自动开标校验失败，相关信息：%1$s。", "SrcBidAutoOpenByOpenType_1", "scm-src-common",
					new Object[0]), result));
            context.setSucced(false);
            return;
        }

        long projectId = context.getProjectId();
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));
        // The flag is read from the flow-config extension parameters for the project's srctype
        // record, defaults to false, and is passed only to document opening.
        boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                sourceFlowId, "isOthOpenByBiz", Boolean.FALSE, projectId));

        // 尝试锁定项目
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectId);
        boolean locked = SrcProjectLockUtil.tryLockProject(lockKey);
        // When another run holds the lock, the plugin fails without setting a message.
        if (!locked) {
            context.setSucced(false);
            return;
        }

        StringBuilder message = new StringBuilder();
        // The package filter matches on billid, while the entry filters match on project. Each
        // filter is narrowed to the package ids only when that list is non-empty, so a null or
        // empty list covers every package.
        QFilter packageFilter = new QFilter("billid", "=", projectId);
        if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
            packageFilter.and("package", "in", context.getPackageIds());
        }
        QFilter tecFilter = new QFilter("project", "=", projectId);
        // The technical, business and aptitude filters are built the same way, limited to entries
        // in QUOTED status.
        tecFilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
            tecFilter.and("package", "in", context.getPackageIds());
        }
        QFilter bizFilter = new QFilter("project", "=", projectId);
        bizFilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
            bizFilter.and("package", "in", context.getPackageIds());
        }
        QFilter aptFilter = new QFilter("project", "=", projectId);
        aptFilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        if (null != context.getPackageIds() && context.getPackageIds().size() > 0) {
            aptFilter.and("package", "in", context.getPackageIds());
        }
        boolean isPushScoreTask = false;
        boolean isSucced = true;
        // An exception in these three steps sets isSucced to false and skips the follow-up steps.
        // It is not rethrown and adds nothing to the message.
        try {
            // 开标文件
            isPushScoreTask = openBidDoc(context.getOperationKey(), tecFilter, bizFilter, aptFilter, message,
                    isOthOpenByBiz);
            // 开标报价
            if ("allopen".equals(context.getOperationKey())
                    || "bizopen".equals(context.getOperationKey())) {
                this.openQuoteBill(bizFilter, message);
            }
            // 更新开标状态
            this.setPackageOpenStatus(context, packageFilter);
        } catch (Exception e) {
            isSucced = false;
        }
        try {
            // isPushScoreTask is the result of openBidDoc, so scoring tasks are pushed only when
            // document opening reported success.
            if (isSucced) {
                // 评委打分推送任务
                if (isPushScoreTask) {
                    SrcBidOpenFacade.pushScoreTask(null, context.getProjectObj(), "allopen",
                            Collections.emptyList(), context.getOperationKey());
                }
                // 设置项目开标进展
                SrcBidOpenFacade.setProjectOpenStatus(projectId);
                // 综合比价生成
                if ("allopen".equals(context.getOperationKey())
                        || "bizopen".equals(context.getOperationKey())) {
                    // The comparison is regenerated only for allopen and bizopen, the keys under
                    // which quotes were opened above.
                    SrcBidOpenFacade.synthCalculate("src_compare", projectId);
                }
            }
            // The success flag and the collected messages are set on the context whether or not
            // the steps threw.
            context.setSucced(isSucced);
            context.setMessage(message);
        } finally {
            // 解除锁定
            SrcProjectLockUtil.unLockProject(lockKey);
        }
    }

    // 开标文件
    public boolean openBidDoc(String openType, QFilter tecFilter, QFilter bizFilter, QFilter aptFilter,
                              StringBuilder message, boolean isOthOpenByBiz) {
        Map<String, Object> resultMap = SrcBidOpenFacade.openBidDoc(openType, tecFilter, bizFilter, aptFilter, isOthOpenByBiz);
        // On a false succed entry, the facade's message is appended and false is returned, which
        // suppresses the score-task push.
        if (!(Boolean) resultMap.get("succed")) {
            message.append(resultMap.get("message"));
            return false;
        }
        return true;
    }

    // 开标报价
    public void openQuoteBill(QFilter bizFilter, StringBuilder message) {
        Map<String, Object> resultMap = SrcBidOpenFacade.openPurlist(bizFilter);
        // A failed quote opening only appends its message; the success flag reported to the
        // context stays true.
        if (!(Boolean) resultMap.get("succed")) {
            message.append(resultMap.get("message"));
        }
    }

    // 更新开标状态
    public void setPackageOpenStatus(ExtPluginContext context, QFilter packageFilter) {
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopenpackage", false);
        // Packages are loaded with the select fields that DynamicObjectUtil builds for
        // src_bidopenpackage, so they can be saved back.
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_bidopenpackage",
                selectFields, packageFilter.toArray());
        List<DynamicObject> packageList = new ArrayList<>(packageObjs.length);
        for (DynamicObject packageObj : packageObjs) {
            String opKey = context.getOperationKey();
            // allopen updates both the technical and business open states, while tecopen, bizopen
            // and aptopen each update one. Any other key changes nothing, but the package is still
            // saved.
            if ((opKey.equals("allopen") || opKey.equals("tecopen"))) {
                // 修改技术打开状态
                SrcBidOpenFacade.updateTecOpenStatus(packageObj);
            }
            if ((opKey.equals("allopen")
                    || opKey.equals("bizopen"))) {
                // 修改商务打开状态
                SrcBidOpenFacade.updateBizOpenStatus(packageObj);
            }
            if (opKey.equals("aptopen")) {
                // 修改资审打开状态
                SrcBidOpenFacade.updateAptOpenStatus(packageObj);
            }
            packageList.add(packageObj);
        }
        // All packages are saved in one batch after the loop.
        PdsCommonUtils.saveDynamicObjects(packageList);
    }
}
