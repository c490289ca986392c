/*
 * Derives a purchase list row's unit price from its tier sub-entries when the component's tiered
 * type is 3 or 4. For the selected row, it finds the tier whose range (from, to] holds the
 * quantity, writes the quantity and amounts onto that tier, and clears the others. Type 3 takes
 * that tier's price directly. Type 4 spreads the quantity across the tiers in order and divides
 * the summed amount by the quantity. updateValue writes the price only when it has changed, then
 * recalculates through SrcCalImpl and refreshes the price columns and the tier grid.
 */
package kd.scm.src.common.extplugin.purlist;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCalImpl;

/**
 * 当采购清单-明细管理方式为按标的、且价格类型为阶梯单价时，根据采购数量、阶梯信息计算单价
 *
 */
public class SrcPurlistTieredPriceCalc implements SrcPurlistEntryEditHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        updateEntryPrice(context);
    }

    /**
     * 当采购清单-明细管理方式为按标的、且价格类型为阶梯单价时，根据采购数量、阶梯信息计算单价
     *
     * @param context
     */
    public void updateEntryPrice(ExtPluginContext context) {
        DynamicObject parentRowObj = context.getSourceRow();

        // 数量
        BigDecimal qty = parentRowObj.getBigDecimal("qty");
        // A zero quantity leaves the row untouched, which also avoids dividing by zero further
        // down.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // 管理方式  价格类型（阶梯类型）
        String tieredType = PdsCommonUtils.getTieredTypeByCompView(context.getView());
        if (!"3".equals(tieredType) && !"4".equals(tieredType)) {
            return;
        }

        // Tax type 2 works on price and any other value on taxprice. The tier field read is
        // "tiered" plus that name.
        String priceField = "2".equals(PdsCommonUtils.getTaxTypeByCompView(context.getView())) ? "price" : "taxprice";
        BigDecimal priceValue = BigDecimal.ZERO;
        BigDecimal amountValue = BigDecimal.ZERO;
        DynamicObject currSubRow = null;
        DynamicObjectCollection subRows = parentRowObj.getDynamicObjectCollection("subentryentity");

        // The start of each range is excluded and the end included, so a quantity of 100 falls in
        // a 0–100 tier, not a 100–200 one. If ranges overlap, the last matching tier wins.
        for (DynamicObject subRow : subRows) {
            // 判断阶梯数量是否在阶梯数量区间内
            if (qty.compareTo(subRow.getBigDecimal("tieredqtyfrom")) > 0
                    && qty.compareTo(subRow.getBigDecimal("tieredqtyto")) <= 0) {
                currSubRow = subRow;
                currSubRow.set("tieredqty", qty);
                currSubRow.set("tieredamount", qty.multiply(currSubRow.getBigDecimal("tieredprice")));
                currSubRow.set("tieredtaxamount", qty.multiply(currSubRow.getBigDecimal("tieredtaxprice")));
            } else {
                subRow.set("tieredqty", null);
                subRow.set("tieredamount", null);
                subRow.set("tieredtaxamount", null);
            }
        }
        // When no tier matches, a tip names the row and shows the quantity to two decimals, and
        // the price is set to zero.
        if (null == currSubRow) {
            String message = String.format(ResManager.loadKDString("当前标的：%1$s 的数量（%2$s），无对应的阶梯区间，请修改阶梯数量。",
                    "SrcPurlistTieredPriceCalc_3", "scm-src-common", new Object[0]), parentRowObj.getString("materialnane"),
                    qty.setScale(2, RoundingMode.HALF_UP));
            context.getView().showTipNotification(message);
            updateValue(context, parentRowObj, priceField, priceValue);
            return;
        }

        // 固定单价
        if ("3".equals(tieredType)) {
            // For a fixed tiered price, the matching tier's price becomes the row price.
            priceValue = currSubRow.getBigDecimal("tiered" + priceField);
            updateValue(context, parentRowObj, priceField, priceValue);
            return;
        }

        // 分段累进价
        BigDecimal preToQty = BigDecimal.ZERO;
        // The tiers are walked in stored order, and the loop stops at the first tier that starts
        // above the quantity. The net quantities written here replace the full quantity the first
        // loop put on the matching tier.
        for (DynamicObject subRow : subRows) {
            BigDecimal fromQty = subRow.getBigDecimal("tieredqtyfrom"); // 从
            BigDecimal toQty = subRow.getBigDecimal("tieredqtyto"); // 至
            if (qty.compareTo(fromQty) < 0) {
                break;
            }

            // Example: tiers 0–100 at 10 and 100–200 at 8, with quantity 150. The first tier takes
            // 100 (amount 1000) and the second takes 150−100=50 (amount 400). The total is 1400,
            // giving a price of 1400/150 = 9.3333333333 at ten places.
            BigDecimal netQty = qty.compareTo(toQty) <= 0 ? qty.subtract(preToQty) : toQty.subtract(preToQty);

            subRow.set("tieredqty", netQty);
            subRow.set("tieredamount", netQty.multiply(subRow.getBigDecimal("tieredprice")));
            subRow.set("tieredtaxamount", netQty.multiply(subRow.getBigDecimal("tieredtaxprice")));

            // 加：阶梯单价 * 数量
            amountValue = amountValue.add(subRow.getBigDecimal("tiered" + priceField).multiply(netQty));
            preToQty = toQty;
        }

        // 金额 / 数量
        priceValue = amountValue.divide(qty, 10, RoundingMode.HALF_DOWN);
        updateValue(context, parentRowObj, priceField, priceValue);
    }


    public void updateValue(ExtPluginContext context, DynamicObject parentRowObj, String priceField,
                            BigDecimal priceValue) {
        // compareTo ignores scale, so 9.50 against 9.5 counts as unchanged and triggers no
        // recalculation.
        if (priceValue.compareTo(parentRowObj.getBigDecimal(priceField)) != 0) {
            parentRowObj.set(priceField, priceValue);
            // The calculator recomputes the dependent entryentity fields from the new price. The
            // current row index then picks which row's price columns are redrawn.
            cal.proChanged(context.getView().getModel(), "entryentity", priceField);
            int index = context.getView().getModel().getEntryCurrentRowIndex("entryentity");
            context.getView().updateView("price", index);
            context.getView().updateView("taxprice", index);
            context.getView().updateView("subentryentity");
        }
    }

    /**
     * Calculator used by updateValue to propagate a changed price to related fields.
     */
    private ICal cal = new SrcCalImpl();
}
