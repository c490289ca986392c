// Stand-in for the shared sourcing module's business operation log: one pds_bizoperatelog row a
// call (project, billid, entityname, opkey, optype, message, creator, createtime).
package kd.scm.pds.common.bizop;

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
}
