/*
 * Turns selected source bills into sourcing projects and their purchase lists through BOTP push
 * conversion, then adjusts, saves and reports on the results. A shared SrcBotpContext carries
 * everything: source and target entity names, conversion rules, push arguments, the pushed target
 * objects, a success flag and an accumulated message. A push is expected to build arguments
 * (projectPushArgs or purlistPushArgs), run doConvertService, post-process with updateProject or
 * updatePurlist, and then saveTargetObjs. createProject wraps the project step and the follow-on
 * purchase-list steps in one transaction and turns the context into a result map. The remaining
 * public helpers resolve suppliers, amounts, templates and default values for those steps.
 */
package kd.scm.src.common.srcbotp;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.src.common.util.SrcProjectUtil;

public class SrcBotpUtils {

	/**
	 * 获得contextInstance
	 *
	 * @return SrcBotpContext
	 */
	public static SrcBotpContext getContextInstance() {
		// Resolves the context through the extension-plugin factory under the class's simple and
		// full names, so a registered extension can supply its own context subclass.
		return (SrcBotpContext) ExtPluginFactory.getInstance().getExtPluginInstance(SrcBotpContext.class.getSimpleName(),
				SrcBotpContext.class.getName());
	}

	/**
	 * 生成项目
	 *
	 * @param context SrcBotpContext
	 */
	public static void createProject(SrcBotpContext context) {
		// A registered IProjectBotp extension takes priority; the standard implementation is used
		// only when the factory returns null.
		IProjectBotp botpInstance = (IProjectBotp) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IProjectBotp.class.getSimpleName());
		if (null == botpInstance) {
			botpInstance = new SrcProjectBotpStand();
		}
		// Project generation and purchase-list generation share one required transaction, so a
		// failure in either rolls back both.
		try (TXHandle h = TX.required()) {
			try {
				botpInstance.execute(context);
				if (context.isSucced()) {
					createPurlist(context);
				}
			} catch (Exception e) {
				// Any exception marks the transaction for rollback and is rethrown as a business
				// exception carrying the full stack trace text.
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}

		// Runs after the transaction block has closed, so the after-transaction extension handlers
		// see committed projects.
		if (context.isSucced()) {
			afterPushHandle(context);
		}

		// Appends the joined bill numbers of the generated projects to whatever messages earlier
		// steps collected; a null bill number is ignored by buildeMessage.
		buildeMessage(context, getBillNo(context));
		// The result map carries up to four keys: sceneIds (only on success), title, message and
		// succed as the text "true" or "false".
		Map<String, String> resultMap = new HashMap<>(3);
		if (context.isSucced()) {
			try {
				// Keyed by scene id ("0" for no scene); the bill numbers of projects sharing a key
				// are joined with commas.
				resultMap.put("sceneIds", JSONUtils.toString(getSceneMap(context.getTargetObjs())));
			} catch (IOException e) {
				// A serialisation failure is only logged, so the result map simply has no sceneIds
				// entry while the push still counts as successful.
				BizLog.log(ResManager.loadKDString("json解析错误。", "SrcBotpUtils_0", "scm-src-common", new Object[0]));
			}
			resultMap.put("title",
					ResManager.loadKDString("下推成功，单号见详情。", "SrcBotpUtils_1", "scm-src-common", new Object[0]));
		} else {
			resultMap.put("title",
					ResManager.loadKDString("下推失败，原因见详情。", "SrcBotpUtils_2", "scm-src-common", new Object[0]));
		}
		resultMap.put("message", context.getMessage());
		resultMap.put("succed", String.valueOf(context.isSucced()));
		context.setResultMap(resultMap);
	}

	private static void afterPushHandle(SrcBotpContext context) {
		// One plugin context is reused for every project; the entity id and project are
		// overwritten before each handler call.
		ExtPluginContext extContext = new ExtPluginContext();
		for (DynamicObject projectObj : context.getTargetObjs()) {
			extContext.setEntityId(context.getSourceBill());
			extContext.setProjectObj(projectObj);
			ExtPluginFactory.executeExtplugin("ISrcProjectBotpExtHandler_afterTX", extContext,
					true);
		}

	}

	private static Map<String, String> getSceneMap(final List<DynamicObject> targetObjs) {
		// Duplicate keys are merged rather than rejected: two projects whose scene pk is 5 with
		// bill numbers A and B give the entry "5" -> "A,B".
		return targetObjs.stream().collect(Collectors.toMap(t -> Optional.ofNullable(t.getDynamicObject("scene"))
				.map(DynamicObject::getPkValue).map(Object::toString).orElse("0"), t -> t.getString("billno"),
				(a, b) -> a + "," + b));
	}

