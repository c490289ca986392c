/*
 * Collects the experts who have already scored for the bill's project and writes them into the
 * bill's scorers multi-select field. process gets its filter from getQFilter, which starts from
 * getBaseFilter (same project, scored status) and then narrows it by the bill's entity name. It
 * then queries src_scoreanalyse for scorer ids and passes the distinct ids to MultiBasedataUtils.
 */
package kd.scm.src.common.extplugin;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * <pre>
 * 	查询当前项目下已评分的专家，并写入单据的评分人（scorers）多选基础资料
 * 	按单据类型限定评审任务的指标基础类型
 * </pre>
 */
public class SrcValidScorerHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Declares scorers as the only property to prepare, which is the same field that process
     * fills.
     */
    public Set<String> getOnPreparePropertys() {
        // 需预加载的属性
        Set<String> proSet = new HashSet<>(1);
        proSet.add("scorers");
        return proSet;
    }

    @Override
    public void process(ExtPluginContext context) {
        // 先按项目、已评分状态过滤，再按单据类型过滤
        QFilter qFilter = getQFilter(context);

        // 查询评分分析表，获取已评分的专家
        DynamicObjectCollection rows = QueryServiceHelper.query(
            "src_scoreanalyse",
            "scorer.id",
            qFilter.toArray());

        // When no score rows match, the method returns early, so whatever scorers already holds is
        // left unchanged rather than cleared.
        if (rows.size() == 0) {
            return;
        }

        // 收集专家id
        Set<Long> scorerIds = rows.stream()
            .map(e -> e.getLong("scorer.id"))
            .collect(Collectors.toSet());

        // 更新多选基础资料字段
        MultiBasedataUtils.setMultiBasedataForBillObj(
            context.getBillObj(),
            scorerIds,
            "scorers");
    }

    /**
     * Adds conditions on the task's indextype base type according to the entity name. For example,
     * src_bidassess keeps tasks whose base type is none of 2, 4 or 7, while src_compare keeps only
     * base type 2. Any entity not listed falls to default and gets only the base filter.
     */
    private QFilter getQFilter(ExtPluginContext context) {
        QFilter qFilter = getBaseFilter(context);

        String entityName = context.getBillObj().getDataEntityType().getName();

        switch (entityName) {
        case "src_scorertask":
        case "src_predecision":
        case "src_decision":
            // 排除基础类型为4、7的评审任务
            qFilter.and("billid.indextype.basetype", "!=", "4");
            qFilter.and("billid.indextype.basetype", "!=", "7");
            break;
        case "src_bidassess":
            // 排除基础类型为2、4、7的评审任务
            qFilter.and("billid.indextype.basetype", "!=", "2");
            qFilter.and("billid.indextype.basetype", "!=", "4");
            qFilter.and("billid.indextype.basetype", "!=", "7");
            break;
        case "src_aptitudeaudit":
            // 只取基础类型为4的评审任务
            qFilter.and("billid.indextype.basetype", "=", "4");
            break;
        case "src_compare":
            // 只取基础类型为2的评审任务
            qFilter.and("billid.indextype.basetype", "=", "2");
            break;
        case "src_aptitudeaudit2":
            // 只取基础类型为7的评审任务
            qFilter.and("billid.indextype.basetype", "=", "7");
            break;
        default:
            break;
        }

        return qFilter;
    }

    /**
     * Matches score records whose project equals the primary key of the bill in context and whose
     * parent task's bizstatus equals the SCORED enum value.
     */
    private QFilter getBaseFilter(ExtPluginContext context) {
        // 基础过滤：同项目 & 已评分状态
        QFilter qFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));

        qFilter.and("billid.bizstatus", "=",
            SrmScoreStatusEnum.SCORED.getValue());

        return qFilter;
    }

}
