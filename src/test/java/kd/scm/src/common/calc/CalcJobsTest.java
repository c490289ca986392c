/*
 * Runs the calculation entry points end to end on the CalcFixture project. These are
 * SrcCalcHelper.syntheticalCalculate for ranking, scoring and award; the bid-open facade; the
 * pre-calculation validator and checks; the sourcing-analysis facade; and the local-currency and
 * temporary-supplier helpers. Each test adds suppliers and quotes, calls one entry point, then
 * reads back what was stored, mostly src_bidassess_biz, src_purlistf7 and src_decisionsumsup rows.
 * The static bySupplier and id helpers are shared with CalcRulesTest.
 */
package kd.scm.src.common.calc;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.calc.CalcFixture.PROJECT_ID;
import static kd.scm.src.common.calc.CalcFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.analy.SrcAnalyContext;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.common.calc.verify.SrcSynthCalcBeforeValidator;

/** The calculation jobs from their start, on a project the host stored. */
public class CalcJobsTest {

    private CalcFixture fixture;

    @Before
    public void reset() {
        // The store is reset before the fixture is built, so every test starts from the same base
        // rows.
        DataStore.reset();
        fixture = new CalcFixture();
    }

    /** The rows of the entity by their supplier. */
    static Map<Long, DynamicObject> bySupplier(String entity, String fields) {
        Map<Long, DynamicObject> rows = new HashMap<>();
        // supplier_id is queried first and used as the key; a second row of the same supplier
        // overwrites the first, so this suits entities with one row per supplier.
        for (DynamicObject row : QueryServiceHelper.query(entity, "supplier_id," + fields, new QFilter[0])) {
            rows.put(row.getLong("supplier_id"), row);
        }
        return rows;
    }

    static long id(DynamicObject row) {
        // The cast expects a Long key and fails on any other key type.
        return (Long) row.getPkValue();
    }

    @Test
    public void ratioModeDecreasingScoreIsClampedToTheBusinessMaxAndMin() {
        // The pattern is switched to ranktype 6, scoreformula 2 and basescoretype 2, then the
        // configuration is saved again with a minimum score of 95.
        fixture.pattern.set("ranktype", "6");
        fixture.pattern.set("scoreformula", "2");
        fixture.pattern.set("basescoretype", "2");
        save(fixture.pattern);
        // Saved under PROJECT_ID, this row replaces the fixture's configuration.
        save(row("src_compare_config", "id", PROJECT_ID, "scheme", fixture.pattern, "ratio_biz", 100, "winerqty", 1,
                "alterqty", 1, "minscore", 95));
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        fixture.quote(acme, "100", 1000L);
        // At quantity 10, the amounts are 1000 for Acme and 800 for Bolt.
        fixture.quote(bolt, "80", 2000L);

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID);

