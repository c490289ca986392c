/*
 * Static entry points for the bidding process. Each operation takes its handler list from
 * SrcVieFactory and runs the handlers in order against one shared PdsVieContext, which carries the
 * authority, succeeded, verify and add-time flags, result messages and collected finish data. Most
 * state-changing operations run inside a required transaction; on any exception they mark it for
 * rollback and rethrow it as KDBizException with the stack trace. vieHandle dispatches a
 * handle-type code to restart, pause, finish, terminate, add time or delay time after authority
 * checks. A successful restart or add-time starts the countdown daemon on a thread pool. The
 * remaining helpers query suppliers and set status fields on bills that callers save.
 */
package kd.scm.src.common.vie;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.constant.SrcTaskConfigConstant;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 【功能说明】竞价过程门面类
 * <p>
 * 【实现】1.提供竞价过程操作服务接口 2.提供竞价相关数据状态更新接口
 * <p>
 * 【注意】1.该类接口不做参数校验，参数校验应在调用接口前完成
 */
@SdkPublic
public class SrcVieFacade {
	/**
	 * 初始化竞价Redis缓存
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void initRedisCache(T context) {
		// Runs only for tech schemes "2" or "3" and only while the cache flag allows
		// initialisation; the scheme is compared by calling equals on it, so it must not be null.
		if ((context.getVieTechScheme().equals("2")
				|| context.getVieTechScheme().equals("3"))
				&& PdsVieHelper.isInitializeRedisCache(context)) {
			// 清理上次竞价所占用的内存
			initSupRankPriceMap(context);
			// The loader chain reads from the database, transforms the data and writes it to Redis
			// in that order, each step taking the same context.
			SrcVieFactory.getSrcRedisUpdateFromDB().getData(context).handleData(context).updateRedis(context);
			// 设置为"0",防止多个人同时进入竞价时重复刷新redis缓存
			PdsVieHelper.allowInitializeRedisCache(context, "0");
		}
	}

	/**
	 * 清理缓存中的内容
	 * @param context
	 */
	public static <T extends PdsVieContext> void initSupRankPriceMap(T context) {
		QFilter qfilter = new QFilter("project", "=", context.getProjectId());
		// 清理上次竞价所占用的内存
		DynamicObjectCollection rows = QueryServiceHelper.query("src_vie_detailf7", "purlist.id", qfilter.toArray());
		// Collecting into a set collapses duplicate purchase-list ids, so each key is removed
		// once.
		Set<Long> purlistIdSet = rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
		// 移除redis中的数据
		for (Long purlistId : purlistIdSet) {
			// Example: project 100 with purchase-list id 7 gives the key "100|7".
			String key = String.valueOf(context.getProjectId()) + '|' + String.valueOf(purlistId);
			PdsVieHelper.getInstance().remove(key);
		}
	}

	/**
	 * 初始化动态信息
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void initVieDynamic(T context) {
		List<ISrcVieInitDynamic> srcVieInitDynamics = SrcVieFactory.getSrcVieInitDynamics();
		// Dynamic initialisers run in factory order, each one working on the same context.
		for (ISrcVieInitDynamic srcVieInitDynamic : srcVieInitDynamics) {
			srcVieInitDynamic.process(context);
		}
	}

	/**
	 * 初始化静态信息
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void initVieStatic(T context) {
		List<ISrcVieInitStatic> srcVieInitStatics = SrcVieFactory.getSrcVieInitStatics();
		for (ISrcVieInitStatic srcVieInitStatic : srcVieInitStatics) {
			srcVieInitStatic.process(context);
		}
	}

	/**
	 * 刷新倒计时
	 * 
	 * @param view
	 */
	public synchronized static void refreshByCountDown(IFormView view) {
		// Static synchronized methods share the class lock, so countdown refreshes serialize with
		// vieFinish, vieAddTime and the other synchronized operations.
		PdsVieContext context = SrcVieFactory.createVieContext(view);
		List<ISrcVieCDByRefresh> handlers = SrcVieFactory.getSrcVieCDByRefresh();
		for (ISrcVieCDByRefresh handler : handlers) {
			handler.process(context);
		}
	}

