/*
 * Issues scoring tasks for a sourcing project. It reads the bid-evaluation setting into a
 * SrcScoreTaskContext and builds one src_scoretask bill per supplier, purchase list, index type
 * and setting. It adds index rows, each with scorer sub-rows, to every bill, then saves the bills
 * and marks the suppliers as pushed. Each step runs through executeStep against the same context,
 * so steps pass data only through that context. getConfigParam and getBaseTypeMap must run before
 * createScoreTaskBill, whose business-type checks and supplier list they supply.
 */
package kd.scm.src.common.score.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 评分任务下达的门面：按环节执行下达插件（每个环节以其类名注册），并准备、保存评分任务数据
 */
public class SrcScoreTaskFacade {

	/**
	 * 执行一个下达环节：取该环节类名注册的插件，没有注册时执行该环节本身
	 */
	private static void executeStep(Class<? extends ISrcScoreTaskPush> step, SrcScoreTaskContext context) {
		// Every returned handler runs in list order on the one shared context. An empty list makes
		// the step do nothing.
		List<ISrcScoreTaskPush> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(step.getSimpleName(), step.getName());
		for (ISrcScoreTaskPush handler : handlers) {
			handler.process(context);
		}
	}

	/**
	 * 上下文初始化
	 */
	public static void initContext(SrcScoreTaskContext context) {
		executeStep(SrcScoreTaskInitContext.class, context);
	}

	/**
	 * 下达入口：按标段及评标设置下达
	 */
	public static void pushScoreTask(SrcScoreTaskContext context) {
		executeStep(SrcScoreTaskPushHandle.class, context);
	}

	/**
	 * 评标设置数据校验：取评分标准、评分维度、权重、评委及待下达的供应商，缺少必录数据时当前标段不下达
	 */
	public static void getConfigParam(SrcScoreTaskContext context) {
		DynamicObject configObj = context.getConfigObj();
		DynamicObject schemeObj = configObj.getDynamicObject("scheme");
		// A missing scheme or an empty scorer list stops here with packageSucced false and a
		// message. The scheme, weight, scorers and suppliers on the context are then left unset.
		if (null == schemeObj) {
			context.setPackageSucced(false);
			context.setMessage(ResManager.loadKDString("评标设置中没有设置评分标准。", "SrcScoreTaskFacade_0", "scm-src-common", new Object[0]));
			return;
		}
		DynamicObjectCollection scorerRows = configObj.getDynamicObjectCollection("scorer");
		if (scorerRows.size() == 0) {
			context.setPackageSucced(false);
			context.setMessage(ResManager.loadKDString("评标设置中没有设置评委。", "SrcScoreTaskFacade_1", "scm-src-common", new Object[0]));
			return;
		}
		context.setSchemeObj(schemeObj);
		context.setSchemeId(SrmCommonUtil.getPkValue(schemeObj));
		context.setSchemeIndexs(schemeObj.getDynamicObjectCollection("entryentity"));
		context.setIndextypeId(configObj.getLong("indextype.id"));
		context.setWeight(configObj.getBigDecimal("weight"));
		context.setScorerRows(scorerRows);
		context.setTenderSuppliers(getTenderSuppliers(context));
	}

