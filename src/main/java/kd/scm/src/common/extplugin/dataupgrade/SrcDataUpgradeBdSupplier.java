/*
 * One-off upgrade that fills the bdsupplier field of src_contractentry rows where it is still 0.
 * The value comes from each row's suppliernumber converted to a long; the changed rows are then
 * saved and their count is shown on the view.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 
 * <pre>
 * 	根据供应商编码（suppliernumber）更新供应商（bdsupplier）字段的值
 * </pre>
 */
public class SrcDataUpgradeBdSupplier implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        updateBdSupplierData(context);
    }

    /**
     * 根据供应商编码更新供应商字段的值
     * 
     * @param context
     */
    private void updateBdSupplierData(ExtPluginContext context) {

        // 加载供应商（bdsupplier）为0的数据
        IFormView view = context.getView();
        // Only id, bdsupplier and suppliernumber are loaded, and the filter matches rows whose
        // bdsupplier is exactly 0.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
            "src_contractentry",
            "id, bdsupplier,suppliernumber",
            new QFilter[] {new QFilter("bdsupplier", "=", 0L)});

        if (objs.length == 0) {
            view.showMessage(ResManager.loadKDString("没有查询到需要更新的数据。", "SrcDataUpgradeBdSupplier_0", "scm-src-common"));
            return;
        }

        List<DynamicObject> objList = new ArrayList<>(objs.length);
        // 给供应商（bdsupplier）赋值
        for (DynamicObject obj : objs) {
            String suppliernumber = obj.getString("suppliernumber");
            // Rows with a blank supplier number are neither changed nor saved, and they do not
            // count toward the reported total; for example, 10 loaded rows of which 2 are blank
            // give a count of 8.
            if (StringUtils.isNotBlank(suppliernumber)) {
                obj.set("bdsupplier", PdsCommonUtils.object2Long(suppliernumber));
                objList.add(obj);
            }
        }

        // 保存
        PdsCommonUtils.saveDynamicObjects(objList);
        view.showMessage(String.format(ResManager.loadKDString("供应商库（bd_supplier）成功，升级成功条数：%1$s。", "SrcDataUpgradeBdSupplier_1", "scm-src-common"),
            objList.size()));

    }
}
