/*
 * Blocks the regeneration of contract details. It marks the validation context as failed, with a
 * localized message, when any src_contractentry row of the project has an orderqty above zero.
 */
package kd.scm.src.common.contract;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Fails when the project's contract was already pushed on: one of its contract entries has an
 * ordered quantity.
 */
public class SrcContractHasPushValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilter = new QFilter("billid", "=", projectId).and("orderqty", ">", 0);
        // A single matching entry is enough to fail. When nothing matches, the context is left
        // untouched rather than set to success.
        if (QueryServiceHelper.exists("src_contractentry", qfilter.toArray())) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("签约单已下推采购订单，不允许重新生成签约明细。",
                    "SrcContractHasPushValidator_0", "scm-src-common"));
        }
    }
}
