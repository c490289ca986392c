// Stand-in for the shared sourcing module's price calculator: on the entry's current row, a changed
// price, tax price, amount, tax amount or quantity sets the others (taxrate in percent).
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.cal.ICal;

public class SrcCalImpl implements ICal {

    private static final int SCALE = 10;

    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        DynamicObject row = model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey));
        if (row == null) {
            return;
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(new BigDecimal(100)));
        boolean hasQty = qty.signum() != 0;
        switch (propertyName) {
            case "price":
                row.set("taxprice", row.getBigDecimal("price").multiply(rate));
                break;
            case "taxprice":
                row.set("price", row.getBigDecimal("taxprice").divide(rate, SCALE, RoundingMode.HALF_UP));
                break;
            case "amount":
                if (hasQty) {
                    row.set("price", row.getBigDecimal("amount").divide(qty, SCALE, RoundingMode.HALF_UP));
                    row.set("taxprice", row.getBigDecimal("price").multiply(rate));
                }
                break;
            case "taxamount":
                if (hasQty) {
                    row.set("taxprice", row.getBigDecimal("taxamount").divide(qty, SCALE, RoundingMode.HALF_UP));
                    row.set("price", row.getBigDecimal("taxprice").divide(rate, SCALE, RoundingMode.HALF_UP));
                }
                break;
            case "qty":
                break;
            default:
                return;
        }
        row.set("amount", qty.multiply(row.getBigDecimal("price")));
        row.set("taxamount", qty.multiply(row.getBigDecimal("taxprice")));
        row.set("tax", row.getBigDecimal("taxamount").subtract(row.getBigDecimal("amount")));
    }
}
