/*
 * Fills a shared SrcScoreContext with the data one scoring step needs. It loads the index record,
 * caching it in the context's map by id. It then finds that index's value plugin, and takes the
 * supplier's value for the index as text and as a number. getIndexObj must run before
 * getIndexPlugin, because the plugin name is read from the index object that getIndexObj sets. The
 * file also builds filters for the scored and unscored src_scoreanalyse rows, and uses that pair
 * to tell whether a project's scoring is complete.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评审打分的公共方法
 */
public class SrcScoreHelper {

	/**
	 * 取指标库对象，优先从上下文缓存中取，取到后放入缓存
	 */
	public static void getIndexObj(SrcScoreContext context) {
		String key = String.valueOf(context.getIndexId());
		DynamicObject indexObj = context.getIndexObjMap().get(key);
		// Ids of 0 or less never reach the database and leave the index object null. A failed load
		// is not cached, so the same id is looked up again on the next call.
		if (null == indexObj && context.getIndexId() > 0) {
			indexObj = BusinessDataServiceHelper.loadSingle(context.getIndexId(), "src_index");
			if (null != indexObj) {
				context.getIndexObjMap().put(key, indexObj);
			}
		}
		context.setIndexObj(indexObj);
	}

	/**
	 * 取指标的取值插件（指标库的 plugin 字段为插件类名），没有设置时为空
	 */
	public static void getIndexPlugin(SrcScoreContext context) {
		String pluginName = null == context.getIndexObj() ? "" : context.getIndexObj().getString("plugin");
		ISrcScore plugin = null;
		if (StringUtils.isNotBlank(pluginName)) {
			plugin = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(pluginName);
		}
		context.setIndexPlugin(plugin);
	}

	/**
	 * 取指标取值，键：评分指标ID_供应商ID；文本属性（2）只取文本值，其他属性同时取数值
	 */
	public static void getIndexValue(SrcScoreContext context) {
		Object value = context.getValueMap().get(PdsCommonUtils.buildString(context.getIndexF7Id(), "_", context.getSupplierId()));
		if (null == value) {
			return;
		}
		context.setTxtValue(String.valueOf(value));
		// Property "2" keeps only the text; any other property also gets a number. For example,
		// "12.50" gives the text "12.50" and the number 12.5. Text that is not numeric makes the
		// BigDecimal constructor throw NumberFormatException.
		if (!"2".equals(context.getProperty())) {
			context.setNumValue(new BigDecimal(formatNumberValue(value)));
		}
	}

	/**
	 * 数值格式化为不带多余零的数字文本，空值为0
	 */
	public static String formatNumberValue(Object value) {
		if (null == value || StringUtils.isBlank(value.toString())) {
			return "0";
		}
		BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		// stripTrailingZeros can produce exponent form, such as 1E+2 for 100, and toPlainString
		// turns that back into "100". Likewise 12.500 becomes "12.5".
		return number.stripTrailingZeros().toPlainString();
	}

	/**
	 * 已评分的评分明细过滤条件；评委ID为0时不按评委过滤
	 */
	public static QFilter getHasScoreIndexFilter(long projectId, long scorerId, QFilter indexFilter) {
		return getScoreIndexFilter(projectId, scorerId, indexFilter).and("scored", "=", "1");
	}

	/**
	 * 未评分的评分明细过滤条件；评委ID为0时不按评委过滤
	 */
	public static QFilter getUnScoreIndexFilter(long projectId, long scorerId, QFilter indexFilter) {
		return getScoreIndexFilter(projectId, scorerId, indexFilter).and("scored", "=", "0");
	}

	private static QFilter getScoreIndexFilter(long projectId, long scorerId, QFilter indexFilter) {
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("billid.bizstatus", "!=", "E");
		if (scorerId > 0) {
			qfilter.and("scorer", "=", scorerId);
		}
		if (null != indexFilter) {
			// A copy is nested, so one caller filter can be passed to both the scored and the
			// unscored builders without sharing a single object. Each call also starts from a new
			// project filter.
			qfilter.and(indexFilter.copy());
		}
		return qfilter;
	}

	/**
	 * 有已评分的明细且没有未评分的明细时为全部评完
	 */
	public static boolean isAllScored(QFilter hasScoreFilter, QFilter unScoreFilter) {
		// With no scored rows at all the result is false. The second query runs only when the
		// first one finds a scored row.
		return QueryServiceHelper.exists("src_scoreanalyse", hasScoreFilter.toArray())
				&& !QueryServiceHelper.exists("src_scoreanalyse", unScoreFilter.toArray());
	}
}
