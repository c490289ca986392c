/*
 * Auto-scores one index from range or value rules unless an earlier plugin has already set the
 * context's auto-scored flag. Rules are taken from the context's index rule map for the current
 * indexF7Id. If none are found there, they come from the index object's entryentity rows. The
 * first rule that matches the context's number or text supplies itemscore as the score and sets
 * the flag. If nothing matches, the context is left unchanged.
 */
package kd.scm.src.common.score.autoscore;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.src.common.score.SrcScoreContext;

/**
 * 评分：根据取值范围规则自动评分
 *
 */
public class SrcAutoScoreByRule implements ISrcAutoScore{

    private static final long serialVersionUID = 1L;

    /**
     * 根据取值范围规则自动评分
     */
    @Override
    public void process(SrcScoreContext context) {
        //已经存在上一个插件处理的自动评分结果，不再处理
        if (!context.isAutoScored()) {
            calcScoreByRule(context);
        }
    }

    /**
     * 根据取值范围规则自动评分
     *
     * @param context
     */
    protected void calcScoreByRule(SrcScoreContext context) {
        // With neither a text nor a numeric value, no rule can match, so the method returns at
        // once.
        if ((null == context.getTxtValue()) && (null == context.getNumValue())) {
            return;
        }

        List<DynamicObject> scoreRules = context.getIndexRuleMap().get(context.getIndexF7Id());
        //如果取值类型没有找到，并且评分指标值存在，则从评分指标的评分规则取
        if ((null == scoreRules || scoreRules.size() == 0) && (null != context.getIndexObj())) {
            scoreRules = context.getIndexObj().getDynamicObjectCollection("entryentity");
        }
        if ((null == scoreRules || scoreRules.size() == 0)) {
            return;
        }
        List<DynamicObject> ruleList = scoreRules.stream().filter(e -> {
            return scoreRuleFilter(context, e);
        }).collect(Collectors.toList());

        // Rule order decides the result: when several ranges overlap, only the first match is
        // used.
        if (ruleList != null && ruleList.size() > 0) {
            context.setScore(ruleList.get(0).getBigDecimal("itemscore"));
            context.setAutoScored(true);
        }
    }

	/**
	 * A non-null property other than "2" matches numerically on the half-open range (valuefrom,
	 * valueto]. For example, with from 60 and to 80, a value of 60 fails and 80 passes. Any other
	 * property, including null, needs the text value to equal itemvalue exactly, and a blank text
	 * never matches.
	 */
	public boolean scoreRuleFilter(SrcScoreContext context, DynamicObject e) {

		boolean flag = false;
		if ((null != context.getProperty()) && !"2".equals(context.getProperty())) {
			if (null == context.getNumValue()) {
				flag = false;
			} else {
				flag = ((context.getNumValue().compareTo(e.getBigDecimal("valuefrom")) > 0)
						&& (context.getNumValue().compareTo(e.getBigDecimal("valueto")) <= 0));
			}
		} else {
			if (StringUtils.isBlank(context.getTxtValue())) {
				flag = false;
			} else {
				flag = e.getString("itemvalue").equals(context.getTxtValue());
			}
		}
		return flag;
	}
}
