/*
 * Decides after opening or reopening whether the push button "bar_push" is shown, and may also
 * hide "bar_score" and "repushscore". Checks run in order, and any hiding branch returns at once:
 * an unsaved bill hides the button, and so does offline scoring with no config that has a scheme.
 * Next, a filter on this project's config rows for valid packages is narrowed by parallel tec
 * opening, parallel biz opening or the bill's entity name. If no business score task needs
 * pushing, the button stays hidden. Otherwise it is shown when any not-started config row matches,
 * or when some config matches and an unpushed supplier exists.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.ProjectScoreTypeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.push.SrcScoreTaskFacade;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 *
 * 开标后设置推送按钮 是否 显示的公共类 开标/重开后调用
 *
 */
public class SrcBidOpenPushBtnVisible implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		setPushButtonVisible(context);
	}

	protected void setPushButtonVisible(SrcBidOpenContext context) {
		DynamicObject billObj = context.getView().getModel().getDataEntity();
		// An unsaved bill has no stored configs to push, so the button is hidden before any query
		// runs.
		if (!PdsCommonUtils.isSaveStatus(billObj)) {
			context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
			return;
		}
		long projectId = SrmCommonUtil.getPkValue(billObj);
		long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));

		//其他方式是否开标 其他部分开标
		boolean isOthOpenByBiz = Boolean.valueOf(ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isOthOpenByBiz", false, SrmCommonUtil.getPkValue(context.getBillObj()))));
		// 系统中如果不存在供应商已开标的记录,则推送按钮不显示(线上评分没有此逻辑)
		String scoreType = billObj.getString("projectf7.scoretype"); // 评分方式
		// Only offline scoring requires a config with scheme id above 0; if none exists, both push
		// and score buttons are hidden.
		if (Objects.equals(scoreType, ProjectScoreTypeEnums.OFFLINE.getValue())) {
			QFilter cfgFilter = new QFilter("billid", QCP.equals, projectId);
			cfgFilter.and("scheme", QCP.large_than, 0);
			if (!QueryServiceHelper.exists("src_bidopenconfig", cfgFilter.toArray())) {
				context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
				context.getView().setVisible(Boolean.FALSE, new String[]{"bar_score"});
				return;
			}
		}


		// Base filter: config rows of this project whose package is in the valid package set.
		QFilter qFilter = new QFilter("billid", QCP.equals, projectId);
		qFilter.and("package", QCP.in, SrcPurListUtil.getValidPackageIds(projectId));
		// Parallel tec opening is checked first, so a bill that meets both tests is handled as
		// tec; it keeps non-biz index types on tec-opened packages and hides "repushscore".
		if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {
			qFilter.and(new QFilter("indextype.basetype", QCP.not_equals, "2"));// 过滤商务标
		    qFilter.and(new QFilter("package.istecopen", QCP.equals, "1"));
			context.getView().setVisible(Boolean.FALSE, new String[]{"repushscore"});
		} else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
			qFilter.and(new QFilter("indextype.basetype", QCP.equals, "2"));// 商务标
			qFilter.and(new QFilter("package.isbizopen", QCP.equals, "1"));
			context.getView().setVisible(Boolean.FALSE, new String[]{"repushscore"});
			
			boolean isBizScore = billObj.getBoolean("isbizscore");
			// Without business scoring there is nothing to push on the biz side, so the method
			// returns with the button hidden.
			if(!isBizScore){ // 如果不是商务评审
				context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
				return;
			}
			
		} else {//其他情况下，过滤所有包组均开所有标
			qFilter.and(new QFilter("package.istecopen", QCP.equals, "1"));
			// src_bidassess filters base types with the true flag, and src_compare also requires
			// biz-opened packages and uses the false flag; other entity names keep only the
			// tec-opened condition.
			if("src_bidassess".equals(billObj.getDataEntityType().getName())) {
				qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(true,isOthOpenByBiz));//过滤技术标和技经合标
			}else if("src_compare".equals(billObj.getDataEntityType().getName())){
				qFilter.and(new QFilter("package.isbizopen", QCP.equals, "1"));
				qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(false, isOthOpenByBiz));//过滤技经合标
				boolean isBizScore = billObj.getBoolean("isbizscore");
				if(!isBizScore){ // 如果不是商务评审
					context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
					return;
				}
			}
		}

		// 无需推送商务评分任务时隐藏推送按钮
		if(SrcBidAssessUtils.isUnNeedPushBizScoreTask(projectId)){
			context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
			return;
		}

		//未推送分录已报价状态的可开标记录
		QFilter configFilter = new QFilter("entrystatus", QCP.equals, ProcessStatusEnums.NOTSTARTED.getValue()).and(qFilter);
		// A not-started config row means something is still pushable; if there is none, the button
		// is shown only when some config matches the filter and an unpushed supplier exists.
		if (QueryServiceHelper.exists("src_bidopenconfig", configFilter.toArray())) {
			context.getView().setVisible(Boolean.TRUE, new String[]{"bar_push"});
		} else {
			// 如果没有分录为已报价的记录，只能选择例外供应商
			if (QueryServiceHelper.exists("src_bidopenconfig", qFilter.toArray()) && SrcScoreTaskFacade.isExistsUnPushSupplier(billObj)) {
				context.getView().setVisible(Boolean.TRUE, new String[]{"bar_push"});
			} else {
				context.getView().setVisible(Boolean.FALSE, new String[]{"bar_push"});
			}
		}

	}

}
