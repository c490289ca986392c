/*
 * Runs the negotiation jobs of SrcNegOpenFacade and the two auto services on NegOpenFixture data
 * and checks the rows they leave in the DataStore. The facade calls run in the order the host
 * would: negOpenHandle before negOpenAfterTX, negAuditHandle before negUnAuditHandle. stored reads
 * a row by entity and pk, returning null once it is deleted, and hoursFromNow and autoStartProject
 * are shared with NegOpenRulesTest. The auto-start test compares the operations the service
 * executed, so that log is cleared first.
 */
package kd.scm.src.common.negopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.negopen.NegOpenFixture.COMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.util.TemplateUtil;

/** The negotiation jobs from their start, on rows the host stored. */
public class NegOpenJobsTest {

    /**
     * Clears every stored row, including the pds_compconfig and lock data a test may have changed.
     */
    @Before
    public void reset() {
        DataStore.reset();
    }

    /**
     * Reads the stored row directly, bypassing the service helpers, so deletions show as null.
     */
    static DynamicObject stored(String entity, Object id) {
        return DataStore.stored(entity, id);
    }

    @Test
    public void openingClosesTheTurnAndWritesTheQuotesBack() {
        NegOpenFixture fixture = new NegOpenFixture("1");
        // The compconfig of COMP is expected to exist before the test saves anything; the test
        // only sets its iswriteback field.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "",
                new QFilter("number", "=", COMP).toArray());
        // Naming entryentity.price tells opening to copy a quote's price into the negotiation row.
        config.set("iswriteback", "entryentity.price");
        save(config);
        // Acme's quote is audited at 90 and Bolt's left unsubmitted at 95, so opening sees one of
        // each.
        DynamicObject quoted = fixture.quote(fixture.acme, "C", fixture.negRows[0], 90);
        DynamicObject unsent = fixture.quote(fixture.bolt, "A", fixture.negRows[1], 95);
        // An attachment on Acme's quote, used to check that opening puts an attachment on the
        // negotiation bill.
        save(row("bos_attachment", "entity", "tnd_quotebill", "billid", quoted.getPkValue(), "name", "offer.pdf"));

        SrcNegOpenFacade.negOpenHandle(fixture.negBill);
        SrcNegOpenFacade.negOpenAfterTX(fixture.negBill);

