/*
 * Converts each purchase-list row's prices and amounts into the local currency and, when the two
 * price-difference fields exist on the rows, computes each row's difference and percentage against
 * the plan price. process guards the work with a flag on the global context, saves the converted
 * rows and then runs SrcCalcGetPurlist on the same context. The two field names come from the
 * context and, when not yet set, are filled from the src_pattern record of the current package
 * scheme.
 */
package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 计算本位币价格、金额及价格偏差。
 *
 */
@SdkPublic
public class SrcCalcLocalAmount implements ISrcCalculate {

    @Override
    public void process(SrcCalcContext context) {
        // The flag lives on the global context, so a second call in the same run returns without
        // converting again.
        if (context.getGlobalContext().isCalcLocalAmt()) {// 防止多次运行
            return;
        }

        /* 计算本位币 */
        calcLocalPriceAndAmount(context);

        // The save and SrcCalcGetPurlist run only when rows exist, but the flag below is set in
        // either case.
        if (null != context.getPurlistObjs() && context.getPurlistObjs().length > 0) {
            SaveServiceHelper.save(context.getPurlistObjs());
            SrcCalcGetPurlist handler = new SrcCalcGetPurlist();
            handler.process(context);
        }

        context.getGlobalContext().setCalcLocalAmt(Boolean.TRUE);
    }

    /**
     * calculateLocalPriceAndAmount
     *
     * @param context
     */
    public void calcLocalPriceAndAmount(SrcCalcContext context) {
        DynamicObject[] purlistObjs = context.getPurlistObjs();
        if (purlistObjs == null || purlistObjs.length == 0) {
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(8);
        // When the package scheme id is 0 the query is skipped, and
        // SrcCalcHelper.setPriceDiffField receives null field names together with the project's
        // decision type and tax type.
        if (null == context.getBasefield()) {
            DynamicObject schemeObj = (context.getPkgSchemeId() == 0L) ? null
                    : QueryServiceHelper.queryOne("src_pattern", "basefield,actualfield",
                    new QFilter[]{new QFilter("id", "=", context.getPkgSchemeId())});
            SrcCalcHelper.setPriceDiffField(context,
                    null == schemeObj ? null : schemeObj.getString("basefield"),
                    null == schemeObj ? null : schemeObj.getString("actualfield"),
                    context.getProjectObj().getString("decisiontype"), context.getProjectObj().getString("taxtype"));
        }

        // Only the first row's entity type is checked for the two properties, and the result is
        // applied to every row.
        boolean isValidField = (null != purlistObjs[0].getDataEntityType().getProperties().get(context.getBasefield()))
                && (null != purlistObjs[0].getDataEntityType().getProperties().get(context.getActualfield()));
        for (DynamicObject purlistObj : purlistObjs) {
            calcLocalPriceAndAmount(purlistObj, context.getLocCurrencyId(), paramMap);
            if (isValidField) {
                calcLocalPriceDiff(purlistObj, context.getBasefield(), context.getActualfield());
            }
        }
        return;
    }

    /**
     * 计算本位币价格以及金额
     *
     * @param purlistObj
     * @param locCurrencyId
     * @param paramMap
     */
    public void calcLocalPriceAndAmount(DynamicObject purlistObj, long locCurrencyId, Map<String, Object> paramMap) {
        long supCurrencyId = SrmCommonUtil.getPkValue(purlistObj.getDynamicObject("currency"));
        // A missing currency is replaced by the local currency, so the row always carries a
        // currency before the rate lookup.
        if (supCurrencyId == 0L) {// 币种为空，则直接取本位币
            supCurrencyId = locCurrencyId;
            purlistObj.set("currency_id", supCurrencyId);
        }

        // 本位币
        purlistObj.set("loccurr_id", locCurrencyId);

        // 记录币种转换的文本
        StringBuilder currMsgSb = new StringBuilder();
        // 缓存汇率信息
        Map<String, Object> cacheMap = new HashMap<>(8);
        // Called before the four setCalcLocalValue calls on the same row; the cache map and
        // message builder are created anew for each row, so nothing is shared between rows.
        SrcExchangeRateUtils.getExchangeRate(purlistObj, currMsgSb, cacheMap);// 获取对应汇率
        SrcExchangeRateUtils.setCalcLocalValue(purlistObj, "price", "locprice", "priceprecision");// 本位币单价
        SrcExchangeRateUtils.setCalcLocalValue(purlistObj, "taxprice", "loctaxprice", "priceprecision");// 本位币含税单价
        SrcExchangeRateUtils.setCalcLocalValue(purlistObj, "amount", "locamount", "amtprecision");// 本位币金额
        SrcExchangeRateUtils.setCalcLocalValue(purlistObj, "taxamount", "loctaxamount", "amtprecision");// 本位币含税金额
    }

    /**
     * 计算价格偏差
     *
     * @param purlistObj
     * @param basefield
     * @param actualfield
     */
    public void calcLocalPriceDiff(DynamicObject purlistObj, String basefield, String actualfield) {
        // 组件的计划价(按定标方式和税率后得出的字段)
        BigDecimal baseValue = purlistObj.getBigDecimal(basefield);
        // 本位币中标价格
        BigDecimal actualValue = purlistObj.getBigDecimal(actualfield);
        // Only a positive plan price gives a difference; zero or a negative plan price sets both
        // results to zero, which also avoids dividing by zero. Example: plan 200 and actual 230
        // give pricediff 30 and pricerate 30 × 100 / 200 = 15.0000, rounded to four places.
        if (baseValue.compareTo(BigDecimal.ZERO) > 0) {
            purlistObj.set("pricediff", actualValue.subtract(baseValue));
            purlistObj.set("pricerate", actualValue.subtract(baseValue).multiply(BigDecimal.TEN).multiply(BigDecimal.TEN)
                    .divide(baseValue, 4, RoundingMode.HALF_DOWN));
        } else {
            purlistObj.set("pricediff", BigDecimal.ZERO);
            purlistObj.set("pricerate", BigDecimal.ZERO);
        }
    }

}
