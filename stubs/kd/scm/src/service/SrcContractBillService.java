// Stand-in for the sourcing application's contract bill service, which its server module offers to
// other modules: it runs the operation on the contract and reports the contract node of the bill's
// main flow (entrymainflow row whose biznode.number is src_contract) with the statuses it now has.
package kd.scm.src.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SrcContractBillService {

    /** currNodeId (the node's biznode id) and currNode (the flow row's id, flowbillstatus, flowbizstatus). */
    public Map<String, Object> executeOperate(DynamicObject billObj, String operationKey) {
        Map<String, Object> result = new HashMap<>();
        if (!OperationServiceHelper.executeOperate(operationKey, "src_contract", new DynamicObject[] {billObj},
                OperateOption.create()).isSuccess()) {
            return result;
        }
        for (DynamicObject row : billObj.getDynamicObjectCollection("entrymainflow")) {
            if ("src_contract".equals(row.getString("biznode.number"))) {
                DynamicObject node = new DynamicObject(row.getDynamicObjectType(), row.getPkValue());
                String billStatus = billObj.getString("billstatus");
                node.set("flowbillstatus", billStatus);
                // Audited means the node is handled (C); before that it is in process (B).
                node.set("flowbizstatus", "C".equals(billStatus) ? "C" : "B");
                result.put("currNodeId", row.getLong("biznode.id"));
                result.put("currNode", node);
            }
        }
        return result;
    }
}
