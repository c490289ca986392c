// Stand-in for the shared sourcing module's supplier IP check before opening: names the suppliers
// whose quote bills of the project (the bill's id) were sent from one IP (tnd_quotebill.supplierip).
package kd.scm.pds.common.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class PdsSupplierIPVerify implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        QFilter filter = new QFilter("project", "=", PdsCommonUtils.object2Long(context.getBillObj().getPkValue()));
        filter.and("supplierip", "!=", "");
        Map<String, Set<String>> ipSuppliers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tnd_quotebill", "supplierip,supplier.name", filter.toArray())) {
            ipSuppliers.computeIfAbsent(row.getString("supplierip"), ip -> new LinkedHashSet<>())
                    .add(row.getString("supplier.name"));
        }
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : ipSuppliers.entrySet()) {
            if (entry.getValue().size() > 1) {
                message.append(String.format("供应商%s的报价IP相同（%s）。", String.join("、", entry.getValue()),
                        entry.getKey()));
            }
        }
        context.setMessage(message.toString());
    }
}
