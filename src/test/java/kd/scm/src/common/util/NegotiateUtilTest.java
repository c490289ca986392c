/*
 * Covers SrcNegotiateUtil and SrcNegotiateChangeUtils on negotiation turns held in the in-memory
 * store. storeProject saves a project with an org and two suppliers. negBill saves a negotiation
 * bill for a given turn, type, status and deadline, together with its COMP component holding one
 * row per supplier. The tests then create supplier quote bills from a bill, decide whether a turn
 * has ended, check competition, confirmation and supplier rank, recognise vie bills and shared
 * projects, and gather or append quote rows from forms.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** The negotiation utilities: the suppliers' quote bills of a turn, the checks of a turn, the quotes. */
public class NegotiateUtilTest {

    /**
     * Component key shared by the negotiation bill, the quote bills and the listed rows.
     */
    private static final String COMP = "src_purlist_stand";

    /**
     * One hour in milliseconds, used to put deadlines in the past or the future.
     */
    private static final long HOUR = 3600L * 1000;

    private DynamicObject project;

    private DynamicObject acme;

    private DynamicObject bolt;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = save(row("src_project", "org", save(row("bos_org", "name", "buyer"))));
        acme = save(row("bd_supplier", "name", "Acme"));
        bolt = save(row("bd_supplier", "name", "Bolt"));
    }

    /** A negotiation bill of the turn with a row for each supplier in its component. */
    private DynamicObject negBill(String turns, String negotiateType, String billStatus, Date deadline) {
        DynamicObject bill = row("src_negotiatebill", "project", project, "turns", turns, "negotiatetype", negotiateType,
                "billstatus", billStatus, "deadline", deadline, "opentype", "2");
        // The tplentry row names the component; the tests read it back through
        // TemplateUtil.getCompData(bill, COMP).
        bill.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", COMP);
        // The bill is saved before its component so that its primary key exists for parentid.
        save(bill);
        DynamicObject comp = row(COMP, "parentid", bill.getPkValue(), "pentitykey", "src_negotiatebill", "entitykey", COMP);
        // Both supplier rows share one package and material, so they differ only by supplier.
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        for (DynamicObject supplier : new DynamicObject[] {acme, bolt}) {
            DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
            entry.set("supplier", supplier);
            entry.set("package", pkg);
            entry.set("material", "Pump");
        }
        save(comp);
        return bill;
    }

    @Test
    public void eachSupplierOfTheTurnGetsAQuoteBillWithItsOwnRows() {
        DynamicObject bill = negBill("01", "1", "C", null);
        DynamicObjectCollection negRows = TemplateUtil.getCompData(bill, COMP).getDynamicObjectCollection("entryentity");
        // The bid-open package record for this project and package starts with isnegopen true.
        DynamicObject bidOpenPackage = save(row("src_bidopenpackage", "billid", project.getPkValue(), "package",
                negRows.get(0).get("package"), "isnegopen", true));

        SrcNegotiateUtil.createSupQuoBill(bill);

        DynamicObject[] quoteBills = SrcNegotiateChangeUtils.getQuotebillObjs(bill);
        assertEquals(2, quoteBills.length);
        for (DynamicObject quoteBill : quoteBills) {
            assertEquals("01", quoteBill.getString("turns"));
            DynamicObjectCollection rows = TemplateUtil.getCompData(quoteBill, COMP).getDynamicObjectCollection("entryentity");
            assertEquals(1, rows.size());
            assertEquals(quoteBill.getLong("supplier.id"), rows.get(0).getLong("supplier.id"));
            // Acme's row is index 0 and Bolt's is 1, following negBill's insertion order.
            DynamicObject negRow = negRows.get(acme.getPkValue().equals(quoteBill.getLong("supplier.id")) ? 0 : 1);
            assertEquals(negRow.getLong("id"), rows.get(0).getLong("srcentryid"));
        }
        // Creating the quote bills also rewrites the bid-open package: isnegotiate set, isnegopen
        // cleared, turns 00.
        DynamicObject written = BusinessDataServiceHelper.loadSingle(bidOpenPackage.getPkValue(), "src_bidopenpackage");
        assertTrue(written.getBoolean("isnegotiate"));
        assertFalse(written.getBoolean("isnegopen"));
        assertEquals("00", written.getString("turns"));
    }

    @Test
    public void aTurnRunsUntilItsDeadlineOrItsQuotesAreIn() {
        long projectId = project.getLong("id");
        // With no negotiation bill the check is false.
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(projectId, false));
        negBill("01", "1", "A", new Date(System.currentTimeMillis() + HOUR));
        // An A-status turn 01 with a deadline an hour ahead makes the check true.
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(projectId, false));

        negBill("02", "2", "C", new Date(System.currentTimeMillis() - HOUR));
        // Turn 02 is past its deadline with status C; a quote detail for turn 02 with entry status
        // A keeps the check true.
        save(row("src_quote_detailsf7", "billid", projectId, "turns", "02", "entrystatus", "A"));
        assertTrue(SrcNegotiateUtil.checkNegIsEnd(projectId, false));
        assertEquals("02", SrcNegotiateUtil.getLastTurns(projectId));

        negBill("10", "1", "C", new Date(System.currentTimeMillis() - HOUR));
        // Turn 10, past its deadline with no quote details, makes the check false and becomes the
        // last turn, ahead of 02.
        assertFalse(SrcNegotiateUtil.checkNegIsEnd(projectId, false));
        assertEquals("10", SrcNegotiateUtil.getLastTurns(projectId));
    }

    @Test
    public void theCompetitionTheConfirmationAndTheSuppliersRankAreChecked() {
        long projectId = project.getLong("id");
        // The compete, decision and compare config records use the project's id as their own id.
        save(row("src_compete", "id", projectId, "bidstatus", "B"));
        save(row("src_decision", "id", projectId, "cfmstatus", "B", "srctype", save(row("pds_flowconfig", "isnegotiable", false))));
        // Rule 2 with topsupplier 1 admits only rank-1 rows, as the next two assertions show.
        save(row("src_compare_config", "id", projectId, "negotiaterule", "2", "topsupplier", 1));
        DynamicObject second = row("src_purlistf7", "rank", 2);

        assertTrue(SrcNegotiateUtil.checkCompeteIsEnd(projectId));
        assertTrue(SrcNegotiateUtil.checkCfmStatus(projectId));
        assertTrue(SrcNegotiateUtil.checkSupplierAccuracy(null, new DynamicObject[] {row("src_purlistf7", "rank", 1)},
                projectId, false));
        assertFalse(SrcNegotiateUtil.checkSupplierAccuracy(null, new DynamicObject[] {second}, projectId, false));
    }

    @Test
    public void theVieAndTheProjectOfTheRowsAreRecognised() {
        // Negotiate type 4 on the project's bill is what isVie detects.
        negBill("01", "4", "C", null);

        assertTrue(SrcNegotiateUtil.isVie(project.getLong("id")));
        // Id 0 matches no bill.
        assertFalse(SrcNegotiateUtil.isVie(0L));
        assertTrue(SrcNegotiateUtil.isSameProject(new DynamicObject[] {row("src_purlistf7", "project", project),
            row("src_purlistf7", "project", project)}));
        // Rows pointing at different projects fail the check.
        assertFalse(SrcNegotiateUtil.isSameProject(new DynamicObject[] {row("src_purlistf7", "project", project),
            row("src_purlistf7", "project", save(row("src_project")))}));
    }

    @Test
    public void theBusinessQuotesAreThoseOfTheComponentsListedRows() {
        // A quote component whose parent entity is tnd_quotebill, holding one Pump row.
        DynamicObject quoteComp = row(COMP, "parentid", 1L, "pentitykey", "tnd_quotebill", "entitykey", COMP);
        quoteComp.getDynamicObjectCollection("entryentity").addNew().set("material", "Pump");
        save(quoteComp);
        DynamicObject quoteRow = quoteComp.getDynamicObjectCollection("entryentity").get(0);
        // The listed row reuses the quote row id as its id and entryid, points billid at the
        // component, and ties itself to COMP through compkey.
        save(row("src_purlistf7", "id", quoteRow.getPkValue(), "entryid", quoteRow.getPkValue(), "billid",
                quoteComp.getPkValue(), "project", project.getPkValue(), "entrystatus", "C", "compkey", COMP));
        FormView view = new FormView(row(COMP));
        // queryQuote reaches the project through the parent view.
        view.setParentView(new FormView(project));

        Map<String, DynamicObject> quotes = SrcNegotiateUtil.queryQuote(view);

        // Results are keyed by the quote row id as a string.
        assertEquals("Pump", quotes.get(quoteRow.getString("id")).getString("material"));
    }

    @Test
    public void theSelectedRowsLeaveOutThoseAlreadyInTheUnopenedTurn() {
        DynamicObject bill = negBill("01", "1", "A", new Date(System.currentTimeMillis() + HOUR));
        DynamicObject negComp = TemplateUtil.getCompData(bill, COMP);
        // Row 501 is already in turn 01, which has status A and a deadline ahead.
        negComp.getDynamicObjectCollection("entryentity").get(0).set("srcentryid", "501");
        save(negComp);
        DynamicObject quote = row("src_negotiate_quote");
        DynamicObject compKey = save(row("bos_entityobject", "number", COMP));
        for (String entryId : new String[] {"501", "502"}) {
            DynamicObject entry = quote.getDynamicObjectCollection("entryentity").addNew();
            entry.set("entryid", entryId);
            entry.set("project", project);
            entry.set("compkey", compKey);
        }
        FormView view = new FormView(quote);
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);

        Map<String, List<DynamicObject>> selected = SrcNegotiateUtil.getQuoteData(view);

        // 501 is dropped because that turn already holds it, leaving only 502 under COMP.
        assertEquals(1, selected.get(COMP).size());
        assertEquals("502", selected.get(COMP).get(0).getString("entryid"));
    }

    @Test
    public void eachSelectedComponentOfTheBillGetsTheRowsAppendedToIt() {
        String other = "src_purlist_item";
        // Registers the second key in pds_compconfig before it is used as a component.
        save(row("pds_compconfig", "number", other));
        DynamicObject bill = negBill("01", "1", "A", null);
        DynamicObject otherComp = row(other, "parentid", bill.getPkValue(), "pentitykey", "src_negotiatebill",
                "entitykey", other);
        otherComp.getDynamicObjectCollection("entryentity").addNew().set("material", "Valve");
        save(otherComp);
        save(row("src_purlist", "id", project.getPkValue()));
        Map<String, List<DynamicObject>> selected = new LinkedHashMap<>();
        selected.put(COMP, Collections.singletonList(row("src_negotiate_quote", "material", "Pump")));
        selected.put(other, Collections.singletonList(row("src_negotiate_quote", "material", "Valve")));

        SrcNegotiateUtil.setMultiquotecomdata(bill, selected);

        // Still one stored record of the other component, so the rows are appended to the existing
        // record.
        assertEquals(1, QueryServiceHelper.query(other, "id", null).size());
        // Its one Valve row plus one appended gives 2; COMP's two supplier rows plus one Pump
        // gives 3.
        assertEquals(2, TemplateUtil.getCompData(bill, other).getDynamicObjectCollection("entryentity").size());
        assertEquals(3, TemplateUtil.getCompData(bill, COMP).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void aSelectedComponentWithNoRowsLeftIsSkipped() {
        save(row("pds_compconfig", "number", "src_purlist_item"));
        DynamicObject bill = negBill("01", "1", "A", null);
        save(row("src_purlist", "id", project.getPkValue()));
        Map<String, List<DynamicObject>> selected = new LinkedHashMap<>();
        // An empty row list for the component.
        selected.put("src_purlist_item", new ArrayList<>());

        SrcNegotiateUtil.setMultiquotecomdata(bill, selected);

        // No record of that component is created for it.
        assertFalse(QueryServiceHelper.exists("src_purlist_item", null));
    }
}
