/*
 * Builds the context for the sourcing analysis tool. Rows come from the src_analysetool query,
 * scoped either to a project id or a caller-supplied filter, or to the projects the current user
 * may see. initAnalyContext then gathers the distinct project, package, category, purchase-list,
 * bid-material, supplier and comparison-key values of those rows into sets on the context.
 * getFormShowPara runs this for one project and returns the context as JSON. calculate does
 * nothing, and getInstance hands out the ranking facade from the extension plugin factory.
 */
package kd.scm.src.common.calc.analy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.ISrcCalcFacade;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.util.SrcProjectMemberUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源分析模块的模型类
 * */
@SdkPublic
public class SrcAnalyFacade implements ISrcCalcFacade {
    private static final long serialVersionUID = 1L;
    /**
     * The aliases flatten nested ids into plain keys such as project and supplier. Rows returned
     * by the query are therefore read without dotted paths in the else branch of initAnalyContext.
     */
    private final static String SELECTFIELDS = "project.id project,package.id package,package.packagename packagename,category.id category,purlist.id purlist,material.id material,bidmaterial.id bidmaterial,suppliertype,supplier.id supplier,compkey.number compkey";

    @Override
    public void calculate(String entityName, long billId, SrcGlobalCalcContext globalContext, boolean isResetPurlist) {
        // 无实现方法
    }

    /**
     * 根据分析表单参数初始化分析模型上下文
     * */
    public static void initAnalyContext(SrcAnalyContext analyContext) {
        if (analyContext == null) {
            analyContext = new SrcAnalyContext();
        }
        // Rows are loaded only when the caller has not already set them. A bill id above zero or a
        // preset filter selects project scope; otherwise the current user's scope is used.
        if (analyContext.getRows() == null) {
            if (analyContext.getBillId() > 0 || null != analyContext.getQfilter()) {
                getCompareToolRowsByProjectId(analyContext);
            } else {
                getCompareToolRowsByUserId(analyContext);
            }
        }

        Set<Long> projectSet = new HashSet<>(16);
        Set<Long> packageSet = new HashSet<>(16);
        Set<Long> categorySet = new HashSet<>(16);
        Set<Long> purlistSet = new HashSet<>(16);
        Set<Long> bidmaterialSet = new HashSet<>(16);
        Set<Long> supplierSet = new HashSet<>(16);
        Set<String> compkeySet = new HashSet<>(16);
        if (analyContext.getRows() != null && analyContext.getRows().size() != 0) {
            for (DynamicObject row : analyContext.getRows()) {
                // Rows set by a caller can be entity rows whose project is a DynamicObject, read
                // through dotted paths. Query rows hold flat ids under the aliases from
                // SELECTFIELDS.
                if (row.get("project") instanceof DynamicObject) {
                    projectSet.add(row.getLong("project.id"));
                    // Packages named ByItem are left out of the package set, while every other
                    // column of the same row is still collected.
                    if (!"ByItem".equals(row.getString("package.name"))) {
                        packageSet.add(row.getLong("package.id"));
                    }
                    categorySet.add(row.getLong("category.id"));
                    bidmaterialSet.add(row.getLong("bidmaterial.id"));
                    purlistSet.add(row.getLong("purlist.id"));
                    supplierSet.add(row.getLong("supplier.id"));
                    compkeySet.add(row.getString("compkey.number"));
                } else {
                    projectSet.add(row.getLong("project"));
                    if (!"ByItem".equals(row.getString("packagename"))) {
                        packageSet.add(row.getLong("package"));
                    }
                    categorySet.add(row.getLong("category"));
                    bidmaterialSet.add(row.getLong("bidmaterial"));
                    purlistSet.add(row.getLong("purlist"));
                    supplierSet.add(row.getLong("supplier"));
                    compkeySet.add(row.getString("compkey"));
                }
            }
        } else {
            // This branch also runs when the project query returned an empty collection. Each id
            // set gets a single 0, so no set handed to the context is empty.
            projectSet.add(0L);
            packageSet.add(0L);
            categorySet.add(0L);
            bidmaterialSet.add(0L);
            purlistSet.add(0L);
            supplierSet.add(0L);
            compkeySet.add("");
        }

        analyContext.setProjectSet(projectSet);
        analyContext.setPackageSet(packageSet);
        analyContext.setCategorySet(categorySet);
        analyContext.setMaterialSet(bidmaterialSet);
        analyContext.setBidmaterialSet(bidmaterialSet);
        analyContext.setPurlistSet(purlistSet);
        analyContext.setSupplierSet(supplierSet);
        analyContext.setCompkeySet(compkeySet);
    }

