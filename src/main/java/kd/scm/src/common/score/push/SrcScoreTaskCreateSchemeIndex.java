/*
 * Builds business score-index records (src_indexf7) for a scoring task by crossing every entry of
 * the task's scheme with source rows. The compare config's summary type chooses those rows by
 * project, package or purchase-list item, and picks the name field. With type 3, a context flag
 * decides whether rows come from supplier quotes instead. Each record copies scheme and index
 * settings through setIndexDefaultValue, and all records of one call are saved together.
 */
package kd.scm.src.common.score.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 创建商务评分指标<br>
 * 按汇总方式（招标项目、包件、物料）生成商务打分明细参数。<br>
 */
public class SrcScoreTaskCreateSchemeIndex implements ISrcScoreTaskPush {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext scoreTaskCtx) {
        createBizSchemeIndexs(scoreTaskCtx);
    }

    protected void createBizSchemeIndexs(SrcScoreTaskContext scoreTaskCtx) {
        // The compare config is looked up by the project id; its scheme's summary type drives the
        // dimension chosen below.
        DynamicObject sumTypeObj = QueryServiceHelper.queryOne("src_compare_config", "scheme.sumtype",
                new QFilter[] { new QFilter("id", "=", scoreTaskCtx.getProjectId()) });
        // "3" is passed as the fallback value, which routes to the purchase-list branch.
        String sumType = PdsCommonUtils.object2String(sumTypeObj.getString("scheme.sumtype"), "3");
        switch (sumType) {
            case "1":
                // 按招标项目时，生成招标项目对应的商务明细参数
                createBizSchemeIndexs(scoreTaskCtx, "project", "bidname");
                break;
            case "2":
            case "4":
                // 生成包件对应的商务明细参数
                createBizSchemeIndexs(scoreTaskCtx, "package", "packagename");
                break;
            case "3":
                if(scoreTaskCtx.isCreateBizIndex()){
                    // 根据报价创建商务指标数据
                    createBizSchemeIndexsByQuote(scoreTaskCtx, "purlist", "materialnane");
                }else {
                    // 按物料进行评分时，生成物料对应的商务明细参数
                    createBizSchemeIndexs(scoreTaskCtx, "purlist", "materialnane");
                }
                break;
            // Any other summary type creates no index records.
            default:
                break;
        }
    }

    /**
     * 按招标项目、包件或物料生成对应的商务明细参数<br>
     * 
     * @param scoreTaskCtx
     * @param srcDimension 明细单据类型，枚举值：project-招标项目；package-投标包件；purlist-询价物料；
     * @param indexDimField 明细单据的明细维度字段，如按招标项目时，招标项目名称；按包件时，包件名称...
     */
    protected void createBizSchemeIndexs(SrcScoreTaskContext scoreTaskCtx, String srcDimension, String indexDimField) {
        // 获取需要生成商务明细的单据
        QFilter qFilter = new QFilter("project.id", "=", scoreTaskCtx.getProjectId());
        // A package id of zero or less means the task is not tied to one package, so rows of all
        // packages in the project are loaded.
        if (scoreTaskCtx.getPackageId() > 0) {
            qFilter.and("package.id", "=", scoreTaskCtx.getPackageId());
        }
        // Only rows with bill type 1 that are not business-bid items and not flagged as new are
        // used.
        qFilter.and("billtype", "=", "1");
        qFilter.and("isbizitem", "=", "0");// 非商务标
        qFilter.and("isnew", "=", "0");
        DynamicObject[] srcDimensionObjs = BusinessDataServiceHelper.load("src_purlistf7", srcDimension,
                qFilter.toArray());
        // With no matching rows the method returns before building or saving anything.
        if (srcDimensionObjs == null || srcDimensionObjs.length == 0) {
            return;
        }
        // 按明细单据id重新分组
        Map<Long, List<DynamicObject>> srcDimensionGroup = Arrays.asList(srcDimensionObjs).stream()
                .collect(Collectors.groupingBy(e -> {
                    return e.getLong(srcDimension + "." + "id");
                }));
        // 生成商务明细指标
        List<DynamicObject> indexObjs = new ArrayList<>(srcDimensionGroup.size());
        DynamicObjectCollection schemeIndexs = scoreTaskCtx.getSchemeObj().getDynamicObjectCollection("entryentity");
        // One record is made per scheme entry per group, so 3 scheme entries and 2 packages give 6
        // records; an empty scheme entry collection passes an empty list to the save call.
        for (DynamicObject schemeIndex : schemeIndexs) {
            for (Map.Entry<Long, List<DynamicObject>> entry : srcDimensionGroup.entrySet()) {
                DynamicObject indexObj = BusinessDataServiceHelper.newDynamicObject("src_indexf7");
                setIndexDefaultValue(scoreTaskCtx, schemeIndex, indexObj);
                // srcentryid keeps the dimension id that the record belongs to.
                indexObj.set("srcentryid", entry.getKey());
                indexObj.set("indexdimension", entry.getValue().get(0).getString(srcDimension + "." + indexDimField));
                indexObjs.add(indexObj);
            }
        }
        // 保存
        PdsCommonUtils.saveDynamicObjects(indexObjs);
    }

    /**
     * 根据报价生成评分标准<br>
     * 
     * @param scoreTaskCtx
     * @param srcDimension 明细单据类型，枚举值：purlist-询价物料；
     * @param indexDimField 明细单据的明细维度字段
     */
    protected void createBizSchemeIndexsByQuote(SrcScoreTaskContext scoreTaskCtx, String srcDimension, String indexDimField) {
        // 获取需要生成商务明细的单据
        QFilter qFilter = new QFilter("project.id", "=", scoreTaskCtx.getProjectId());
        if (scoreTaskCtx.getPackageId() > 0) {
            qFilter.and("package.id", "=", scoreTaskCtx.getPackageId());
        }
        // Quote-based rows must have a supplier, be in to-quote, quoted or opened status, not be
        // business-bid items, not be discarded, and have a second status other than terminated or
        // invalid.
        qFilter.and("supplier", ">", 0);// 有供应商
        qFilter.and("entrystatus", "in", PdsCommonUtils.buildSet(new String[] {ProjectStatusEnums.TOQUOTE.getValue(), ProjectStatusEnums.QUOTED.getValue(), ProjectStatusEnums.OPENED.getValue()}));// 包含待报价、已报价、已开标
        qFilter.and("isbizitem", "=", "0");// 非商务标
        qFilter.and("isdiscarded", "=", "0");// 非废标
        qFilter.and("entrystatus2", "!=", ProjectStatusEnums.TERMINATED.getValue());// 非已终止
        qFilter.and("entrystatus2", "!=", ProjectStatusEnums.INVALID.getValue());// 非已作废
        // Only the id, material name, supplier type and supplier id are loaded, which are the
        // fields read below.
        DynamicObject[] srcDimensionObjs = BusinessDataServiceHelper.load("src_purlistf7", "id,materialnane,suppliertype,supplier.id",
                qFilter.toArray());
        if (srcDimensionObjs == null || srcDimensionObjs.length == 0) {
            return;
        }
        // 按明细单据分录id重新分组
        Map<Long, List<DynamicObject>> srcDimensionGroup = Arrays.asList(srcDimensionObjs).stream()
                .collect(Collectors.groupingBy(e -> {
                    return e.getLong("id");
                }));
        // 生成商务明细指标
        List<DynamicObject> indexObjs = new ArrayList<>(srcDimensionGroup.size());
        DynamicObjectCollection schemeIndexs = scoreTaskCtx.getSchemeObj().getDynamicObjectCollection("entryentity");
        for (DynamicObject schemeIndex : schemeIndexs) {
            for (Map.Entry<Long, List<DynamicObject>> entry : srcDimensionGroup.entrySet()) {
                DynamicObject indexObj = BusinessDataServiceHelper.newDynamicObject("src_indexf7");
                setIndexDefaultValue(scoreTaskCtx, schemeIndex, indexObj);
                indexObj.set("srcentryid", entry.getKey());
                indexObj.set("indexdimension", entry.getValue().get(0).getString("materialnane"));
                // Unlike the other builder, each record also stores the supplier of its quote row.
                indexObj.set("supplier", entry.getValue().get(0).getLong( "supplier.id"));
                indexObjs.add(indexObj);
            }
        }
        // 保存
        PdsCommonUtils.saveDynamicObjects(indexObjs);
    }

    /**
     * 
     * 设置商务明细指标的默认值<br>
     * 
     * @param scoreTaskCtx
     * @param schemeIndex  分录的评分指标
     * @param indexObj     商务明细指标
     */
    protected void setIndexDefaultValue(SrcScoreTaskContext scoreTaskCtx, DynamicObject schemeIndex,
            DynamicObject indexObj) {
        // 设置指标项的值
        indexObj.set("billid", scoreTaskCtx.getProjectId());// 单据id
        // The context's package id is written into indexlib; a zero package id is stored as is.
        indexObj.set("indexlib", scoreTaskCtx.getPackageId());// 包件id
        // Both indextype and indexclass take the scheme's type id.
        indexObj.set("indextype", scoreTaskCtx.getSchemeObj().getLong("type.id"));// 评分维度
        indexObj.set("indexclass", scoreTaskCtx.getSchemeObj().getLong("type.id"));// 指标分类

        // Scoring method and scoring scale come from the scheme header; the rest below comes from
        // the scheme entry.
        indexObj.set("scoremethod", scoreTaskCtx.getSchemeObj().getString("scoremethod"));// 评分方式
        indexObj.set("schemescore", scoreTaskCtx.getSchemeObj().getString("schemescore"));// 评分制
        indexObj.set("index", schemeIndex.getString("index"));// 评分指标
        indexObj.set("indexrule", schemeIndex.getString("indexrule"));
        indexObj.set("property", schemeIndex.getString("property"));
        indexObj.set("scoretype", schemeIndex.getString("scoretype")); 
        indexObj.set("score", schemeIndex.getBigDecimal("score"));
        // srcindexid and srcindexlibid link the record back to the scheme entry and its index
        // library.
        indexObj.set("srcindexid", schemeIndex.getPkValue());
        indexObj.set("srcindexlibid", schemeIndex.getLong("indexlib.id"));
        indexObj.set("isfitted", schemeIndex.getString("isfitted"));// 是否拟合
        indexObj.set("isopinion", schemeIndex.getString("isopinion"));// 是否开启意见栏
        indexObj.set("isthreshold", schemeIndex.getString("isthreshold"));// 是否启用临界值
        indexObj.set("threshold", schemeIndex.getString("threshold"));// 临界值
        indexObj.set("lowvalue", schemeIndex.getString("lowvalue"));// 最低值
        indexObj.set("hightvalue", schemeIndex.getString("hightvalue"));// 最高值
        indexObj.set("note", schemeIndex.getString("note"));// 备注
        indexObj.set("veto", schemeIndex.getString("veto"));// 否决
        indexObj.set("isformula", schemeIndex.getString("isformula"));
        indexObj.set("isdeduct", schemeIndex.getString("isdeduct"));
        // 评分任务中创建的商务指标
        indexObj.set("isscoretask", "1");
    }

}
