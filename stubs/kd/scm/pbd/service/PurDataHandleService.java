// Stand-in for the supplier-management platform's background data-handling service: it queues the
// task of the configuration for the bill, recorded as a pbd_schandleresult row (sourcebillid,
// sourcebilltype, sourcebillkey, taskconfig, status "1" queued, createtime) that its scheduler,
// not rebuilt here, would run and mark "4" once done.
package kd.scm.pbd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;

public class PurDataHandleService {

    public void doPurDataHandle(String dataHandleArgs) {
        PurDataHandleArgs args = SerializationUtils.fromJsonString(dataHandleArgs, PurDataHandleArgs.class);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pbd_schandleresult");
        task.set("sourcebillid", args.getSourceBillId());
        task.set("sourcebilltype", args.getSourceBillType());
        task.set("sourcebillkey", args.getSourceBillkey());
        task.set("taskconfig", args.getTaskConfigId());
        task.set("status", "1");
        task.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}