	/**
	 * 当倒计时到0时刷新
	 * 
	 * @param view
	 */
	public synchronized static void refreshByTimeOut(IFormView view) {
		SrcVieFactory.getSrcVieCDByTimeOut().process(SrcVieFactory.createVieContext(view));
	}

	/**
	 * 刷新排名
	 * 
	 * @param context
	 *            竞价业务上下文
	 *
	 */
	public static <T extends PdsVieContext> void refreshRank(T context) {
		try(TXHandle h = TX.required()){
			try {
				// Only scheme "1" refreshes quote ranks from the database; for any other scheme
				// the transaction opens and closes with no work.
				if (context.getVieTechScheme().equals("1")) {
					SrcVieFactory.getSrcQuoteRefreshFromDB().getData(context).handleData(context).refreshData(context);
				}
			}catch(Exception e){
				// 操作数据库失败,回滚事务
				h.markRollback();
				// Any failure, not only a database one, is rethrown as KDBizException carrying the
				// full stack trace text.
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
		
	}

	/**
	 * 保存竞价处理阶段收集的数据
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void saveFinishData(T context) {
		Map<String, DynamicObject[]> finishData = context.getFinishData();
		// Missing or empty finish data marks the context as failed with a message instead of
		// throwing, so vieFinish later reports a failure result.
		if (finishData == null || finishData.size() == 0) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("没有需要保存的数据。", "SrcVieFacade_0", "scm-src-common"));
			return;
		}
		try {
			for (Map.Entry<String, DynamicObject[]> entry : finishData.entrySet()) {
				
				// Each map entry is saved as its own batch; no order between keys is imposed here.
				SaveServiceHelper.save(entry.getValue());
			}
		} catch (Exception e) {
			// The failure flag is set before the throw; inside vieFinish the surrounding
			// transaction is then marked for rollback.
			context.setSucced(false);
			// 当遇到异常时抛出异常结束竞价过程
			throw new KDBizException(ExceptionUtil.getStackTrace(e));
		}
	}

	/**
	 * 设置完成信息
	 * 
	 * @param context
	 *            竞价业务上下文
	 * @param key
	 *            关键字
	 * @param dataObjs
	 *            数据
	 */
	public static <T extends PdsVieContext> void setFinishData(T context, String key, DynamicObject[] dataObjs) {
		Map<String, DynamicObject[]> finishData = context.getFinishData();
		// The map is created on first use, and a repeated key replaces the earlier array.
		if (finishData == null) {
			finishData = new HashMap<>(8);
		}
		finishData.put(key, dataObjs);
		context.setFinishData(finishData);
	}

	/**
	 * 按类型执行竞价权限操作
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void vieHandle(T context) {
		// 操作权限验证
		vieAuthorityVerify(context);
		// The verifiers set the authority flag on the context; a denied check ends here without an
		// error.
		if (!context.isAuthority())
			return;
		// Codes that match no case fall to the empty default and do nothing.
		switch (context.getHandleType()) {
		case "E":
			// 重启
			vieRestart(context);
			break;
		case "A":
			// 暂停
			viePause(context);
			break;
		case "B":
			// 结束
			context.setEndDate(TimeServiceHelper.now());
			vieFinish(context);
			break;
		case "C":
			// 取消
			vieTerminate(context);
			break;
		case "D":
			// 延时
			vieAddTime(context);
			break;
		case "F":
			// 实施
			vieDelayTime(context);
			break;
		default:
		}
	}

	/**
	 * 竞价操作权限验证 </br>
	 * 某一环节验证不通过后不再执行后续验证
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void vieAuthorityVerify(T context) {
		List<ISrcVieAuthorityVerify> authorityVerifys = SrcVieFactory.getSrcVieAuthorityVerify();
		for (ISrcVieAuthorityVerify authorityVerify : authorityVerifys) {
			// Once any verifier clears the authority flag, the later verifiers are skipped even
			// though the loop keeps iterating.
			if (context.isAuthority()) {
				authorityVerify.process(context);
			}
		}
	}

	/**
	 * 延时
	 * 
	 * @param context
	 *            竞价业务上下文
	 * @return 延时结果
	 */
	public synchronized static <T extends PdsVieContext> boolean vieAddTime(T context) {
		// The result becomes true if any handler leaves isAddTime set after its turn, and a later
		// handler cannot turn it back to false.
		Boolean isAddTime = false;
		List<ISrcVieAddtime> srcVieAddtimes = SrcVieFactory.getSrcVieAddtimes();
		try(TXHandle h = TX.required()){
			try {
				for (ISrcVieAddtime srcVieAddtime : srcVieAddtimes) {
					srcVieAddtime.process(context);
					if (context.isAddTime()) {
						isAddTime = true;
					}
				}
			}catch(Exception e){
				// 操作数据库失败,回滚事务
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}

		// The refresh and the countdown daemon start only after the transaction block has been
		// left.
		if (isAddTime) {
			// 延时成功后刷新数据
			PdsVieHelper.refreshAfterAddTime(context);
			// 设置定时刷新倒计时
			ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown", () -> {
				// The daemon runs on a pool thread with a context rebuilt from the same view, and
				// it polls until the bid leaves the bidding state.
				SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(SrcVieFactory.createVieContext(context.getView()));
			});
	
		}
		return isAddTime;
	}

	/**
	 * 实施增加时间
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public synchronized static <T extends PdsVieContext> void vieDelayTime(T context) {
		List<ISrcVieDelaytime> srcVieDelaytimes = SrcVieFactory.getSrcVieDelaytimes();
		try(TXHandle h = TX.required()){
			try {
				for (ISrcVieDelaytime srcVieDelaytime : srcVieDelaytimes) {
					// Handlers such as SrcVieDelaytime add the context's delay time to the bid
					// bill's addtime and save the bill.
					srcVieDelaytime.process(context);
				}
			}catch(Exception e){
				// 操作数据库失败,回滚事务
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
		
	}

	/**
	 * 竞价结束时验证数据
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public static <T extends PdsVieContext> void verifyFinish(T context) {
		List<ISrcFinishVerify> finishVerifys = SrcVieFactory.getSrcFinishVerify();
		for (ISrcFinishVerify finishVerify : finishVerifys) {
			finishVerify.verifyData(context);
		}
	}

	/**
	 * 竞价结束
	 * 
	 * @param context
	 *            竞价上下文
	 */
	public synchronized static <T extends PdsVieContext> void vieFinish(T context) {
		PdsVieContext newContext = null;
		// With a view, the context is rebuilt from the given one; without a view, it is built from
		// the project id alone.
		if (null != context.getView()) {
			newContext = SrcVieFactory.createVieContext(context);
		} else {
			// 无界面时按项目初始化上下文
			ISrcVieInitContext ctx = SrcVieFactory.getSrcVieInitContext();
			newContext = ctx.createVieContext(context.getProjectId());
		}
		//设置结束检查
		newContext.setVerify(Boolean.TRUE);
		verifyFinish(newContext);
		if(newContext.isVerify()){
			// The end date is taken from the caller's context, so the time chosen by vieHandle or
			// by the daemon is the one used.
			newContext.setEndDate(context.getEndDate());
			
			newContext.setSucced(Boolean.TRUE);
			List<ISrcVieFinish> srcVieFinishs = SrcVieFactory.getSrcVieFinishs();
			try(TXHandle h = TX.required()){
				try {
					//主要操作数据库
					for (ISrcVieFinish srcVieFinish : srcVieFinishs) {
						srcVieFinish.process(newContext);
						// 判断数据是否处理成功
						if (!newContext.isSucced()) {
							// A handler that clears the succeeded flag stops the chain and skips
							// saving; synthetical calculation still runs and records a failure
							// message.
							break;
						}
					}
					//如果业务处理成功 则对数据进行保存 
					if (newContext.isSucced()) {
						SrcVieFacade.saveFinishData(newContext);
					}
					// Runs in both the success and the failure case, so the project open status is
					// updated and a result message is set either way.
					syntheticalCalculate(context,newContext);
				}catch(Exception e){
					// 操作数据库失败,回滚事务
					h.markRollback();
					throw new KDBizException(ExceptionUtil.getStackTrace(e));
				}
			}
		}
		// The message is shown only when the rebuilt context has a view.
		if(!StringUtils.isBlank(newContext.getMessage()) && null != newContext.getView()){
			newContext.getView().showMessage(newContext.getMessage());
		}
	}

	/**
	 * 综合计算
	 * @param context
	 * @param newContext 竞价结束上下文
	 */
	public static <T extends PdsVieContext> void syntheticalCalculate(T context, PdsVieContext newContext) {
		// The open status is set before success is checked, so it is also set for failed finishes.
		SrcBidOpenFacade.setProjectOpenStatus(context.getProjectId());
		if (newContext.isSucced()) {
			// 触发综合计算(结束理由：竞价结束)
			SrcCalcHelper.syntheticalCalculate("src_compare", SrcTaskConfigConstant.SRCVIEFINISHCALCULATE,
					context.getProjectId(),false);
			// The success message is set only after the comparison calculation is triggered for
			// the project with the finish reason.
			newContext.setMessage(ResManager.loadKDString("竞价处理已成功。", "SrcVieFacade_3", "scm-src-common"));
		} else {
			newContext.setMessage(ResManager.loadKDString("竞价处理失败，请重新处理。", "SrcVieFacade_4", "scm-src-common"));
		}
	}

	/**
	 * 竞价暂停
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public synchronized static <T extends PdsVieContext> void viePause(T context) {
		List<ISrcViePause> srcViePauses = SrcVieFactory.getSrcViePauses();
		try(TXHandle h = TX.required()){
			try {
				for (ISrcViePause srcViePause : srcViePauses) {
					srcViePause.process(context);
				}
			}catch(Exception e){
				// 操作数据库失败,回滚事务
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	/**
	 * 竞价重启
	 * 
	 * @param context
	 *            竞价业务上下文
	 */
	public synchronized static <T extends PdsVieContext> void vieRestart(T context) {
		// The context starts as succeeded; a restart handler that clears the flag suppresses the
		// countdown daemon.
		context.setSucced(true);
		List<ISrcVieRestart> srcVieRestarts = SrcVieFactory.getSrcVieRestarts();
		try(TXHandle h = TX.required()) {
			try {
				for (ISrcVieRestart srcVieRestart : srcVieRestarts) {
					srcVieRestart.process(context);
				}
			} catch (Exception e) {
				// 操作数据库失败,回滚事务
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
		if (context.isSucced()) {
			// 竞价重启成功,设置定时刷新倒计时
			ThreadPools.executeOnce("Http-request-pool-SrcVieOnlinePlugin-countdown", () -> {
				SrcVieFactory.getSrcVieCDByTimeOutDaemon().process(
						SrcVieFactory.createVieContext(context.getView()));
			});
		}
	}

	/**
	 * 竞价取消
	 * 
	 * @param context
	 *            竞价上下文
	 */
	public synchronized static <T extends PdsVieContext> void vieTerminate(T context) {
		List<ISrcVieTerminate> srcVieTerminates = SrcVieFactory.getSrcVieTerminates();
		try(TXHandle h = TX.required()){
			try {
				for (ISrcVieTerminate srcVieTerminate : srcVieTerminates) {
					srcVieTerminate.process(context);
				}
			}catch(Exception e){
				// 操作数据库失败,回滚事务
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	/**
	 * 竞价表
	 *
	 * @param context
	 * @return 当前场次、轮次竞价明细中的供应商
	 */
	public static <T extends PdsVieContext>Set<Long> getVieSupplierIds(T context){
		// 取当前场次、轮次竞价明细中的供应商
		QFilter vieFilter = new QFilter("project","=",context.getProjectId())
				.and("turns", "=", context.getTurns())
				.and("vieturns", "=", context.getVieturns());
		// Filters on project, turns and vieturns, and duplicate suppliers collapse into the set.
		DynamicObjectCollection vieRows = QueryServiceHelper.query("src_vie_detailf7", "supplier.id",
				vieFilter.toArray());
		if (vieRows.size()==0){
			// Returns the immutable empty set when no rows match, so callers must not add to the
			// result.
			return Collections.emptySet();
		}
		return vieRows.stream().map(e ->e.getLong("supplier.id")).collect(Collectors.toSet());
	}

	/**
	 * 报价表
	 *
	 * @param context
	 * @return 报价单中当前场次的供应商
	 */
	public static <T extends PdsVieContext>Set<Long> getQuoteSupplierIds(T context){
		// 取当前场次报价的供应商
		QFilter quoteFilter = new QFilter("project","=",context.getProjectId()).and("turns", "=", context.getTurns());
		DynamicObjectCollection quoteRows = QueryServiceHelper.query("tnd_quotebill", "supplier.id",
				quoteFilter.toArray());
		if (quoteRows.size()==0){
			return Collections.emptySet();
		}
		return quoteRows.stream().map(e ->e.getLong("supplier.id")).collect(Collectors.toSet());
	}

	/**
	 * 修改竞价规则表场次明细的竞价状态
	 * @param vieRuleObj 竞价规则对象
	 * @param turnsObj 场次明细对象
	 * @param bidStatus 需要变更的竞价状态
	 * @param openDate 开始时间
	 */
	public static void updateTurnsStatus(DynamicObject vieRuleObj,DynamicObject turnsObj,String bidStatus,Date openDate) {
		// Without an explicit turns row, the rule's last turns row is used; if none exists,
		// nothing is changed.
		turnsObj = null == turnsObj ? PdsVieHelper.getLastVieTurnsObj(vieRuleObj,null) : turnsObj;
		if (null == turnsObj){
			return;
		}
		//更新turns表的竞价状态
		turnsObj.set("turnsbidstatus",bidStatus);
		if(null != openDate){
			turnsObj.set("turnsopendate",openDate);
		}
		// Only the evaluating status copies the rule's end date onto the turns row.
		if(SrcVieStatusEnums.EVALUATING.getValue().equals(bidStatus)){
			turnsObj.set("turnsenddate",vieRuleObj.getDate("enddate"));
		}
		//更新rule表的竞价状态
		DynamicObjectCollection rows = vieRuleObj.getDynamicObjectCollection("entryentity2");
		if(rows.size() == 0){
			return ;
		}
		for (DynamicObject row : rows) {
			// Entry rows are matched by their id against the turns row's srcentryid. For example,
			// a turns row with srcentryid 42 updates only the entry row whose id is 42.
			if (row.getLong("id") == turnsObj.getLong("srcentryid")) {
				row.set("turnsbidstatus2", bidStatus);
			}
		}
	}

	/**
	 * 竞价
	 * @param billObj
	 * @param competebillObj
	 */
	public static void setCompeteBillStatus(DynamicObject billObj,DynamicObject competebillObj,DynamicObject turnsObj,List<DynamicObject> competeBillObjs){
		String bidStatus = competebillObj.getString("bidstatus");
		// 竞价状态为空时按已审核处理
		if (bidStatus == null||"".equals(bidStatus.trim())) {
			bidStatus = SrcVieStatusEnums.BEENEXAMINED.getValue();
		}
		Date openDate = billObj.getDate("opendate");
		// Example: a paused bill keeps its open dates and records the new open date only as its
		// pause restart time. Any other status gets fresh planned and actual open dates, and its
		// pause and end times are cleared.
		if(bidStatus.equals(SrcVieStatusEnums.PAUSED.getValue())){
			//是暂停的竞价要重启的
			competebillObj.set("pausestarttime", openDate);
		}else{
			competebillObj.set("planopendate", openDate);
			competebillObj.set("opendate", openDate);
			// 重置暂停及结束时间
			competebillObj.set("pausetime", null);
			competebillObj.set("pausestarttime", null);
			competebillObj.set("enddate", null);
		}
		competebillObj.set("bidstatus", SrcVieStatusEnums.BIDDING.getValue());
		// The compete bill itself is passed as the rule object, so its last turns row and its
		// entryentity2 row follow it into the bidding state.
		updateTurnsStatus(competebillObj,turnsObj,SrcVieStatusEnums.BIDDING.getValue(),openDate);
		// Objects are collected, not saved; the caller persists the list.
		competeBillObjs.add(competebillObj);
	}
	
	/**
	 * 按场次更新供应商报价单据状态
	 * @param quoteBillObjs
	 */
	public static void setQuoteBillStatus(long projectId,String turns,String vieturns,List<DynamicObject> quoteBillObjs){
		QFilter qfilter = new QFilter("project", "=", projectId).and("turns","=",turns);
		// Terminated quote bills are excluded. Every other quote bill of the project and turns is
		// reopened for the new vieturns as submitted, unfinished and processed.
		qfilter.and("bizstatus","!=",ProcessStatusEnums.TERMINATED.getValue());
		DynamicObject[] quoteObjs = BusinessDataServiceHelper.load("tnd_quotebill",
				"billstatus,bizstatus,isfinish,opentype,turns,vieturns", qfilter.toArray());
		if(null == quoteObjs || quoteObjs.length == 0){
			return;
		}
		for (DynamicObject quoteObj : quoteObjs) {
			quoteObj.set("vieturns",vieturns);
			quoteObj.set("isfinish","0");
			quoteObj.set("billstatus", BillStatusEnum.SUBMIT.getVal());
			quoteObj.set("bizstatus",ProcessStatusEnums.PROCESSED.getValue());
			quoteBillObjs.add(quoteObj);
		}
	}

	/**
	 * 按场次更新供应商报价费用明细单据状态
	 * @param quoteBillObjs
	 * @param costDetailObjs
	 */
	public static void setCostDetailStatus(List<DynamicObject> quoteBillObjs,List<DynamicObject> costDetailObjs){
		if(null == quoteBillObjs || quoteBillObjs.size() == 0){
			return;
		}
		// Follows three links: quote bill ids lead to component rows by parentid, component ids
		// lead to purchase-list rows by billid, and row ids lead to cost detail bills by purlist.
		// An empty result at any step returns without adding anything.
		Set<String> parentIds = quoteBillObjs.stream().map(e -> e.getString("id")).collect(Collectors.toSet());
		QFilter compFilter = new QFilter("parentid","in",parentIds);
		DynamicObjectCollection compRows = QueryServiceHelper.query("src_purlistcomptpl", "id", compFilter.toArray());
		if(null == compRows || compRows.size() == 0){
			return;
		}
		Set<Long> billIds = compRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter purlistFilter = new QFilter("billid","in",billIds);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id", purlistFilter.toArray());
		if(null == rows || rows.size() == 0){
			return;
		}
		Set<Long> entryIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter costDetailFilter = new QFilter("purlist","in",entryIds);
		DynamicObject[] costDetailBills = BusinessDataServiceHelper.load("tnd_costdetail",
				"billstatus", costDetailFilter.toArray());
		if(costDetailBills== null || costDetailBills.length == 0){
			return;
		}
		//更新报价费用 明细单据状态为暂存
		for (DynamicObject costDetailObj : costDetailBills) {
			// Cost details go back to saved status and are appended for the caller to persist.
			costDetailObj.set("billstatus",BillStatusEnum.SAVE.getVal());
			costDetailObjs.add(costDetailObj);
		}
	}

	/**
	 * 拼接竞价项目提示信息
	 * @param billObj 单据对象
	 * @param prefix 字段前缀,非空时取场次明细的开始时间、场次和轮次
	 * @param errMsg 附加的错误信息
	 * @return 提示信息
	 */
	public static String getVieProjectMessage(DynamicObject billObj, String prefix, String errMsg) {
		StringBuilder sb = new StringBuilder();
		// The prefix applies only to billno and bidname; turnsopendate, turns and vieturns are
		// read without it.
		sb.append(billObj.getString(prefix + "billno")).append("_");
		sb.append(billObj.getString(prefix + "bidname")).append("_");
		// The result reads billno_bidname_date_turns_vieturns, and errMsg is appended directly
		// with no separator.
		if (!StringUtils.isBlank(prefix)) {
			sb.append(DateUtil.date2str(billObj.getDate("turnsopendate"), "yyyy-MM-dd HH:mm:ss")).append("_");
			sb.append(billObj.getString("turns")).append("_");
			sb.append(billObj.getString("vieturns"));
		} else {
			sb.append(DateUtil.date2str(billObj.getDate("opendate"), "yyyy-MM-dd HH:mm:ss")).append("_");
			// 有场次分录时取最后一个场次的场次和轮次
			if (null != billObj.getDataEntityType().getProperties().get("entryentityturns")) {
				DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(billObj, null);
				if (null != turnsObj) {
					sb.append(turnsObj.getString("turns")).append("_");
					sb.append(turnsObj.getString("vieturns"));
				}
			}
		}
		if (null != errMsg) {
			sb.append(errMsg);
		}
		return sb.toString();
	}

}