    /**
     * 通过项目id查询寻源分析记录
     * */
    public static void getCompareToolRowsByProjectId(SrcAnalyContext analyContext) {
        // Project scope keeps only rows of that project that are not discarded and whose entry
        // status is OPENED. The result is stored even when it is empty.
        long projectId = analyContext.getBillId();
        if (projectId > 0) {
            QFilter qfilters = new QFilter("project", QCP.equals, Long.valueOf(projectId));
            qfilters.and("isdiscarded", QCP.equals, "0");
            qfilters.and("entrystatus", QCP.equals, ProjectStatusEnums.OPENED.getValue());
            DynamicObjectCollection rows = QueryServiceHelper.query("src_analysetool", SELECTFIELDS, qfilters.toArray());
            analyContext.setRows(rows);
        } else if (null != analyContext.getQfilter()) {
            QFilter qfilters = analyContext.getQfilter();
            DynamicObjectCollection rows = QueryServiceHelper.query("src_analysetool", SELECTFIELDS, qfilters.toArray());
            if (rows.size() > 0) {
                analyContext.setRows(rows);
            } else {
                analyContext.setRows(null);
            }
        } else {
            // With neither a positive bill id nor a filter, the rows stay null and
            // initAnalyContext falls through to placeholder sets.
            analyContext.setRows(null);
        }
    }

    /**
     * 获取表单显示的参数
     */
    public static Map<String, Object> getFormShowPara(long projectId) {
        // A project id of zero or less leaves no filter either, so initAnalyContext loads the
        // current user's rows instead.
        SrcAnalyContext analyContext = new SrcAnalyContext();
        analyContext.setBillId(projectId);
        SrcAnalyFacade.initAnalyContext(analyContext);
        Map<String, Object> paraMap = new HashMap<>(16);
        // The whole context, including the collected id sets, is serialized under the key analyse.
        paraMap.put("analyse", SerializationUtils.toJsonString(analyContext));
        return paraMap;
    }

    /**
     * 按当前用户获取寻源分析表的过滤条件
     */
    public static QFilter getCompareToolFilterByUserId() {
        QFilter qfilter;
        // Only rows in these entry statuses are listed in user scope, whatever the permission
        // setting.
        List<String> bizStatus = new ArrayList<>(Arrays.asList("C", "D", "E", "F", "H", "I", "J"));
        qfilter = new QFilter("entrystatus", QCP.in, bizStatus);
        // A missing parameter counts as enabled, just like true.
        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        // The restriction applies only when the parameter is enabled and the user is not special
        // for all four evaluation entities. For example, a user who created project A and is a
        // member of project B sees rows of A and B only.
        if ((null == isbidderAuth || (Boolean) isbidderAuth) && !SrcProjectMemberUtil.isSpecialUserByEntitys(
                "src_compare", "src_scorertask", "src_predecision", "src_decision")) {
            // 创建已设权限
            QFilter userFilter = new QFilter("project.creator", "=", RequestContext.get().getCurrUserId());
            Set<String> entityKeys = PdsCommonUtils.buildSet(new String[]{"src_compare", "src_scorertask",
                    "src_predecision", "src_decision"});
            List<Long> projectIds = SrcProjectMemberUtil.getProjMemberIDListByBizObj(entityKeys);
            QFilter projectFilter = new QFilter("project", "in", projectIds);
            qfilter.and(userFilter.or(projectFilter));
        }
        return qfilter;
    }

    /**
     * 按当前用户获取寻源分析表数据
     */
    public static void getCompareToolRowsByUserId(SrcAnalyContext analyContext) {
        // This uses the same status and permission filter as getCompareToolFilterByUserId, and any
        // rows it returns, even none, are stored as is.
        QFilter qfilters = getCompareToolFilterByUserId();
        DynamicObjectCollection rows = QueryServiceHelper.query("src_analysetool", SELECTFIELDS,
                qfilters.toArray());
        analyContext.setRows(rows);
    }

    /**
     * 按项目机制获取寻源分析模型类
     * */
    public static SrcRankFacade getInstance() {
        // The extension factory is asked for a single plugin registered under the SrcRankFacade
        // class name, and the result is cast to that type.
        return (SrcRankFacade) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcRankFacade.class.getName());
    }
}