        // base 900: Bolt's 100 + 11.11 is capped at the max 100, Acme's 100 - 11.11 raised to the min 95
        Map<Long, DynamicObject> assess = bySupplier("src_bidassess_biz", "calcscore");
        assertEquals(0, new BigDecimal("100").compareTo(assess.get(id(bolt)).getBigDecimal("calcscore")));
        assertEquals(0, new BigDecimal("95").compareTo(assess.get(id(acme)).getBigDecimal("calcscore")));
    }

    @Test
    public void synthCalculationRanksAwardsAndTotals() {
        DynamicObject acme = fixture.supplier("Acme");
        DynamicObject bolt = fixture.supplier("Bolt");
        DynamicObject acmeQuote = fixture.quote(acme, "100", 1000L);
        DynamicObject boltQuote = fixture.quote(bolt, "80", 2000L);
        // A negotiation bill in round 00, whose locamount is checked at the end.
        DynamicObject negBill = save(row("src_negotiatebill", "project", fixture.project, "turns", "00",
                "negotiatetype", "1"));

        SrcGlobalCalcContext global = SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID);

        assertTrue(global.isSucced());
        Map<Long, DynamicObject> assess = bySupplier("src_bidassess_biz", "rank,result,sumscore,locamount");
        // Bolt's 800 is the lowest amount and serves as the base, so Bolt scores 100 and ranks
        // first; Acme scores 800/1000 of 100, which is 80.
        assertEquals(1, assess.get(id(bolt)).getInt("rank"));
        assertEquals("1", assess.get(id(bolt)).getString("result"));
        assertEquals(0, new BigDecimal("100").compareTo(assess.get(id(bolt)).getBigDecimal("sumscore")));
        assertEquals(2, assess.get(id(acme)).getInt("rank"));
        assertEquals("2", assess.get(id(acme)).getString("result"));
        assertEquals(0, new BigDecimal("80").compareTo(assess.get(id(acme)).getBigDecimal("sumscore")));
        // locamount equals amount here because the quote currency is the project currency.
        assertEquals(0, new BigDecimal("800").compareTo(assess.get(id(bolt)).getBigDecimal("locamount")));
        DynamicObject boltRow = stored("src_purlistf7", boltQuote.getPkValue());
        // The winning quote row moves from B to C, takes the whole quantity 10 as cfmqty and gets
        // pricerank 1, while Acme's row keeps a cfmqty of 0.
        assertEquals("C", boltRow.getString("entrystatus"));
        assertEquals("1", boltRow.getString("result"));
        assertEquals(1, boltRow.getInt("pricerank"));
        assertEquals(0, new BigDecimal("10").compareTo(boltRow.getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("800").compareTo(boltRow.getBigDecimal("price4")));
        DynamicObject acmeRow = stored("src_purlistf7", acmeQuote.getPkValue());
        assertEquals(2, acmeRow.getInt("rank"));
        assertEquals(0, BigDecimal.ZERO.compareTo(acmeRow.getBigDecimal("cfmqty")));
        assertEquals(1, bySupplier("src_bidopensupplier", "currentrank").get(id(bolt)).getInt("currentrank"));
        // With one winner, the award row goes to Bolt alone at ratio 100 and amount 800, with a
        // sign row at rate 100; Acme gets no award row.
        DynamicObject award = bySupplier("src_decisionsumsup", "id,orderratio,amount").get(id(bolt));
        assertEquals(0, new BigDecimal("100").compareTo(award.getBigDecimal("orderratio")));
        assertEquals(0, new BigDecimal("800").compareTo(award.getBigDecimal("amount")));
        assertTrue(QueryServiceHelper.exists("src_decisionsumsign",
                new QFilter("billid", "=", award.getLong("id")).and("signrate", "=", 100).toArray()));
        assertFalse(bySupplier("src_decisionsumsup", "id").containsKey(id(acme)));
        // The negotiation bill totals both offers, 1000 plus 800.
        assertEquals(0, new BigDecimal("1800").compareTo(
                stored("src_negotiatebill", negBill.getPkValue()).getBigDecimal("locamount")));
    }

    @Test
    public void enabledCalculationTaskIsDispatchedUnlessSynchronous() {
        fixture.quote(fixture.supplier("Acme"), "100", 1000L);
        // The enabled SrcProjectCalculate setting means the plain call leaves no assessment rows
        // behind.
        save(row("pbd_srmdatasetting", "number", "SrcProjectCalculate", "enable", "1"));

        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID);
        assertFalse(QueryServiceHelper.exists("src_bidassess_biz", new QFilter[0]));

        // Passing true as the third argument makes the rows appear in this call.
        SrcCalcHelper.syntheticalCalculate("src_compare", PROJECT_ID, true);
        assertTrue(QueryServiceHelper.exists("src_bidassess_biz", new QFilter[0]));
    }

    @Test
    public void openingCalculatesAProjectWhoseFlowHasTheCompareNode() {
        fixture.quote(fixture.supplier("Acme"), "100", 1000L);

        // Started from the bid-open facade; a lone supplier still gets rank 1.
        SrcBidOpenFacade.synthCalculate("src_bidopen", PROJECT_ID);

        assertEquals(1, bySupplier("src_bidassess_biz", "rank").values().iterator().next().getInt("rank"));
    }

    @Test
    public void preCalculationCheckRefusesUnopenedPurchaseListAndAnAuditedDecisionAndPassesOtherwise() {
        DynamicObject quote = fixture.quote(fixture.supplier("Acme"), "100", 1000L);
        DynamicObject project = stored("src_project", PROJECT_ID);
        // The project gets an extra template entry for src_bidopen_open before it is validated,
        // while the fixture quote is still in status B.
        project.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_bidopen_open");
        save(project);
        SrcValidatorData data = new SrcValidatorData();
        data.setBillObj(stored("src_project", PROJECT_ID));
        data.setOperationKey("synthcalculate");

        new SrcSynthCalcBeforeValidator().validate(data);

        assertFalse(data.isSucced());
        assertEquals("报价单分录状态为未开标，请先开标后再进行综合计算。", data.getMessage());
        // Once the row is C, the same project passes and synthCalcVerify sets isAllowSynthCalc to
        // 1.
        quote.set("entrystatus", "C");
        save(quote);
        SrcGlobalCalcContext passed = new SrcGlobalCalcContext();
        SrcCalcHelper.synthCalcVerify(PROJECT_ID, passed);
        assertEquals(1, passed.getIsAllowSynthCalc());
        // A decision row keyed by the project id with billstatus C blocks the calculation: the
        // flag drops to 0 and a message is set.
        save(row("src_decision", "id", PROJECT_ID, "billstatus", "C"));
        SrcGlobalCalcContext global = new SrcGlobalCalcContext();
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(stored("src_project", PROJECT_ID));
        SrcCalcHelper.synthCalcVerify(PROJECT_ID, global, context);
        assertEquals(0, global.getIsAllowSynthCalc());
        assertEquals("定标单已经审核，不允许综合计算。", global.getMessage().toString());
    }

    @Test
    public void sourcingAnalysisGivesTheIdSetsOfTheProjectAndOfTheUsersProjects() {
        DynamicObject acme = fixture.supplier("Acme");
        // This analysis row fills the project, package and supplier id sets; the second row
        // belongs to a project created by user 77 rather than the fixture's user 1.
        save(row("src_analysetool", "project", fixture.project, "package", fixture.pkg, "purlist", fixture.item,
                "supplier", acme, "suppliertype", "bd_supplier", "isdiscarded", "0", "entrystatus", "C"));
        DynamicObject other = save(row("src_project", "creator", save(row("bos_user", "id", 77L))));
        save(row("src_analysetool", "project", other, "supplier", acme, "entrystatus", "C"));

        JSONObject analyse = JSON.parseObject((String) SrcAnalyFacade.getFormShowPara(PROJECT_ID).get("analyse"));
        assertEquals("[" + PROJECT_ID + "]", analyse.getJSONArray("projectSet").toJSONString());
        assertEquals("[" + id(fixture.pkg) + "]", analyse.getJSONArray("packageSet").toJSONString());
        assertEquals("[" + id(acme) + "]", analyse.getJSONArray("supplierSet").toJSONString());

        SrcAnalyContext byUser = new SrcAnalyContext();
        // initAnalyContext returns a single row, and it carries the fixture project.
        SrcAnalyFacade.initAnalyContext(byUser);
        assertEquals(1, byUser.getRows().size());
        assertTrue(byUser.getProjectSet().contains(PROJECT_ID));
    }

    @Test
    public void calcHelpersConvertToLocalCurrencyAndKeepOneTemporarySupplier() {
        DynamicObject usd = save(row("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4));
        // One USD converts into the fixture currency at 7.1.
        save(row("bd_exrate", "orgcur", usd, "cur", fixture.currency, "excval", new BigDecimal("7.1")));
        DynamicObject quote = fixture.quote(fixture.supplier("Acme"), "100", 1000L);
        // The currency is changed only in memory, on the object the helper is given.
        quote.set("currency", usd);

        SrcCalcHelper.getCalcLocalAmountInstance().calcLocalPriceAndAmount(quote, id(fixture.currency),
                new HashMap<>());

        // Price 100 × 7.1 = 710 at price precision 4, and amount 1000 × 7.1 = 7100 at amount
        // precision 2; BigDecimal equality also checks the scale.
        assertEquals(new BigDecimal("710.0000"), quote.getBigDecimal("locprice"));
        assertEquals(new BigDecimal("7100.00"), quote.getBigDecimal("locamount"));
        // The first call stores a temporary supplier in status C, and asking again with the same
        // name returns that id.
        long tmpId = SrcCalcHelper.getTmpSupplierId("Cobalt Ltd");
        assertEquals("C", stored("src_supplier_tmp", tmpId).getString("status"));
        assertEquals(tmpId, SrcCalcHelper.getTmpSupplierId("Cobalt Ltd"));
    }
}