        // Acme, who quoted, has its turn-00 row closed to F with its result cleared; Bolt's
        // turn-00 row stays C.
        assertEquals("F", stored("src_purlistf7", fixture.firstQuoteRows[0].getPkValue()).getString("entrystatus"));
        assertNull(stored("src_purlistf7", fixture.firstQuoteRows[0].getPkValue()).get("result"));
        assertEquals("C", stored("src_purlistf7", fixture.firstQuoteRows[1].getPkValue()).getString("entrystatus"));
        QFilter turn = new QFilter("turns", "=", "01");
        // Sorted by entrystatus, turn 01 had A, B, B, B before opening; afterwards one B row has
        // become C.
        assertEquals("[A, B, B, C]", statuses(turn));
        // The quote that was never submitted is marked F.
        assertEquals("F", stored("tnd_quotebill", unsent.getPkValue()).getString("bizstatus"));
        DynamicObject negRow = TemplateUtil.getCompData(fixture.negBill, COMP).getDynamicObjectCollection("entryentity")
                .get(0);
        // Acme's price of 90 replaced the negotiation row's 100, as the compconfig writeback
        // asked.
        assertEquals(0, new BigDecimal(90).compareTo(negRow.getBigDecimal("price")));
        assertEquals("B", negRow.getString("entrystatus"));
        // An attachment filed under src_negotiatebill carries the negotiation bill's pk.
        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "billid,name",
                new QFilter("entity", "=", "src_negotiatebill").toArray());
        assertEquals(fixture.negBill.getPkValue(), attachment.getLong("billid"));
    }

    @Test
    public void auditMarksTheBillAndUnauditDeletesTheTurnsQuotesWithTheirCostDetails() {
        NegOpenFixture fixture = new NegOpenFixture("1");
        DynamicObject quote = fixture.quote(fixture.acme, "C", fixture.negRows[0], 90);
        // A turn-00 quote with its own cost detail, which unaudit must leave alone.
        DynamicObject firstQuote = save(row("tnd_quotebill", "project", fixture.project, "turns", "00"));
        DynamicObject cost = save(row("tnd_costdetail", "project", fixture.project.getPkValue(), "billid",
                quote.getPkValue()));
        DynamicObject firstCost = save(row("tnd_costdetail", "project", fixture.project.getPkValue(), "billid",
                firstQuote.getPkValue()));
        // A row cost detail keyed by the negotiation row's pk with adjuststatus 1; unaudit resets
        // it.
        DynamicObject rowCost = save(row("src_costdetail", "id", fixture.negRows[0].getPkValue(), "adjuststatus", "1"));

        SrcNegOpenFacade.negAuditHandle(fixture.negBill);
        // Audit sets the negotiation bill's bizstatus to C.
        assertEquals("C", stored("src_negotiatebill", fixture.negBill.getPkValue()).getString("bizstatus"));

        SrcNegOpenFacade.negUnAuditHandle(fixture.negBill);
        // Unaudit deletes Acme's turn-01 quote and the tnd_costdetail whose billid points at it,
        // keeps the turn-00 quote and cost, and resets the row cost detail's adjuststatus to 0.
        assertNull(stored("tnd_quotebill", quote.getPkValue()));
        assertNull(stored("tnd_costdetail", cost.getPkValue()));
        assertTrue(stored("tnd_quotebill", firstQuote.getPkValue()) != null
                && stored("tnd_costdetail", firstCost.getPkValue()) != null);
        assertEquals("0", stored("src_costdetail", rowCost.getPkValue()).getString("adjuststatus"));
    }

    @Test
    public void theTipNamesWhoHasNotQuotedAndWhoQuotedFromOneAddress() {
        NegOpenFixture fixture = new NegOpenFixture("1");
        DynamicObject quote = fixture.quote(fixture.acme, "C", fixture.negRows[0], 90);
        // Acme's turn-01 quote shares host-a with Bolt's turn-00 quote, so the address check
        // compares across turns.
        quote.set("supplierip", "host-a");
        save(quote);
        save(row("tnd_quotebill", "project", fixture.project, "supplier", fixture.bolt, "turns", "00", "supplierip",
                "host-a"));

        // The tip has two lines: Bolt has not quoted this turn, and Acme and Bolt quoted from the
        // same address host-a.
        assertEquals("供应商Bolt本轮未报价。\n供应商Acme、Bolt的报价IP相同（host-a）。",
                SrcNegOpenFacade.getNegOpenTipMessage(fixture.negBill).getMessage().toString());
        // The tips do not stop the auto-open check, which answers "succed".
        assertEquals("succed", SrcNegOpenFacade.negAutoOpenVerify(fixture.negBill));
    }

    @Test
    public void theAutoOpenTaskOpensADueNegotiationAndAdvancesTheOpenStatus() {
        // Open type 3 with a deadline an hour ago makes the bill due for the auto-open task.
        NegOpenFixture fixture = new NegOpenFixture("1", "opentype", "3", "deadline", hoursFromNow(-1));
        DynamicObject unsent = fixture.quote(fixture.bolt, "A", fixture.negRows[1], 95);
        // The project's open row keyed by its id starts at status 4; the task moves it to 5.
        save(row("src_bidopen_open", "id", fixture.project.getPkValue(), "openstatus", "4"));

        new SrcNegAutoOpenService().execute(new PdsAutoTaskContext());

        assertEquals("F", stored("tnd_quotebill", unsent.getPkValue()).getString("bizstatus"));
        assertEquals("5", stored("src_bidopen_open", fixture.project.getPkValue()).getString("openstatus"));
    }

    @Test
    public void theAutoStartTaskCreatesSubmitsAndAuditsTheNextNegotiation() {
        long projectId = autoStartProject(true, "3");
        // EXECUTED is static and may hold earlier operations, so it is cleared to compare only the
        // operations the task executed.
        OperationServiceHelper.EXECUTED.clear();

        new SrcNegAutoStartService().execute(new PdsAutoTaskContext());

        DynamicObject negBill = QueryServiceHelper.queryOne("src_negotiatebill",
                "billstatus,turns,negotiatetype,opentype", new QFilter("project", "=", projectId).toArray());
        // The new bill is audited (C), opens turn 01 and copies negtype 1 and opentype 3 from the
        // scheme.
        assertEquals("C|01|1|3", String.join("|", negBill.getString("billstatus"), negBill.getString("turns"),
                negBill.getString("negotiatetype"), negBill.getString("opentype")));
        // The bill went through save, submit and audit in that order.
        assertEquals("[save|src_negotiatebill, submit|src_negotiatebill, audit|src_negotiatebill]",
                OperationServiceHelper.EXECUTED.toString());
    }

    /**
     * hours is widened to long by multiplying by 3_600_000L, so large hour counts do not overflow
     * int arithmetic.
     */
    static Date hoursFromNow(int hours) {
        return new Date(System.currentTimeMillis() + hours * 3_600_000L);
    }

    /**
     * A project whose decision (same id) has an automatic negotiation scheme and the open status,
     * and whose org has today as a work day or not.
     */
    static long autoStartProject(boolean isWorkDay, String openStatus, Object... schemeValues) {
        // Scheme defaults: auto negotiation on, holidays not allowed, negtype 1, open type 3 and
        // 24 hours; schemeValues are field/value pairs applied over them.
        DynamicObject scheme = row("src_negscheme", "isautonegotiate", "1", "isholidays", "0", "negtype", "1",
                "opentype", "3", "hours", 24L);
        for (int i = 0; i < schemeValues.length; i += 2) {
            scheme.set((String) schemeValues[i], schemeValues[i + 1]);
        }
        save(scheme);
        long projectId = save(row("src_project", "org", 1L, "bidname", "Pumps")).getLong("id");
        // The project, purchase-list and decision rows all share the project's id, which is how
        // the task links them; the decision holds the scheme, the open status and billstatus A.
        save(row("src_projectf7", "id", projectId, "negscheme", scheme));
        save(row("src_purlist", "id", projectId));
        save(row("src_decisionf7", "id", projectId, "negscheme", scheme, "org", 1L, "openstatus", openStatus,
                "billstatus", "A"));
        // The calendar row is for today's date as yyyy-MM-dd, so the work-day check depends on the
        // date the test runs.
        save(row("bd_workcalendar", "org", 1L, "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                "isworkday", isWorkDay));
        return projectId;
    }

    /**
     * Orders by entrystatus so the list compares as a fixed string.
     */
    private static String statuses(QFilter filter) {
        return QueryServiceHelper.query("src_purlistf7", "entrystatus", filter.toArray(), "entrystatus").stream()
                .map(e -> e.getString("entrystatus")).collect(java.util.stream.Collectors.toList()).toString();
    }
}
