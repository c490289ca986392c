/*
 * Sets managetype to 1 on every pds_flowconfig record whose managetype is a single space, saves
 * them in one call, and shows how many were loaded.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 
 * <pre>
 * 将流程配置中管理类型字段为空的数据全部更新为1
 * </pre>
 */
public class SrcDataUpgradeManagetype implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        manageTypeUpdate(context);
    }

    private void manageTypeUpdate(ExtPluginContext context) {
        // 获取流程配置中的管理类型字段为空的数据
        QFilter qfilter = new QFilter("managetype", "=", " ");
        // Only id and managetype are loaded, and the count shown afterwards is the number of
        // records this filter returned.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
            "pds_flowconfig",
            "id, managetype",
            qfilter.toArray());
        // 将管理类型字段为空的数据全部更新为1
        for (DynamicObject obj : objs) {
            obj.set("managetype", "1");
        }
        // 保存
        SaveServiceHelper.save(objs);

        context.getView().showMessage(String.format(
            ResManager.loadKDString("处理成功，升级成功条数：%1$s。", "SrcDataUpgradeManagetype_0", "scm-src-common"), objs.length));
    }
}
