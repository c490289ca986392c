/*
 * Drives the change bills of a sourcing project through ChangeFixture. Each test stores the
 * project's rows, builds a change bill and its component with entry rows, and runs audit or
 * submit. It then reloads the stored rows to check what the change wrote. Two tests instead check
 * the message with which submit's validation refuses the bill. entryComp and item build rows
 * several tests share, and storeForSaving mirrors a quote into the src_purlistf7_save entity that
 * the supplier-side tests read.
 */
package kd.scm.src.common.change;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.change.BidDateChangeTest.date;
import static kd.scm.src.common.change.ChangeFixture.bill;
import static kd.scm.src.common.change.ChangeFixture.comp;
import static kd.scm.src.common.change.ChangeFixture.load;
import static kd.scm.src.common.change.ChangeFixture.project;
import static kd.scm.src.common.change.ChangeFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** Changes of the items and the suppliers: materials, retendering, replenishing, invalidation, deadlines. */
public class ItemChangesTest {

    /**
     * A fresh project row for each test, stored with billno P-1 and managetype "1"; tests set more
     * fields on it and save it again as needed.
     */
    private DynamicObject project;

    @Before
    public void setUp() {
        // Emptied first, so loadSingle and exists in the assertions only find rows this test
        // stored.
        DataStore.reset();
        project = project("billno", "P-1", "managetype", "1");
    }

    /**
     * Each array alternates field name and value, so an odd length throws
     * ArrayIndexOutOfBoundsException. One entry row is added per array, and the filled collection
     * is handed to ChangeFixture.comp with the bill, whose result is returned.
     */
    private static DynamicObject entryComp(DynamicObject bill, String compKey, String entryKey, Object[]... rows) {
        DynamicObject comp = row(compKey);
        for (Object[] values : rows) {
            DynamicObject entry = comp.getDynamicObjectCollection(entryKey).addNew();
            for (int i = 0; i < values.length; i += 2) {
                entry.set((String) values[i], values[i + 1]);
            }
        }
        return comp(bill, compKey, entryKey, comp.getDynamicObjectCollection(entryKey));
    }

    @Test
    public void aMaterialChangeRescalesTheQuotesAndAddsTheNewMaterialToTheSupplierBills() {
        save(row("src_decision", "id", project.getPkValue()));
        DynamicObject original = save(row("src_purlistf7", "project", project, "billtype", "1", "entrystatus", "B",
                "isbizitem", "0", "qty", new BigDecimal("4"), "baseqty", new BigDecimal("4"), "purlistseq", 1));
        // The original item points to itself through purlist, which needs its id. It is therefore
        // saved once to get the id and again with the link; the quote below links to it the same
        // way.
        original.set("purlist", original.getPkValue());
        save(original);
        DynamicObject quote = save(row("src_purlistf7", "project", project, "purlist", original.getPkValue(),
                "billtype", "2", "entrystatus", "B", "isbizitem", "0", "billid", 55L, "supplier", 7L,
                "qty", new BigDecimal("4"), "baseqty", new BigDecimal("4"), "amount", new BigDecimal("100"),
                "purlistseq", 5));
        DynamicObject bill = bill(project, "src_materialchg");
        // The first entry changes the original item from 4 to 6; the second, without srcentryid,
        // is a new material of quantity 2.
        entryComp(bill, "src_materialchg", "entryentity",
                new Object[] {"ischanged", true, "srcentryid", original, "qty", new BigDecimal("6"),
                    "baseqty", new BigDecimal("6")},
                new Object[] {"ischanged", true, "qty", new BigDecimal("2"), "baseqty", new BigDecimal("2")});

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());

        // The quote scales with the quantity: 100 × 6 / 4 = 150, and its qty follows to 6.
        assertEquals(0, new BigDecimal("150").compareTo(load(quote).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("6").compareTo(load(quote).getBigDecimal("qty")));
        DynamicObject added = BusinessDataServiceHelper.loadSingle("src_purlistf7_save", "",
                new QFilter("billtype", "=", "1").toArray());
        // The new purchase list row is numbered 2, after the original's 1.
        assertEquals(2, added.getInt("purlistseq"));
        assertEquals(0, new BigDecimal("2").compareTo(added.getBigDecimal("qty")));
        DynamicObject supplierCopy = BusinessDataServiceHelper.loadSingle("src_purlistf7_save", "",
                new QFilter("billtype", "=", "2").toArray());
        // The supplier bill row for the new material takes billid 55 and supplier 7 from the
        // supplier's existing quote.
        assertEquals(55L, supplierCopy.getLong("billid"));
        assertEquals(7L, supplierCopy.getLong("supplier"));
        // numbered after the supplier bill's last row, not after the purchase list's
        assertEquals(6, supplierCopy.getInt("purlistseq"));
    }

