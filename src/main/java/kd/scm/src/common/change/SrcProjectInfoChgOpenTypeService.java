/*
 * Applies follow-up updates after a project-information change sets the new open type to "9".
 * Processing stops early unless the change component exists, the new open type is "9", the project
 * id is positive and an audited tender or quote bill references the project. When it goes ahead,
 * quoted purchase-list and bid-document rows move to the OPENED status, the opening bill is marked
 * as opened, and the package and supplier opening records get every opening flag set. Each step
 * loads, changes and saves its own rows, and the steps share only the project id. Early returns
 * hand back a fresh HandleResult whose success flag was never set.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 寻源-项目信息变更-开标方式变更后续处理
 */
public class SrcProjectInfoChgOpenTypeService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject chgObj = handleEvent.getObj();
        // Pulls the src_projectinfo_chg component out of the change bill; without it there is
        // nothing to act on.
        DynamicObject proInfoChgObj = TemplateUtil.getCompData(chgObj, "src_projectinfo_chg");
        if (proInfoChgObj == null) {
            return result;
        }
        String newOpenType = proInfoChgObj.getString("newopentype");
        // 开标方式未变更为"9"时，不执行后续操作
        if (!"9".equals(newOpenType)) {
            return result;
        }

        long projectId = SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project"));
        // A non-positive project id ends processing before any query runs.
        if (projectId <= 0) {
            return result;
        }
        // 如果不存在有效投标、应答，则不执行后续操作
        if (!hasValidBid(projectId)) {
            return result;
        }

        // The steps run in this order: purchase-list rows, then bid-document rows, then opening
        // records. Each helper loads and saves its own data.
        handlePurlistStatus(projectId);
        handleBidDocStatus(projectId);
        handleOpenStatus(projectId);

        result.setSuccess(true);
        result.setMessage(ResManager.loadKDString("开标方式变更处理成功。", "SrcProjectInfoChgOpenTypeService_0", "scm-src-common"));
        return result;
    }

    /**
     * 更新采购清单报价记录的状态+报价日期
     *
     * @param projectId 项目id
     */
    private void handlePurlistStatus(long projectId) {
        // 对于已报价状态的记录
        QFilter qfilter = new QFilter("project.id", "=", projectId);
        // Only rows in the QUOTED status move to OPENED; rows in any other status are left as they
        // are.
        qfilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());
        DynamicObject[] purlistRows = BusinessDataServiceHelper.load("src_purlistf7", "id,entrystatus,quotedate",
            qfilter.toArray());
        if (purlistRows == null || purlistRows.length == 0) {
            return;
        }
        for (DynamicObject row : purlistRows) {
            row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
            // An existing quote date is kept; only a blank one is filled with the current time
            // from TimeServiceHelper.
            if (row.get("quotedate") == null) {
                row.set("quotedate", TimeServiceHelper.now());
            }
        }
        PdsCommonUtils.saveDynamicObjects(purlistRows);
    }

    /**
     * 更新寻源投标文档记录的状态
     *
     * @param projectId 项目id
     */
    private void handleBidDocStatus(long projectId) {
        // 对于已报价状态的记录
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue());

        DynamicObject[] docRows = BusinessDataServiceHelper.load("src_biddoctplf7", "id,entrystatus", qfilter.toArray());
        if (docRows == null || docRows.length == 0) {
            return;
        }
        for (DynamicObject row : docRows) {
            row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }
        PdsCommonUtils.saveDynamicObjects(docRows);
    }

    private void handleOpenStatus(long projectId) {
        // 处理开标单
        DynamicObject openBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_bidopen_open");
        if (openBillObj == null) {
            return;
        }
        updateProjectOpenStatus(openBillObj);
        // 处理子包开标记录
        updatePackageOpenStatus(projectId, "src_bidopenpackage");
        // 处理供应商投标开标记录
        updatePackageOpenStatus(projectId, "src_supplieropen");
    }

    /**
     * 判断该项目是否存在已审核的投标或报价单
     *
     * @param projectId 项目id
     */
    private boolean hasValidBid(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // True if either an audited tender bill or an audited quote bill references the project.
        // The quote bill query runs only when no tender bill matches.
        return QueryServiceHelper.exists("tnd_tenderbill", qfilters.toArray()) || QueryServiceHelper.exists("tnd_quotebill", qfilters.toArray());
    }

    /**
     * 更新项目开标记录的开标状态
     *
     * @param openBillObj 开标单
     */
    private void updateProjectOpenStatus(DynamicObject openBillObj) {
        // 对于项目开标状态为已开标的不需要处理
        String openStatus = openBillObj.getString("openstatus");
        if (BidOpenStatusEnums.OPEN.getValue().equals(openStatus)) {
            return;
        }
        // 设置项目开标状态为已开标
        openBillObj.set("openstatus", BidOpenStatusEnums.OPEN.getValue());
        // 开标的家数为0的时候，按照一家处理
        int bidCount = openBillObj.getInt("bidcount");
        // Example: a bidcount of 0 or less is saved as 1, while 3 stays 3.
        if (bidCount <= 0) {
            openBillObj.set("bidcount", 1);
        }
        PdsCommonUtils.saveDynamicObjects(openBillObj);
    }

    /**
     * 更新开标子记录实体的开标状态
     *
     * @param projectId  项目id
     * @param entityName 实体
     */
    private void updatePackageOpenStatus(long projectId, String entityName) {
        String selectFields = "istecopen,tecopendate,tecopenuser,isbizopen,bizopendate,bizopenuser,isaptopen,aptopendate,aptopenuser";
        QFilter qfilter = new QFilter("billid", "=", projectId);
        // A row is picked when its istecopen or isbizopen flag is still "0". A row where both are
        // set to other values is skipped, even if its isaptopen flag is unset.
        QFilter notOpenFilter = new QFilter("istecopen", "=", "0").or(new QFilter("isbizopen", "=", "0"));
        qfilter.and(notOpenFilter);
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
        if (packageObjs == null || packageObjs.length == 0) {
            return;
        }
        // Every picked row gets all three flags set to "1", each date set to the current time and
        // each user field cleared.
        for (DynamicObject packageObj : packageObjs) {
            packageObj.set("isaptopen", "1");
            packageObj.set("aptopendate", TimeServiceHelper.now());
            packageObj.set("aptopenuser", null);
            packageObj.set("istecopen", "1");
            packageObj.set("tecopendate", TimeServiceHelper.now());
            packageObj.set("tecopenuser", null);
            packageObj.set("isbizopen", "1");
            packageObj.set("bizopendate", TimeServiceHelper.now());
            packageObj.set("bizopenuser", null);
        }
        PdsCommonUtils.saveDynamicObjects(packageObjs);
    }
}
