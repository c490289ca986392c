/*
 * Looks up the handlers of each scoring step through the shared plugin factory, using fixed
 * extension numbers. A step that may have several handlers returns a list, and a step with one
 * handler returns a single instance. Two lookups, the context initializer and the per-project auto
 * score, pass their full class name as the second argument; the rest pass null there.
 */
package kd.scm.src.common.score;

import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.score.analyse.ISrcScoreReturnHandle;
import kd.scm.src.common.score.analyse.ISrcScoreReturnVerify;
import kd.scm.src.common.score.autoscore.SrcAutoScoreForProject;

/**
 * 评审打分通用工厂：每个环节的处理器按其扩展编码注册
 */
public class SrcScoreFactory {

	/**
	 * The element type is inferred from the caller's declared return type and is not checked here,
	 * so a handler of the wrong type fails with a ClassCastException only when an element is used.
	 */
	private static <T> List<T> getInstances(String number) {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
	}

	/**
	 * T is inferred in the same way, and null is passed as the second argument, unlike the two
	 * lookups that pass a class name.
	 */
	private static <T> T getInstance(String number) {
		return ExtPluginFactory.getInstance().getExtPluginInstanceSingle(number, null);
	}

	/**
	 * 评分上下文初始化
	 */
	public static SrcScoreInitContext getInitContextInstance() {
		// The number is SrcScoreInitContext's simple name, and its full class name is passed as
		// the second argument.
		return ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcScoreInitContext.class.getSimpleName(),
				SrcScoreInitContext.class.getName());
	}

	/**
	 * 查询字段
	 */
	public static List<ISrcScore> getSelectFieldsInstances() {
		// Several handlers can each contribute query fields, hence a list.
		return getInstances("ISrcScoreGetFields");
	}

	/**
	 * 安全过滤条件
	 */
	public static List<ISrcScore> getQFilterInstances() {
		return getInstances("ISrcScoreGetQFilter");
	}

	/**
	 * 查询评分数据
	 */
	public static ISrcScore getQueryDataInstance() {
		// Only one handler is looked up for the query, unlike the field and filter steps.
		return getInstance("ISrcScoreQueryData");
	}

	/**
	 * 数据填充到页面
	 */
	public static ISrcScore getLoadDataInstance() {
		return getInstance("ISrcScoreLoadData");
	}

	/**
	 * 保存数据
	 */
	public static ISrcScore getSaveDataInstance() {
		return getInstance("ISrcScoreSaveData");
	}

	/**
	 * 评分单据复制后处理
	 */
	public static ISrcScore getAfterCopyInstance() {
		return getInstance("SrcScoreAfterCopy");
	}

	/**
	 * 评分计算前的数据准备
	 */
	public static List<ISrcScore> getCalcPrepareInstances() {
		// Preparation and calculation have separate numbers, so the caller runs the preparation
		// list and then the calculation list on the same context.
		return getInstances("ISrcScoreCalcPrepare");
	}

	/**
	 * 计算得分
	 */
	public static List<ISrcScore> getCalcScoreInstances() {
		return getInstances("ISrcScoreCalcScore");
	}

	/**
	 * 分数合法校验
	 */
	public static List<ISrcScore> getVerifyDataInstances() {
		return getInstances("ISrcScoreVerifyData");
	}

	/**
	 * 校验后处理
	 */
	public static ISrcScore getVerifyAfterInstance() {
		return getInstance("SrcScoreVerifyAfter");
	}

	/**
	 * 评委单据状态控制
	 */
	public static ISrcScore getHandleScorerInstance() {
		return getInstance("SrcScoreHandleScorer");
	}

	/**
	 * 系统指标、公式指标状态控制
	 */
	public static ISrcScore getHandleSysIndexInstance() {
		return getInstance("SrcScoreHandleSysIndex");
	}

	/**
	 * 手动打分指标状态控制
	 */
	public static ISrcScore getHandleManIndexInstance() {
		return getInstance("SrcScoreHandleManIndex");
	}

	/**
	 * 指标打分分数状态
	 */
	public static ISrcScore getHandleScoreStatusInstance() {
		return getInstance("SrcScoreHandleScoreStatus");
	}

	/**
	 * 指标否决项状态
	 */
	public static ISrcScore getHandleVetoInstance() {
		return getInstance("SrcScoreHandleVeto");
	}

	/**
	 * 提交前校验
	 */
	public static List<ISrcScore> getHandleVerifyInstances() {
		return getInstances("ISrcScoreHandleVerify");
	}

	/**
	 * 提交前预处理
	 */
	public static List<ISrcScore> getHandlePrepareInstances() {
		return getInstances("ISrcScoreHandlePrepare");
	}

	/**
	 * 评分提交
	 */
	public static List<ISrcScore> getCommitScoreInstances() {
		// Commit handlers come back as a list, so several steps can each commit their part on the
		// same context.
		return getInstances("ISrcScoreCommitScore");
	}

	/**
	 * 按指标自动评分
	 */
	public static List<ISrcScore> getAutoScoreIndexInstances() {
		return getInstances("ISrcAutoScore");
	}

	/**
	 * 按项目自动评分
	 */
	public static ISrcScore getAutoScoreProjectInstance() {
		// The same pattern as the initializer: registered under SrcAutoScoreForProject's simple
		// name, with its full name passed as the second argument.
		return ExtPluginFactory.getInstance().getExtPluginInstanceSingle(SrcAutoScoreForProject.class.getSimpleName(),
				SrcAutoScoreForProject.class.getName());
	}

	/**
	 * 退回重评校验
	 */
	public static List<ISrcScoreReturnVerify> getScoreReturnVerifyInstances() {
		// The return-review handlers are typed by their own interfaces rather than ISrcScore,
		// which the generic helper allows without a cast.
		return getInstances("ISrcScoreReturnVerify");
	}

	/**
	 * 退回重评处理
	 */
	public static List<ISrcScoreReturnHandle> getScoreReturnHandleInstances() {
		return getInstances("ISrcScoreReturnHandle");
	}
}
