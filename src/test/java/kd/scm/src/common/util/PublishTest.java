/*
 * Checks publishing to suppliers, done by SrcPublishUtils and SrcPurlistAutoAuditUtil, against a
 * reset DataStore holding one supplier, Acme. purlist() builds a purchase list with one template
 * entry per component key and one standard component row. autoPublish then creates the suppliers'
 * tnd_quotebill and tnd_tenderbill rows. bills() loads those rows back by the list's id, and
 * rows() reads a bill's standard component rows.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** Publishing to the suppliers: their quote and tender bills, the publish status, the purchase list's auto audit. */
public class PublishTest {

    /**
     * Stored fresh before every test; its pk is what the published bills and their rows must
     * carry.
     */
    private DynamicObject supplier;

    @Before
    public void storeSupplier() {
        DataStore.reset();
        supplier = save(row("bd_supplier", "name", "Acme"));
    }

    /** A purchase list of the components, with one row in its src_purlist_stand. */
    static DynamicObject purlist(String... compKeys) {
        // Management type 1 and org 1 are set on every list this helper makes.
        DynamicObject purlist = row("src_purlist", "managetype", "1", "org", 1L);
        // Each key becomes a tplentry row: src_purlist_stand leads to a quote bill, src_biddoc_tnd
        // to a tender bill.
        for (String compKey : compKeys) {
            purlist.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", compKey);
        }
        // Saved before the component, so the list's pk exists to be the component's parentid.
        save(purlist);
        DynamicObject comp = row("src_purlist_stand", "parentid", purlist.getPkValue(), "pentitykey", "src_purlist",
                "entitykey", "src_purlist_stand");
        comp.getDynamicObjectCollection("entryentity").addNew().set("material", "Pump");
        save(comp);
        return purlist;
    }

    private DynamicObject[] bills(String entity, DynamicObject purlist) {
        // Published bills point back at the purchase list through their project field, which holds
        // the list's own id.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("project", "=", purlist.getPkValue()).toArray());
    }

    private static DynamicObjectCollection rows(DynamicObject bill) {
        // Reads the standard component stored for the bill rather than for the purchase list.
        return TemplateUtil.getCompData(bill, "src_purlist_stand").getDynamicObjectCollection("entryentity");
    }

    @Test
    public void eachProjectGetsTheBillsOfItsTemplateOnceASupplier() {
        DynamicObject quoteOnly = purlist("src_purlist_stand");
        DynamicObject both = purlist("src_purlist_stand", "src_biddoc_tnd");
        DynamicObject tenderOnly = purlist("src_biddoc_tnd");
        List<DynamicObject> invited = Collections.singletonList(row("src_supplierinvite", "supplier", supplier));
        DynamicObject[] objs = {quoteOnly, both, tenderOnly};

        // The second call shows that publishing twice adds no second bill for the same supplier,
        // as the single-bill counts below require.
        SrcPublishUtils.autoPublish(objs, invited);
        SrcPublishUtils.autoPublish(objs, invited);

        DynamicObject quote = bills("tnd_quotebill", quoteOnly)[0];
        assertEquals(supplier.getPkValue(), quote.getLong("supplier.id"));
        assertEquals("Pump", rows(quote).get(0).getString("material"));
        // The supplier is written both on the bill and on each copied component row.
        assertEquals(supplier.getPkValue(), rows(quote).get(0).getLong("supplier.id"));
        assertEquals(0, bills("tnd_tenderbill", quoteOnly).length);
        assertEquals(1, bills("tnd_quotebill", both).length);
        assertEquals(1, bills("tnd_tenderbill", both).length);
        assertEquals(0, bills("tnd_quotebill", tenderOnly).length);
        assertEquals(supplier.getPkValue(), bills("tnd_tenderbill", tenderOnly)[0].getLong("supplier.id"));
    }

    @Test
    public void aVieProjectsQuoteBillIsSubmittedForCompeting() {
        DynamicObject purlist = purlist("src_purlist_stand");
        // A projectf7 with isviepush true makes the quote bill competing and submitted, billstatus
        // B.
        purlist.set("projectf7", save(row("src_projectf7", "isviepush", true)));
        save(purlist);

        SrcPublishUtils.autoPublish(new DynamicObject[] {purlist},
                Collections.singletonList(row("src_supplierinvite", "supplier", supplier)));

        DynamicObject quote = bills("tnd_quotebill", purlist)[0];
        assertTrue(quote.getBoolean("iscompete"));
        assertEquals("B", quote.getString("billstatus"));
    }

    @Test
    public void theInvitedSuppliersArePublished() {
        DynamicObject invite = save(row("src_supplierinvite", "supplier", supplier, "publishstatus", "A"));

        // Moves the invite from publish status A to B and records user 1 as publisher.
        SrcPublishUtils.updatePublishStatus("src_supplierinvite", Collections.singleton(invite.getLong("id")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(invite.getPkValue(), "src_supplierinvite");
        assertEquals("B", stored.getString("publishstatus"));
        assertEquals(1L, stored.getLong("publisher"));
    }

    @Test
    public void aPurchaseListWithoutAnAuditNodeIsSubmittedAndAudited() {
        DynamicObject auto = purlist("src_purlist_stand");
        DynamicObject audited = purlist("src_purlist_stand");
        // The sub-flow row names src_purlist with subisaudit true, so this list has its own audit
        // node and submitThenAudit leaves its billstatus empty.
        DynamicObject mainRow = audited.getDynamicObjectCollection("entrymainflow").addNew();
        DynamicObject subRow = mainRow.getDynamicObjectCollection("entrysubflow").addNew();
        subRow.set("subbizobject", save(row("bos_entityobject", "number", "src_purlist")));
        subRow.set("subisaudit", true);
        save(audited);

        SrcPurlistAutoAuditUtil.submitThenAudit(Arrays.asList(auto.getLong("id"), audited.getLong("id")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(auto.getPkValue(), "src_purlist");
        // The list without an audit node ends at status C, with tenderside and creator both set to
        // user 1.
        assertEquals("C", stored.getString("billstatus"));
        assertEquals(1L, stored.getLong("tenderside"));
        assertEquals(1L, stored.getLong("creator"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(audited.getPkValue(), "src_purlist").getString("billstatus"));
    }
}
