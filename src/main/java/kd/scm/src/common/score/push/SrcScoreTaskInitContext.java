/*
 * Fills the shared SrcScoreTaskContext before score tasks are pushed. It first picks the
 * configuration and result entity keys from the operation and the bill's entity, then reads
 * flow-config extension parameters and builds a filter that loads the matching configuration rows.
 * If no rows match, it sets a message, marks the context failed and stops, and the remaining
 * fields are left unset. Otherwise it sets the score type and permission flags, then stores three
 * lookups for the push handler: purchase-list keys, existing score-task keys and previous scores.
 */
package kd.scm.src.common.score.push;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * <pre>
 *		初始化环境
 * </pre>
 * @see kd.scm.src.common.score.push.ISrcScoreTaskPush
 */
public class SrcScoreTaskInitContext implements ISrcScoreTaskPush {

	private static final long	serialVersionUID	= 1L;

	/**
	 * 初始化后的状态在上下文中
	 */
	@Override
	public void process(SrcScoreTaskContext context) {
		initContext(context);
	}

	/**
	 * 初始化环境
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	protected void initContext(SrcScoreTaskContext context) {
		// This must run first because the expert and aptitude flags and the configuration keys it
		// sets are read by every branch below.
		initConfigCompKey(context);
		// 1.初始化必要参数
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		context.setProjectId(projectId);
		long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));
		// 参数控制 供应商多次开标
		boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isopenbysupplier", Boolean.FALSE,
				SrmCommonUtil.getPkValue(context.getBillObj())));
		context.setOpenBySupplier(isOpenBySupplier);
		boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE,
				SrmCommonUtil.getPkValue(context.getBillObj())));
		// Expert evaluation uses the single package id 0, so the push loop runs once, and any
		// configuration row with a positive package id is skipped there.
		if (context.isExpertEvaluate()) {
			// 专家评标不需要考虑标段
			context.setSelectPackageIds(PdsCommonUtils.buildSet(0L));
		} else {
			// When the context has no view, the package selection is read as for src_bidassess.
			Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId,
					context.getView() == null ? "src_bidassess" : context.getView().getEntityId());
			context.setSelectPackageIds(selectPackageIds);
		}
		QFilter qFilter = new QFilter("billid", "=", projectId);
		// Only the first matching branch narrows the filter, checked in this order: aptitude
		// audit, second aptitude audit, open type "2", parallel technical opening, parallel
		// business opening.
		if (!context.isExpertEvaluate()) {
			if (context.isAptitudeAudit()) {
				// 如果服务端推送或者不开标单个下达，过滤资格推送条件
				if (!"publish".equals(context.getOperation()) && !context.isOpenBySupplier()) {
					qFilter.and("package.isaptopen", "=", "1");
				}
			} else if (context.isAptitudeAudit2()) {
				if (!context.isOpenBySupplier()) {
					qFilter.and("package.istecopen", "=", "1");
				}
			} else if ("2".equals(context.getBillObj().getString("opentype"))) {
				// 开标方式：分开
				if (!context.isOpenBySupplier()) {
					qFilter.and("package.istecopen", "=", "1");
				}
				// With open type "2", only src_bidassess and src_compare get a base-type filter;
				// they pass true and false respectively, and other entity names keep only the
				// istecopen condition.
				if ("src_bidassess".equals(context.getBillObj().getDataEntityType().getName())) {
					qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(true, isOthOpenByBiz));
				} else if ("src_compare".equals(context.getBillObj().getDataEntityType().getName())) {
					qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(false, isOthOpenByBiz));
				}
			}
			// 开标方式：先技术后商务 
			else if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())) {
				qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(true, isOthOpenByBiz));
			} else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj())) {
				qFilter.and(SrcBidOpenUtils.getBaseTypeFilter(false, isOthOpenByBiz));
			}
		}
		if (null != context.getSelectedRowDatas() && 0 == context.getSelectedRowDatas().size()) {
			//选择供应商，逻辑不处理
		}
		context.setqFilter(qFilter);
		// Loads all fields of the F7 configuration entity, which the push handler later reads from
		// each row.
		String selectFields = DynamicObjectUtil.getSelectfields(context.getConfigCompKeyF7(), Boolean.FALSE);
		DynamicObject[] configObjs = BusinessDataServiceHelper.load(context.getConfigCompKeyF7(), selectFields,
				context.getqFilter().toArray());
		if (null == configObjs || configObjs.length == 0) {
			context.setMessage(ResManager.loadKDString("评标设置中没有未下达或符合下达条件的记录，不允许下达。", "SrcScoreTaskInitContext_1",
					"scm-src-common", new Object[0]));
			context.setSucced(false);
			return;
		}
		context.setConfigObjs(configObjs);
		// The score type comes from the bill's scoretype for expert evaluation and from
		// aptitudetype for either aptitude audit. Otherwise it is queried from the configuration
		// header whose id is the billid of the first loaded row. If that query returns null, the
		// score type, business-score and by-project values keep what the context already held.
		if (context.isExpertEvaluate()) {
			context.setScoreType(context.getBillObj().getString("scoretype"));
		} else if (!context.isAptitudeAudit() && !context.isAptitudeAudit2()) {
			DynamicObject configObj = QueryServiceHelper.queryOne(context.getConfigCompKey(),
					"scoretype,isbizscore,isbyproject", new QFilter[] { new QFilter("id", "=", configObjs[0].getLong("billid")) });
			if (configObj != null) {
				context.setScoreType(configObj.getString("scoretype"));
				context.setBizScore(configObj.getBoolean("isbizscore"));
				context.setByProject(configObj.getBoolean("isbyproject"));
			}
		} else {
			context.setScoreType(context.getBillObj().getString("aptitudetype"));
		}
		//获取权限
		String manageType = context.getBillObj().getString("managetype");
		context.setManageType(manageType);
		SrcScoreTaskFacade.getBaseTypeMap(context);
		// 是否评标管理按采购清单分配权限 仅技术评审
		boolean isPushTecByPurlist =  ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isPushTecScoreTaskByPurlist", false,
				context.getProjectId()));
		context.setPushTecByPurlist(isPushTecByPurlist);
		// 是否评标管理按采购清单分配权限 仅商务评审
		boolean isPushBizByPurlist= false; 
		// The business per-list parameter is read only when isBizScore is set, which happens in
		// the header-query branch above; otherwise the flag stays false.
		if(context.isBizScore()){
			isPushBizByPurlist =  ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isPushBizScoreTaskByPurlist", false,
					context.getProjectId()));
		}
		context.setPushBizByPurlist(isPushBizByPurlist);
		// When either per-list flag is on, the purchase-list keys are loaded and the quote-bill
		// flag is never set. When both are off, only the quote-bill flag is read.
		if (isPushBizByPurlist || isPushTecByPurlist) {
			getPurlistIdSet(context);
		} else {
			// 是否生成商务打分项按报价单据分配权限
			boolean isCreateBizIndex = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
					"pds_flowconfig", sourceFlowId, "isCreateBizIndexByQuoteBill",
					false, context.getProjectId()));
			context.setCreateBizIndex(isCreateBizIndex);
		}
		SrcScoreTaskFacade.getHasPushScoreTaskSet(context);
		getScoreTaskSet(context);
		// The aptitude-open flag is set explicitly either way, so a value left from earlier use of
		// the context is replaced.
		if (PdsAptitudeUtils.isOpenApt(context.getBillObj(), "isaptopen")) {
			context.setAptOpen(true);
		} else {
			context.setAptOpen(false);
		}
		getPreviousScoreMap(context);
	}

	/**
	 * 初始化各种单据标识
	 * @param context
	 */
	public void initConfigCompKey(SrcScoreTaskContext context) {
		// The bid-open keys are the defaults. Aptitude keys replace them only for the pushaptitude
		// or publish operations on one of the two aptitude audit entities. pushevaluate switches
		// to expert keys whatever the entity. Any other pair keeps the defaults, and the result
		// key is not set.
		context.setConfigCompKey("src_bidopen_config");
		context.setConfigCompKeyF7("src_bidopenconfig");
		context.setResultCompKeyF7("src_bidassess_tec");
		String entityName = context.getBillObj().getDataEntityType().getName();
		//资格审查,资格预审包装
		if ("pushaptitude".equals(context.getOperation()) || "publish".equals(context.getOperation())) {
			if ("src_aptitudeaudit".equals(entityName)) {
				context.setAptitudeAudit(true);
				context.setConfigCompKey("src_aptitudeconfig");
				context.setConfigCompKeyF7("src_aptitudeconfigf7");
				context.setResultCompKey("src_aptituderesult");
				context.setResultCompKeyF7("src_aptituderesultf7");
			} else if ("src_aptitudeaudit2".equals(entityName)) {
				context.setAptitudeAudit2(true);
				context.setConfigCompKey("src_aptitudeconfig2");
				context.setConfigCompKeyF7("src_aptitudeconfig2f7");
				context.setResultCompKey("src_aptituderesult2");
				context.setResultCompKeyF7("src_aptituderesult2f7");
			}
		} else if ("pushevaluate".equals(context.getOperation())){
			//专家评标
			context.setExpertEvaluate(true);
			context.setConfigCompKey("src_evaluateconfig");
			context.setConfigCompKeyF7("src_evaluateconfigf7");
			context.setResultCompKey("src_evaluateresult");
			context.setResultCompKeyF7("src_evaluateresultf7");
		}
	}
	
