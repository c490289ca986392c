/*
 * Applies an approved project-member change to the sourcing project. handle reads the
 * src_projectman_chg component of the change bill and first replaces the project creator when a
 * new one is given. It then sorts the component's entry rows by isnew: "1" rows overwrite existing
 * src_memberclarify records, "2" rows delete them along with the bidder's encryption and
 * bid-opening details, and "3" rows create new records, split by type into members and contacts.
 * Updates and adds both fill their records through setEntryValue, which copies the *_new fields,
 * and both set role users before saving.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 
 * <p>单据变更-项目成员变更：更新成员信息
 *
 */
public class SrcProjectManChgService implements IDataHandleService {

	
	private static final long serialVersionUID = 1L;

	/**
	 * The result starts as failed and is switched to success only after every step has run. The
	 * steps run in a fixed order: creator, updates, deletes, then adds.
	 */
	public HandleResult handle(HandleEvent handleEvent) {
		HandleResult result = new HandleResult();
		String message = ResManager.loadKDString("项目成员变更失败。", "SrcProjectManChgService_0", "scm-src-common", new Object[0]); 
		result.setSuccess(false);
		result.setMessage(message);
		DynamicObject chgObj = handleEvent.getObj();
		DynamicObject proManChgObj = TemplateUtil.getCompData(chgObj, "src_projectman_chg");
		updateProjectCreator(chgObj, proManChgObj);
		DynamicObjectCollection rows = proManChgObj.getDynamicObjectCollection("entryentity");
		// 更新成员、联系人
		Map<Long, DynamicObject> chgMap = rows.stream().filter(e -> "1".equals(e.getString("isnew")))
				.collect(Collectors.toMap(e -> Optional.ofNullable(e.getString("srcentryid")).map(Long::parseLong).orElse(0L), e -> e));
		// The map is keyed by each "1" row's srcentryid, or 0 when that is null. Two rows with the
		// same srcentryid make Collectors.toMap throw IllegalStateException, which stops the
		// change after the creator update has already been saved.
		if (null != chgMap && chgMap.size() > 0) {
			updateBidder(chgObj, chgMap);
		}
		// 删除成员、联系人
		Set<Long> delEntryIdSet = rows.stream().filter(e -> "2".equals(e.getString("isnew"))).map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
		// Both sets come from the same "2" rows. Entry ids select the src_memberclarify records to
		// delete, and bidder ids select the encryption and bid-opening details.
		Set<Long> delBidderSet = rows.stream().filter(e -> "2".equals(e.getString("isnew"))).map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());
		// Only the entry-id set decides whether deletion runs; the bidder set is passed along as
		// it is.
		if (null != delEntryIdSet && delEntryIdSet.size() > 0) {
			deleteBidder(chgObj, delEntryIdSet, delBidderSet);
		}
		// 新增项目成员
		List<DynamicObject> addManList = rows.stream().filter(e -> "3".equals(e.getString("isnew"))
				&& "1".equals(e.getString("type"))).collect(Collectors.toList());
		if (null != addManList && addManList.size() > 0) {
			// Rows marked "3" with type "1" go to the src_project_man bill, and those with type
			// "2" go to src_project_reference below. A "3" row with any other type is not added.
			addBidder(chgObj, addManList, "src_project_man");
		}
		// 新增项目联系人
		List<DynamicObject> addRefList = rows.stream().filter(e -> "3".equals(e.getString("isnew"))
				&& "2".equals(e.getString("type"))).collect(Collectors.toList());
		if (null != addRefList && addRefList.size() > 0) {
			addBidder(chgObj, addRefList, "src_project_reference");
		}
		message = ResManager.loadKDString("项目成员变更成功。", "SrcProjectManChgService_1", "scm-src-common", new Object[0]); 
		result.setSuccess(true);
		result.setMessage(message);
		return result;
	}
	
	/**
	 * 更新项目成员、联系人
	 * @param chgObj
	 * @param chgMap
	 */
	private void updateBidder(DynamicObject chgObj, Map<Long, DynamicObject> chgMap) {
		String selectFields = DynamicObjectUtil.getSelectfields("src_memberclarify", false);
		QFilter qfilter = new QFilter("id", "in", chgMap.keySet());
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_memberclarify", selectFields, qfilter.toArray());
		List<String> properties = null;
		DynamicObjectCollection newRows = new DynamicObjectCollection();
		for (DynamicObject row : rows) {
			 // Each loaded record is matched back to its change row by id, and only matched
			 // records are copied and saved.
			 DynamicObject manObj = chgMap.get(row.get("id"));
			 if (null != manObj) {
				 if (null == properties) {
					 // Property names are read once, from the first matched change row, and reused
					 // for every row.
					 properties = DynamicObjectUtil.getDynamicAllProperties(manObj);
				 }
				 setEntryValue(manObj, row, properties);
				 newRows.add(row);
			 }
		}
		if (newRows.size() > 0) {
			// Role users for the project are set on the changed rows before they are saved
			// together.
			SrcMyTaskFacade.setBizRoleUsers(SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")), newRows);
			PdsCommonUtils.saveDynamicObjects(newRows);
		}
	}
	
	/**
	 * 删除项目成员、联系人
	 * @param chgObj
	 * @param delEntryIdSet
	 * @param delBidderSet
	 */
	private void deleteBidder(DynamicObject chgObj, Set<Long> delEntryIdSet, Set<Long> delBidderSet) {
		// Both deletions are restricted to this project by the project filter.
		long projectId = SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project"));
		////1、删除成员、联系人
		QFilter qfilter = new QFilter("project", "=", projectId);
		qfilter.and("id", "in", delEntryIdSet);
		DeleteServiceHelper.delete("src_memberclarify", qfilter.toArray());
		//////2、删除PC电子标书加密详情、非加密详情
		QFilter qfilter2 = new QFilter("project", "=", projectId);
		qfilter2.and("bidder", "in", delBidderSet);
		// The same project-and-bidder filter removes both the encryption details and the
		// bid-opening details.
		DeleteServiceHelper.delete("pds_encryptdetail", qfilter2.toArray());
		DeleteServiceHelper.delete("pds_bidopendetail", qfilter2.toArray());
	}
	
	/**
	 * 添加项目成员、联系人
	 * @param chgObj
	 * @param addList
	 * @param compKey
	 */
	private void addBidder(DynamicObject chgObj, List<DynamicObject> addList, String compKey) {
		long projectId = SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project"));
		// The member or contact bill for the project is fetched or created according to compKey,
		// so that each new row can point to it through billid.
		long billId = SrcClarifyUtils.getOrCreateProjectManCompId(projectId, compKey);
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, compKey);
		// Sequence numbers continue after the bill's existing entries. With 3 entries, the first
		// new row gets fseq 4, the next gets 5, and so on.
		int lastSeq = billObj.getDynamicObjectCollection("entryentity").size() + 1;
		// 1=项目成员;2=项目联系人
		String type = "src_project_man".equals(compKey)? "1" : "2";
		List<String> properties = null;
		DynamicObjectCollection newRows = new DynamicObjectCollection();
		for (DynamicObject manObj : addList) {
			 if (null == properties) {
				 properties = DynamicObjectUtil.getDynamicAllProperties(manObj);
			 }
			 // type is fixed from compKey, so every row created in one call is stored as a member
			 // ("1") or as a contact ("2").
			 DynamicObject row = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
			 row.set("billid", billId);
			 row.set("project", projectId);
			 row.set("type", type);
			 row.set("fseq", lastSeq++);
			 setEntryValue(manObj, row, properties);
			 newRows.add(row);
		}
		if (newRows.size() > 0) {
			SrcMyTaskFacade.setBizRoleUsers(SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")), newRows);
			PdsCommonUtils.saveDynamicObjects(newRows);
		}
	}
	
	/**
	 * Copies each property whose name contains "_new" into the target field whose name
	 * PdsCommonUtils derives from it using "_". It then fills number, phone and email from the
	 * source's bidder_new object, which must be set.
	 */
	public void setEntryValue(DynamicObject sourceDocObj, DynamicObject targetObj, List<String> properties) {
		for (String sourceField : properties){
			if (sourceField.contains("_new")) {
				String targetField = PdsCommonUtils.getFieldNameBySubfix(sourceField, "_");
				PdsCommonUtils.copyObjectValue(sourceDocObj, sourceField, targetObj, targetField);
			}
		}
		DynamicObject newBidder = sourceDocObj.getDynamicObject("bidder_new");
		targetObj.set("number", newBidder.get("number"));
		DynamicObjectCollection bidderCols = newBidder.getDynamicObjectCollection("entryentity");
		// dept and position are taken from the first entry row of bidder_new, and only when it has
		// one.
		if (bidderCols.size() > 0) {
			targetObj.set("dept", ((DynamicObject)bidderCols.get(0)).get("dpt"));
			targetObj.set("position", ((DynamicObject)bidderCols.get(0)).get("position"));
		}
		targetObj.set("phone", newBidder.get("phone"));
		targetObj.set("email", newBidder.get("email"));
		targetObj.set("entrystatus", "A");
	}

    /**
     * Runs only when the component names a new project creator. The project is loaded with only
     * its creator fields, creator and projectcreator are both set to that user, and the project is
     * saved separately from the member saves in handle.
     */
    public void updateProjectCreator(DynamicObject chgObj, DynamicObject proManChgObj) {
        final DynamicObject newProjectCreator = proManChgObj.getDynamicObject("newprojectcreator");
        if (Objects.nonNull(newProjectCreator)) {
            DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(chgObj.getDynamicObject("project")),
                "src_project", "projectcreator,creator");
            projectObj.set("creator", newProjectCreator);
            projectObj.set("projectcreator", newProjectCreator);
            SaveServiceHelper.save(new DynamicObject[]{projectObj});
        }
    }
}