	/**
	 * 生成采购清单
	 *
	 * @param context SrcBotpContext
	 */
	public static void createPurlist(SrcBotpContext context) {
		// As with projects, a registered IPurlistBotp extension wins and the standard
		// implementation is the fallback.
		IPurlistBotp botpInstance = (IPurlistBotp) ExtPluginFactory.getInstance()
				.getExtPluginInstance(IPurlistBotp.class.getSimpleName());
		if (null == botpInstance) {
			botpInstance = new SrcPurlistBotpStand();
		}

		List<DynamicObject> targetObjs = context.getTargetObjs();
		// With no generated projects a message is added and nothing else happens; the success flag
		// is left unchanged.
		if ((targetObjs == null || targetObjs.size() == 0)) {
			buildeMessage(context, ResManager.loadKDString("没有下推生成寻源项目，无法创建对应的采购清单。", "SrcBotpUtils_3",
					"scm-src-common", new Object[0]));
			return;
		}

		for (DynamicObject targetObj : targetObjs) {
			// Only projects whose source has the sceneitem flag set get purchase lists; the others
			// are skipped silently.
			if (!targetObj.getBoolean("source.sceneitem")) {
				continue;
			}
			// One purchase list is produced per entity key, so a project with several template
			// keys gets several purchase lists.
			List<String> entityKeys = getEntityKeys(context, targetObj);
			for (String entityKey : entityKeys) {
				createPurlistComponent(context, targetObj, entityKey, botpInstance);
			}
		}
	}

	private static void createPurlistComponent(SrcBotpContext context,
									DynamicObject projectObj, String entityKey, IPurlistBotp botpInstance) {
		// Each purchase list runs in its own context so its rules, push arguments and targets
		// never mix with the project push state in the parent context.
		SrcBotpContext purlistContext = getContextInstance();
		purlistContext.setSourceBill(context.getPurlistSourceBill());
		purlistContext.setTargetBill(context.getPurlistTargetBill());
		// When no parent entity key was set, the project's target entity name stands in as the
		// purchase list's parent key.
		purlistContext.setPentitykey(context.getPentitykey() == null ? context.getTargetBill() : context.getPentitykey());
		purlistContext.setEntitykeys(Collections.singletonList(entityKey));
		purlistContext.setBySceneItem(context.isBySceneItem());
		purlistContext.setSourceObjs(Collections.singletonList(projectObj));
		purlistContext.setEntryStatus(context.getEntryStatus());
		botpInstance.execute(purlistContext);
		// Only the child context's message flows back to the parent; its success flag and target
		// objects are not copied.
		buildeMessage(context, purlistContext.getMessage());
	}

