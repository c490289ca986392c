/*
 * Runs the comparison calculation (SrcCalcHelper.syntheticalCalculate for src_compare on the
 * fixture's project) on quotes built with CalcFixture, then reads the stored assessment, award and
 * purchase list rows back. Each test starts from an emptied DataStore and a new fixture. Some
 * tests first change the fixture's pattern or the project's compare config and save it before
 * calculating, because the calculation reads them from the store rather than from the objects in
 * memory.
 */
package kd.scm.src.common.calc;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.calc.CalcFixture.PROJECT_ID;
import static kd.scm.src.common.calc.CalcFixture.stored;
import static kd.scm.src.common.calc.CalcJobsTest.bySupplier;
import static kd.scm.src.common.calc.CalcJobsTest.id;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** The rules that the ranking, the fixed-ratio award and the totals rest on. */
public class CalcRulesTest {

    /**
     * Rebuilt for each test; its pattern and project are what the tests alter and save.
     */
    private CalcFixture fixture;

    @Before
    public void reset() {
        // Emptied before the fixture is made, so the fixture's rows are the only ones in the store
        // and no test sees another test's results.
        DataStore.reset();
        fixture = new CalcFixture();
    }

    /**
     * Rank of the supplier's assessment row in a map keyed by supplier id; a supplier with no row
     * makes get return null and getInt throw a NullPointerException.
     */
    private static int rank(Map<Long, DynamicObject> rows, DynamicObject supplier) {
        return rows.get(id(supplier)).getInt("rank");
    }

    @Test
    public void equalOffersRankByTheEarlierQuote() {
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        // Both offers are 90, so only the last quote argument separates them: Bolt's 3000 is below
        // Acme's 5000, and Bolt is expected to rank first.
        fixture.quote(acme, "90", 5000L);
        fixture.quote(bolt, "90", 3000L);

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);

