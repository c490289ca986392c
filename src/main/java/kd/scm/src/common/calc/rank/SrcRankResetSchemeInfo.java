/*
 * Reads the project's rule record and its win rule, then overwrites the ratio type, the ratio key
 * field and the winer, alter and train quantity settings in the shared SrcCalcContext.
 */
package kd.scm.src.common.calc.rank;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.ISrcCalculate;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 在包件方案初始化（SrcRankInitScheme）之后，按项目的中标规则重置方案信息：
 * 中标比例方式，以及推荐时按项目、包件或采购清单取的中标、备选和陪标供应商数量。
 */
public class SrcRankResetSchemeInfo implements ISrcCalculate {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcCalcContext context) {
		// 中标比例方式，缺省为1
		DynamicObject ratioRuleObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), "src_project_rule");
		// Falls back to "1" when no src_project_rule record is loaded for the bill id, and,
		// through object2String's default, when ratiotype has no value.
		context.setRatioType(null == ratioRuleObj ? "1" : PdsCommonUtils.object2String(ratioRuleObj.get("ratiotype"), "1"));
		// 只有比例方式为2、3、4的中标规则按项目、包件、采购清单区分供应商数量
		DynamicObject winRuleObj = SrcWinruleUtils.getWinRuleObj(context);
		// Without a win rule only the key field is reset, to "project". The quantity maps and
		// trainqty keep whatever values the context already held.
		if (null == winRuleObj) {
			context.setRatioKeyField("project");
			return;
		}
		context.setRatioKeyField(SrcWinruleUtils.getKeyField(winRuleObj));
		context.setWinerQtyMap(SrcWinruleUtils.getWinerQtyMap(winRuleObj));
		context.setAlterQtyMap(SrcWinruleUtils.getAlterQtyMap(winRuleObj));
		context.setTrainQtyMap(SrcWinruleUtils.getTrainQtyMap(winRuleObj));
		context.setTrainQty(winRuleObj.getInt("trainqty"));
	}
}
