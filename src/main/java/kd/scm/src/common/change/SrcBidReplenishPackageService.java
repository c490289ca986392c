/*
 * Copies project purchase-list rows onto the bid and quotation lists of suppliers who were granted
 * more packages or lists through a change bill. handle calls getOriginalObjs first, which loads
 * the project's source rows (billtype 1) and fills the supplier ids and allowed key pairs. It may
 * then quick-build purchase-list data, and getSupPurlistMap loads one current row per supplier
 * document (billtype 2). createTenderPurlist appends each allowed source row that is not already
 * present to each matching document. The three sets made in handle are filled by one method and
 * read by the next, so this call order must be kept.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 供应商补充标段
 *
 */
public class SrcBidReplenishPackageService implements IDataHandleService{

	private static final long serialVersionUID = 1L;

	/**
	 * 发布时：投标单-供应商补充标段
	 * 定标后：供应商报价单-次轮报价-供应商补充标段
	 */
	@Override
	public HandleResult handle(HandleEvent handleEvent) {
		// The result stays unsuccessful and has no message when there are no source rows or no
		// supplier documents; only a completed copy sets success and the message.
		HandleResult result = new HandleResult();
		DynamicObject bidChangeObj = handleEvent.getObj();

		long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));

		// supplierIds and validKeySet are filled by getOriginalObjs; purlist_supplierIds is seeded
		// by getSupPurlistMap with pairs already on documents, and createTenderPurlist then grows
		// it to block duplicates.
		Set<Long> supplierIds = new HashSet<>();
		Set<String> purlist_supplierIds = new HashSet<>();
		Set<String> validKeySet = new HashSet<>();
		DynamicObject[] getOriginalObjs = this.getOriginalObjs(bidChangeObj, projectId, supplierIds, validKeySet);

		if (null == getOriginalObjs || getOriginalObjs.length == 0) {
			return result;
		}
		// This runs before the supplier documents are queried, so any purchase-list data it builds
		// is already in place for that query.
		this.quickBuildPurListData(handleEvent.getObj().getDynamicObject("project"));
		Map<Long, DynamicObject> supPurlistMap = this.getSupPurlistMap(projectId, supplierIds, purlist_supplierIds);
		if (null == supPurlistMap || supPurlistMap.size() == 0) {
			return result;
		}
		this.createTenderPurlist(getOriginalObjs, supPurlistMap, purlist_supplierIds, validKeySet);
		String message = ResManager.loadKDString("供应商补充标段：添加到投标单/报价单成功。", "SrcBidReplenishPackageService_0",
				"scm-src-common", new Object[0]);
		result.setSuccess(true);
		result.setMessage(message);

		return result;
	}

	/**
	 * 判断是否是快速建立目录相关的寻源方式
	 * @param project
	 */
	public void quickBuildPurListData(DynamicObject project) {
		String sourcetype = project.getString("sourcetype.number");
		//以下寻源方式不执行该方法的逻辑
		if(SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue(),SourceTypeEnums.NET_PUR.getValue(),SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourcetype)){
			return;
		}
		//判断是否要走快速建立目录的流程
		String selectfields = "managetype,openstatus,sourceclass,srctype";
		// The decision is loaded by the project id with only the four fields that SrcPurListUtil
		// needs to decide whether a quick build applies.
		DynamicObject decision = BusinessDataServiceHelper.loadSingle(project.get("id"), "src_decision", selectfields);
		if(!SrcPurListUtil.isQuickBuildPurListData(decision)) {
			return;
		}
		//判断采购清单是否存在，如果不存在，快速创建采购清单数据
		SrcPurListUtil.quickBuildPurListData(decision);
	}

	/**
	 * 根据采购清单(补充标段id)创建投标单、报价单采购清单数据
	 * 
	 * @param originalObjs        采购清单集合
	 * @param supPurlistMap       投标单、供应商报价单采购清单，key：投标单id(供应商id)，报价单id(供应商id)
	 * @param purlist_supplierIds 采购清单id_供应商id(去重)
	 * @param validKeySet         采购清单可选供应商id(投标单修改产生)
	 */
	public void createTenderPurlist(DynamicObject[] originalObjs, Map<Long, DynamicObject> supPurlistMap,
			Set<String> purlist_supplierIds, Set<String> validKeySet) {
		DynamicObject newPurlistObj;
		// billid and purlistseq are left out of the copy because each target document supplies its
		// own values.
		Set<String> excludeFieldSet = this.getExcludedFields();
		for (Map.Entry<Long, DynamicObject> entry : supPurlistMap.entrySet()) {
			List<String> properties = null;
			List<DynamicObject> newPurlistList = new ArrayList<>(32);
			DynamicObject supPurlistObj = entry.getValue();
			// Rows were sorted by purlistseq descending, so the map value is the document's
			// highest-numbered row; if that row is 5, new rows get 6, 7 and so on.
			int index = supPurlistObj.getInt("purlistseq") + 1;
			for (DynamicObject originalObj : originalObjs) {
				// Only source rows with the same component key number as the document are copied
				// to it.
				if (!supPurlistObj.getString("compkey.number")
						.equals(originalObj.getString("compkey.number"))) {
					continue;
				}
				// 按标段，或采购清单选择供应商
				String package_supplierId = PdsCommonUtils.buildString(originalObj.getLong("package.id"), "_",
						supPurlistObj.getLong("supplier.id"));
				String purlist_supplierId = PdsCommonUtils.buildString(originalObj.getLong("purlist.id"), "_",
						supPurlistObj.getLong("supplier.id"));
				// 采购清单可选供应商范围有值，且有包含
				if (null != validKeySet && validKeySet.size() > 0) {
					if (!validKeySet.contains(package_supplierId) && !validKeySet.contains(purlist_supplierId)) {
						continue;
					}
				}
				// Set.add returns false for a pair already on a document or added earlier in this
				// call; because the set is shared across documents, each purlist and supplier pair
				// is created at most once per call.
				if (purlist_supplierIds.add(purlist_supplierId)) {
					newPurlistObj = BusinessDataServiceHelper.newDynamicObject("src_purlistf7_save");
					PdsCommonUtils.setPrimaryKey(newPurlistObj);
					newPurlistObj.set("purlistseq", index++);
					// The property list is read once per document from its first new object and
					// reused for later rows.
					if (null == properties) {
						properties = DynamicObjectUtil.getDynamicAllProperties(newPurlistObj);
					}
					PdsCommonUtils.copyDynamicObjectValue(originalObj, newPurlistObj, properties, excludeFieldSet, -1);
					// After the copy, the document, component, bill type, supplier, status, round
					// and currency are overwritten from the supplier's row so the new row belongs
					// to that document.
					this.setSpecialValue(newPurlistObj, supPurlistObj);
					newPurlistList.add(newPurlistObj);
				}
			}
			// Each document's new rows are saved together, and only when at least one was created.
			if (newPurlistList.size() > 0) {
				PdsCommonUtils.saveDynamicObjects(newPurlistList);
			}
		}
	}

	// 设置特殊值
	public void setSpecialValue(DynamicObject newPurlistObj, DynamicObject supPurlistObj) {
		newPurlistObj.set("billid", supPurlistObj.get("billid"));
		newPurlistObj.set("compkey", supPurlistObj.get("compkey"));
		newPurlistObj.set("billtype", supPurlistObj.get("billtype"));
		newPurlistObj.set("suppliertype", supPurlistObj.get("suppliertype"));
		newPurlistObj.set("supplier", supPurlistObj.get("supplier"));
		newPurlistObj.set("suppliername", supPurlistObj.get("suppliername"));
		newPurlistObj.set("entrystatus", supPurlistObj.get("entrystatus"));
		newPurlistObj.set("turns", supPurlistObj.get("turns"));
		newPurlistObj.set("currency", supPurlistObj.get("currency"));

	}

	/**
	 * 排除字段
	 * 
	 * @return 排除字段集合
	 */
	public Set<String> getExcludedFields() {
		Set<String> excludeFieldSet = new HashSet<String>(8);
		excludeFieldSet.add("billid");
		excludeFieldSet.add("purlistseq");
		return excludeFieldSet;
	}

	/**
	 * 投标或供应商报价单供应商，对应采购清单
	 * 
	 * @param projectId           项目ID
	 * @param supplierIds         投标单供应商ID
	 * @param purlist_supplierIds 采购清单id_供应商id(去重)
	 * @return 采购清单集合
	 */
	public Map<Long, DynamicObject> getSupPurlistMap(long projectId, Set<Long> supplierIds,
			Set<String> purlist_supplierIds) {
		QFilter qfilter = new QFilter("project", QCP.equals, projectId);
		// With no collected supplier ids the supplier filter is skipped, so documents of every
		// supplier in the project match.
		if (supplierIds.size() > 0) {
			qfilter.and("supplier", QCP.in, supplierIds);
		}
		qfilter.and("billtype", QCP.equals, "2");
		// Only supplier-side rows (billtype 2) whose entry status is A or B are taken.
		qfilter.and(new QFilter("entrystatus", QCP.equals, "A").or("entrystatus", QCP.equals, "B"));
		qfilter.and("isbizitem", QCP.equals, "0");
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray(),
				"purlistseq desc");
		// Existing pairs are recorded as the purchase-list id and supplier id joined by an
		// underscore, so createTenderPurlist does not recreate them.
		purlist_supplierIds.addAll(Arrays.asList(rows).stream()
				.map(e -> e.getString("purlist.id") + '_' + e.getString("supplier.id")).collect(Collectors.toSet()));
		// The rows are grouped by billid and only the first of each group is kept, which is the
		// highest purlistseq because of the descending sort; no rows gives an empty map.
		return Arrays.asList(rows).stream().collect(
				Collectors.groupingBy(e -> e.getLong("billid"),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}

	/**
	 * 项目、可点击新增供应商的采购清单、供应商集合
	 * 
	 * @param bidChangeObj 补充标段单据
	 * @param projectId    项目ID
	 * @param supplierIds  供应商ID集合
	 * @param validKeySet  采购清单可选供应商id
	 * @return 项目、可点击新增的采购清单、供应商集合
	 */
	public DynamicObject[] getOriginalObjs(DynamicObject bidChangeObj, long projectId, Set<Long> supplierIds,
			Set<String> validKeySet) {

		// The project's manage type decides which change component is read and which key form goes
		// into validKeySet.
		String manageType = bidChangeObj.getDynamicObject("project").getString("managetype");
		DynamicObject compObj = null;
		DynamicObjectCollection rows = null;

		Set<Long> packageIds = new HashSet<>();
		Set<Long> purlistIds = new HashSet<>();
		long purlistId;
		long supplierId;
		Set<Long> supplierScope;
		Set<Long> purlistScope;
		switch (manageType) {
		case "1":// 供应商邀请
			// 补充标段供应商
			compObj = TemplateUtil.getCompData(bidChangeObj, "src_invitesupplier_chg");
			// Invitation: each supplier entry lists the purchase lists it may receive, and each
			// list becomes a purlist_supplier key.
			rows = compObj.getDynamicObjectCollection("entrysupplier");
			for (DynamicObject row : rows) {
				supplierId = row.getLong("supplier.id");
				purlistScope = MultiBasedataUtils.getBasedataIdSet(row, "purlists");
				for (Long purlist : purlistScope) {
					purlistId = purlist;
					validKeySet.add(PdsCommonUtils.buildString(purlistId, "_", supplierId));
					purlistIds.add(purlistId);
				}
				supplierIds.add(supplierId);
			}
			break;
		case "2":// 供应商批量邀请
			// 补充标段供应商
			compObj = TemplateUtil.getCompData(bidChangeObj, "src_invitesupplier_chg");
			rows = compObj.getDynamicObjectCollection("entrysupplier");
			for (DynamicObject row : rows) {
				// Batch invitation grants whole packages, so the keys are package_supplier and the
				// query is limited by package.
				long packageId = row.getLong("package.id");
				supplierId = row.getLong("supplier.id");
				validKeySet.add(PdsCommonUtils.buildString(packageId, "_", supplierId));
				packageIds.add(packageId);
				supplierIds.add(supplierId);
			}
			break;
		case "3":// 指定供应商
			// 补充标段供应商
			compObj = TemplateUtil.getCompData(bidChangeObj, "src_itemsupplier_chg");
			// Designated supplier: each purchase-list row names its allowed suppliers.
			rows = compObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : rows) {
				purlistId = row.getLong("purlist.id");
				supplierScope = MultiBasedataUtils.getBasedataIdSet(row, "supplier");
				for (Long supplier : supplierScope) {
					supplierId = supplier;
					validKeySet.add(PdsCommonUtils.buildString(purlistId, "_", supplierId));
					supplierIds.add(supplierId);
				}
				purlistIds.add(purlistId);
			}
			break;
		default:
			// Other manage types collect nothing, so the query below is limited only by project
			// and ended lists, and validKeySet stays empty.
			break;
		}
		QFilter qfilter = new QFilter("project", QCP.equals, projectId);
		// billtype 1 selects the project's own purchase-list rows, which serve as copy sources.
		qfilter.and("billtype", QCP.equals, "1");
		qfilter.and("isbizitem", QCP.equals, "0");
		if (null != packageIds && packageIds.size() > 0) {
			qfilter.and("package", QCP.in, packageIds);
		}
		if (null != purlistIds && purlistIds.size() > 0) {
			qfilter.and("purlist", QCP.in, purlistIds);
		}
		// Purchase lists that PdsPurlistUtils reports as ended are excluded from the sources.
		Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
		if (purListEndIds.size() > 0) {
			qfilter.and("purlist", QCP.not_in, purListEndIds);
		}
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
		return BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
	}

}
