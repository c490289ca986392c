/*
 * Finds the given purchase lists that are not yet audited, and picks those that
 * SrcBidCompTplUtil.isNeedAudit reports as not needing audit. For each picked list it fills
 * default fields and copies the current node's component rows into the template entry, once for
 * templates flagged for attachment lists and once for templates flagged for add lists. Only
 * objects that changed are saved, and then every picked id goes through the submit operation and
 * then the audit operation. getCurrTplCompEntry, getPurListTplByPro and getTplEntryGroupKey each
 * read the same "tplentry" collection that createPurListTplEntryData then changes.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcPurlistAutoAuditUtil {
	
	public static final String TARGETOBJ = "targetObj";

	// 采购清单提交并审核
	public static void submitThenAudit(List<Long> idList) {
		// 过滤已审核的，获取未审核的采购清单对象
		DynamicObject[] purlistObjs = getPurlistObjs(idList);
		// getPurlistObjs returns null instead of an empty array when nothing matches, so both
		// cases are checked here.
		if (null == purlistObjs || purlistObjs.length == 0) {
			return;
		}
		// 获取清单对象ID
		List<Long> pkIdList = new ArrayList<Long>(purlistObjs.length);
		List<DynamicObject> purlistObjList = new ArrayList<DynamicObject>(purlistObjs.length);
		for (DynamicObject purlistObj : purlistObjs) {
			// 获取是否需要审核
			boolean isNeedAduit = SrcBidCompTplUtil.isNeedAudit(purlistObj);
			// isNeedAduit=false时，需提交
			if (!isNeedAduit) {
				// The id is kept even when nothing changes below, so an unchanged list is still
				// submitted and audited.
				pkIdList.add(Long.valueOf(purlistObj.getLong("id")));
				// 设置数据对象默认值、添加单据对应的组件和附件
				boolean isChanged1 = setDefaultValue(purlistObj);
				boolean isChanged2 = addPurListCompToTplentry(purlistObj);
				// Both methods run before this test, so defaults and component rows are applied
				// even when the first one already reports a change.
				if (isChanged1 || isChanged2) {
					purlistObjList.add(purlistObj);
				}
			}
		}
		// 判断提交审核集合
		if (pkIdList.size() == 0) {
			return;
		}
		// 数据有变更才会保存
		if (purlistObjList.size() > 0) {
			// Saving happens before submit so that the operations work on the stored defaults and
			// added rows.
			PdsCommonUtils.saveDynamicObjects(purlistObjList);
		}
		// 提交审核清单
		doSubmitThenAudit(pkIdList);
	}

	// 提交审核采购清单
	public static void doSubmitThenAudit(List<Long> pkIdList) {
		// 非验证提交，有权限
		OperateOption operateOption = OperateOption.create();
		// Option values are passed as strings, giving "false" and "true".
		operateOption.setVariableValue("isStrict", String.valueOf(false));
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		// 先提交
		OperationResult submitRet = OperationServiceHelper.executeOperate("submit", "src_purlist", pkIdList.toArray(new Long[0]), operateOption);
		// A submit failure is only logged, and audit is still run on the full id array.
		if (!submitRet.isSuccess()) {
			BizLog.log("###doSubmitThenAudit submit ex:" + ExceptionUtil.getErrorInfoDetails(submitRet.getAllErrorOrValidateInfo()));
		}
		// 后审核
		OperationResult auditRet = OperationServiceHelper.executeOperate("audit", "src_purlist", pkIdList.toArray(new Long[0]), operateOption);
		if (!auditRet.isSuccess()) {
			BizLog.log("###doSubmitThenAudit audit ex:" + ExceptionUtil.getErrorInfoDetails(auditRet.getAllErrorOrValidateInfo()));
		}
	}

	// 获取清单对象数据包
	public static DynamicObject[] getPurlistObjs(List<Long> projectIds) {
		// 筛选条件：集合ID，且非已审核状态
		QFilter qfilter = new QFilter("id", "in", projectIds);
		// Ids whose bill status is audited are filtered out here, so passing an already audited id
		// loads nothing for it.
		qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
		// 需要查询的列
		String selectFields = "id,org,tenderside,creator,createtime"
				+ ",template,tplentry,tplentry.seq,tplentry.tmp_template,tplentry.tmp_component,tplentry.tmp_bizobject,tplentry.srctplid"
				+ ",entrymainflow.biznode,entrymainflow.bizobject"
				+ ",entrysubflow.subbiznode,entrysubflow.subbizobject,entrysubflow.subisaudit";
		// 返回对象包
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlist", selectFields, qfilter.toArray());
		// 对象包为空，返回null
		if (null == purlistObjs || purlistObjs.length == 0) {
			// An empty result becomes null, so callers must check for null.
			return null;
		}
		return purlistObjs;
	}

	// 设置提交数据对象的默认值
	public static boolean setDefaultValue(DynamicObject billObj) {
		boolean isChanged = false;
		// 招采方默认为操作组织
		if (billObj.get("tenderside") == null) {
			// The tender side falls back to the id of the bill's org.
			billObj.set("tenderside", billObj.getLong("org.id"));
			isChanged = true;
		}
		// 创建人和创建日期为当前人和时间
		if (billObj.get("creator") == null) {
			// Creator and create time are set together, only when creator is empty, so an existing
			// create time is never overwritten.
			billObj.set("creator", RequestContext.get().getCurrUserId());
			billObj.set("createtime", TimeServiceHelper.now());
			isChanged = true;
		}
		return isChanged;
	}

	/**
	 * 附件清单和新增清单各自的组件和模板
	 * 
	 * @param billObj 采购清单的数据对象
	 * @return 返回true：数据有变化需保存、false：未变化无需保存
	 */
	public static boolean addPurListCompToTplentry(DynamicObject billObj) {
		// 附件清单
		boolean isChanged1 = createPurListTplEntryData("isattachpurlist", true, billObj);
		// 新增清单
		boolean isChanged2 = createPurListTplEntryData("isaddpurlist",true, billObj);
		// 只要有一个变化，则有保存
		if(isChanged1 || isChanged2 ) {
			// Both calls have already run by this point, so one list can gain rows from both kinds
			// of template.
			return true;
		}
		return false;
	}

	/**
	 * 根据配置添加附件清单或新增清单的手册组件和模板至集合
	 * 
	 * @param pro         模板字段
	 * @param isAttach 是否是附件清单
	 * @param billObj     采购清单的数据对象
	 * @return 返回true：数据有变化需保存、false：未变化无需保存
	 */
	public static boolean createPurListTplEntryData(String pro, boolean isAttach, DynamicObject billObj) {
		// 1、验证当前审核阶段是否有组件
		List<DynamicObject> currCompEntryList = getCurrTplCompEntry(billObj);
		// With no component rows at the current node there is nothing to copy.
		if (currCompEntryList.size() == 0) {
			return false;
		}
		// 2.获取启用附件清单或新增清单的模板
		Map<String, DynamicObject> purListTplMap = getPurListTplByPro(pro, billObj);
		// Only templates whose flag named by pro is true take part.
		if (purListTplMap.size() == 0) {
			return false;
		}
		// 3.获取已有清单模板分录的组件分录key
		Map<String, Object> entryGroupKeyMap = getTplEntryGroupKey(pro, isAttach, billObj);
		// 4.添加数据
		DynamicObjectCollection tplEntrys = billObj.getDynamicObjectCollection("tplentry");
		// Counts kept rows only, since rows that clash with an existing key are removed again.
		int i = 0;
		// One candidate row is built for each pair of enabled template and current-node row, so 2
		// templates and 3 rows give 6 candidates.
		for (Map.Entry<String, DynamicObject> tplEntry : purListTplMap.entrySet()) {
			for (DynamicObject compObjEntry : currCompEntryList) {
				// 新增附件清单清单组件时，获取模板分录的清单序号
				String purlistcompseq = tplEntry.getValue().getString("purlistcompseq");
				// 添加分录行
				DynamicObject tplEntryObj = tplEntrys.addNew();

				// 清单序号为1时插入到头部，否则追加在末尾
				if ("1".equals(purlistcompseq)) {
					// A template whose purlistcompseq is "1" puts its rows at the head, and each
					// later such row goes in front of the earlier ones.
					tplEntrys.remove(tplEntryObj);
					tplEntrys.add(0, tplEntryObj);
				}
				// 获取组件的三个字段
				StringBuilder groupKeySb = new StringBuilder();
				// 模板分录
				groupKeySb.append(tplEntry.getKey());
				// The key starts with the template id, giving for example "T_C_S" once the
				// component and source template ids are appended.
				tplEntryObj.set("tmp_template", tplEntry.getKey());
				tplEntryObj.set("tmp_template_id", tplEntry.getKey());
				// 业务对象分录
				String bizObj = compObjEntry.getString("tmp_bizobject");
				if (null != bizObj) {
					tplEntryObj.set("tmp_bizobject", bizObj);
				}
				// 组件分录
				DynamicObject component = compObjEntry.getDynamicObject("tmp_component");
				if (null != component) {
					groupKeySb.append('_').append(component.getPkValue());
					tplEntryObj.set("tmp_component", component.getPkValue());
					tplEntryObj.set("tmp_component_id", component.getPkValue());
				}
				// 附件清单分录
				DynamicObject entryTpl = compObjEntry.getDynamicObject("tmp_template");
				// The source template part is added only when isAttach is true, and it is the pk
				// of the copied row's own template.
				if (isAttach && null != entryTpl) {
					groupKeySb.append('_').append(entryTpl.getPkValue());
					tplEntryObj.set("srctplid", entryTpl.getPkValue());
				}
				// 校验组合键有无重复，重复就移除
				if (null != entryGroupKeyMap.get(groupKeySb.toString())) {
					// The key map is built before this loop and never updated here, so a row is
					// removed only when its key matches a row that existed before this call.
					tplEntrys.remove(tplEntryObj);
				} else {
					i++;
				}
			}
		}
		// 5.设置seq序号
		if (i > 0) {
			// Entry seq values are renumbered because rows may have been inserted at the head.
			DynamicObjectUtil.setBillEntrySeq(billObj, "tplentry");
			return true;
		}
		return false;
	}

	/**
	 * 1.获取当前审批节点的所有组件
	 * 
	 * @param billObj 采购清单数据对象
	 * @return 当前节点的组件分录行
	 */
	public static List<DynamicObject> getCurrTplCompEntry(DynamicObject billObj) {
		// 组件分录可以没有，因为当前节点组件不一定有，所以不判断null和空集合
		List<DynamicObject> currCompList = new ArrayList<DynamicObject>();
		// 如果主表模板为空，则没有组件分录
		Object template = billObj.get("template");
		if (null == template) {
			return currCompList;
		}
		/*
		 * 获取当前节点 => 筛选出组件也是当前节点的模板
		 */
		String biznodeNumber = "";
		DynamicObject nodeRow = SrcBidCompTplUtil.getCurrNode(billObj, "src_purlist", false);
		// 节点行为null，说明当前没有审核节点
		if (null == nodeRow) {
			// No current node row means no rows are taken.
			return currCompList;
		}
		// 获取节点标识
		if (nodeRow.getDynamicObjectType() instanceof SubEntryType) {
			// The current node row may come from the sub flow entry, which names its node field
			// subbiznode, or from the main flow, which names it biznode.
			biznodeNumber = nodeRow.getString("subbiznode.number");
		} else {
			biznodeNumber = nodeRow.getString("biznode.number");
		}
		/*
		 * 遍历组件分录，并筛选出组件也是当前节点的模板
		 */
		// 获取组件分录的行
		DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
		for (DynamicObject entryCol : compEntryCols) {
			Object templateObj = entryCol.get("tmp_template");
			// 模板不为空，则取
			if (templateObj instanceof DynamicObject) {
				DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
				String entryNodeNumber = tplEntryTemplate.getString("biznode.number");
				// 当前组件节点 与 当前清单模板节点相同，则取
				if (null != tplEntryTemplate && biznodeNumber.equals(entryNodeNumber)) {
					currCompList.add(entryCol);
				}
			}
		}
		return currCompList;
	}

	/**
	 * 启用附件清单的已保存的清单模板
	 * 
	 * @param pro     清单模板配置的字段
	 * @param billObj 采购清单数据对象
	 * @return key为附件模板id，value为模板对象
	 */
	public static Map<String, DynamicObject> getPurListTplByPro(String pro, DynamicObject billObj) {
		Map<String, DynamicObject> isAttachPurListTplMap = new HashMap<String, DynamicObject>(8);
		// 获取组件分录的行
		DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
		for (DynamicObject entryCol : compEntryCols) {
			Object templateObj = entryCol.get("tmp_template");
			// 模板不为空，则取
			if (templateObj instanceof DynamicObject) {
				DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
				// 附件清单未放入，且清单模板有配置，则取（根据模板id去重）
				if (null == isAttachPurListTplMap.get(tplEntryTemplate.getPkValue().toString())) {
					// 配置为否，说明放弃启用，跳过
					if(tplEntryTemplate.getBoolean(pro)) {
						isAttachPurListTplMap.put(tplEntryTemplate.getPkValue().toString(), tplEntryTemplate);
					}
				}
			}
		}
		return isAttachPurListTplMap;
	}

	/**
	 * 2.获取所有组件分录的组合键
	 * 
	 * @param isAttach 是否是附件清单，不是则组合键无附件模板
	 * @param billObj  采购清单对象
	 * @return null，组合键不存在，否则组合键存在
	 */
	public static Map<String, Object> getTplEntryGroupKey(String pro, boolean isAttach, DynamicObject billObj) {
		Map<String, Object> entryGroupKeyMap = new HashMap<String, Object>();
		// 获取组件分录的行
		DynamicObjectCollection compEntryCols = billObj.getDynamicObjectCollection("tplentry");
		for (DynamicObject entryCol : compEntryCols) {
			// 拼接组合键
			StringBuilder groupKeySb = new StringBuilder();
			Object templateObj = entryCol.get("tmp_template");
			// 模板为空，跳过
			if (!(templateObj instanceof DynamicObject)) {
				continue;
			}
			// 根据模板字段取
			DynamicObject tplEntryTemplate = entryCol.getDynamicObject("tmp_template");
			
			// Rows whose template does not have the flag named by pro add no key.
			if (!tplEntryTemplate.getBoolean(pro)) {
				// 配置为否，说明放弃启用，跳过
				continue;
			}
			// 模板分录
			groupKeySb.append(tplEntryTemplate.getPkValue());
			// 组件分录
			DynamicObject component = entryCol.getDynamicObject("tmp_component");
			if (null != component) {
				groupKeySb.append('_').append(component.getPkValue());
			}
			// 附件清单分录，追加附件模板id
			if (isAttach) {
				// Keys take the form template_component_srctplid, and when isAttach is false no
				// key is stored, so the map stays empty.
				groupKeySb.append('_').append(entryCol.getString("srctplid"));
				// 三个字段拼接放入组件集合
				entryGroupKeyMap.putIfAbsent(groupKeySb.toString(), groupKeySb.toString());
			}
		}
		return entryGroupKeyMap;
	}
}
