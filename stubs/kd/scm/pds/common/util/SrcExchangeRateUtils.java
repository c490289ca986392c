// Stand-in for the shared sourcing module's exchange-rate helper: an org's rate table is the
// exratetable of its bos_org row. A row's rate from its currency to its local currency (loccurr)
// is 1 for the same currency, else the excval of the bd_exrate row (orgcur, cur); it goes to the
// row's exrate, and local values round to the bd_currency precision of the local currency.
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcExchangeRateUtils {

    public static long getRateTableIdByOrg(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable",
                new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("exratetable");
    }

    /** Puts the row's rate into exrate; a missing rate is noted in the message and leaves exrate as it is. */
    public static void getExchangeRate(DynamicObject row, StringBuilder message, Map<String, Object> cacheMap) {
        long currencyId = row.getLong("currency.id");
        long locCurrencyId = row.getLong("loccurr.id");
        String key = currencyId + "_" + locCurrencyId;
        Object rate = cacheMap.get(key);
        if (rate == null && currencyId == locCurrencyId) {
            rate = BigDecimal.ONE;
        } else if (rate == null) {
            QFilter filter = new QFilter("orgcur", "=", currencyId).and("cur", "=", locCurrencyId);
            DynamicObject rateRow = QueryServiceHelper.queryOne("bd_exrate", "excval", filter.toArray());
            rate = rateRow == null ? null : rateRow.getBigDecimal("excval");
        }
        if (rate == null) {
            message.append("no exchange rate from currency ").append(currencyId).append(" to ").append(locCurrencyId)
                    .append('\n');
            return;
        }
        cacheMap.put(key, rate);
        row.set("exrate", rate);
    }

    /** Sets the local field to the field times the row's rate, at the local currency's precision. */
    public static void setCalcLocalValue(DynamicObject row, String field, String locField, String precisionField) {
        BigDecimal value = row.getBigDecimal(field).multiply(row.getBigDecimal("exrate"));
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", precisionField,
                new QFilter("id", "=", row.getLong("loccurr.id")).toArray());
        if (currency != null) {
            value = value.setScale(currency.getInt(precisionField), RoundingMode.HALF_UP);
        }
        row.set(locField, value);
    }

    /** Whether the two rows are in different currencies. */
    public static boolean isCurrencyChanged(DynamicObject source, DynamicObject target) {
        return source.getLong("currency.id") != target.getLong("currency.id");
    }

    /** Takes the row's rate again and recomputes its local amounts (locamount, loctaxamount). */
    public static void updateExchangeRate(DynamicObject row, Map<String, Object> cacheMap, StringBuilder message) {
        int length = message.length();
        getExchangeRate(row, message, cacheMap);
        if (message.length() == length) {
            setCalcLocalValue(row, "amount", "locamount", "amtprecision");
            setCalcLocalValue(row, "taxamount", "loctaxamount", "amtprecision");
        }
    }
}
