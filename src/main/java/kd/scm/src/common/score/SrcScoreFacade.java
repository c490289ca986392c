/*
 * Drives the sourcing score forms by running pluggable handlers against one shared
 * SrcScoreContext. Each public step asks SrcScoreFactory for one handler or an ordered list of
 * them and runs each against the context, which carries the view, filter, queried rows and the
 * success and message flags that later steps and the facade read. Loading runs select fields, then
 * the filter (built or taken from the page cache), then query, then load. Submitting runs verify,
 * prepare and commit, the commit inside a transaction, and reloads on success. Returning for
 * rescoring runs verifiers and then handlers inside a transaction, and static helpers load
 * analysis rows, index rules, score status and scorer filters.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.analyse.ISrcScoreReturnHandle;
import kd.scm.src.common.score.analyse.ISrcScoreReturnVerify;
import kd.scm.src.common.score.autoscore.ISrcAutoGetValue;
import kd.scm.src.common.score.autoscore.SrcAutoScoreByRule;
import kd.scm.src.common.score.prepare.SrcScoreGetFields;
import kd.scm.src.common.score.prepare.SrcScoreGetQFilterBizOpen;
import kd.scm.src.common.score.prepare.SrcScoreGetQFilterStatic;
import kd.scm.src.common.score.prepare.SrcScoreQueryData;
import kd.scm.src.common.score.result.SrcScoreHandleAnalysis;
import kd.scm.src.common.score.scorerfilter.SrcScorerFilterFacade;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 评审打分–门面类
 */
public class SrcScoreFacade {
	
	/**
	 * Used only by scoreReturn, to log a failing verifier or handler plugin together with its
	 * class name.
	 */
	private static final Log logger = LogFactory.getLog(SrcScoreFacade.class);
	
	/**
	 * Every entry point that starts from a view builds a new context here, so nothing carries over
	 * between calls except through the page cache.
	 */
	public static SrcScoreContext createScoreContext(IFormView view) {
		return SrcScoreFactory.getInitContextInstance().createScoreContext(view);
	}

