/*
 * Writes the accepted values of a project-information change back to the project, its
 * purchase-list compilation bills and its compare configuration. First, updateProjectInfo copies
 * each non-empty new bid name, tendency, open type, decision type and tax type onto the project,
 * then passes decision type and tax type on to updatePurlistCompInfo. Next,
 * updateCompareConfigNegInfo copies the negotiation settings onto the src_compare_config row found
 * by parentid. An empty or non-positive new value means the current value is kept, and each step
 * saves only the records it loaded. handle reports success once both updates return.
 */
package kd.scm.src.common.change;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 寻源-项目信息变更-后续处理
 */
public class SrcProjectInfoChgService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();

        DynamicObject chgObj = handleEvent.getObj();
        DynamicObject proInfoChgObj = TemplateUtil.getCompData(chgObj, "src_projectinfo_chg");

        // 更新项目寻源信息
        updateProjectInfo(chgObj, proInfoChgObj);

        // 更新比价配置的谈判方案信息
        updateCompareConfigNegInfo(chgObj, proInfoChgObj);

        result.setSuccess(true);
        result.setMessage(ResManager.loadKDString("寻源项目信息变更成功。", "SrcProjectInfoChgService_1", "scm-src-common"));
        return result;
    }

    // 更新项目寻源信息
    private void updateProjectInfo(DynamicObject chgObj, DynamicObject proInfoChgObj) {
        String newBidName = proInfoChgObj.getString("newbidname");
        String newTendency = proInfoChgObj.getString("newtendency");
        String newOpenType = proInfoChgObj.getString("newopentype");
        String newDecisionType = proInfoChgObj.getString("newdecisiontype");
        String newTaxType = proInfoChgObj.getString("newtaxtype");

        // 若变更的各项信息均为空，则不进行处理
        if (!StringUtils.isNotEmpty(newBidName) && !StringUtils.isNotEmpty(newTendency) && !StringUtils.isNotEmpty(newOpenType) &&
                !StringUtils.isNotEmpty(newDecisionType) && !StringUtils.isNotEmpty(newTaxType)) {
            return;
        }

        long projectId = SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project"));
        // 重新加载项目对象
        String projectSelectFields = "id,bidname,tendency,opentype,decisiontype,taxtype";
        // Loads just the six listed fields, which is enough for the assignments below.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId),
                "src_projectf7", projectSelectFields);
        if (projectObj == null) {
            return;
        }

        if (StringUtils.isNotEmpty(newBidName)) {
            projectObj.set("bidname", newBidName);
        }
        if (StringUtils.isNotEmpty(newTendency)) {
            projectObj.set("tendency", newTendency);
        }
        if (StringUtils.isNotEmpty(newOpenType)) {
            projectObj.set("opentype", newOpenType);
        }
        if (StringUtils.isNotEmpty(newDecisionType)) {
            projectObj.set("decisiontype", newDecisionType);
        }
        if (StringUtils.isNotEmpty(newTaxType)) {
            projectObj.set("taxtype", newTaxType);
        }
        SaveServiceHelper.save(new DynamicObject[] { projectObj });
        // Runs after the project save even when only the name, tendency or open type changed. In
        // that case updatePurlistCompInfo returns at once, because both of its inputs are empty.
        updatePurlistCompInfo(projectId, newDecisionType, newTaxType);
    }

    /**
     * 更新采购清单编制单的是否含税、定标方式
     *
     * @param projectId       项目ID
     * @param newDecisionType 新的定标方式
     * @param newTaxType      新的是否含税
     */
    private void updatePurlistCompInfo(long projectId, String newDecisionType, String newTaxType) {
        if (!StringUtils.isNotEmpty(newDecisionType) && !StringUtils.isNotEmpty(newTaxType)) {
            return;
        }
        QFilter purlistFilter = new QFilter("project.id", "=", projectId);
        // Purchase-list rows are read only for their billid values, which are then used as
        // src_purlistcomptpl ids.
        DynamicObjectCollection purlistF7Rows = QueryServiceHelper.query("src_purlistf7", "billid",
                purlistFilter.toArray());
        if (purlistF7Rows == null || purlistF7Rows.isEmpty()) {
            return;
        }
        // Duplicates collapse and non-positive ids are dropped: rows with billid 10, 10 and 0 give
        // {10}, so each bill is loaded and saved once.
        Set<Long> billIds = purlistF7Rows.stream().map(row -> row.getLong("billid")).filter(id -> id > 0)
                .collect(Collectors.toSet());
        if (billIds.isEmpty()) {
            return;
        }
        DynamicObject[] compObjs = BusinessDataServiceHelper.load("src_purlistcomptpl", "id,decisiontype,taxtype", new QFilter[] {new QFilter("id", "in", billIds)});
        if (compObjs == null || compObjs.length == 0) {
            return;
        }
        // Only non-empty new values overwrite; the other field keeps whatever the bill already
        // had.
        for (DynamicObject compObj : compObjs) {
            if (StringUtils.isNotEmpty(newDecisionType)) {
                compObj.set("decisiontype", newDecisionType);
            }
            if (StringUtils.isNotEmpty(newTaxType)) {
                compObj.set("taxtype", newTaxType);
            }
        }
        SaveServiceHelper.save(compObjs);
    }

    // 更新比价的谈判方案信息
    private void updateCompareConfigNegInfo(DynamicObject chgObj, DynamicObject proInfoChgObj) {
        // 新的谈判方案、新的谈判轮数规则、新的供应商家数、新的供应商过滤扩展插件
        long newNegSchemeId = SrmCommonUtil.getPkValue(proInfoChgObj.getDynamicObject("newnegscheme"));
        String newNegRule = proInfoChgObj.getString("newnegotiaterule");
        int newTopSupplier = proInfoChgObj.getInt("newtopsupplier");
        long newExtFilterId = SrmCommonUtil.getPkValue(proInfoChgObj.getDynamicObject("newextfilter"));
        // 都不存在，则不处理
        if (newNegSchemeId <= 0 && !StringUtils.isNotEmpty(newNegRule) && newTopSupplier <= 0 && newExtFilterId <= 0) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project"));
        // 先获取项目的比价配置信息
        DynamicObject compareConfig = loadCompareConfig(projectId);
        if (compareConfig == null) {
            return;
        }
        // 只要有任一项变化就保存
        boolean dirty = false;
        if (newNegSchemeId > 0) {
            compareConfig.set("negscheme", newNegSchemeId);
            dirty = true;
        }
        if (StringUtils.isNotEmpty(newNegRule)) {
            compareConfig.set("negotiaterule", newNegRule);
            dirty = true;
        }
        // The supplier count is written only together with a new negotiation rule of "2"; with an
        // empty rule or any other rule, it is ignored.
        if (newTopSupplier > 0 && StringUtils.isNotEmpty(newNegRule) && StringUtils.equals("2", newNegRule)) {
            compareConfig.set("topsupplier", newTopSupplier);
            dirty = true;
        }
        if (newExtFilterId > 0) {
            compareConfig.set("extfilter", newExtFilterId);
            dirty = true;
        }
        // The dirty flag avoids a save when nothing was assigned, as in the case where only the
        // supplier count was given.
        if (dirty) {
            SaveServiceHelper.save(new DynamicObject[] {compareConfig});
        }

    }

    /**
     * 加载项目的比价配置参数
     *
     * @param projectId 项目ID
     * @return 比价配置
     */
    private DynamicObject loadCompareConfig(long projectId) {
        String selectFields = "id,negscheme,negotiaterule,topsupplier,extfilter";
        // The config row is matched by parentid against the project id as a string. The caller
        // treats a null result as nothing to update.
        return BusinessDataServiceHelper.loadSingle("src_compare_config", selectFields,
                new QFilter[] { new QFilter("parentid", "=", String.valueOf(projectId)) });
    }
}
