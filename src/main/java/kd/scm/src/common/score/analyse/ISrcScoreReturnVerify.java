/*
 * Default helpers shared by verifiers that check a return for rescoring. They supply a fixed field
 * list and status set for loading bid records, and map the request's basetype parameter or the
 * parent view's entity to an audit entity name. The rest build sets from the context's "scorer"
 * rows. Each set builder reads context.getScorerMap().get("scorer") afresh, so the map must hold
 * that key before any of them runs.
 */
package kd.scm.src.common.score.analyse;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.scorerfilter.SrcScorerFilterFacade;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 评标评分统计结果详情页-退回重评提交验证接口
 */
@SdkPublic
public interface ISrcScoreReturnVerify extends ISrcScore {

    /**
     * Fields loaded for each bid record, including the main and sub flow entries that a node check
     * can read.
     */
    default String getSelectFields() {
        String selectFields =
            "id,billno,srctype,opentype,template,entrymainflow.biznode,entrymainflow.bizobject,entrymainflow.flowbizstatus,entrysubflow.subbiznode,entrysubflow.subbizobject,entrysubflow.subflowbizstatus";
        return selectFields;
    }

    default Set<String> getStatusSet() {
        return PdsCommonUtils.buildSet(BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.AUDIT.getVal(),
            BillStatusEnum.CLOSED.getVal());
    }

    /**
     * Returns null when there is no param map. Otherwise the basetype "4", "7" or "8", or a
     * matching parent entity id, picks the name, tested in that order, so basetype "4" wins even
     * when the parent is src_expertevaluate. A null result tells callers the scoring is none of
     * these kinds.
     */
    default String getAptitudeName(SrcScoreContext context) {
        Map<String, Object> paramMap = context.getParamMap();
        if (null == paramMap) {
            return null;
        }
        String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"), "");
        if ("4".equals(baseType) || "src_aptitudeaudit".equals(context.getView().getParentView().getEntityId())) {
            return "src_aptitudeaudit";
        }

        // 单据类型7为二次审核
        if ("7".equals(baseType) || "src_aptitudeaudit2".equals(context.getView().getParentView().getEntityId())) {
            return "src_aptitudeaudit2";
        }

        if ("8".equals(baseType) || "src_expertevaluate".equals(context.getView().getParentView().getEntityId())) {
            return "src_expertevaluate";
        }

        return null;
    }

    default Set<Long> getProjectIdSet(SrcScoreContext context) {
        return Arrays.asList(context.getScorerMap().get("scorer")).stream()
            .map(e -> e.getLong("project.id")).collect(Collectors.toSet());
    }

    /**
     * Narrows the scorer rows' project ids to those SrcScorerFilterFacade returns for the same
     * param map.
     */
    default Set<Long> getManageProjectIds(SrcScoreContext context) {
        return SrcScorerFilterFacade.getManageProjectIds(getProjectIdSet(context), context.getParamMap());
    }

    default Set<String> getBaseTypes(SrcScoreContext context) {
        return Arrays.asList(context.getScorerMap().get("scorer")).stream()
            .map(e -> e.getString("billid.basetype")).collect(Collectors.toSet());
    }

    /**
     * Keys join id and name with an underscore, e.g. id 101 and name Lee give "101_Lee", so
     * several rows of one scorer collapse into a single entry.
     */
    default Set<String> getScorerSet(SrcScoreContext context) {
        return Arrays.asList(context.getScorerMap().get("scorer")).stream()
            .map(e -> e.getString("scorer.id") + '_' + e.getString("scorer.name")).collect(Collectors.toSet());
    }
}