    @Test
    public void aRetenderUnauditsTheTenderBillAndMovesTheDeadline() {
        project.set("sourcetype", save(row("pds_extdata", "number", SourceTypeEnums.BID.getValue())));
        project.set("openstatus", "4");
        save(project);
        DynamicObject base = save(row("src_project_base", "id", project.getPkValue()));
        // The tender bill starts with billstatus C, number 1 and istender true; the audit must
        // change all three and set its deadline.
        DynamicObject tender = save(row("tnd_tenderbill", "project", project.getPkValue(), "billstatus", "C",
                "number", 1, "istender", true));
        DynamicObject bill = bill(project, "src_retender");
        DynamicObject comp = entryComp(bill, "src_retender", "entryentity", new Object[] {"tenderid", tender});
        comp.set("isreturnbid", true);
        comp.set("newstopbiddate", date("2024-04-01 09:00:00"));
        // The component's newstopbiddate and istender false must reach the tender bill, and the
        // date must also reach the project base's stopbiddate.
        comp.set("istender", false);
        save(comp);

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());

        // Audit sends the tender bill from C back to A and raises its number from 1 to 2.
        assertEquals("A", load(tender).getString("billstatus"));
        assertEquals(2, load(tender).getInt("number"));
        assertFalse(load(tender).getBoolean("istender"));
        assertEquals(date("2024-04-01 09:00:00"), load(tender).getDate("deadline"));
        assertEquals(date("2024-04-01 09:00:00"), load(base).getDate("stopbiddate"));
    }

    @Test
    public void aRetenderWaitsForTheTechnicalOpeningOnly() {
        project.set("sourcetype", save(row("pds_extdata", "number", SourceTypeEnums.BID.getValue())));
        project.set("opentype", "1");
        save(project);
        DynamicObject bill = bill(project, "src_retender");
        comp(bill, "src_retender");

        // With opentype "1" set on the bid project, submit is refused by validation, and the
        // message is read from the validate result rather than the handle result.
        assertEquals("开标顺序为先开技术后开商务，才允许退回重新投标。", run(bill, "submit", null).getValidateResult().getMessage());
    }

    @Test
    public void replenishedSuppliersAreInvitedAndAChangedAgentReachesTheTenderBill() {
        DynamicObject pkg = save(row("src_packagef7", "project", project.getPkValue()));
        DynamicObject known = save(row("bd_supplier", "name", "Acme"));
        DynamicObject added = save(row("bd_supplier", "name", "Bolt"));
        // Acme is already invited on the package, with matching bid-open and enroll rows and a
        // tender bill whose ispuragent is false.
        DynamicObject invite = row("src_supplier_invite", "parentid", project.getPkValue(), "entitykey",
                "src_supplier_invite");
        DynamicObject knownRow = invite.getDynamicObjectCollection("entrysupplier").addNew();
        knownRow.set("supplier", known);
        knownRow.set("package", pkg.getPkValue());
        save(invite);
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg.getPkValue(), "supplier", known));
        save(row("src_enrollsupplier", "package", pkg.getPkValue(), "supplier", known, "isinvite", true));
        DynamicObject tender = save(row("tnd_tenderbill", "project", project.getPkValue(), "supplier", known,
                "billstatus", "A", "ispuragent", false));
        DynamicObject bill = bill(project, "src_invitesupplier_chg");
        // The change keeps Acme but sets ispuragent, and adds Bolt as invited on the same package.
        entryComp(bill, "src_invitesupplier_chg", "entrysupplier",
                new Object[] {"supplier", known, "package", pkg.getPkValue(), "isinvite", true, "ispuragent", true},
                new Object[] {"supplier", added, "package", pkg.getPkValue(), "isinvite", true});

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());

        QFilter addedFilter = new QFilter("supplier", "=", added.getPkValue());
        // Bolt must now appear in all three supplier tables, and Acme's tender bill must carry the
        // new ispuragent.
        assertTrue(QueryServiceHelper.exists("src_supplierinvite", addedFilter.toArray()));
        assertTrue(QueryServiceHelper.exists("src_enrollsupplier", addedFilter.toArray()));
        assertTrue(QueryServiceHelper.exists("src_bidopensupplier", addedFilter.toArray()));
        assertTrue(load(tender).getBoolean("ispuragent"));
    }

    @Test
    public void aSupplierReplenishesAPackageOnItsOwnTenderBill() {
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        DynamicObject pump = item(1);
        // third on the purchase list, second on the supplier's bill
        DynamicObject valve = item(3);
        DynamicObject quote = save(row("src_purlistf7", "project", project, "purlist", pump.getPkValue(),
                "billtype", "2", "isbizitem", "0", "entrystatus", "A", "supplier", supplier, "billid", 55L, "purlistseq", 1));
        // Mirrors the pump quote into src_purlistf7_save, the entity from which the assertions
        // below read the new row.
        storeForSaving(quote);
        // The supplier-side change bill (tnd_bidchange, tnd_invitesupplier_chg) is raised for the
        // supplier given in its supplier field.
        DynamicObject bill = bill("tnd_bidchange", project, "tnd_invitesupplier_chg", "supplier", supplier);
        DynamicObject comp = entryComp(bill, "src_invitesupplier_chg", "entrysupplier", new Object[] {"supplier", supplier});
        // The valve is chosen through the purlists collection of the supplier's entry row, by the
        // valve's primary key.
        comp.getDynamicObjectCollection("entrysupplier").get(0).getDynamicObjectCollection("purlists").addNew()
                .set("fbasedataid", valve.getPkValue());
        save(comp);

        assertTrue(run(bill, "submit", null).getHandleResult().isSuccess());

        DynamicObject added = BusinessDataServiceHelper.loadSingle("src_purlistf7_save", "",
                new QFilter("purlist", "=", valve.getPkValue()).toArray());
        assertEquals(55L, added.getLong("billid"));
        // billid 55 and the supplier come from the supplier's existing quote on the pump.
        assertEquals(2, added.getInt("purlistseq"));
        assertEquals(supplier.getPkValue(), added.getDynamicObject("supplier").getPkValue());
    }

    @Test
    public void aSupplierWithoutBillsToQuoteReplenishesNothing() {
        // Supplier 7 has no quote rows in this project at all, so submit's validation refuses the
        // replenishment with this message.
        DynamicObject bill = bill("tnd_bidchange", project, "tnd_invitesupplier_chg", "supplier", 7L);

        assertEquals("当前寻源项目中，您没有待投标或待报价的单据，无法补充标段，请撤标后再补充标段。",
                run(bill, "submit", null).getValidateResult().getMessage());
    }

    /**
     * Stores a purchase list item (billtype "1") at the given purlistseq, linked to itself through
     * purlist, which needs a second save once the id exists.
     */
    private DynamicObject item(int seq) {
        DynamicObject item = save(row("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0",
                "purlistseq", seq));
        item.set("purlist", item.getPkValue());
        return save(item);
    }

    @Test
    public void anInvalidatedSupplierLosesItsQuotesAndDocumentsAndTheAssessmentGoes() {
        // Supplier 7 has a quote with a result and a document; supplier 8's quote is the control
        // that must stay at C.
        DynamicObject quote = save(row("src_purlistf7", "project", project, "supplier", 7L, "entrystatus", "C",
                "result", "1"));
        DynamicObject other = save(row("src_purlistf7", "project", project, "supplier", 8L, "entrystatus", "C"));
        DynamicObject doc = save(row("src_biddoctplf7", "project", project, "supplier", 7L, "entrystatus", "C"));
        save(row("src_bidassess_biz", "billid", project.getPkValue()));
        DynamicObject bill = bill(project, "src_supplierinvalid");
        // Only supplier 7 is marked isdiscard.
        entryComp(bill, "src_supplierinvalid", "entryentity", new Object[] {"isdiscard", true, "supplier", 7L});

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());

        // Supplier 7's quote and document go from C to H, its result is cleared, and the project's
        // assessment row is deleted.
        assertEquals("H", load(quote).getString("entrystatus"));
        assertNull(load(quote).get("result"));
        assertEquals("C", load(other).getString("entrystatus"));
        assertEquals("H", load(doc).getString("entrystatus"));
        assertFalse(QueryServiceHelper.exists("src_bidassess_biz",
                new QFilter("billid", "=", project.getPkValue()).toArray()));
    }

    @Test
    public void aNegotiationDeadlineReachesItsQuoteBills() {
        // The negotiation and one quote bill share turns "02"; the quote bill of turns "01" is the
        // control.
        DynamicObject negotiation = save(row("src_negotiatebill", "project", project, "turns", "02"));
        DynamicObject quote = save(row("tnd_quotebill", "project", project.getPkValue(), "turns", "02"));
        DynamicObject earlier = save(row("tnd_quotebill", "project", project.getPkValue(), "turns", "01"));
        DynamicObject bill = bill(project, "SYS064");
        comp(bill, "src_negotiate_timechg", "negotiate", negotiation, "deadline", date("2024-04-02 18:00:00"));

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());

        assertEquals(date("2024-04-02 18:00:00"), load(negotiation).getDate("deadline"));
        // Only the quote bill of the same turn takes the new deadline; the earlier turn's deadline
        // stays null.
        assertEquals(date("2024-04-02 18:00:00"), load(quote).getDate("deadline"));
        assertNull(load(earlier).getDate("deadline"));
    }

    @Test
    public void aSupplierReplenishesAnItemLinkedToAnotherPurchaseList() {
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        DynamicObject pump = item(1);
        // This item's purlist is 900, not its own id, and the supplier picks 900 below; the new
        // saving row must carry purlist 900 and billid 55.
        save(row("src_purlistf7", "project", project, "billtype", "1", "isbizitem", "0", "purlistseq", 2, "purlist", 900L));
        DynamicObject quote = save(row("src_purlistf7", "project", project, "purlist", pump.getPkValue(),
                "billtype", "2", "isbizitem", "0", "entrystatus", "A", "supplier", supplier, "billid", 55L, "purlistseq", 1));
        storeForSaving(quote);
        DynamicObject bill = bill("tnd_bidchange", project, "tnd_invitesupplier_chg", "supplier", supplier);
        DynamicObject comp = entryComp(bill, "src_invitesupplier_chg", "entrysupplier", new Object[] {"supplier", supplier});
        comp.getDynamicObjectCollection("entrysupplier").get(0).getDynamicObjectCollection("purlists").addNew()
                .set("fbasedataid", 900L);
        save(comp);

        assertTrue(run(bill, "submit", null).getHandleResult().isSuccess());
        assertTrue(QueryServiceHelper.exists("src_purlistf7_save",
                new QFilter("purlist", "=", 900L).and("billid", "=", 55L).toArray()));
    }

    @Test
    public void anExemptionChangeAloneReachesTheInvitedSupplier() {
        DynamicObject pkg = save(row("src_packagef7", "project", project.getPkValue()));
        DynamicObject known = save(row("bd_supplier", "name", "Acme"));
        DynamicObject invite = row("src_supplier_invite", "parentid", project.getPkValue(), "entitykey", "src_supplier_invite");
        DynamicObject knownRow = invite.getDynamicObjectCollection("entrysupplier").addNew();
        knownRow.set("supplier", known);
        knownRow.set("package", pkg.getPkValue());
        // Keeps the row that save returns, which load(invite) reads back below.
        invite = save(invite);
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg.getPkValue(), "supplier", known));
        DynamicObject bill = bill(project, "src_invitesupplier_chg");
        entryComp(bill, "src_invitesupplier_chg", "entrysupplier",
                new Object[] {"supplier", known, "package", pkg.getPkValue(), "isexemptapt", true});

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());
        assertTrue(load(invite).getDynamicObjectCollection("entrysupplier").get(0).getBoolean("isexemptapt"));
    }

    /** The row as its saving entity holds it: the fields that the new rows are given. */
    private static void storeForSaving(DynamicObject quote) {
        DynamicObject saved = row("src_purlistf7_save");
        // Copies each field value of the quote, as getValues holds them, onto the new row.
        quote.getValues().forEach(saved::set);
        save(saved);
    }
}
