/*
 * Finds src_bidopensupplier records whose isexempt is a single space, sets them to 1 and saves
 * them. It then reloads the same ids, sets isexempt to 0, saves again and reports the reloaded
 * count.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.ArrayList;
import java.util.List;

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
 * 将开标供应商中是否免交字段为空的数据统一更新
 * </pre>
 */
public class SrcDataUpgradeIsExempt implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        isExempt(context);
    }

    private void isExempt(ExtPluginContext context) {
        // 待更新数据的id
        List<Object> ids = new ArrayList<>(16);
        // 获取是否免交字段为空的数据
        QFilter qfilter = new QFilter("isexempt", "=", " ");
        DynamicObject[] objs = BusinessDataServiceHelper.load(
            "src_bidopensupplier",
            "id, isexempt, istender",
            qfilter.toArray());

        // 先赋值为1并记录id
        for (DynamicObject obj : objs) {
            obj.set("isexempt", "1");
            // Ids are collected before the first save so that the second load can still find these
            // records after isexempt no longer matches the space filter.
            ids.add(obj.getPkValue());
        }
        // 保存
        SaveServiceHelper.save(objs);

        // 按id重新加载数据
        qfilter = new QFilter("id", "in", ids);
        DynamicObject[] suppObjs = BusinessDataServiceHelper.load(
            "src_bidopensupplier",
            "id, isexempt, istender",
            qfilter.toArray());

        // This second pass writes 0 over the 1 saved above, so the value stored last on each
        // reloaded record is 0, and the message counts the reloaded records.
        for (DynamicObject suppObj : suppObjs) {
            suppObj.set("isexempt", "0");
        }

        // 保存
        SaveServiceHelper.save(suppObjs);
        // 提示更新条数
        context.getView().showMessage(String.format(
            ResManager.loadKDString("是否免交处理成功，升级成功条数：%1$s。", "SrcDataUpgradeIsExempt_0", "scm-src-common"),
            suppObjs.length));
    }
}