	/**
	 * 待下达的投标供应商：参投、未废标的供应商，指定标段时只取该标段
	 */
	private static DynamicObject[] getTenderSuppliers(SrcScoreTaskContext context) {
		QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
		// A package id of 0 or less loads the project's suppliers across every package.
		if (context.getPackageId() > 0) {
			qfilter.and("package", "=", context.getPackageId());
		}
		SrcBidOpenFacade.addSupplierOpenFilter(qfilter, true);
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
		return BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, qfilter.toArray());
	}

	/**
	 * 按供应商生成评分任务单及其评分指标、评委分录；已下达过的任务（同项目、标段、采购清单、供应商、评分维度、评标设置）不再生成
	 */
	public static void createScoreTaskBill(SrcScoreTaskContext context) {
		if (context.isBizScore() && isBizIndexType(context)) {
			// 商务评分按汇总方式生成商务评分指标
			executeStep(SrcScoreTaskCreateSchemeIndex.class, context);
		}
		for (DynamicObject tenderSupplier : context.getTenderSuppliers()) {
			// Manage type "2" places every supplier under the context's package; otherwise each
			// supplier keeps its own package.
			long packageId = "2".equals(context.getManageType()) ? context.getPackageId() : tenderSupplier.getLong("package.id");
			long supplierId = tenderSupplier.getLong("supplier.id");
			for (long purlistId : getPurlistIds(context, packageId, supplierId)) {
				// Example: project 10, package 20, purchase list 0, supplier 30, index type 40 and
				// setting 50 give the key "10_20_0_30_40_50". Set.add returns false for a key that
				// is already present, so that task is never built twice.
				String key = PdsCommonUtils.buildString(context.getProjectId(), "_", packageId, "_", purlistId, "_", supplierId, "_",
						context.getIndextypeId(), "_", context.getConfigObj().getPkValue());
				if (!context.getScoreTaskSet().add(key)) {
					continue;
				}
				// The supplier and purchase list are set before the bill step, which reads them.
				// The bill that step leaves in scoreTaskObj is the one createIndexEntry fills and
				// the one collected for saving.
				context.setTenderSupplier(tenderSupplier);
				context.setPurlistId(purlistId);
				executeStep(SrcScoreTaskCreateTaskBillObj.class, context);
				createIndexEntry(context);
				context.getScoreTaskObjs().add(context.getScoreTaskObj());
				context.getAllTenderSuppliers().add(tenderSupplier);
			}
		}
	}

	/**
	 * 评分任务的评分指标分录：评分标准中当前评分维度的指标，每个指标下生成评委分录
	 */
	private static void createIndexEntry(SrcScoreTaskContext context) {
		DynamicObjectCollection indexRows = context.getScoreTaskObj().getDynamicObjectCollection("entryentity");
		// The scorer entry type and a starting sequence of 1 are set once per task bill, before
		// any index row, for the scorer sub-entry step to use.
		context.setScorerType((EntryType) indexRows.getDynamicObjectType().getEntryType("subentryentity"));
		context.setScorerSeq(1);
		for (DynamicObject schemeIndex : context.getSchemeIndexs()) {
			long indextypeId = schemeIndex.getLong("indextype.id");
			// A scheme index with index type 0 goes into every task. One with a type goes only
			// into tasks of that same type.
			if (indextypeId > 0 && indextypeId != context.getIndextypeId()) {
				continue;
			}
			DynamicObject indexRow = indexRows.addNew();
			indexRow.set("index", schemeIndex.getString("index"));
			indexRow.set("srcindexid", schemeIndex.getPkValue());
			indexRow.set("score", schemeIndex.getBigDecimal("score"));
			indexRow.set("weight", context.getWeight());
			// The current scheme index, its new row, its full score and that row's scorer
			// collection are left on the context for the scorer sub-entry step.
			context.setSchemeIndex(schemeIndex);
			context.setIndexEntryObj(indexRow);
			context.setScore(schemeIndex.getBigDecimal("score"));
			context.setScorerObjs(indexRow.getDynamicObjectCollection("subentryentity"));
			executeStep(SrcScoreTaskCreateScorerSubEntry.class, context);
		}
	}

	private static boolean isBizIndexType(SrcScoreTaskContext context) {
		// Returns true only when getBaseTypeMap has cached the setting's index type and its
		// basetype is "2". An uncached type counts as not business.
		DynamicObject indexType = context.getBaseTypeMap().get(context.getIndextypeId());
		return null != indexType && "2".equals(indexType.getString("basetype"));
	}

	/**
	 * 按采购清单下达时，取该供应商在该标段入围的采购清单；否则只下达一张不分采购清单的任务
	 */
	private static List<Long> getPurlistIds(SrcScoreTaskContext context, long packageId, long supplierId) {
		List<Long> purlistIds = new ArrayList<>();
		boolean isBiz = isBizIndexType(context);
		// Business types follow the business purchase-list flag, and all other types follow the
		// technical flag.
		if ((isBiz && context.isPushBizByPurlist()) || (!isBiz && context.isPushTecByPurlist())) {
			// Keys read supplier_package_purlist. For supplier 30 and package 20 the prefix is
			// "30_20_", so "30_20_7" yields 7, and the trailing underscore keeps "30_201_7" from
			// matching.
			String prefix = PdsCommonUtils.buildString(supplierId, "_", packageId, "_");
			for (String key : context.getPurlistIdSet()) {
				if (key.startsWith(prefix)) {
					purlistIds.add(Long.valueOf(key.substring(prefix.length())));
				}
			}
		} else {
			// A single 0 gives the supplier one task that is not split by purchase list.
			purlistIds.add(0L);
		}
		return purlistIds;
	}

	/**
	 * 保存评分任务、评分汇总、评标设置状态，并把已下达的投标供应商标记为已推送
	 */
	public static void saveScoreTask(SrcScoreTaskContext context) {
		PdsCommonUtils.saveDynamicObjects(context.getAllScoreTaskObjs());
		PdsCommonUtils.saveDynamicObjects(context.getAllTecSumObjs());
		if (null != context.getConfigObjs()) {
			PdsCommonUtils.saveDynamicObjects(context.getConfigObjs());
		}
		List<DynamicObject> tenderSuppliers = context.getAllTenderSuppliers();
		for (DynamicObject tenderSupplier : tenderSuppliers) {
			// Setting isbidpush to "1" takes these suppliers out of isExistsUnPushSupplier, which
			// looks only for "0".
			tenderSupplier.set("isbidpush", "1");
		}
		PdsCommonUtils.saveDynamicObjects(tenderSuppliers);
	}

	/**
	 * 自动计分：按项目对有评分规则的指标自动评分
	 */
	public static void autoScoreHandle(SrcScoreTaskContext context) {
		SrcScoreContext scoreContext = new SrcScoreContext();
		// A new score context carries only the project id into the project-wide auto scoring.
		scoreContext.setProjectId(context.getProjectId());
		SrcScoreFacade.autoScoreForProject(scoreContext);
	}

	/**
	 * 计分人任务状态更新：评委加入项目参与人并更新我的任务的评分状态
	 */
	public static void updateScorerTaskStatus(SrcScoreTaskContext context) {
		executeStep(SrcScoreTaskCreateMyTaskByScorer.class, context);
	}

	/**
	 * 缓存评标设置中的评分维度，键：评分维度ID
	 */
	public static void getBaseTypeMap(SrcScoreTaskContext context) {
		if (null == context.getConfigObjs()) {
			return;
		}
		Map<Long, DynamicObject> baseTypeMap = context.getBaseTypeMap();
		for (DynamicObject configObj : context.getConfigObjs()) {
			DynamicObject indexType = configObj.getDynamicObject("indextype");
			if (null != indexType) {
				// Entries are keyed by the index type's primary key. A setting without an index
				// type adds nothing.
				baseTypeMap.put(SrmCommonUtil.getPkValue(indexType), indexType);
			}
		}
	}

	/**
	 * 专家评审时，已下达的评审任务也计入已下达集合（键与评分任务相同）
	 */
	public static void getHasPushScoreTaskSet(SrcScoreTaskContext context) {
		if (!context.isExpertEvaluate()) {
			return;
		}
		QFilter qfilter = new QFilter("project", "=", context.getProjectId());
		qfilter.and("bizstatus", "!=", "E");
		String selectFields = "project.id,package.id,purlist.id,supplier.id,indextype.id,srcentryid";
		// The existing keys are copied into a new set that then replaces the context's set, so
		// keys added earlier are kept.
		Set<String> scoreTaskSet = new HashSet<>(context.getScoreTaskSet());
		// Keys are built from the task's string fields as
		// project_package_purlist_supplier_indextype_srcentryid.
		for (DynamicObject row : QueryServiceHelper.query("src_evaluatetask", selectFields, qfilter.toArray())) {
			scoreTaskSet.add(row.getString("project.id") + '_' + row.getString("package.id") + '_' + row.getString("purlist.id")
					+ '_' + row.getString("supplier.id") + '_' + row.getString("indextype.id") + '_' + row.getString("srcentryid"));
		}
		context.setScoreTaskSet(scoreTaskSet);
	}

	/**
	 * 是否存在未下达评标任务的投标供应商
	 */
	public static boolean isExistsUnPushSupplier(DynamicObject billObj) {
		QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
		SrcBidOpenFacade.addSupplierOpenFilter(qfilter, true);
		qfilter.and("isbidpush", "=", "0");
		// True when any tender supplier of the bill that passes the open filter still has
		// isbidpush "0".
		return QueryServiceHelper.exists("src_bidopensupplier", qfilter.toArray());
	}
}