	/**
	 * 获取采购清单id
	 * @param context
	 */
	public void getPurlistIdSet( SrcScoreTaskContext context) {
		// The package condition is added only when the context's current package id is above zero.
		// Whatever id the context holds at this call is used.
		QFilter qFilter = new QFilter("project.id", "=", context.getProjectId());
		if (context.getPackageId() > 0) {
			// 标段
			qFilter.and("package.id", "=", context.getPackageId());
		}
		qFilter.and("supplier", ">", 0);
		qFilter.and(
				new QFilter("entrystatus", "=", ProjectStatusEnums.QUOTED.getValue())
						.or("entrystatus", "=", ProjectStatusEnums.OPENED.getValue()));
		qFilter.and("isdiscarded","=", "0");
		qFilter.and("isbizitem", "=", "0");
		qFilter.and("entrystatus2", "!=", ProjectStatusEnums.TERMINATED.getValue());
		qFilter.and("entrystatus2", "!=", ProjectStatusEnums.INVALID.getValue());
		// Only rows with bill type 2 or 4 are kept; together with the conditions above, this
		// limits the set to quoted or opened, non-business, live entries that have a supplier.
		qFilter.and("billtype", "in", PdsCommonUtils.buildSet("2","4"));
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "suppliertype,supplier.id,package.id,id",
				qFilter.toArray());
		// 供应商id_标段id_采购清单id
		if (rows.size() > 0) {
			context.setPurlistIdSet(rows.stream().map(
					e -> e.getString("supplier.id") + '_' + e.getString("package.id") + '_'
							+ e.getString("id"))
					.collect(Collectors.toSet()));
		}
		return;
	}
	
	public void getScoreTaskSet(SrcScoreTaskContext context) {
		// Tasks with bizstatus E are excluded. Each key has six parts, so project 1, package 2,
		// list 3, supplier 4, index type 5 and entry 6 give "1_2_3_4_5_6". An empty result leaves
		// the context's set untouched.
		QFilter qFilter = new QFilter("project", "=", context.getProjectId());
		qFilter.and("bizstatus", "!=", "E");
		String selectFields = "project.id,package.id,purlist.id,supplier.id,indextype.id,srcentryid";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_scoretask", selectFields, qFilter.toArray());
		// 项目id_标段id_采购清单id_供应商id_指标类型id_分录id
		if (rows.size() > 0) {
			context.setScoreTaskSet(rows.stream().map(
					e -> e.getString("project.id") + '_' + e.getString("package.id") + '_'
							+ e.getString("purlist.id") + '_' + e.getString("supplier.id") + '_' + e.getString("indextype.id")  + '_' + e.getString("srcentryid"))
					.collect(Collectors.toSet()));
		}
		return;
	}
	
	
	public void getPreviousScoreMap(SrcScoreTaskContext context) {
		// 标段、评委、供应商、标准 得分排序 最前面的需要
		QFilter qfilter = new QFilter("project", "=", context.getProjectId());
		String selectFields = DynamicObjectUtil.getSelectfields("src_scoreanalyse", false);
		// groupingBy keeps the order of this sort, so value.get(0) below is the first row for each
		// key. Within rows that share package, list, supplier, index, scorer and agent, that first
		// row has the latest bill date.
		String orderBy = "billid.package.id, billid.purlist.id,billid.supplier.id,entryid.index.id,scorer.id,agent.id,billid.billdate desc";
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoreanalyse", selectFields, qfilter.toArray(), orderBy);
			            
		// With no score-analysis rows, the context's score map is left as it was.
		if (rows.length == 0) {
			return;
		} else {
			// Rows with scorer id 0 are dropped. Keys follow package_list_supplier_index_scorer;
			// for example 10, 20, 30, 40 and 50 give "10_20_30_40_50".
			Map<String, DynamicObject> scorerMap = Arrays.asList(rows).stream()
					.filter(e -> e.getLong("scorer.id") > 0)
					.collect(Collectors.groupingBy(
							e -> PdsCommonUtils.buildString(e.getLong("billid.package.id"), "_",
									e.getLong("billid.purlist.id"), "_", e.getLong("billid.supplier.id"),
									"_", e.getLong("entryid.index.id"), "_",
									e.getLong("scorer.id")),
							Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			Map<String, DynamicObject> agentMap = Arrays.asList(rows).stream()
					.filter(e -> e.getLong("agent.id") > 0)
					.collect(Collectors.groupingBy(e -> PdsCommonUtils
							.buildString(e.getLong("billid.package.id"),
									"_", e.getLong("billid.purlist.id"),
									"_", e.getLong("billid.supplier.id"),
									"_", e.getLong("entryid.index.id"),
									"_", e.getLong("agent.id")),
							Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
			// Both maps use the same five-part key shape. An agent entry whose id equals a scorer
			// id for the same package, list, supplier and index therefore replaces that scorer's
			// entry.
			scorerMap.putAll(agentMap);
			context.setScoreMap(scorerMap);
		}

	}
}
