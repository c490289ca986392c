/*
 * Clears package fields in a project's component data, deletes a project's package records and
 * resets its multi-package flag, opens the package list for creating packages, builds the project
 * filter for package lookups, and shows or hides the create-package button. createPackage passes
 * the project id as the custom parameter "projectid", and getProjectFilter reads that parameter
 * back on the opened page, falling back to the parent form's "parentid". The methods share no
 * state; each one reads or writes through the platform service helpers.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcPackageUtil {
	private static Log log = LogFactory.getLog(SrcPackageUtil.class);
	
	/**
	 * 清空 包号/包名称 字段值
	 * @param obj
	 */
	public static void updateCompPackageData(DynamicObject obj) {
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(obj, false);
		Set<String> purlistCompKeySet = TemplateUtil.getPurListCompKeySet();
		Set<String> compKeySet = compKeyList.stream().collect(Collectors.toSet());
		// If none of the current components is a purchase-list component, the purchase-list
		// components found among all template components are added, so their package fields are
		// still cleared; e.g. current {A, B}, purchase-list keys {P}, all components {A, B, P}
		// gives {A, B, P}.
		if (PdsCommonUtils.getIntersectSet(purlistCompKeySet, compKeySet).size() == 0) {
			// 当前组件中无采购清单组件时，补充全部组件中的采购清单组件
			Set<String> allCompKeySet = TemplateUtil.getAllCompKeyListByTplEntry(obj).stream().collect(Collectors.toSet());
			compKeySet.addAll(PdsCommonUtils.getIntersectSet(allCompKeySet, purlistCompKeySet));
		}
		
		for (String compKey : compKeySet) {
			DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
			// Components with no stored data are skipped.
			if (null == compObj) {
				continue;
			}
			
			// 获取实体类型
			MainEntityType type = MetadataServiceHelper.getDataEntityType(compKey);
			// 清除字段
			List<String> fieldList = SrcPackageUtil.getClearField(compKey);
			boolean isChanged = false;
			for (String field : fieldList) {
				// The component key also serves as the entity name; fields that entity lacks are
				// skipped.
				IDataEntityProperty pro = type.findProperty(field);
				if (null == pro) {
					continue;
				}
				// 获取分录类型
				IDataEntityType proParent = pro.getParent();
				// Only fields that sit on an entry are cleared, because the values are reset row
				// by row through that entry's collection.
				if (null == proParent || !(proParent instanceof EntryType)) {
					continue;
				}
				String entryKey = proParent.getName();
				DynamicObjectCollection cols = compObj.getDynamicObjectCollection(entryKey);
				for (DynamicObject col : cols) {
					Object proVal = col.get(pro);
					if (Objects.nonNull(proVal)) {
						// Reference values are reset to id 0, other values to null.
						if (proVal instanceof DynamicObject) {
							pro.setValueFast(col, 0L);
						} else {
							pro.setValueFast(col, null);
						}
						isChanged = true;
					}
				}
			}
			// Saves only the components where at least one row actually held a value.
			if (isChanged) {
				SaveServiceHelper.save(new DynamicObject[] { compObj });
			}
		}
	}
	
	/**
	 * 需清空的包号、包名称字段
	 * @param compKey
	 * @return
	 */
	public static List<String> getClearField(String compKey) {
		// A new list is built on each call, and it holds the same two fields whatever compKey is.
		List<String> fieldList = new ArrayList<>();
		fieldList.add("package");
		fieldList.add("packagename");
		return fieldList;
	}
	
	/**
	 * 删除包号数据
	 * @param obj
	 */
	public static void deletePackageData(DynamicObject obj) {
		// 清除包号数据表
		QFilter filter = new QFilter("project", "=", obj.getPkValue());
		// obj is treated as the project: its primary key is matched against the package rows'
		// project field and is also used to load the src_projectf7 record.
		int count = DeleteServiceHelper.delete("src_packagef7", filter.toArray());
		BizLog.log("###SrcProjectCompTplEdit delete package count :" + count);
		
		// 重置项目是否多包
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "src_projectf7", "id,ismultipackage" );
		// If no project record is found, only the package rows are removed.
		if (null != projectObj) {
			projectObj.set("ismultipackage", false);	
			SaveServiceHelper.save(new DynamicObject[] {projectObj});
		}
	}


	/**
	 * 新建包号
	 * @param view
	 * @param projectObj
	 */
	public static void createPackage(IFormView view, DynamicObject projectObj) {
		// These custom parameters reach the package list page, where getProjectFilter reads
		// projectid back.
		Map<String, Object> paramMap = new HashMap<>(4);
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		paramMap.put("projectid", projectId);
		paramMap.put("managetype", projectObj.getString("managetype"));
		paramMap.put("billstatus", projectObj.getString("billstatus"));
		OpenFormUtils.openListPage(view, "src_packagef7", ShowType.MainNewTabPage, paramMap, null, null);
	}
	
	/**
	 * 包号f7项目过滤条件
	 * @param view
	 * @return
	 */
	public static QFilter getProjectFilter(IFormView view) {
		long projectId = PdsCommonUtils.object2Long(PdsCommonUtils.getCustomParamValue(view, "projectid"));
		// When the custom parameter is absent or zero and the parent view is a valid bill type,
		// the id is read from the parent model's parentid; any exception there is logged and the
		// id stays 0.
		if (projectId == 0 && PdsCommonUtils.isValidBillType(view.getParentView())) {
			try {
				// 从上级界面获取项目id
				projectId = PdsCommonUtils.object2Long(view.getParentView().getModel().getValue("parentid"));
			} catch (Exception e2) {
				log.info("###getProjectFilter exception:" + e2.getMessage());
			}
		}
		// Zero means no project could be determined, so null is returned instead of a filter.
		if (projectId == 0) {
			return null;
		}
		QFilter filter = new QFilter("project", "=", projectId);
		return filter;
	}
	
	/**
	 * 管理类型为2且寻源流程参数isManualCreatePackage为是时，才展示新建包号按钮
	 * @param view
	 */
	public static void setCreatePackageVisible(IFormView view){
		DynamicObject billObj = view.getModel().getDataEntity();
		// A null manage type counts as "1", so only an explicit "2" can show the button.
		String manageType = PdsCommonUtils.object2String(billObj.get("managetype"),"1");
		if(!"2".equals(manageType)){
			view.setVisible(false, new String[]{"createpackage"});
		} else {
			long sourceFlowId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("srctype"));
			// The flow's isManualCreatePackage parameter is looked up by the bill's source type
			// and the bill id, and defaults to false.
			boolean isManualCreatePackage = ExtParameterUtils.convertToBoolen(ExtParameterUtils.
					getExtParameterValueById("pds_flowconfig", sourceFlowId,"isManualCreatePackage",false,
							SrmCommonUtil.getPkValue(billObj)));
			if (!isManualCreatePackage) {
				view.setVisible(false, new String[]{"createpackage"});
			} else {
				view.setVisible(true, new String[]{"createpackage"});
			}
					
		}
	}
}
