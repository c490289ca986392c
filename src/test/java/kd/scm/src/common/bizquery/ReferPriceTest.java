/*
 * Checks the reference prices the purlist refer-price plugin writes onto an unsaved purchase-list
 * row from stored contract entries and purchase orders. Each test stores dated contract entries
 * and orders for one material, unit and currency. priced then runs the plugin on a fresh row, with
 * the currency and purchase org in its param map, and returns that row so its price fields can be
 * compared.
 */
package kd.scm.src.common.bizquery;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsPurlistUtils;

/** Reference prices of purchase-list rows, as the ranking run asks for them. */
public class ReferPriceTest {

    /**
     * Milliseconds per day as a long, so days × DAY cannot overflow int: 800 × 86,400,000 is
     * 69,120,000,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DynamicObject material;

    private DynamicObject unit;

    private DynamicObject currency;

    @Before
    public void storeBaseData() {
        DataStore.reset();
        material = save(row("bd_material", "name", "steel"));
        unit = save(row("bd_measureunits", "name", "t"));
        currency = save(row("bd_currency", "name", "CNY"));
    }

    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * DAY);
    }

    /**
     * Each entry gets its own contract dated daysAgo; its tax price is the price plus 1, and a
     * null org leaves entry_org empty.
     */
    private void contractEntry(int daysAgo, String price, DynamicObject org) {
        save(row("src_contractentry", "billid", save(row("src_contract", "createtime", daysAgo(daysAgo))),
                "material", material, "loccurr", currency, "entry_org", org, "locprice", new BigDecimal(price),
                "loctaxprice", new BigDecimal(price).add(BigDecimal.ONE)));
    }

    private void purOrder(String billstatus, int daysAgo, String price) {
        // One order line whose tax price is the price plus 1; billstatus decides whether the order
        // counts.
        DynamicObject order = row("pur_order", "billstatus", billstatus, "billdate", daysAgo(daysAgo), "curr",
                currency);
        DynamicObject entry = order.getDynamicObjectCollection("materialentry").addNew();
        entry.set("material", material);
        entry.set("unit", unit);
        entry.set("price", new BigDecimal(price));
        entry.set("taxprice", new BigDecimal(price).add(BigDecimal.ONE));
        save(order);
    }

    private DynamicObject priced(long purOrgId) {
        DynamicObject purlist = row("src_purlistf7", "material", material, "unit", unit);
        ExtPluginContext context = new ExtPluginContext();
        context.setRows(new DynamicObject[] {purlist});
        context.getParamMap().put("currency", currency.getPkValue());
        context.getParamMap().put("purorg", purOrgId);
        // The plugin fills price fields on the row object itself, which is why the same row is
        // returned.
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_purlist", context, false);
        return purlist;
    }

    @Test
    public void rowsGetTheLatestAndLowestContractPricesAndTheLastOrderPrice() {
        // Contract prices are 8 at 100 days, 10 at 10 days and 5 at 800 days; orders are 7 at
        // status C and 1 at status A.
        contractEntry(100, "8", null);
        contractEntry(10, "10", null);
        contractEntry(800, "5", null);
        purOrder("C", 30, "7");
        purOrder("A", 1, "1");

        DynamicObject purlist = priced(0L);

        // The newest contract gives price12 10 and price13 its tax price 11; price14 is 8, not 5,
        // so the 800-day-old entry is not counted.
        assertEquals(0, new BigDecimal("10").compareTo(purlist.getBigDecimal("price12")));
        assertEquals(0, new BigDecimal("11").compareTo(purlist.getBigDecimal("price13")));
        assertEquals(0, new BigDecimal("8").compareTo(purlist.getBigDecimal("price14")));
        // price2 and price3 come from the status C order only, 7 and its tax price 8; the newer
        // status A order at 1 is not used.
        assertEquals(0, new BigDecimal("7").compareTo(purlist.getBigDecimal("price2")));
        assertEquals(0, new BigDecimal("8").compareTo(purlist.getBigDecimal("price3")));
    }

    @Test
    public void withAnOrgScopeOnlyContractsOfTheRowsOrgCount() {
        // With orgscopetype "1", only contracts of the row's purchase org count.
        save(row("pds_sysparam", "number", "orgscopetype", "value", "1"));
        DynamicObject org = save(row("bos_org", "name", "buyer"));
        contractEntry(10, "10", save(row("bos_org", "name", "other")));
        // The other org's contract is newer, at 10, yet price12 is the buyer org's 8.
        contractEntry(100, "8", org);

        DynamicObject purlist = priced((Long) org.getPkValue());

        assertEquals(0, new BigDecimal("8").compareTo(purlist.getBigDecimal("price12")));
    }
}
