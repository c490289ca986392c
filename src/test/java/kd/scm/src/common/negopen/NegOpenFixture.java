/*
 * Builds the stored data of negotiation turn "01" for the negopen tests. The constructor saves a
 * project, two suppliers, their turn-00 purchase-list rows, a negotiation bill whose template
 * names one component, that component with a row per supplier, and turn-01 purchase-list rows that
 * reuse the component row ids. quote() then adds a supplier's turn-01 quote bill, its component
 * row and matching purchase-list row. Components reference their bill by pk and entity name, and
 * each component row points at the row it answers through srcentryid, which ties the turns
 * together.
 */
package kd.scm.src.common.negopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The host's part of a negotiation turn "01": a project whose suppliers Acme and Bolt were opened
 * in the first quote (turn "00") on purchase-list item 501, a negotiation bill with one row for
 * each of them in its component src_purlist_stand, and the purchase-list rows (src_purlistf7,
 * keyed by the id of the component row they show) of both turns.
 */
final class NegOpenFixture {

    /**
     * The one component entity used by the negotiation bill, every quote and the compconfig lookup
     * in the tests.
     */
    static final String COMP = "src_purlist_stand";

    /**
     * Purchase-list item id shared by every purchase-list row and component row, so all of them
     * describe the same item.
     */
    static final long PURLIST = 501L;

    final DynamicObject project;

    final DynamicObject acme;

    final DynamicObject bolt;

    /**
     * Acme's and Bolt's turn-00 rows, in that order; the tests check their entrystatus after
     * opening.
     */
    final DynamicObject[] firstQuoteRows = new DynamicObject[2];

    final DynamicObject negBill;

    /**
     * The negotiation component's rows, index 0 for Acme and 1 for Bolt; quote() answers them.
     */
    final DynamicObject[] negRows;

    /**
     * negValues are field/value pairs set on the bill before saving, so a test can change opentype
     * or deadline; an odd count would throw.
     */
    NegOpenFixture(String negotiateType, Object... negValues) {
        project = save(row("src_project", "org", 1L, "bidname", "Pumps"));
        acme = save(row("bd_supplier", "name", "Acme"));
        bolt = save(row("bd_supplier", "name", "Bolt"));
        // Id 0 lets save assign the ids of the first-quote rows.
        firstQuoteRows[0] = purlistRow(0L, acme, "00", "C");
        firstQuoteRows[1] = purlistRow(0L, bolt, "00", "C");
        DynamicObject bill = row("src_negotiatebill", "project", project, "turns", "01", "negotiatetype",
                negotiateType, "billstatus", "C");
        for (int i = 0; i < negValues.length; i += 2) {
            bill.set((String) negValues[i], negValues[i + 1]);
        }
        // The bill's template entry names COMP as the business object of its component.
        bill.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", COMP);
        negBill = save(bill);
        // The negotiation component's rows start in status A at price 100 and point back at the
        // turn-00 rows through srcentryid.
        DynamicObject comp = component(negBill, "A", 100, acme, firstQuoteRows[0], bolt, firstQuoteRows[1]);
        negRows = comp.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]);
        // The turn-01 rows take the component rows' ids, so a purchase-list row and the component
        // row it shows share a pk.
        purlistRow(negRows[0].getLong("id"), acme, "01", "B");
        purlistRow(negRows[1].getLong("id"), bolt, "01", "B");
    }

    /** A purchase-list row of the project; the id of the component row it shows, or a new one. */
    DynamicObject purlistRow(long id, DynamicObject supplier, String turns, String status) {
        DynamicObject purlist = row("src_purlistf7", "project", project.getPkValue(), "supplier", supplier, "purlist",
                PURLIST, "turns", turns, "entrystatus", status, "result", "1");
        if (id != 0L) {
            purlist.set("id", id);
        }
        return save(purlist);
    }

    /** The supplier's quote bill of turn "01" with its row answering the negotiation row, quoted once audited. */
    DynamicObject quote(DynamicObject supplier, String billStatus, DynamicObject negRow, int price) {
        DynamicObject quote = save(row("tnd_quotebill", "project", project, "supplier", supplier, "turns", "01",
                "billstatus", billStatus));
        // Only an audited quote (billStatus "C") gets row status B; any other bill status gives A.
        String status = "C".equals(billStatus) ? "B" : "A";
        // The quote's component has one row, for the supplier, whose source is the negotiation row
        // it answers.
        DynamicObject quoteRow = component(quote, status, price, supplier, negRow)
                .getDynamicObjectCollection("entryentity").get(0);
        purlistRow(quoteRow.getLong("id"), supplier, "01", status);
        return quote;
    }

    /** The bill's component with one row for each supplier and the row it came from. */
    private DynamicObject component(DynamicObject bill, String status, int price, Object... supplierAndSource) {
        // The component finds its bill by parentid and pentitykey, taken from the saved bill's pk
        // and entity name, so the bill must be saved first.
        DynamicObject comp = row(COMP, "parentid", bill.getPkValue(), "pentitykey",
                bill.getDataEntityType().getName(), "entitykey", COMP);
        for (int i = 0; i < supplierAndSource.length; i += 2) {
            DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
            entry.set("supplier", supplierAndSource[i]);
            entry.set("purlist", PURLIST);
            // supplierAndSource alternates supplier and source row; the source must be a
            // DynamicObject since its pk is read here.
            entry.set("srcentryid", ((DynamicObject) supplierAndSource[i + 1]).getPkValue());
            // compkey is an unsaved entity-object row numbered COMP.
            entry.set("compkey", row("bos_entityobject", "number", COMP));
            entry.set("entrystatus", status);
            entry.set("price", new BigDecimal(price));
        }
        return save(comp);
    }
}
