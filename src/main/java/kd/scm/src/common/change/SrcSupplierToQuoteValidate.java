/*
 * Checks that the supplier named on the change bill still has at least one src_purlistf7 row in
 * the bill's project with billtype 2 and entrystatus A. If such a row exists, the result is
 * returned as built. Otherwise a failure result is returned, telling the supplier that it has no
 * bid or quote pending and must withdraw its bid before adding packages.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;

/**
 * @Description 业务校验-当前项目中是否存在待投标或待报价的单据（供应商）
 */
public class SrcSupplierToQuoteValidate implements IDataValidateService {

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        ValidateResult result = new ValidateResult();
        DynamicObject bidChangeObj = validateEvent.getObj();
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        long supplierId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("supplier"));
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("supplier", "=", supplierId);
        qfilter.and("billtype", "=", "2");
        qfilter.and("entrystatus", "=", "A");
        if (QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
            return result;
        }
        return getUnSuccedResult(result, ResManager.loadKDString("当前寻源项目中，您没有待投标或待报价的单据，无法补充标段，请撤标后再补充标段。", "SrcSupplierToQuoteValidate_0", "scm-src-common")); 
    }

}
