/*
 * Undoes the contract entries built at audit time. It finds the project's src_contractentry ids,
 * narrowed to the context's purchase list ids when any are given. It then deletes the
 * src_contract_tiered rows of those ids, and after them the entries themselves.
 */
package kd.scm.src.common.contract;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Removes the contract entries that the audit handler built for the project, with their tiered
 * rows: only those of the context's purchase list rows when it names some.
 */
public class SrcDecisionContractHandlerUnAudit implements ISrcDecisonToContractHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        deleteContractEntry(context);
    }

    /**
     * 删除合同条目及其阶梯报价
     *
     * @param context 扩展插件上下文
     */
    protected void deleteContractEntry(ExtPluginContext context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter("billid", "=", projectId);
        // A null or empty id list means the whole project. For example, an empty purlistIds
        // removes every entry whose billid equals the project id.
        if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {
            qfilters.and("purlist", "in", context.getPurlistIds());
        }
        // Only the ids are queried. An empty result returns early, so neither delete runs with an
        // empty "in" list.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_contractentry", "id", qfilters.toArray());
        if (rows.isEmpty()) {
            return;
        }
        Set<Long> entryIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Tiered rows point at their entry by entryid, so they go first.
        DeleteServiceHelper.delete("src_contract_tiered", new QFilter("entryid", "in", entryIds).toArray());
        DeleteServiceHelper.delete("src_contractentry", new QFilter("id", "in", entryIds).toArray());
    }
}
