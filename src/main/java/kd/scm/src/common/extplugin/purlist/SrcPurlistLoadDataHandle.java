/*
 * Loads purchase list component entries for one sourcing project and returns them keyed by entry
 * id. processToReuslt wraps the map from getComponetDataMap in a success Result; process does
 * nothing. For the item list, rows are selected by project and supplier. The suppliers come from
 * the current user on tnd_project, or from the project's tendering suppliers otherwise. For other
 * components, the entry ids come from src_purlistf7 through SrcPurlistEntryFilter run with
 * handleOk false, and the loaded entries are then placed into an ordered map.
 */
package kd.scm.src.common.extplugin.purlist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.ResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcPurlistLoadDataHandle implements IExtPluginHandler {

	private static Log log = LogFactory.getLog(SrcPurlistLoadDataHandle.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> Result<T> processToReuslt(ExtPluginContext context) {
		Map<String, DynamicObject> compDataMap = this.getComponetDataMap(context);
		Result<T> result = new Result(ResultEnums.SUCCESS.getCode(), "", compDataMap);
		return result;
	}

	/**
	 * 描述:获取组件的明细数据
	 *
	 * @param context
	 * @return
	 */
	public Map<String, DynamicObject> getComponetDataMap(ExtPluginContext context) {
		Long projectId = context.getProjectId();
		List<Long> projectIds = new ArrayList<Long>(1);
		projectIds.add(projectId);
		String compKey = context.getEntityId();
		String pentityKey = context.getPentitykey();
		List<Long> entryIDList = new ArrayList<Long>();
		List<Long> compIDList = new ArrayList<Long>();
		QFilter filter = null;
		// src_purlist_item uses itementity and every other component uses entryentity, so all
		// field paths below are built on this key.
		String entryKey = this.getCompEntryKey(compKey);
		if ("src_purlist_item".equals(compKey)) {
			// 如果是标的清单，则获取当前项目下的所有标的清单

			filter = new QFilter(entryKey + "." + "itemproject", "in", projectIds);
			List<Long> supIdList = null;
			if (pentityKey.equals("tnd_project")) {
				// 获取当前用户代表的供应商
				supIdList=PdsCommonUtils.getSupplierByUserOfBizPartner();
			} else {
				// 获取项目下的投标供应商
				supIdList = getIsTenderSupplierList(projectIds);
			}
			//获取供应商类型
			String supType=SupplierUtil.getSupType(null);
			//如果是寻源供应商，需要将客商转换成供应商进行过滤
			if("src_supplier".equals(supType)) {
				// Supplier ids are mapped to src_supplier records; every record returned is used,
				// as an in condition.
				DynamicObject[] decCols = BusinessDataServiceHelper.load(supType, "id", new QFilter[] {new QFilter("supplier.id", "in", supIdList)});
				List<Object> srcSupIds = new ArrayList<Object>(decCols.length);
				for (DynamicObject decCol : decCols) {
					srcSupIds.add(decCol.get("id"));
				}
				filter.and(entryKey + "." + "itemsupplier", "in", srcSupIds);
			}else if("bd_supplier".equals(supType)) {
				// bd_supplier ids are used as they are. A supplier type that is neither
				// src_supplier nor bd_supplier adds no supplier condition.
				filter.and(entryKey + "." + "itemsupplier", "in", supIdList);
			}
		} else {
			// 获取F7采购清单行id
			DynamicObjectCollection purListF7Cols = getPurListF7Data(compKey, pentityKey, context.getCompObj(),
					projectIds);
			if (null != purListF7Cols) {
				// The entry ids keep the orderby001 order of the F7 query, which then sets the
				// order of the returned map.
				entryIDList = purListF7Cols.stream().map(obj -> obj.getLong("entryid")).collect(Collectors.toList());
			}
			filter = new QFilter("entitykey", "=", compKey);
			filter.and(entryKey + "." + "id", "in", entryIDList);
		}
		// Filling the keys with null first keeps the F7 order and leaves null for any id whose
		// entry is not loaded. On the item path the list is empty, so entries appear in load order
		// instead.
		Map<String, DynamicObject> entryId_objMap = new LinkedHashMap<String, DynamicObject>(entryIDList.size());
		for (long entryId : entryIDList) {
			entryId_objMap.put(String.valueOf(entryId), null);
		}
		DynamicObject[] objs = null;
		if (compIDList.size() > 0) {
			DynamicObject newCompObj = BusinessDataServiceHelper.newDynamicObject(compKey);
			objs = BusinessDataServiceHelper.load(compIDList.toArray(new Object[0]), newCompObj.getDynamicObjectType());
		} else {
			// The fields to select come from the component's metadata property set.
			String selectFields = getSelectFields(compKey, entryKey);
			StringBuilder msg=new StringBuilder();
			msg.append("getComponetDataMap filter:");
			msg.append(filter);
			log.info(msg.toString());
			objs = BusinessDataServiceHelper.load(compKey, selectFields, filter.toArray());
		}
		
		for (DynamicObject obj : objs) {
			String entityKey = obj.getString("entitykey");
			// Loaded objects whose entitykey differs from the component key are skipped.
			if (entityKey.equals(compKey)) {
				DynamicObjectCollection entryCols = obj.getDynamicObjectCollection(entryKey);
				for (DynamicObject entryCol : entryCols) {
					String entryId = String.valueOf(entryCol.getPkValue());
					// Other components keep only entries that are among the F7 ids, while the item
					// list keeps every entry of the loaded bills.
					if (entryIDList.contains(Long.valueOf(entryId)) || "src_purlist_item".equals(compKey)) {
						entryId_objMap.put(entryId, entryCol);
					}
				}
			}
		}
		return entryId_objMap;
	}

	/**
	 * 描述:根据元数据组件Key,获取查询字段
	 * 
	 *
	 * @param compKey
	 * @param entryKey
	 * @return
	 */
	public String getSelectFields(String compKey, String entryKey) {
		Set<String> proSet = PdsMetadataUtil.getAllProSet(compKey, true, false, true);
		String selectFields = String.join(",", proSet);
		return selectFields;
	}

	/**
	 * 描述:获取组件的单据分录Key
	 * 
	 *
	 * @param compKey
	 * @return
	 */
	public String getCompEntryKey(String compKey) {
		if ("src_purlist_item".equals(compKey)) {
			return "itementity";
		}
		return "entryentity";
	}

	/**
	 * 描述:获取项目下已投标的供应商列表
	 * 
	 *
	 * @param parentIds
	 * @return
	 */
	public List<Long> getIsTenderSupplierList(List<Long> parentIds) {
		// Asks src_bidopensupplier for rows with istender 1, then also keeps only rows whose
		// istender reads true. The returned supplier ids may repeat.
		QFilter bidOpenSupFilter = new QFilter("billid", "in", parentIds);
		bidOpenSupFilter.and("istender", "=", "1");
		DynamicObjectCollection bidOpenSupCols = QueryServiceHelper.query("src_bidopensupplier",
				"suppliertype,supplier,istender", bidOpenSupFilter.toArray());
		List<Long> tenderSupList = bidOpenSupCols.stream().filter(col -> col.getBoolean("istender"))
				.map(col -> col.getLong("supplier")).collect(Collectors.toList());
		return tenderSupList;
	}

	/**
	 * 描述:获取采购清单F7相关数据
	 * 
	 *
	 * @param compKey
	 * @param pentityKey
	 * @param compObj
	 * @param parentIds
	 * @return
	 */
	public DynamicObjectCollection getPurListF7Data(String compKey, String pentityKey, DynamicObject compObj,
			List<Long> parentIds) {
		// A fresh context carries only the handle ids, handleOk false, the parent entity key and
		// the component object, so the purchaser branch of the filter applies only statuses C and
		// J.
		ExtPluginContext context = new ExtPluginContext();
		context.setHandleIds(parentIds.stream().map(e -> PdsCommonUtils.object2Long(e)).collect(Collectors.toSet()));
		context.setHandleOk(false);
		context.setPentitykey(pentityKey);
		context.setCompObj(compObj);

		// 通过插件设置F7过滤条件
		ExtPluginFactory.executeExtplugin(SrcPurlistEntryFilter.class.getSimpleName(), context, true,
				SrcPurlistEntryFilter.class.getName());
		// The filter is read back from the context after the plugin has run, and the query returns
		// entryid and billid in orderby001 order.
		QFilter filter = context.getQfilters();
		
		StringBuilder selectFieldsSb = new StringBuilder();
		selectFieldsSb.append("entryid").append(',').append("billid");
		String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
		
		DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", selectFieldsSb.toString(),
				new QFilter[] { filter },orderBy);
		return cols;
	}
}
