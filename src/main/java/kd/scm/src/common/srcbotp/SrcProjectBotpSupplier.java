/*
 * Form plugin that pre-fills the supplier entry of a purchase list from its parent sourcing
 * project. process runs three steps in order and stops after any that fails. copyVerify checks
 * that the project can receive suppliers, getSourceSupliers gathers supplier rows from linked
 * applies, the demand scene or linked demands, and copyDemandSuppliers adds one entry row per
 * gathered row. The context carries the project, the rows, handleOk and the entry entity id
 * between the steps.
 */
package kd.scm.src.common.srcbotp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcProjectBotpSupplier implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		copyVerify(context);
		if (!context.isVerifyOk())
			return;
		getSourceSupliers(context);
		if (!context.isSucced())
			return;
		copyDemandSuppliers(context);
	}

	/**
	 * Fails when there is no parent view, when the project is not in saved status, or when the
	 * project has neither an apply nor a demand source. It also fails when the supplier entry
	 * already has rows, so existing suppliers are never overwritten. The project is stored in the
	 * context only on success.
	 */
	public void copyVerify(ExtPluginContext context) {
		IFormView parentView = context.getView().getParentView();
		if (parentView == null) {
			context.setVerifyOk(false);
			return;
		}
		DynamicObject projectObj = parentView.getModel().getDataEntity();
		if (!BillStatusEnum.SAVE.getVal().equals(projectObj.getString("billstatus"))) {
			context.setVerifyOk(false);
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
		if (model.getEntryRowCount("entrysupplier") > 0) {
			context.setVerifyOk(false);
			return;
		}
		if (null == projectObj.get("srcapply")) {

			DynamicObject sourceObj = projectObj.getDynamicObject("source");
			if (null == sourceObj) {
				context.setVerifyOk(false);
				return;
			}

			projectObj.getDynamicObject("scene");
		}
		context.setProjectObj(projectObj);
	}

	/**
	 * Rows from linked applies are used when the project has an apply. Otherwise, demand scene
	 * suppliers are tried first, and linked demand suppliers are used only when the scene gives
	 * none.
	 */
	public void getSourceSupliers(ExtPluginContext context) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		if (null != context.getProjectObj().get("srcapply")) {
			DynamicObject[] applyObjs = SrcBotpUtils.getSrcBillObjsFromPurlistF7(context, "src_apply");
			for (DynamicObject applyObj : applyObjs) {
				rows.addAll(applyObj.getDynamicObjectCollection("entrysupplier"));
			}
		} else {
			long sceneId = context.getProjectObj().getLong("scene.id");
			if (QueryServiceHelper.exists("src_demandscene", new QFilter[] { new QFilter("id", "=", sceneId) })) {
				// 带入寻源场景的供应商
				DynamicObject sceneObj = BusinessDataServiceHelper.loadSingle(sceneId, "src_demandscene");
				// Scene rows, if any, replace the list, and the "entry" entity id tells the copy
				// step to read fbasedataid.
				DynamicObjectCollection sceneRows = sceneObj.getDynamicObjectCollection("suppliers");
				if (sceneRows.size() > 0) {
					rows = sceneRows;
					context.setEntryEntityId("entry");
				}
			}
			if (rows.size() == 0 && null != context.getProjectObj().get("source")) {
				DynamicObject[] demandObjs = SrcBotpUtils.getSrcBillObjsFromPurlistF7(context, "src_demand");
				for (DynamicObject demandObj : demandObjs) {
					rows.addAll(demandObj.getDynamicObjectCollection("entrysupplier"));
				}
			}
			
		}
		// With no rows, the step is marked failed so process stops before copying. Found rows set
		// handleOk, which the copy step checks before deciding how to read each row.
		if (rows.size() == 0) {
			context.setSucced(false);
			context.setHandleOk(false);
		} else {
			context.setHandleOk(true);
			context.setSourceObjs(rows);
		}
	}

	/**
	 * Scene rows carry the supplier in fbasedataid and take name, credit code and contact from the
	 * supplier record. Apply or demand rows are copied field by field except fid and supplier,
	 * with seq numbering the copies 1, 2, 3 in order.
	 */
	public void copyDemandSuppliers(ExtPluginContext context) {
		AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
		List<String> properties = null;
		Set<String> excludedFields = PdsCommonUtils.buildSet("fid", "supplier");
		// Rows are added between beginInit and endInit, and the grid is refreshed afterwards with
		// updateView so the new rows appear on screen.
		model.beginInit();
		DynamicObjectCollection newRows = context.getView().getModel().getEntryEntity("entrysupplier");
		int seq = 1;
		for (DynamicObject row : context.getSourceObjs()) {
			DynamicObject newRow = newRows.addNew();
			// supplier字段默认类型为供应商
			newRow.set("suppliertype", "bd_supplier");
			if (context.isHandleOk()) {
				if ("entry".equals(context.getEntryEntityId())) {
					newRow.set("supplier", row.get("fbasedataid"));
					setSupplierInfo(newRow, row.getLong("fbasedataid.id"));
				} else {
					newRow.set("supplier", row.get("supplier"));
					// The property list is read once from the first copied row and reused for
					// every later row.
					if (null == properties) {
						properties = DynamicObjectUtil.getDynamicAllProperties(row);
					}
					PdsCommonUtils.copyDynamicObjectValue(row, newRow, properties, excludedFields, seq++);
				}
			} else {
				newRow.set("supplier", row.get("fbasedataid"));
				setSupplierInfo(newRow, row.getLong("fbasedataid.id"));
			}
		}
		model.endInit();
		context.getView().updateView("entrysupplier");

	}

	/**
	 * Loads the supplier by id and fills the new entry row with its name, social credit code and
	 * the contact fields that the link-man facade returns for it.
	 */
	public void setSupplierInfo(DynamicObject newRow, long supplierId) {
		DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
		newRow.set("supname", bdSupplier.getString("name"));
		newRow.set("societycreditcode", bdSupplier.getString("societycreditcode"));
		Map<String, String> supMap = PdsLinkManFacade.getSupplierLinkMan(bdSupplier);
		newRow.set("linkman", supMap.get("linkman"));
		newRow.set("phone", supMap.get("phone"));
		newRow.set("duty", supMap.get("duty"));
		newRow.set("email", supMap.get("email"));
		newRow.set("address", supMap.get("address"));
	}
}
