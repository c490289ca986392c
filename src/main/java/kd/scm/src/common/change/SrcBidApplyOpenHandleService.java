/*
 * Applies a supplier-quantity change to the project's rule data. The project is found by the bill
 * number of the change bill's project. The src_winnumchg component supplies the new
 * minimum-invited, minimum-valid and winner quantities, which are written into the rule component
 * and saved. The outcome is then logged on the change bill. SrcBidChangeSupplierQtyValidator
 * checks these same component fields.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBidApplyOpenHandleService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        String billno = bidChangeObj.getDynamicObject("project").getString("billno");
        DynamicObject purlistObjects = TemplateUtil.getCompData(bidChangeObj, "src_winnumchg");
        String entityName = "src_project_rule";
        String fieldName = "biderqty";
        DynamicObject srcProject = QueryServiceHelper.queryOne("src_project", "id,billno,sourcetype.number,managetype", new QFilter[] { new QFilter("billno", "=", billno) });
		// Competitive-bidding source types keep their rules in src_vie_rule, where the invited
		// count field is bidnumber. Every other type uses src_project_rule and biderqty.
		if (SourceTypeEnums.getValues(SourceTypeEnums.VIE.getValue()).contains(srcProject.getString("sourcetype.number"))) {
			entityName = "src_vie_rule";
			fieldName = "bidnumber";
		}
		DynamicObject supObject = TemplateUtil.getComponentData(srcProject.getString("id"), entityName);
		supObject.set(fieldName, purlistObjects.get("newbiderqty"));
		supObject.set("validqty", purlistObjects.get("newvalidqty"));
		supObject.set("winerqty", purlistObjects.get("newwinerqty"));
		// Only the rule object is saved here; the change component itself is not written back.
		SaveServiceHelper.save(new DynamicObject[] {supObject});
		String message = ResManager.loadKDString("变更成功", "SrcBidApplyOpenHandleService_0",
                "scm-src-common", new Object[] {});
        result.setSuccess(true);
        result.setMessage(message);

        handleLog(handleEvent, message);
        return result;
    }

    public void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }

}
