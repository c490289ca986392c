/*
 * Static helpers for sourcing evaluation. They mark open-bid package rows as technically or
 * commercially assessed once their scoring tasks are all scored, and open a scoring-rule picker
 * for the selected score-entry index. They also check the fields that some value types require,
 * and copy a score value down from the previous entry row. The methods share no state and each is
 * called on its own. Only setPackageStatus writes data: it reads src_bidopenpackage and
 * src_scoretask and saves the package rows back only when a flag actually changes.
 */
package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcScoreUtil {

	/**
	 * 设置开标一览表中包组对象的技术、商务评审状态
	 *
	 * @param billIds
	 */
	public static void setPackageStatus(Set<Long> billIds) {
		// Loads the package rows of every given bill. Only the fields read or written below are
		// selected, so the later save touches just these values.
		DynamicObject[] packagebills = BusinessDataServiceHelper.load("src_bidopenpackage",
				"billid,package,istecassess,tecassessdate,isbizassess,bizassessdate",
				new QFilter[]{new QFilter("billid", "in", billIds)});
		// With no package rows there is nothing to mark or save.
		if (packagebills == null || packagebills.length == 0) {
			return;
		}
		boolean haveChange = false;
		for (DynamicObject packagebill : packagebills) {
			long projectId = packagebill.getLong("billid");
			long packagId = SrmCommonUtil.getPkValue(packagebill.getDynamicObject("package"));

			// Tasks are matched per package by both project and package id. Tasks whose bizstatus
			// is E are excluded, so they neither block nor count toward completion.
			QFilter qFilter = new QFilter("project.id", "=", projectId).and("package.id", "=", packagId);
			qFilter.and("bizstatus", "!=", "E");// 排除状态为E的评审任务
			DynamicObject[] scoreRows = BusinessDataServiceHelper.load("src_scoretask", "bizstatus,indextype",
					new QFilter[]{qFilter});
			// A package with no remaining tasks keeps its current flags untouched.
			if (scoreRows == null || scoreRows.length == 0) {
				continue;
			}

			// 所有技术标评审状态为已评分
			boolean isTecScore = Arrays.stream(scoreRows)
					.filter(obj -> !Objects.equals("SYS002", obj.getString("indextype.number")))
					.allMatch(obj -> SrmScoreStatusEnum.SCORED.getValue().equals(obj.getString("bizstatus")));

			// The flag and date are set only on the first transition, so an already assessed
			// package keeps its original assessment date. Because allMatch on an empty stream is
			// true, a package whose tasks are all SYS002 is also marked technically assessed.
			if (isTecScore && !packagebill.getBoolean("istecassess")) {
				packagebill.set("istecassess", "1");
				packagebill.set("tecassessdate", TimeServiceHelper.now());
				haveChange = true;
			}

			// 所有商务标评审状态为已评分
			boolean isBizScore = Arrays.stream(scoreRows)
					.filter(obj -> Objects.equals("SYS002", obj.getString("indextype.number")))
					.allMatch(obj -> SrmScoreStatusEnum.SCORED.getValue().equals(obj.getString("bizstatus")));

			// Mirror of the technical check for SYS002 tasks. For example, with two non-SYS002
			// tasks scored and one SYS002 task unscored, only istecassess is set.
			if (isBizScore && !packagebill.getBoolean("isbizassess")) {
				packagebill.set("isbizassess", "1");
				packagebill.set("bizassessdate", TimeServiceHelper.now());
				haveChange = true;
			}
		}
		// One batch save covers all loaded rows, and it runs only if at least one flag changed.
		if (haveChange) {
			SaveServiceHelper.save(packagebills);
		}
	}

	/**
	 * 点击指标行带出评分规则的F7字段
	 *
	 * @param view
	 * @param callbackClassName
	 * @param key
	 */
	public static void openSchemeRuleF7(IFormView view, String callbackClassName, String key) {
		// Only the first selected row of score_entry is used when several are selected.
		EntryGrid scoreGrid = view.getControl("score_entry");
		int[] selectRows = scoreGrid.getSelectRows();
		QFilter qfilters = null;
		if (selectRows.length == 0) {
			return;
		}
		DynamicObject indexObj = ((DynamicObject) view.getModel().getEntryEntity("score_entry").get(selectRows[0]))
				.getDynamicObject("index");
		// Matches rule rows of the index itself or, when srcindexid is positive, of its source
		// index. The two ids are joined with OR.
		qfilters = new QFilter("entryid", "=", indexObj.getPkValue());
		if (indexObj.getLong("srcindexid") > 0) {
			qfilters.or("entryid", "=", indexObj.getLong("srcindexid"));
		}
		// Rules defined in the scoring scheme take priority. The index-library entries are only
		// offered when no scheme rule exists.
		if (QueryServiceHelper.exists("src_schemerulef7", qfilters.toArray())) {
			OpenFormUtils.openBaseF7Page(view, "src_schemerulef7", ShowType.Modal, null, qfilters,
					new CloseCallBack(callbackClassName, "src_schemerulef7"), false);
			// The caller's key is cached under the picker's form id, so the close callback for
			// that form can tell which field opened it.
			view.getPageCache().put("src_schemerulef7", key);
		} else {
			// The library id comes from indexlib, falling back to srcindexlibid when that is 0.
			long billId = indexObj.getLong("indexlib.id");
			if (billId == 0) {
				billId = indexObj.getLong("srcindexlibid");
			}
			if (billId > 0) {
				QFilter indexFilters = new QFilter("billid", "=", billId);
				if (QueryServiceHelper.exists("src_indexentryf7", indexFilters.toArray())) {
					OpenFormUtils.openBaseF7Page(view, "src_indexentryf7", ShowType.Modal, null, indexFilters,
							new CloseCallBack(callbackClassName, "src_indexentryf7"), false);
					view.getPageCache().put("src_indexentryf7", key);
				} else {
					view.showTipNotification(ResManager.loadKDString("该指标未设置评分规则，请到评分方案或指标库中设置评分规则。",
							"SrcScoreUtil_0", "scm-src-common", new Object[0]));
				}
			} else {
				// A missing library id and a library with no entries show the same tip.
				view.showTipNotification(ResManager.loadKDString("该指标未设置评分规则，请到评分方案或指标库中设置评分规则。",
						"SrcScoreUtil_0", "scm-src-common", new Object[0]));
			}

		}
	}

	/**
	 * 验证取值类型是否填写关联业务对象、业务对象字段
	 *
	 * @param view
	 * @return
	 */
	public static boolean verifyValueType(IFormView view) {
		// A null value type defaults to "3", which passes both checks below.
		String valueType = PdsCommonUtils.object2String(view.getModel().getValue("valuetype"),
				"3");
		DynamicObject valuebizobject = PdsCommonUtils
				.object2DynamicObject(view.getModel().getValue("valuebizobject"));
		String fieldname = PdsCommonUtils.object2String(view.getModel().getValue("fieldname"), "");
		// Only types "8" and "9" have requirements: "8" needs a business object, and "9" needs the
		// object plus a non-blank field name. Every other type returns true.
		if ("8".equals(valueType) && null == valuebizobject) {
			view.showTipNotification(ResManager.loadKDString("请先输入“关联的业务对象”。", "SrcScoreUtil_1",
					"scm-src-common", new Object[0]));
			return false;
		}

		if ("9".equals(valueType)
				&& (null == valuebizobject || StringUtils.isBlank(fieldname))) {
			view.showTipNotification(ResManager.loadKDString("请先输入“关联的业务对象”和“关联的业务对象字段”。",
					"SrcScoreUtil_2", "scm-src-common", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 评审要求本次评价设置默认值
	 * @param view
	 * @param index
	 * @param scoreToField
	 * @param scoreFromField
	 */
	public static void setScoreFromDefaultValue(IFormView view, int index, String scoreToField, String scoreFromField) {
		// 取上一行的值作为默认值
		if (index > 0) {
			// Row 0 has no predecessor and is left unchanged. For example, index 2 receives row
			// 1's scoreFromField value into its own scoreToField.
			view.getModel().setValue(scoreToField, view.getModel().getValue(scoreFromField, index - 1), index);
		}
	}
}
