/*
 * Seeds the DataStore with one network-purchase project, its compare settings and a currency, so
 * the calculation tests only add suppliers and quotes. The constructor stores the base rows and
 * ties each configuration to the project by reusing PROJECT_ID as its id. supplier registers a
 * tendering supplier for the single package, and quote adds that supplier's priced row for the
 * single item. stored reloads any row by id, so tests see what a calculation wrote. Tests reset
 * the DataStore before building a new fixture.
 */
package kd.scm.src.common.calc;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/**
 * The host's part of a calculation: an inquiry project with one package and one purchase-list
 * item, its compare configuration and pattern (by supplier, lowest price as base, direct score),
 * its win rule, and the quotes and tenders of the suppliers.
 */
final class CalcFixture {

    /**
     * The project's fixed id, also used as the id of its compare, bid-open and rule configuration
     * rows.
     */
    static final long PROJECT_ID = 8001L;

    final DynamicObject currency;

    final DynamicObject pkg;

    final DynamicObject item;

    final DynamicObject unit;

    final DynamicObject pattern;

    final DynamicObject project;

    CalcFixture() {
        // Amounts round to 2 places and prices to 4; the local-currency results in the tests carry
        // these scales.
        currency = save(row("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4));
        unit = save(row("bd_measureunits", "number", "pcs", "precision", 0));
        pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        item = save(row("src_purlist", "materialnane", "Pump"));
        pattern = save(row("src_pattern", "number", "P1", "sumtype", "1", "ranktype", "1", "scoreformula", "1",
                "valuefield", "amount"));
        DynamicObject project = row("src_project", "id", PROJECT_ID, "billno", "SRC-1", "sourcetype",
                save(row("pds_sourcetype", "id", SourceTypeEnums.NET_PUR.getId(), "number",
                        SourceTypeEnums.NET_PUR.getValue())),
                "srctype", save(row("pds_flowconfig", "number", "F1")), "currency", currency, "org",
                save(row("bos_org", "number", "ORG")), "taxtype", "1", "decisiontype", "1", "managetype", "1", "creator", save(row("bos_user", "id", 1L)));
        // The main flow's single node has bizobject src_compare; the opening test calculates on
        // this project.
        project.getDynamicObjectCollection("entrymainflow").addNew().set("bizobject",
                save(row("bos_entityobject", "number", "src_compare")));
        this.project = save(project);
        // One winner, one alternate and the whole business ratio; a test changes them by saving a
        // new row with the same id.
        save(row("src_compare_config", "id", PROJECT_ID, "scheme", pattern, "ratio_biz", 100, "winerqty", 1,
                "alterqty", 1));
        save(row("src_bidopen_config", "id", PROJECT_ID, "scoretype", "1"));
        save(row("src_project_rule", "id", PROJECT_ID, "ratiotype", "1"));
        save(row("pds_sysparam", "number", "orderratio", "value", "1"));
    }

    /** A supplier that tendered for the package. */
    DynamicObject supplier(String name) {
        // Each supplier needs a master row and a bid-open row marked as tendered for the package;
        // the linkman is derived from the name.
        DynamicObject supplier = save(row("bd_supplier", "name", name, "linkman", name + " Li"));
        save(row("src_bidopensupplier", "billid", PROJECT_ID, "package", pkg, "supplier", supplier, "suppliertype",
                "bd_supplier", "istender", "1", "linkman", name + " Li"));
        return supplier;
    }

    /** The supplier's quoted row of the item: quantity 10 at the price, quoted at the time. */
    DynamicObject quote(DynamicObject supplier, String price, long quoteTime) {
        // Quantity is fixed at 10, so a price of 80 gives an amount of 800; the taxed and untaxed
        // fields get the same values.
        BigDecimal amount = new BigDecimal(price).multiply(BigDecimal.TEN);
        // Rows start in status B, round 00, with a quote time that the tie-break test compares.
        return save(row("src_purlistf7", "project", project, "package", pkg, "purlist", item, "materialnane",
                "Pump", "supplier", supplier, "suppliertype", "bd_supplier", "qty", 10, "unit", unit, "price",
                new BigDecimal(price), "taxprice", new BigDecimal(price), "amount", amount, "taxamount", amount,
                "currency", currency, "loccurr", currency, "entrystatus", "B", "turns", "00", "isdiscarded", "0",
                "isbizitem", "0", "quotedate", new Date(quoteTime)));
    }

    static DynamicObject stored(String entity, Object id) {
        // Reads the stored copy rather than the object the test holds, so values a calculation
        // saved are visible.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
