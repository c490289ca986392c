// Stand-in for the shared sourcing module's business operation log: one pds_bizoperatelog row a
// call (project, billid, entityname, opkey, optype, message, creator, createtime; a vie log also
// supplier, a multi-value field, turns and vieturns).
package kd.scm.pds.common.bizop;

import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PdsBizOperateLogUtils {

    public static void recordBizOpLog(long projectId, long billId, String entityName, String opKey, String opType,
                                      String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pds_bizoperatelog");
        log.set("project", projectId);
        log.set("billid", billId);
        log.set("entityname", entityName);
        log.set("opkey", opKey);
        log.set("optype", opType);
        log.set("message", message);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * The log of a vie step from its parameters: project, billid, entitykey, supplier (ids), turns,
     * vieturns, opkey, optype, reason. Returns the saved row.
     */
    public static DynamicObject recordBizOpLog(Map<String, Object> paramMap) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pds_bizoperatelog");
        log.set("project", paramMap.get("project"));
        log.set("billid", paramMap.get("billid"));
        log.set("entityname", paramMap.get("entitykey"));
        log.set("turns", paramMap.get("turns"));
        log.set("vieturns", paramMap.get("vieturns"));
        log.set("opkey", paramMap.get("opkey"));
        log.set("optype", paramMap.get("optype"));
        log.set("message", paramMap.get("reason"));
        Object suppliers = paramMap.get("supplier");
        if (suppliers instanceof Collection) {
            for (Object supplierId : (Collection<?>) suppliers) {
                log.getDynamicObjectCollection("supplier").addNew().set("fbasedataid", supplierId);
            }
        }
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log;
    }
}