	/**
	 * 公共参数设置
	 *
	 * @param context SrcBotpContext
	 */
	public static void commonPushArgs(SrcBotpContext context) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(context.getSourceBill());
		pushArgs.setTargetEntityNumber(context.getTargetBill());
		pushArgs.setBuildConvReport(true);
		// Loads rules into the context only if none are present yet; the first rule's id is then
		// used for the push.
		getConvertRule(context);
		pushArgs.setRuleId(context.getRules() == null ? null : context.getRules().get(0).getId());
		context.setPushArgs(pushArgs);
	}

	/**
	 * 推送项目
	 *
	 * @param context SrcBotpContext
	 */
	public static void projectPushArgs(SrcBotpContext context) {
		commonPushArgs(context);
		PushArgs pushArgs = context.getPushArgs();
		List<DynamicObject> sourceObjs = context.getSourceObjs();
		// Every source object becomes one selected row identified by its primary key, so the push
		// converts whole bills.
		List<ListSelectedRow> selectedRowList = new ArrayList<>(sourceObjs.size());
		for (DynamicObject sourceObj : sourceObjs) {
			ListSelectedRow row = new ListSelectedRow(1);
			row.setPrimaryKeyValue(sourceObj.getPkValue());
			selectedRowList.add(row);
		}
		pushArgs.setSelectedRows(selectedRowList);
		context.setPushArgs(pushArgs);
	}

	/**
	 * 推送采购清单
	 *
	 * @param context SrcBotpContext
	 */
	public static void purlistPushArgs(SrcBotpContext context) {
		commonPushArgs(context);
		PushArgs pushArgs = context.getPushArgs();
		// Only the first source object is read; purchase-list pushes are built for a single
		// project at a time.
		String projectName = context.getSourceObjs().get(0).getString("billno");
		DynamicObject soureObj = context.getSourceObjs().get(0).getDynamicObject("source");
		// Each early return leaves the push arguments without selected rows and records the reason
		// in the context message.
		if (soureObj == null) {
			buildeMessage(context, String.format(
					ResManager.loadKDString("%1$s的项目 为空，请在BOTP配置字段映射关系。", "SrcBotpUtils_10", "scm-src-common", new Object[0]),
					projectName));
			return;
		}

		DynamicObject sceneObj = context.getSourceObjs().get(0).getDynamicObject("scene");
		if (sceneObj == null) {
			buildeMessage(context, String.format(
					ResManager.loadKDString("%1$s的寻源场景 为空，请在BOTP配置字段映射关系。", "SrcBotpUtils_11", "scm-src-common", new Object[0]),
					projectName));
			return;
		}
		DynamicObjectCollection rows = null;
		// By scene item, the subject rows come from the scene's decision items and the
		// multi-basedata id is aliased to id; otherwise they are the demand rows linked to the
		// project's source.
		if (context.isBySceneItem()) {
			long sceneId = SrmCommonUtil.getPkValue(sceneObj);
			QFilter qFilter = new QFilter("entryid", "=", sceneId);
			rows = QueryServiceHelper.query("src_decisionitem", "fbasedataid id", qFilter.toArray());
		} else {
			long sourceId = SrmCommonUtil.getPkValue(soureObj);
			QFilter qFilter = new QFilter("source", "=", sourceId);
			rows = QueryServiceHelper.query("src_demandf7two", "id", qFilter.toArray());
		}

		if (rows == null || rows.size() == 0) {
			buildeMessage(context, String.format(ResManager.loadKDString("%1$s没有符合条件的标的信息，无法创建采购清单。",
					"SrcBotpUtils_12", "scm-src-common", new Object[0]), projectName));
			return;
		}

		// The ids are queried again against the actual source entity, so ids that do not exist
		// there drop out and duplicates collapse.
		Set<Long> entryIdSet = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		rows = QueryServiceHelper.query(context.getSourceBill(), "id",
				new QFilter[] { new QFilter("id", "in", entryIdSet) });
		List<ListSelectedRow> selectedRowList = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			ListSelectedRow selectedRow = new ListSelectedRow(1);
			selectedRow.setPrimaryKeyValue(row.getLong("id"));
			selectedRowList.add(selectedRow);
		}
		pushArgs.setSelectedRows(selectedRowList);
		context.setPushArgs(pushArgs);
	}

	/**
	 * 下推
	 *
	 * @param context SrcBotpContext
	 */
	public static void doConvertService(SrcBotpContext context) {
		// The push result is loaded into target objects in memory; the conversion result's own
		// rule decides whether anything is saved here.
		ConvertOperationResult result = ConvertServiceHelper.push(context.getPushArgs());
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(context.getTargetBill());
		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		if (result.isSuccess()) {
			List<DynamicObject> targetObjs = result.loadTargetDataObjects(refDataProvider, mainType);
			String sourceType = context.getSourceType();
			// When a source type is set, only targets whose sourcetype number equals it are kept;
			// a target with no sourcetype is dropped.
			if (StringUtils.isNotEmpty(sourceType)) {
				targetObjs = targetObjs.stream().filter(obj -> {
					DynamicObject sourceObj = obj.getDynamicObject("sourcetype");
					if (Objects.nonNull(sourceObj)
							&& Objects.equals(sourceObj.getString("number"), sourceType)) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());
			}
			// An empty list after filtering adds a message and returns without replacing the
			// context's target objects or clearing the success flag.
			if (CollectionUtils.isEmpty(targetObjs)) {
				buildeMessage(context,
						ResManager.loadKDString("不符合条件： 本寻源方式已生成相应的项目启动单，请勿重复操作。 ",
								"SrcBotpUtils_15", "scm-src-common", new Object[0]));
				return;
			}
			context.setTargetObjs(targetObjs);
		} else {
			context.setSucced(false);
			// The failure text comes from the result's general message when there are no bill
			// reports, otherwise from the first bill report only.
			if (CollectionUtils.isEmpty(result.getBillReports())) {
				buildeMessage(context, result.getMessage());
			} else {
				buildeMessage(context, result.getBillReports().get(0).getFailMessage());
			}
		}
	}

	/**
	 * Fields never copied from a pushed object onto the new project, so the project keeps its own
	 * creator, times, number, dates, statuses and tiered type.
	 */
	protected static final String[] SET_VALUES = {"creator", "createtime", "billno", "billdate", "billstatus",
			"bizstatus", "tieredtype"};

	/**
	 * Set form of SET_VALUES for constant-time lookups while copying properties.
	 */
	protected static final Set<String> EXCLUDED_SET = new HashSet<>(Arrays.asList(SET_VALUES));

	/**
	 * 下推后，更新目标单属性
	 *
	 * @param context SrcBotpContext
	 */
	public static void updateProject(SrcBotpContext context) {
		// Nothing to do when the push produced no targets; the context stays as it was.
		List<DynamicObject> targetObjs = context.getTargetObjs();
		if (null == targetObjs || targetObjs.size() == 0) {
			return;
		}

		List<DynamicObject> projectObjs = new ArrayList<>(targetObjs.size());

		// Entry keys come from the target entity's metadata once and are reused for every project.
		List<String> entryKeys = PdsMetadataUtil.getEntryKey(context.getTargetBill());
		for (DynamicObject targetObj : targetObjs) {
			// A fresh project bill is created per pushed object, keyed by its source type number
			// and srctype id, and then loaded so the pushed values can be copied onto it.
			long projectId = SrcProjectUtil.createNewBillId(context.getTargetBill(),
					targetObj.getString("sourcetype.number"), targetObj.getLong("srctype.id"), false);
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, context.getTargetBill());
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(targetObj);
			for (String property : properties) {
				if (EXCLUDED_SET.contains(property)) {
					continue;
				}
				// Every remaining property, including base-data references, is set directly on the
				// loaded project.
				projectObj.set(property, targetObj.get(property));
			}
			setEntryProperties(entryKeys, targetObj, projectObj);

			// 设置供应商
			setPriceConfirmSupplier(projectObj);
			// 设置项目寻源量：
			setDemandAndSceneAmount(projectObj, targetObj);

			// 设置项目业务类型默认值
			SrcProjectUtil.setBizTypeDefaultValue(projectObj, targetObj.getDynamicObject("biztype"));

			// 初始化单据默认值
			SrcProjectUtil.initProjectById(projectObj);
			// 下推后事务处理
			ExtPluginContext extContext = new ExtPluginContext();
			// The project is loaded again by id before the extension handlers run, and this loaded
			// instance is what gets collected into the result list.
			projectObj = BusinessDataServiceHelper.loadSingle(projectId, context.getTargetBill());
			extContext.setEntityId(context.getSourceBill());
			extContext.setProjectObj(projectObj);
			ExtPluginFactory.getInstance();
			ExtPluginFactory.executeExtplugin(ISrcProjectBotpExtHandler.class.getSimpleName(), extContext, true);
			projectObjs.add(projectObj);
		}
		// The context's targets become these project objects in place of the pushed ones, so
		// saveTargetObjs saves them.
		context.setTargetObjs(projectObjs);
	}

	private static void setEntryProperties(List<String> entryKeys, DynamicObject targetObj, DynamicObject projectObj) {
		for (String entryKey : entryKeys) {
			DynamicObjectCollection cols = targetObj.getDynamicObjectCollection(entryKey);
			// An empty or absent entry on the pushed object is skipped, which leaves the project's
			// own rows for that entry untouched.
			if (CollectionUtils.isEmpty(cols)) {
				continue;
			}
			projectObj.set(entryKey, cols);
		}
	}

	/**
	 * 下推后，更新目标单属性
	 *
	 * @param context SrcBotpContext
	 */
	public static void updatePurlist(SrcBotpContext context) {
		List<DynamicObject> targetObjs = context.getTargetObjs();
		if (null == targetObjs || targetObjs.size() == 0) {
			return;
		}

		// The project is the first source object; with no source objects it is null and
		// getSceneSupplierObj then returns null.
		DynamicObject projectObj = (null == context.getSourceObjs() || context.getSourceObjs().size() == 0) ? null
				: context.getSourceObjs().get(0);
		// A scene supplier is applied only for direct purchase, online purchase, price entry and
		// internal sale scenes.
		DynamicObject supplierObj = getSceneSupplierObj(projectObj, SourceTypeEnums.getIds(
				SourceTypeEnums.DIRECT_PUR.getId(), SourceTypeEnums.NET_PUR.getId(),
				SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId()));

		String entityKey = context.getEntitykeys().size() > 0 ? context.getEntitykeys().get(0) : "";
		String pentityKey = context.getPentitykey();
		// A direct purchase list template is treated as belonging to a direct purchase parent,
		// which switches on the winning result and full allocation in setPurlistSupplier.
		if ("src_list_direct".equals(entityKey)) {
			pentityKey = "src_directpur";
		}

		List<DynamicObject> purlistObjs = new ArrayList<>(targetObjs.size());

		// Requires at least one source object; its primary key becomes the parent id stored on
		// every purchase list and row.
		long parentId = SrmCommonUtil.getPkValue(context.getSourceObjs().get(0));
		for (DynamicObject targetObj : targetObjs) {
			targetObj.set("parentid", PdsCommonUtils.object2String(parentId, ""));
			targetObj.set("pentitykey", context.getPentitykey());
			targetObj.set("entitykey", context.getEntitykeys().get(0));
			DynamicObjectCollection rows = targetObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : rows) {
				DynamicObject materialObj = row.getDynamicObject("bidmaterial");
				if (Objects.nonNull(materialObj)) {
					row.set("purlistentry_fj", PdsCommonUtils.cloneAttachment(materialObj, "purlistentry_fj"));
				}
				row.set("entrystatus", context.getEntryStatus());
				// Each row gets a primary key before purlist_id is read, so purlist_id equals the
				// row's own new key.
				PdsCommonUtils.setPrimaryKey(row);
				row.set("purlist_id", row.getPkValue());
				row.set("project_id", parentId);
				// The row sequence is taken from the source entry sequence so rows keep the order
				// of the source bill.
				row.set("seq", row.getInt("srcentryseq"));
				setPurlistSupplier(pentityKey, supplierObj, row);
			}
			purlistObjs.add(targetObj);
		}
		context.setTargetObjs(purlistObjs);
	}

	/**
	 * 保存目标对象
	 *
	 * @param context SrcBotpContext
	 */
	public static void saveTargetObjs(SrcBotpContext context) {
		List<DynamicObject> targetObjs = context.getTargetObjs();
		// Saving happens only for a non-empty list, and only then is the context marked
		// successful; an empty list leaves the flag as it was.
		if (targetObjs != null && targetObjs.size() > 0) {
			SaveServiceHelper.save(targetObjs.toArray(new DynamicObject[targetObjs.size()]));
			context.setSucced(true);
		}
	}

	/**
	 * 获得转换规则
	 *
	 * @param context SrcBotpContext
	 */
	public static void getConvertRule(SrcBotpContext context) {
		// Rules already present in the context are kept; loading happens only when the list is
		// null or empty.
		if (context.getRules() == null || context.getRules().size() == 0) {
			List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(context.getSourceBill(),
					context.getTargetBill());
			if (rules != null && rules.size() > 0) {
				context.setRules(rules);
			} else {
				// With no rule configured only a message is added, which leaves the rules null for
				// the caller.
				buildeMessage(context, ResManager.loadKDString("没有配置BOTP转换规则，请先配置。", "SrcBotpUtils_8",
						"scm-src-common", new Object[0]));
			}
		}
	}

	private static String getBillNo(SrcBotpContext context) {
		// Returns null when there are no targets; buildeMessage then ignores it.
		if (CollectionUtils.isEmpty(context.getTargetObjs())) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (DynamicObject projectObj : context.getTargetObjs()) {
			sb.append(projectObj.get("billno"));
			sb.append(',');
		}
		// Every number is followed by a comma and the last comma is cut off: "P1" and "P2" give
		// "P1,P2,", then "P1,P2". A single empty number gives ",", cut to "", which yields the
		// empty-number message.
		int index = sb.toString().lastIndexOf(',');
		String billNo = sb.substring(0, index);
		if (billNo.length() <= 0) {
			return ResManager.loadKDString("目标单据编号为空。", "SrcBotpUtils_9", "scm-src-common", new Object[0]);
		} else {
			return billNo;
		}
	}

	/**
	 * 构造 提示信息
	 *
	 * @param context SrcBotpContext
	 * @param message String
	 */
	public static void buildeMessage(SrcBotpContext context, String message) {
		// Null or blank messages are ignored so they never add empty separators.
		if (message == null || message.trim().length() == 0) {
			return;
		}
		if (context.getMessage() == null || context.getMessage().trim().length() == 0) {
			context.setMessage(message);
		} else {
			// Messages accumulate in call order, separated by a semicolon and a line break.
			context.setMessage(context.getMessage() + ";\n" + message);
		}
	}

	private static List<String> getEntityKeys(SrcBotpContext context, DynamicObject projectObj) {
		List<String> entityKeys;
		// By scene item, the keys are looked up with the scene's primary key as a string, matching
		// the keys built by getPurListTpl4Scene.
		if (context.isBySceneItem()) {
			String sceneId = String.valueOf(SrmCommonUtil.getPkValue(projectObj.getDynamicObject("scene")));
			entityKeys = (context.getSceneEntitykeys() == null) ? null
					: context.getSceneEntitykeys().get(sceneId);
		} else {
			entityKeys = context.getEntitykeys();
		}
		if (entityKeys == null) {
			entityKeys = new ArrayList<>(1);
		}
		// With no keys found the standard purchase list template is used, so every eligible
		// project gets at least one purchase list.
		if (entityKeys.size() == 0) {
			entityKeys.add("src_purlist_stand");
		}
		return entityKeys;
	}


	/**
	 * 获取场景默认清单模版属性
	 *
	 * @param sourceObjs List<DynamicObject>
	 * @return Map
	 */
	public static Map<String, List<String>> getPurListTpl4Scene(List<DynamicObject> sourceObjs) {
		Map<String, List<String>> params = new HashMap<>(16);
		for (DynamicObject sourceObj : sourceObjs) {
			// Each source object is reloaded in full from its own entity so the scene entries and
			// their template base data are available.
			DynamicObject demandObj = BusinessDataServiceHelper.loadSingle(sourceObj.getPkValue(),
					sourceObj.getDataEntityType().getName());

			DynamicObjectCollection sceneEntries = demandObj.getDynamicObjectCollection("entry");
			for (DynamicObject sceneEntry : sceneEntries) {
				DynamicObjectCollection purListTpl = sceneEntry.getDynamicObjectCollection("purlisttpl");
				if (CollectionUtils.isEmpty(purListTpl)) {
					continue;
				}
				// Keeps each distinct template business-object number in first-seen order; an
				// entry with no templates adds no map key at all.
				List<String> purListTpls = 	purListTpl.stream().map( row -> row.getString(
						"fbasedataid.bizobject.number")).distinct().collect(Collectors.toList());
				// Keyed by the scene entry's primary key as a string; a later entry with the same
				// key replaces the earlier list.
				params.put(sceneEntry.getPkValue().toString(), purListTpls);
			}
		}
		return params;
	}

	/**
	 * 根据场景的寻源方式，获取供应商
	 *
	 * @param projectObj projectObj
	 * @param sourceTypeSet id set of source type
	 * @return supplier object
	 */
	public static DynamicObject getSceneSupplierObj(DynamicObject projectObj, Set<Long> sourceTypeSet) {
		if (null == projectObj) {
			return null;
		}
		DynamicObject sceneObj = projectObj.getDynamicObject("scene");
		if (null == sceneObj) {
			return null;
		}
		// The scene supplier counts only when the scene's purchase type id is one of the given
		// source type ids.
		if (!sourceTypeSet.contains(sceneObj.getLong("purtype.id"))) {
			return null;
		}

		DynamicObjectCollection supplierRows = sceneObj.getDynamicObjectCollection("suppliers");
		if (supplierRows.size() > 0) {
			// Only the first supplier row is used; its base data object is returned, not the row
			// itself.
			return supplierRows.get(0).getDynamicObject("fbasedataid");
		}
		return null;
	}

	/**
	 * 获取默认清单模版ID
	 *
	 * @param sourceTypeObj source type object
	 * @return long
	 */
	public static long getDefaultPurlistTplId(DynamicObject sourceTypeObj) {
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(sourceTypeObj);
		// The handler writes the template id into the plugin context, which is read back as the
		// bill id.
		SrcProjectBotpGetPurlistTpl handler = new SrcProjectBotpGetPurlistTpl();
		handler.process(context);
		return context.getBillId();
	}

	/**
	 * 获取采购清单默认模版
	 *
	 * @param sourceTypeObj  sourceTypeObj
	 * @return String.
	 */
	public static String getDefaultPurlistTplNumber(DynamicObject sourceTypeObj) {
		long tplId = getDefaultPurlistTplId(sourceTypeObj);
		DynamicObject compRegObj = QueryServiceHelper.queryOne("pds_compreg", "bizobject.number",
				new QFilter[] { new QFilter("id", "=", tplId) });
		// Falls back to the standard purchase list template when no component registration matches
		// the id.
		if (null != compRegObj) {
			return compRegObj.getString("bizobject.number");
		} else {
			return "src_purlist_stand";
		}
	}

	/**
	 * 根据报价或者申请，获取供应商
	 *
	 * @param billObj one bill object
	 * @param sourceTypeSet id set of quote or apply bill
	 * @return first supplier row
	 */
	public static DynamicObject getApplyOrDemandSupplierObj(DynamicObject billObj, Set<Long> sourceTypeSet) {
		// The type is read from sourcetype2; only bills whose type is in the set qualify.
		long sourceTypeId = billObj.getLong("sourcetype2.id");
		if (!sourceTypeSet.contains(sourceTypeId)) {
			return null;
		}

		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrysupplier");
		if (rows.size() == 0) {
			return null;
		}
		// Returns the whole supplier entry row, so callers can read both its supplier and its
		// supplier users.
		return rows.get(0);
	}

	/**
	 * 寻源方式为确认价格时，项目的供应商取自寻源场景录入的供应商<br/>
	 *
	 * @param projectObj project Object
	 * @return update result
	 */
	public static boolean setPriceConfirmSupplier(DynamicObject projectObj) {
		// Only the confirm-price source type makes the scene supplier the project supplier.
		Set<Long> sourceTypeSet = SourceTypeEnums.getIds(SourceTypeEnums.CONFIRM_PRICE.getId());
		DynamicObject supplierObj = getSceneSupplierObj(projectObj, sourceTypeSet);
		if (null != supplierObj) {
			projectObj.set("suppliertype", "bd_supplier");
			// The supplier type is fixed to the supplier base data so that supplier_id refers to a
			// supplier record.
			projectObj.set("supplier_id", supplierObj.get("id"));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 寻源方式为确认价格时，项目的供应商及参与人取自单据的供应商分录<br/>
	 * @param billObj the bill object instance
	 * @param projectObj project Object
	 * @return update result
	 */
	public static boolean setPriceConfirmSupplier(DynamicObject billObj, DynamicObject projectObj) {
		Set<Long> sourceTypeSet = SourceTypeEnums.getIds(SourceTypeEnums.CONFIRM_PRICE.getId());
		DynamicObject row = getApplyOrDemandSupplierObj(billObj, sourceTypeSet);
		if (null != row) {
			// Besides the supplier, the row's supplier users are copied onto the project as
			// multi-basedata.
			DynamicObject supplierObj = row.getDynamicObject("supplier");
			projectObj.set("suppliertype", "bd_supplier");
			projectObj.set("supplier_id", supplierObj.get("id"));
			Set<Long> baseDataIdSet = MultiBasedataUtils.getBasedataIdSet(row, "supplieruser");
			MultiBasedataUtils.setMultiBasedataForBillObj(projectObj, baseDataIdSet, "supplieruser");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 采购清单设置供应商
	 * <ul>
	 *   <li>有供应商时：将供应商写入采购清单；</li>
	 *   <li>直接采购：
	 *     <ul>
	 *       <li>‘结果’为’中标‘；</li>
	 *       <li>’指定供方比例‘为100%；</li>
	 *     </ul>
	 *   </li>
	 * </ul>
	 *
	 * @param parentEntitykey  parentEntityKey
	 * @param supplierObj DynamicObject of supplier
	 * @param row DynamicObject of purchase list entry
	 */
	public static void setPurlistSupplier(String parentEntitykey, DynamicObject supplierObj, DynamicObject row) {
		// With a null supplier the row's supplier fields are left as they are.
		if (null != supplierObj) {
			row.set("suppliertype", "bd_supplier");
			row.set("supplier_id", supplierObj.get("id"));
			row.set("suppliername", supplierObj.get("name"));
		}

		if (Objects.equals(parentEntitykey, "src_directpur")) {
			row.set("result", ResultStatusEnums.WIN.getValue());
			// TEN times TEN gives an order ratio of 100, so the whole quantity goes to this
			// supplier.
			row.set("orderratio", BigDecimal.TEN.multiply(BigDecimal.TEN));
		}
	}


	/**
	 * 从需求和场景带出项目的寻源金额与场景金额
	 *
	 * @param projectObj	projectObj
	 * @param billObj		billObj
	 */
	public static void setDemandAndSceneAmount(DynamicObject projectObj, DynamicObject billObj) {
		// The pushed bill is preferred; when it is null the project's own source and scene are
		// used.
		DynamicObject sourceObj = null != billObj ? billObj.getDynamicObject("source") :projectObj.getDynamicObject("source");
		DynamicObject scene = null != billObj ? billObj.getDynamicObject("scene") : projectObj.getDynamicObject("scene");
		// Untaxed and taxed totals come from the source demand, scene amounts from the scene; a
		// missing one leaves those project fields unchanged.
		if (sourceObj != null) {
			projectObj.set("sourceamount", sourceObj.getBigDecimal("sumamount"));
			projectObj.set("amount", sourceObj.getBigDecimal("sumtaxamount"));
		}
		if (scene != null) {
			projectObj.set("sceneamount", scene.getBigDecimal("sceneamount"));
			projectObj.set("scenetaxamount", scene.getBigDecimal("scenetaxamount"));
		}
	}

	/**
	 * 获取推送参数
	 *
	 * @param selectedRowList List of selected rows
	 * @param  srcBill source bill
	 * @param tarBill target bill
	 * @return push arg instance
	 */
	public static PushArgs getPushArg(List<ListSelectedRow> selectedRowList, String srcBill, String tarBill) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcBill);
		pushArgs.setTargetEntityNumber(tarBill);
		// The report flag is set again further down, so the arguments end up with the conversion
		// report enabled.
		pushArgs.setBuildConvReport(false);
		pushArgs.setSelectedRows(selectedRowList);
		pushArgs.setAutoSave(true);
		pushArgs.setShowReport(true);
		pushArgs.setBuildConvReport(true);
		// Permission checks are switched off for this push, and the source form id is passed as a
		// custom parameter.
		pushArgs.setHasRight(false);
		pushArgs.getCustomParams().put("formId", srcBill);
		return pushArgs;
	}

	/**
	 * 根据采购清单，获取对应的源单
	 *
	 * @param context ExtPluginContext
	 * @param  entityName source bill
	 * @return source bill object instance
	 */
	public static DynamicObject[] getSrcBillObjsFromPurlistF7(ExtPluginContext context, String entityName) {
		QFilter qfilter = new QFilter("project", "=", PdsCommonUtils.getPkValue(context.getProjectObj()));
		// Rows whose source bill id is a single space are excluded in the query.
		qfilter.and("sourcebillid", "!=", " ");
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "sourcebillid",  qfilter.toArray());
		if (null == rows || rows.size() == 0) {
			return new DynamicObject[0];
		}
		Set<Long> srcBillIds = new HashSet<>(rows.size());
		// The ids are read as strings, deduplicated, then converted to longs.
		Set<String> srcBillIdSet = rows.stream().map(e -> e.getString("sourcebillid")).collect(Collectors.toSet());
		for (String srcBillId : srcBillIdSet) {
			srcBillIds.add(PdsCommonUtils.object2Long(srcBillId));
		}
		// 去除没有源单的情况
		srcBillIds.remove(0L);
		// Bills are loaded only when at least one nonzero id remains; otherwise an empty array is
		// returned.
		if (srcBillIds.size() > 0) {
			return PdsCommonUtils.loadBillObjsByIdSet(entityName, srcBillIds);
		} else {
			return new DynamicObject[0];
		}
	}

	/**
	 * 项目默认流程参数
	 * 默认项目，从流程设置上获取默认值
	 *
	 * @param flowId long
	 * @param sourceMap Map
	 * @param projectId long
	 * @param targetMap Map
	 */
	public static void SetDefaultValueFromFlow(long flowId, Map<String, DynamicObject> sourceMap,
											   long projectId, Map<String, DynamicObject> targetMap) {
		// Default values are copied from the flow configuration onto the project and then its
		// base, rule, bidding rule and bid opening configuration entities, each step using the
		// same field maps and project id.
		PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", flowId, sourceMap,
				"src_project", projectId, targetMap);
		PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", flowId, sourceMap,
				"src_project_base", projectId, targetMap);
		PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", flowId, sourceMap,
				"src_project_rule", projectId, targetMap);
		PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", flowId, sourceMap,
				"src_vie_rule", projectId, targetMap);
		PdsCommonUtils.copyDynamicObjectValueByFieldMap("pds_flowconfig", flowId, sourceMap,
				"src_bidopen_config", projectId, targetMap);
	}
}
