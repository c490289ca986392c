// Stand-in for the shared sourcing module's currency helpers. A currency's amount precision is the
// amtprecision of its bd_currency row.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcCurrencyUtil {

    /** The base currency of the org (bos_org.currency), 0 when none is set. */
    public static long getBaseCurrIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "currency",
                new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("currency");
    }

    /** The amount at the currency's precision (cached by currency id); unchanged for an unknown currency. */
    public static BigDecimal convertAmountMoneyByCurr(BigDecimal amount, String currencyId,
                                                      Map<String, Integer> precisionMap) {
        Integer precision = precisionMap.get(currencyId);
        if (precision == null) {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter("id", "=", PdsCommonUtils.object2Long(currencyId)).toArray());
            precision = currency == null ? -1 : currency.getInt("amtprecision");
            precisionMap.put(currencyId, precision);
        }
        return precision < 0 ? amount : amount.setScale(precision, RoundingMode.HALF_UP);
    }
}
