/*
 * Checks whether the parent of a form view holds a document whose sourcing class number equals the
 * quick purchase code from PdsFlowConfigEnum, and one check also requires a decision parent with
 * tender type "2". The other helpers load the bid-open supplier records of a project that are not
 * abandoned, and return distinct strings built from them.
 */
package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;

public class SrcQuickPurUtil {
	/**
	 * 是否是快速采购单
	 **/
	public static boolean isQuickPurchase(IFormView iFormView, List<String> nodeNames) {
		// The check reads the parent view's data, not the data of the given view.
		if(null == iFormView.getParentView()){
			return false;
		}
		String entityId = iFormView.getParentView().getEntityId();
		// Only parents whose entity id is in nodeNames are checked.
		if(!nodeNames.contains(entityId)){
			return false;
		}
		iFormView = iFormView.getParentView();
		DynamicObject modelObj = (DynamicObject)iFormView.getModel().getDataEntity();
		DynamicObject sourceObj = modelObj.getDynamicObject("sourceclass");
		if(null == sourceObj){
			return false;
		}
		return Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"));
	}

	/**
	 * 是否是公开招标的快速采购单
	 **/
	public static boolean isPublicQuickPurchase(IFormView iFormView) {
		if(null == iFormView.getParentView()){
			return false;
		}
		String entityId = iFormView.getParentView().getEntityId();
		// Only decision and predecision parents qualify.
		if(!("src_decision".equals(entityId) || "src_predecision".equals(entityId))){
			return false;
		}
		iFormView = iFormView.getParentView();
		DynamicObject modelObj = (DynamicObject)iFormView.getModel().getDataEntity();
		DynamicObject sourceObj = modelObj.getDynamicObject("sourceclass");
		if(null == sourceObj){
			return false;
		}
		if(!Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"))){
			return false;
		}
		String tenderType = iFormView.getModel().getDataEntity().getString("srctype.tendertype");
		// Tender type "2" marks public tendering, as the method comment states.
		return Objects.equals(tenderType, "2");
	}

	/**
	 * 是否是快速采购单
	 * @param sourceObj 寻源方式
	 * */
	public static boolean isQuickPurchase(DynamicObject sourceObj) {
		if(null == sourceObj){
			return false;
		}
		return Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceObj.getString("number"));
	}

	/**
	 * 获取未放弃的开标供应商及标包数据
	 **/
	public static List<String> getTenderBillF7SupplierAndPackage(Object projectId) {
		// projectId's string form must parse as a long, or Long.parseLong throws
		// NumberFormatException.
		QFilter qFilter = new QFilter("billid","=",Long.parseLong(projectId.toString()))
				.and(new QFilter("isabandon", "=", Boolean.FALSE));
		DynamicObject[] supObjs = BusinessDataServiceHelper.load("src_bidopensupplier",
				"package,suppliertype,supplier,isabandon,suppliertype",new QFilter[]{qFilter});
		// Each string is "packageId|supplierId|supplierName|suppliertype", and distinct drops
		// repeated records of the same supplier in the same package.
		return Arrays.stream(supObjs).map(row -> row.getLong("package.id") + "|" + row.getString("supplier.id")
				+ "|" + row.getString("supplier.name") + "|" + row.getString("suppliertype")
				).distinct().collect(Collectors.toList());
	}

	/**
	 * 获取未放弃的开标供应商ID 供应商F7
	 **/
	public static List<String> getTenderBillF7Supplier(Object projectId) {
		QFilter qFilter = new QFilter("billid","=",Long.parseLong(projectId.toString()))
				.and(new QFilter("isabandon", "=", Boolean.FALSE));
		DynamicObject[] supObjs = BusinessDataServiceHelper.load("src_bidopensupplier",
				"package,suppliertype,supplier,isabandon",new QFilter[]{qFilter});
		// A supplier that appears in several packages gives one id.
		List<String> supObjList = Arrays.stream(supObjs).map(
				row -> row.getString("supplier.id")
		).distinct().collect(Collectors.toList());
		return supObjList;
	}
}
