/*
 * Validates a supplier-quantity change from the src_winnumchg component after the shared change
 * checks. It requires winner count ≤ minimum valid-quote count ≤ minimum invited count. Each
 * pairwise check runs only when both quantities are positive, so a zero leaves that bound unset.
 * Every violation appends its own message.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBidChangeSupplierQtyValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent,
                "src_winnumchg");
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject compObj = result.getChgCompObj();
        int biderqty = compObj.getInt("newbiderqty");
        int validqty = compObj.getInt("newvalidqty");
        int winerqty = compObj.getInt("newwinerqty");
        StringBuilder sb = new StringBuilder();
        // For example, invited 5 with valid 6 fails here, while invited 0 with valid 6 passes
        // because the invited bound is not set.
        if ((biderqty > 0) && (validqty > 0) && (validqty > biderqty)) {
            sb.append(String.format(
                    ResManager.loadKDString("最低有效报价供应商数量(%1$s)应小于或等于最低邀请供应商数量(%2$s)。", "SrcBidChangeSupplierQtyValidator_0",
                            "scm-src-common", new Object[] {}),
                    validqty, biderqty));
        }

        if ((biderqty > 0) && (winerqty > 0) && (winerqty > biderqty)) {
            sb.append(String.format(
            		ResManager.loadKDString("中标供应商数量(%1$s)应小于或等于最低邀请供应商数量(%2$s)。", "SrcBidChangeSupplierQtyValidator_1",
                            "scm-src-common", new Object[] {}),
                    winerqty, biderqty));
        }

        // This pair is checked on its own, so winner 4 with valid 3 fails even when invited is 0.
        if ((validqty > 0) && (winerqty > 0) && (winerqty > validqty)) {
            sb.append(String.format(
            		ResManager.loadKDString("中标供应商数量(%1$s)应小于或等于最低有效报价供应商数量(%2$s)。", "SrcBidChangeSupplierQtyValidator_2",
                            "scm-src-common", new Object[] {}),
                    winerqty, validqty));
        }
        // Success is also set explicitly on the clean path, not left to what commonValidate
        // returned.
        if (sb.length() > 0) {
            result.setMessage(sb.toString());
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        return result;
    }

}