	/**
	 * @Description 获取查询字段
	 */
	public static void getSelectFields(SrcScoreContext context) {
		// Handlers run in list order and write the select fields into the context, which
		// queryScoreData later needs.
		List<ISrcScore> scoreInstances = SrcScoreFactory.getSelectFieldsInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}

	}
	
	/**
	 * @Description 获取安全过滤条件
	 */
	public static void getQFilter(SrcScoreContext context) {
		// The handlers leave the built filter in the context's score filter, which
		// getCacheFilterOrBuildFilter then serializes into the page cache.
		List<ISrcScore> scoreInstances = SrcScoreFactory.getQFilterInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}

	}
	
	/**
	 * @Description 查询评分单据数据
	 */
	public static void queryScoreData(SrcScoreContext context) {
		// Expects the select fields and the score filter to be in the context already.
		SrcScoreFactory.getQueryDataInstance().process(context);

	}
	
	/**
	 * @Description 数据填充到页面
	 */
	public static void loadScoreData(SrcScoreContext context) {
		SrcScoreFactory.getLoadDataInstance().process(context);

	}
	
	/**
	 * @Description 保存数据
	 */
	public static void saveScoreData(SrcScoreContext context) {
		SrcScoreFactory.getSaveDataInstance().process(context);

	}

	/**
	 * @Description 输入合法校验
	 */
	public static void inputControl (IFormView view, int rowIndex) {
		// Builds a context for the single "score_entry" row at rowIndex, so preparation and
		// verification work on that row only.
		SrcScoreContext context = createScoreContext(view);
		context.setShowMessage(true);
		context.setCurrentRowIndex(rowIndex);
		DynamicObject currentScoreRow = context.getView().getModel().getEntryRowEntity("score_entry", rowIndex);
		context.setCurrentScoreRow(currentScoreRow);
		
		//准备计算数据
		prepareCalcData(context);
		//检验分数是否合法(单个变化时校验页面分数输入合法性)
		verifyScoreData(context);
		
		// The message is shown only when verification failed, a message exists and showMessage is
		// on, which is set just above.
		if (!context.isVerifySucced() && context.getVerifyMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getVerifyMessage());
			return ;
		}
		
	}
	
	/**
	 * @Description 计算分数
	 */
	public static void calculateScore(SrcScoreContext context) {
		// Calculation handlers run in factory order, each building on what earlier ones wrote to
		// the context.
		List<ISrcScore> scoreInstances = SrcScoreFactory.getCalcScoreInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}
	}
	
	/**
	 * @Description 评分单据复制后处理
	 */
	public static void afterCopyScore(SrcScoreContext context) {
		// Unlike most steps, after-copy processing is done by one handler.
		ISrcScore scoreInstance = SrcScoreFactory.getAfterCopyInstance();
		scoreInstance.process(context);
	}

	/**
	 * @Description 准备计算数据
	 */
	public static void prepareCalcData (SrcScoreContext context) {
		// Must run before verifyScoreData, as inputControl does, so the verifiers can read the
		// prepared values.
		List<ISrcScore> scoreInstances = SrcScoreFactory.getCalcPrepareInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}
	}
	
	/**
	 * @Description <p>校验分数是否合法</p>
	 */
	public static void verifyScoreData (SrcScoreContext context) {
		List<ISrcScore> scoreInstances = SrcScoreFactory.getVerifyDataInstances();
		// The flag is reset first so a failure from an earlier run on the same context is not
		// carried over.
		context.setVerifySucced(true);
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
			// Stops at the first verifier that clears the flag, while the after-verify handler
			// below runs whatever the outcome.
			if (!context.isVerifySucced()) {
				break;
			}
		}
		
		//校验后处理器
		SrcScoreFactory.getVerifyAfterInstance().process(context);
	}
	
	
	/**
	 * 根据状态，设置评委单据单据状态控制颜色、是否禁用
	 * @param context
	 */
	public static void handleScorerStatus (SrcScoreContext context) {
		// This and the next four status methods each hand the context to one factory handler that
		// sets colours and enabled state on the view.
		SrcScoreFactory.getHandleScorerInstance().process(context);
	}
	
	/**
	 * 根据状态，设置系统指标和公式指标打分状态控制颜色、是否禁用
	 * @param context
	 */
	public static void handleSystemIndexStatus (SrcScoreContext context) {
		SrcScoreFactory.getHandleSysIndexInstance().process(context);
	}
	
	/**
	 * 根据状态，设置手动打分指标打分状态控制颜色、是否禁用
	 * @param context
	 */
	public static void handleManualIndexStatus (SrcScoreContext context) {
		SrcScoreFactory.getHandleManIndexInstance().process(context);
	}
	
	/**
	 * 设置指标打分分数状态控制颜色
	 * @param context
	 */
	public static void handleScoreStatus (SrcScoreContext context) {
		SrcScoreFactory.getHandleScoreStatusInstance().process(context);
	}
	
	/**
	 * 设置指标否决项状态控制颜色
	 * @param context
	 */
	public static void handleVeto (SrcScoreContext context) {
		SrcScoreFactory.getHandleVetoInstance().process(context);
	}

	
	/**
	 * <p>提交评分数据</p>
	 */
	public static void submitScoreData (SrcScoreContext context) {
		// Both flags are reset so an earlier run's results do not leak in; each stage may clear
		// commitSucced, which ends submission before the next stage.
		context.setCommitSucced(true);
		context.setPrepareMessage("");
		
		verifyCommitData(context);
		
		if (!context.isCommitSucced()) {
			return ;
		}
		
		prepareCommitData(context);
		
		if (!context.isCommitSucced()) {
			return ;
		}
		// Cleared just before the commit so the check below shows only messages left by the commit
		// handlers.
		context.setCommitMessage("");
		
		commitScoreData(context);
		
		// Shown whenever the commit handlers left text, on success or failure.
		if (context.getCommitMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getCommitMessage());
		}
		
		// On success the form is reloaded through the normal load pipeline, with the filter taken
		// from the page cache when it is there.
		if (context.isCommitSucced()) {
			getSelectFields(context);
			getCacheFilterOrBuildFilter(context);
			queryScoreData(context);
			loadScoreData(context);
		}
	}
	
	/**
	 * 从缓存中取到安全过滤条件，如果取不到再建
	 * @param context
	 */
	public static void getCacheFilterOrBuildFilter(SrcScoreContext context) {
		// The filter is kept in the page cache as a serialized string under "qfilter": the first
		// call builds it and stores it, and later calls only deserialize it.
		Object qfilterObj = context.getView().getPageCache().get("qfilter");
		if (null != qfilterObj) {
			QFilter qfilter = QFilter.fromSerializedString(context.getView().getPageCache().get("qfilter"));
			context.setScoreQFilter(qfilter);
		} else {
			getQFilter(context);
			context.getView().getPageCache().put("qfilter", context.getScoreQFilter().toSerializedString());
		}
	}
	
	
	/**
	 * Unlike verifyScoreData, every commit verifier runs even after one clears the flag; one
	 * combined message is shown afterwards.
	 */
	private static void verifyCommitData(SrcScoreContext context) {
		List<ISrcScore> verifyInstances = SrcScoreFactory.getHandleVerifyInstances();
		
		for (ISrcScore verifyInstance : verifyInstances) {
			verifyInstance.process(context);
		}
		
		if (!context.isCommitSucced() && context.getCommitMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getCommitMessage());
		}
	}

	/**
	 * Prepare handlers run only after all verifiers passed, and may still clear commitSucced to
	 * stop the commit.
	 */
	private static void prepareCommitData(SrcScoreContext context) {
		List<ISrcScore> scoreInstances = SrcScoreFactory.getHandlePrepareInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}
		
		if (!context.isCommitSucced() && context.getCommitMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getCommitMessage());
		}
		
	}
	/**
	 * <p>打分提交</p>
	 */
	
	private static void commitScoreData(SrcScoreContext context) {
		// TX.required joins the current transaction or opens one; any handler exception marks it
		// for rollback and is rethrown as a KDBizException carrying the stack trace, so
		// submitScoreData skips the reload.
		try(TXHandle h = TX.required();) {
			try {
				List<ISrcScore> scoreInstances = SrcScoreFactory.getCommitScoreInstances();
				
				for (ISrcScore scoreInstance : scoreInstances) {
					scoreInstance.process(context);
				}
			} catch (Exception e) {
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
		
		// Reached only when no handler threw; the failure message comes from flags the handlers
		// set themselves.
		if (!context.isCommitSucced() && context.getCommitMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getCommitMessage());
		}
		
	}

	/**
	 * 按评分细则分配的指标自动评分
	 */
	public static void autoScoreForIndex (SrcScoreContext context) {
		// Runs the index-level auto-score handlers in factory order against the context.
		List<ISrcScore> scoreInstances = SrcScoreFactory.getAutoScoreIndexInstances();
		
		for (ISrcScore scoreInstance : scoreInstances) {
			scoreInstance.process(context);
		}
	}
	
	
	/**
	 * 按项目自动评分，并提示自动评分消息
	 * @param context
	 */
	public static void autoScoreForProject (SrcScoreContext context) {
		// The project-level handler leaves its message in the context, and it is shown only when
		// non-empty and showMessage is on.
		ISrcScore scoreInstance = SrcScoreFactory.getAutoScoreProjectInstance();
		scoreInstance.process(context);
		
		if (context.getAutoScoreMessage().length() > 0 && context.isShowMessage()) {
			context.getView().showMessage(context.getAutoScoreMessage());
		}
	}
	
	/**
	 * @Description 发送评分消息
	 */
	public static void sendScoreTaskMessage (DynamicObject billObj, String billType, String operation) {
		// Both option flags are passed to the send-message operation, which decides what they
		// mean.
		long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		
		// The open operations and "pushscore" always send the score-task message through
		// pds_sendmessage whatever the bill type; otherwise the bill type picks the operation, the
		// expert evaluation bill runs it on its own entity, and any other type sends nothing.
		if (Objects.equals(operation, "allopen") || Objects.equals(operation, "tecopen") ||
				Objects.equals(operation, "bizopen") || Objects.equals(operation, "aptopen") ||
				Objects.equals(operation, "pushscore")
				) {
			OperationServiceHelper.executeOperate("scoretasksendmsg", "pds_sendmessage", new Long[] {billId}, option);
		} else if (Objects.equals(billType, "src_aptitudeaudit")) {
			OperationServiceHelper.executeOperate("aptitudeauditsendmsg", "pds_sendmessage", new Long[] {billId}, option);
		}
		else if (Objects.equals(billType, "src_aptitudeaudit2")) {
			OperationServiceHelper.executeOperate("aptitudeaudit2sendmsg", "pds_sendmessage", new Long[] {billId}, option);
		}
		else if (Objects.equals(billType, "src_expertevaluate")) {
			OperationServiceHelper.executeOperate("scoretasksendmsg", "src_expertevaluate", new Long[] {billId}, option);
		}
	}
	
	/**
	 * 评分退回重评
	 */
	public static void scoreReturn (Object[] objects, SrcScoreContext context) {
		// Each verifier runs only while the flag is still true, so the first one to clear it skips
		// the rest; verifierName tracks the running plugin so an exception can be reported with
		// its class.
		List<ISrcScoreReturnVerify> verifiers = SrcScoreFactory.getScoreReturnVerifyInstances();
		context.setVerifySucced(true);
		String verifierName = "";
		try {
			for (ISrcScoreReturnVerify verifier : verifiers) {
				if (context.isVerifySucced()) {
					verifierName = verifier.getClass().getName();
					verifier.process(context);;
				}
			}
		} catch (Exception e) {
			// An exception stops the loop and becomes a failed verification whose message names
			// the plugin and the cause.
			context.setVerifySucced(false);
			context.setVerifyMessage(String.format(ResManager.loadKDString("%1$s退回重评校验失败，原因：%2$s。",
					"SrcScoreFacade_8", "scm-src-common"),verifierName, e.getMessage()));
			logger.error("[scoreReturn] verifier插件[{}]执行异常", verifierName, e);
		}
		
		if (!context.isVerifySucced()) {
			return ;
		}
		
		String handlerName = "";
		// The handlers share one transaction; any exception marks it for rollback, records the
		// failing handler in the message, and the finally block closes the handle either way.
		TXHandle tx = TX.required();
		try {
			List<ISrcScoreReturnHandle> handlers = SrcScoreFactory.getScoreReturnHandleInstances();
			for (ISrcScoreReturnHandle handler : handlers) {
				// As with the verifiers, a handler that clears the flag causes every later handler
				// to be skipped.
				if (context.isVerifySucced()) {
					handlerName = handler.getClass().getName();
					handler.process(context);;
				}
			}
		} catch (Exception e) {
			tx.markRollback();
			
			context.setVerifySucced(false);
			context.setVerifyMessage(String.format(ResManager.loadKDString("%1$s退回重评失败，原因：%2$s。",
					"SrcScoreFacade_9", "scm-src-common"), handlerName, e.getMessage()));
			logger.error("[scoreReturn] handler插件[{}]执行异常", handlerName, e);
		}finally {
            tx.close();
        }
	}

	/**
	 * 供应商评分明细均数算定
	 */
	public static void computeDetailAVG(Set<Long> projectSet){
		// Uses a fresh context that carries only the project ids, with no view, and runs the
		// analysis handler directly without the factory.
		SrcScoreHandleAnalysis handler = new SrcScoreHandleAnalysis();
		SrcScoreContext context = new SrcScoreContext();
		context.setProjectSet(projectSet);
		handler.process(context);
	}
	
	/**
	 * 供应商评分明细
	 * @param context
	 * @return
	 */
	public static DynamicObject[] getScoreDetailRows(SrcScoreContext context) {
		// Keeps rows of the project whose bill status is not "E" and that have an index-library
		// entry, since an id of 0 or below means none is set.
		QFilter filters = new QFilter("project", "=", context.getProjectId());
		filters.and("billid.bizstatus", "!=", "E");
		filters.and("entryid.indexlib.id", ">", 0L);
		
		// Evaluation forms read src_evaluateanalyse; a missing view or any other form falls back
		// to src_scoreanalyse.
		boolean isEvaluate = null == context.getView() ? false : isEvaluateScore(context.getView().getEntityId());
		String entityName = isEvaluate ? "src_evaluateanalyse" : "src_scoreanalyse";
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray());
	}
	
	/**
	 * 供应商准入评审明细
	 * @param billId
	 * @param entityName
	 * @return
	 */
	public static DynamicObject[] getSupAnalyDetailRows(long billId, String entityName) {
		// Loads every field of the given entity's rows for one bill, leaving out rows that have no
		// index-library entry.
		QFilter filters = new QFilter("billid", "=", billId);
		filters.and("index.indexlib.id", ">", 0L);
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray());
	}
	
	/**
	 * 设置指标自动取值 
	 * @param context 
	 * @param autoGetValueRows
	 */
	public static void autoGetIndexValue(SrcScoreContext context, DynamicObject[] autoGetValueRows) {
		// The rows are stored in the context first, because each ISrcAutoGetValue extension plugin
		// reads them from there.
		context.setAutoGetValueRows(autoGetValueRows);
		
		List<ISrcAutoGetValue> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(ISrcAutoGetValue.class.getSimpleName(), null);
		for (ISrcAutoGetValue handler : handlers) {
			handler.process(context);
		}
	}
	
	/**
	 * 取指标标签
	 * @return
	 */
	public static String getIndexKey(SrcScoreContext context) {
		// Requires an index object to be in the context; the key is that object's "valuefield"
		// value.
		return context.getIndexObj().getString("valuefield");
	}
	
	/**
	 * 取指标组合标签
	 * @return
	 */
	public static String getIndexCombKey(SrcScoreContext context) {
		return "";
	}
	
	/**
	 * 评分退回重评操作
	 * @param view
	 * @param args
	 */
	public static void scoreReturn(IFormView view, BeforeDoOperationEventArgs args, Object[] objects) {
		// With nothing selected the user gets a tip and the operation is cancelled before any work
		// is done.
		if (null == objects || objects.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择需要退回重评的记录。",
					"SrcScoreFacade_4", "scm-src-common"));
			args.setCancel(true);
			return;
		}
		
		// A plain context is used here rather than createScoreContext, given only the selected
		// ids, an empty scorer map, the form's custom params and the view.
		SrcScoreContext context = new SrcScoreContext();
		context.setObjects(objects);
		context.setScorerMap(new HashMap<>(1));

        Map<String, Object> paramMap = view.getFormShowParameter().getCustomParams();
        context.setParamMap(paramMap);
        context.setView(view);
        context.setEvaluate(SrcScoreFacade.isEvaluateScore(view.getEntityId()));
		SrcScoreFacade.scoreReturn(objects, context);
		if (context.isVerifySucced()) {
			// On the scorer-detail and aptitude-detail forms, a successful return also runs the
			// "return" operation on src_scoreanalyse for the same ids, converted to Long.
			if ("src_scorerdetail".equals(view.getEntityId())
					|| "src_aptitudedetail".equals(view.getEntityId())
					|| "src_aptitudedetail2".equals(view.getEntityId())) {
				//对评分分析执行退回操作
				Long[] objects2 = Arrays.asList(objects).stream().map(e -> PdsCommonUtils.object2Long(e))
						.collect(Collectors.toList()).toArray(new Long[0]);
				PdsCommonUtils.doOperation("src_scoreanalyse", objects2, "return", null);
			}
			//通知父界面退回成功，并刷新父界面
			if (null != view && null != view.getParentView()) {
				view.getParentView().showSuccessNotification(ResManager.loadKDString("退回重评成功。",
						"SrcScoreFacade_7", "scm-src-common"));
				PdsCommonUtils.refreshParentView(view);
			}
		} else {
			// On failure the user sees a general message with the verifiers' detail, and the
			// operation is cancelled.
			view.showMessage(ResManager.loadKDString("您所选记录不符合退回重评的条件。", "SrcScoreFacade_6", "scm-src-common"),
					context.getVerifyMessage(), null);
			args.setCancel(true);
		}
	}
	
	/**
	 * 取Entry的多选id
	 */
	public static Object[] getSelectDetailids (IFormView view) {
		// Collects the "detailid" primary key of each selected "entryentity" row in grid selection
		// order; an empty selection gives an empty array.
		EntryGrid grid = (EntryGrid)view.getControl("entryentity");
		int[] indexs = grid.getSelectRows();
        Object[] objects = new Object[indexs.length];
        for (int i = 0;i < indexs.length;i++) {
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", indexs[i]);
            objects[i] = SrmCommonUtil.getPkValue(row.getDynamicObject("detailid"));
        }
        return objects;
	}
	
	/**
	 * 系统菜单保存打分数据
	 */
	public static void saveData(DynamicObjectCollection rows, Object[] objects, String entityName) {
		// Groups rows by detail id and keeps the first row of each group, so with two rows for
		// detail 5 with reasons "a" then "b", "a" is the one saved.
		Map<Long, DynamicObject> scoreMap = rows.stream().collect(
				Collectors.groupingBy(e -> e.getLong("detailid.id"),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		
		if (scoreMap.size() == 0) {
			return;
		}
		
		// Only entities among the given ids whose "scored" is "1" are loaded; with none, nothing
		// is saved.
		QFilter qFilters = new QFilter("id", "in", objects).and("scored", "=", "1");
		String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
		DynamicObject[] scorerObjs = BusinessDataServiceHelper.load(entityName, selectFields, qFilters.toArray()); 
		if (scorerObjs.length == 0) {
			return;
		}
		List<DynamicObject> scoreList = new ArrayList<>(scorerObjs.length);
		
		// Only "reason" is copied across, and entities with no matching row are left out of the
		// save.
		for (DynamicObject scorerObj : scorerObjs) {
			DynamicObject obj = scoreMap.get(scorerObj.getLong("id"));
			if (null != obj) {
				scorerObj.set("reason", obj.getString("reason"));
				scoreList.add(scorerObj);
			}
		}
		PdsCommonUtils.saveDynamicObjects(scoreList);
	}
	
	/**
	 * 取到评委项目ids
	 */
	public static Set<Long> getScorerProjectIds(IFormView view) {
		// Distinct project ids of the scorer's rows, or an empty set when the query returns
		// nothing.
		DynamicObjectCollection rows = getScorerScoreObjs(view);
		if (null != rows && rows.size() > 0) {
			return rows.stream().map(e -> e.getLong("project")).collect(Collectors.toSet());
		}
		return new HashSet<>();
	}
	
	/**
	 * 取到评委组织ids
	 */
	public static Set<Long> getScorerPurOrgIds(IFormView view) {
		// Distinct org ids of the scorer's rows, or an empty set when none are found.
		DynamicObjectCollection rows = getScorerScoreObjs(view);
		if (null != rows && rows.size() > 0) {
			return rows.stream().map(e -> e.getLong("org")).collect(Collectors.toSet());
		}
		return new HashSet<>();
	}
	
	/**
	 * 取到评委数据
	 */
	public static DynamicObjectCollection getScorerScoreObjs(IFormView view) {
		// The context is built from the parent view but with this view's custom params, and a
		// fixed chain runs: static filter, biz-open filter, fields, then query; it skips the
		// factory lists and the page cache.
		Map<String, Object> paramMap = view.getFormShowParameter().getCustomParams();
		SrcScoreContext context = SrcScoreFacade.createScoreContext(view.getParentView());
		context.setParamMap(paramMap);
		ISrcScore handler = new SrcScoreGetQFilterStatic();
		handler.process(context);
		handler = new SrcScoreGetQFilterBizOpen();
		handler.process(context);
		handler = new SrcScoreGetFields();
		handler.process(context);
		handler = new SrcScoreQueryData();
		handler.process(context);
		return context.getScoreObjs();
	}

	/**
	 * 是否评估评分;
	 * @param entityName
	 * @return
	 */
	public static boolean isEvaluateScore(String entityName) {
		// Names of at least 12 characters that start with "src_evaluate", or that equal either
		// listed name, count: "src_evaluateanalyse" gives true, "src_scorerdetail" (prefix
		// "src_scorerde") gives false, and blank or shorter names give false.
		if (null != entityName && !StringUtils.isBlank(entityName) && entityName.length() >= 12) {
			if ("src_evaluate".equals(entityName.substring(0, 12))
					|| "src_submitopinion".equals(entityName) || "src_expertevaluate".equals(entityName)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 评分助手按规则评分
	 * @param context
	 * @return
	 */
	public static BigDecimal autoScoreForScoreAssist(SrcScoreContext context) {
		// The flag is reset so a stale true cannot leak through; -1 is returned when the rule did
		// not score.
		context.setAutoScored(false);
		
		SrcAutoScoreByRule autoScoreByRule = new SrcAutoScoreByRule();
		autoScoreByRule.process(context);
		return context.isAutoScored() ? context.getScore() : BigDecimal.valueOf(-1);
	}
	
	/**
	 * 得到单据的项目/评分任务的评分状态
	 * @param projectObj
	 * @return
	 */
	public static String getScoreStatus (DynamicObject projectObj) {
		
		String scorestatus = null;
		
		// When the template has a scorer-task node, the task row is looked up under the project's
		// own id.
		long projectId = projectObj.getLong("id");
		
		if (SrcBidCompTplUtil.hasNode(projectObj, "src_scorertask")) {
			DynamicObject scorertaskObj = QueryServiceHelper.queryOne("src_scorertask",
					"scorestatus", new QFilter[] { new QFilter("id", "=", projectId) });
			scorestatus = scorertaskObj.getString("scorestatus");
		} else {
			// Without a task node, indexes of base type "4" or "7" are left out, and status
			// becomes "C" only when every remaining index is scored.
			QFilter indexFilter = new QFilter("indextype.basetype", "!=", "4").and("indextype.basetype", "!=", "7");
			QFilter hasScoreFilter = SrcScoreHelper.getHasScoreIndexFilter(projectId, 0l, indexFilter);
			QFilter unScoreFilter = SrcScoreHelper.getUnScoreIndexFilter(projectId, 0l, indexFilter);
			if (SrcScoreHelper.isAllScored(hasScoreFilter, unScoreFilter))
				scorestatus = "C";
		}
		
		// Any blank result, such as a blank task status or indexes not all scored, becomes "A".
		return StringUtils.isBlank(scorestatus) ? "A" : scorestatus;
	}
	
	/**
	 * 获取评委过滤条件
	 * @param projectObj
	 * @param scorestatus
	 * @return
	 */
	public static QFilter getScorerFilter (DynamicObject projectObj, String scorestatus) {
		// A filter is built only for status "A" or "B"; any other status gives null.
		QFilter scorerFilter = null;
		
		if ("A".equals(scorestatus) || "B".equals(scorestatus)) {
			Map<String, Object> paramMap = new HashMap<>(1);
			paramMap.put("basetype", "1");

			long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
			// The source flow's extension setting decides this; when it is off, only scorers who
			// have scored ("scorerscored" = "1") are matched.
			boolean isQueryScorerDetail = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
					"isQueryScorerDetail", false, SrmCommonUtil.getPkValue(projectObj)));

			if (!isQueryScorerDetail) {
				paramMap.put("scorerscored", "1");
			}

			scorerFilter = SrcScorerFilterFacade.getScorerFilterByProjectId(SrmCommonUtil.getPkValue(projectObj), paramMap);
		}
		
		return scorerFilter;
	}

	/**
	 * 获取评分表取数规则
	 * @param context
	 * @param scoreRows
	 */
	public static void getIndexRuleMap(SrcScoreContext context, DynamicObject[] scoreRows) {
		// Collects index ids from the rows, loads the rules whose "entryid" is in that set, and
		// groups them by that id.
		Set<Long> entryIds = Arrays.asList(scoreRows).stream().map(e -> e.getLong("entryid.index.id")).collect(Collectors.toSet());
		QFilter qfilters = new QFilter("entryid", "in", entryIds);
		DynamicObject[] rows = PdsCommonUtils.loadBillObjsByQFilter("src_schemerulef7", qfilters, "entryid,fseq");
		// When no rules are found, the context's rule map is left as it was.
		if (rows.length == 0) {
			return;
		}
		Map<Long, List<DynamicObject>> indexRuleMap = Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("entryid.id")));
		
		context.setIndexRuleMap(indexRuleMap);
	}
	
	/**
	 * 获取指标库的数据
	 * @param context
	 * @param scoreRows
	 */
	public static void getIndexObjMap(SrcScoreContext context, DynamicObject[] scoreRows) {
		// Loads index-library rows and adds each to the context's existing map, keyed by its id as
		// a string; an id already present is overwritten.
		Set<Long> indexIds = Arrays.asList(scoreRows).stream().map(e -> e.getLong("entryid.indexlib.id")).collect(Collectors.toSet());
		DynamicObject[] rows = PdsCommonUtils.loadBillObjsByIdSet("src_index", indexIds);
		if (rows.length > 0) {
			for (DynamicObject row : rows) {
				context.getIndexObjMap().put(row.getString("id"), row);
			}
		}
	}
}