        Map<Long, DynamicObject> assess = bySupplier("src_bidassess_biz", "rank");
        assertEquals(1, rank(assess, bolt));
        assertEquals(2, rank(assess, acme));
    }

    /** By supplier and material, the dates are looked up under the supplier's material too. */
    @Test
    public void byMaterialEqualOffersRankByTheEarlierQuote() {
        // Switches the pattern's sumtype to "4" and saves it, then reruns the same tie case and
        // expects the same order.
        fixture.pattern.set("sumtype", "4");
        save(fixture.pattern);
        equalOffersRankByTheEarlierQuote();
    }

    @Test
    public void businessAmountIsPerPriceUnit() {
        fixture.pattern.set("valuefield", "locprice");
        fixture.pattern.set("avgtype", "2");
        save(fixture.pattern);
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        // Acme's 100 is for a price unit of 10, so its business amount is 100 / 10 = 10, which
        // beats Bolt's 80 and ranks Acme first even though its raw price is higher.
        DynamicObject perTen = fixture.quote(acme, "100", 1000L);
        perTen.set("price_uom", 10);
        save(perTen);
        fixture.quote(bolt, "80", 2000L);

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);

        Map<Long, DynamicObject> assess = bySupplier("src_bidassess_biz", "rank,bizamount");
        assertEquals(1, rank(assess, acme));
        assertEquals(0, BigDecimal.TEN.compareTo(assess.get(id(acme)).getBigDecimal("bizamount")));
    }

    /**
     * By package, each package ranks its own offers; the hundred-based score is registered too but
     * limited to tenders, so the plain automatic score scores both packages.
     */
    @Test
    public void eachPackageRanksItsOwnOffers() {
        fixture.pattern.set("sumtype", "2");
        save(fixture.pattern);
        String hundred = "kd.scm.src.common.calc.rank.SrcRankAutoCalcBizScore_hundred";
        // Registered second in order under the same plug-in number, and filtered by the extfilter
        // row below to the BID source type.
        save(row("pds_extplugin", "number", "SrcRankAutoCalcBizScore", "pluginname", hundred, "order", 2, "enable",
                "1", "status", "C"));
        save(row("pds_extfilter", "number", "SrcRankAutoCalcBizScore", "pluginname", hundred, "sourcetype",
                SourceTypeEnums.BID.getId(), "enable", "1", "status", "C"));
        // The second group is a new package; its quotes get it in the package field, and their
        // assessment rows are read back by package_id.
        rankTwoGroups("package", "package_id", save(row("src_packagef7", "packagename", "Lot 2")));
    }

    @Test
    public void byRowEachPurchaseListItemRanksItsOwnOffers() {
        fixture.pattern.set("sumtype", "3");
        save(fixture.pattern);
        // Here the second group is a new purchase list item, set in purlist on the quotes and read
        // back as purlistid0.
        rankTwoGroups("purlist", "purlistid0", save(row("src_purlist", "materialnane", "Valve")));
    }

    /**
     * Bolt quotes lower for the fixture's item, Acme for a second group (the quotes' field holds the
     * group row): each group ranks its own two offers.
     */
    private void rankTwoGroups(String field, String assessField, DynamicObject group) {
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        // Fixture group: Bolt's 80 beats Acme's 100. Second group below: Acme's 10 beats Bolt's
        // 12. A single ranking over all four offers would not give each group its own first and
        // second place.
        fixture.quote(acme, "100", 1000L);
        fixture.quote(bolt, "80", 2000L);
        for (DynamicObject quote : new DynamicObject[] {fixture.quote(acme, "10", 1000L),
                fixture.quote(bolt, "12", 2000L)}) {
            quote.set(field, group);
            save(quote);
        }

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);

        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_biz",
                "supplier_id,rank," + assessField, new QFilter[0]);
        // Two suppliers in two groups make four assessment rows.
        assertEquals(4, rows.size());
        for (DynamicObject row : rows) {
            // The row's group decides the expected winner, Acme in the new group and Bolt in the
            // fixture's; the winner must be rank 1 and the other rank 2.
            long first = row.getLong(assessField) == id(group) ? id(acme) : id(bolt);
            assertEquals(row.getLong("supplier_id") == first ? 1 : 2, row.getInt("rank"));
        }
    }

    @Test
    public void supplierWhoseAptitudeFailedIsNotRanked() {
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        fixture.quote(acme, "100", 1000L);
        fixture.quote(bolt, "80", 2000L);
        DynamicObject task = save(row("src_scoretask", "project", fixture.project, "package", fixture.pkg,
                "supplier", bolt, "suppliertype", "bd_supplier"));
        // An aptitude result of "2" on Bolt's score task is what this test treats as failed: Bolt,
        // though cheaper at 80, must get rank 0 and result "4", while Acme alone ranks 1.
        save(row("src_aptituderesultf7", "scoretask", task, "isaptitude", "2"));

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);

        Map<Long, DynamicObject> assess = bySupplier("src_bidassess_biz", "rank,result");
        assertEquals(0, rank(assess, bolt));
        assertEquals("4", assess.get(id(bolt)).getString("result"));
        assertEquals(1, rank(assess, acme));
    }

    @Test
    public void awardSharesAndConfirmedQuantitiesAddUpToTheWhole() {
        DynamicObject config = stored("src_compare_config", PROJECT_ID);
        // With winerqty 2 and order ratios of 25 and 75, the award rows' ratios must total 100 and
        // the two quote rows' confirmed quantities must total 10.
        config.set("winerqty", 2);
        save(config);
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        DynamicObject[] quotes = {fixture.quote(acme, "100", 1000L), fixture.quote(bolt, "80", 2000L)};
        quotes[0].set("orderratio", 25);
        quotes[1].set("orderratio", 75);
        save(quotes[0]);
        save(quotes[1]);

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);

        BigDecimal shares = BigDecimal.ZERO;
        for (DynamicObject award : bySupplier("src_decisionsumsup", "orderratio").values()) {
            shares = shares.add(award.getBigDecimal("orderratio"));
        }
        assertEquals(0, new BigDecimal("100").compareTo(shares));
        BigDecimal cfmQty = stored("src_purlistf7", quotes[0].getPkValue()).getBigDecimal("cfmqty")
                .add(stored("src_purlistf7", quotes[1].getPkValue()).getBigDecimal("cfmqty"));
        assertEquals(0, BigDecimal.TEN.compareTo(cfmQty));
    }
}
