/*
 * Checks that SrcQuoteUtil and SrcTenderUtil give each invited supplier exactly one quote bill and
 * one tender bill, holding only the purchase-list rows it was invited to. project() stores a
 * project and a purchase list with the same id, both templates, and standard rows built from
 * package/item pairs. invite() stores a src_supplierinvite row naming either a package or an item.
 * bill() loads the one bill for a project and supplier, and fails when there is not exactly one.
 * materials() lists a bill's standard-row material names.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** The suppliers' quote and tender bills of a project: one a supplier, with the rows it was invited to. */
public class QuoteTenderBillTest {

    /**
     * Acme and Bolt are stored fresh before each test; their pks select the bills in bill().
     */
    private DynamicObject acme;

    private DynamicObject bolt;

    @Before
    public void storeSuppliers() {
        DataStore.reset();
        acme = save(row("bd_supplier", "name", "Acme"));
        bolt = save(row("bd_supplier", "name", "Bolt"));
    }

    /** A project and its purchase list (the same id) of that management type, with the list's rows "package/material". */
    private static DynamicObject project(String manageType, DynamicObject... packageAndItem) {
        // Org 1 and the management type are set on both the project and its list.
        DynamicObject project = save(row("src_project", "managetype", manageType, "org", 1L));
        // The list takes the project's id, so its component rows are found by the project id.
        DynamicObject purlist = row("src_purlist", "id", project.getPkValue(), "managetype", manageType, "org", 1L);
        for (String compKey : new String[] {"src_purlist_stand", "src_biddoc_tnd"}) {
            purlist.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", compKey);
        }
        save(purlist);
        DynamicObject comp = row("src_purlist_stand", "parentid", project.getPkValue(), "pentitykey", "src_purlist",
                "entitykey", "src_purlist_stand");
        // The arguments come in pairs, package then item; a null package suits management type 3,
        // where suppliers are invited by item.
        for (int i = 0; i < packageAndItem.length; i += 2) {
            DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
            entry.set("package", packageAndItem[i]);
            entry.set("purlist", packageAndItem[i + 1]);
            // The row's material is the item's materialnane, which materials() reads back.
            entry.set("material", packageAndItem[i + 1].getString("materialnane"));
        }
        save(comp);
        return project;
    }

    private static void invite(DynamicObject project, DynamicObject supplier, String field, DynamicObject target) {
        // isinvite is the string "1"; field is either package or purlist, naming what the supplier
        // is invited to.
        save(row("src_supplierinvite", "billid", project.getPkValue(), "supplier", supplier, field, target,
                "isinvite", "1"));
    }

    private static DynamicObject bill(String entity, DynamicObject project, DynamicObject supplier) {
        QFilter filter = new QFilter("project", "=", project.getPkValue()).and("supplier", "=", supplier.getPkValue());
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filter.toArray());
        // Asserting exactly one bill catches a duplicate from the repeated create calls.
        assertEquals(1, bills.length);
        return bills[0];
    }

    private static List<String> materials(DynamicObject bill) {
        List<String> materials = new ArrayList<>();
        for (DynamicObject row : TemplateUtil.getCompData(bill, "src_purlist_stand").getDynamicObjectCollection("entryentity")) {
            materials.add(row.getString("material"));
        }
        return materials;
    }

    private static DynamicObject item(String name) {
        // Items are saved src_purlist rows that the component rows link to through purlist.
        return save(row("src_purlist", "materialnane", name));
    }

    @Test
    public void eachInvitedSupplierGetsOneQuoteAndOneTenderBillThatAreQuotedAndDeleted() {
        DynamicObject lot1 = save(row("src_packagef7", "packagename", "Lot 1"));
        DynamicObject lot2 = save(row("src_packagef7", "packagename", "Lot 2"));
        // Management type 2 invites by package: Acme to Lot 1, which holds Pump, and Bolt to Lot
        // 2, which holds Valve.
        DynamicObject project = project("2", lot1, item("Pump"), lot2, item("Valve"));
        invite(project, acme, "package", lot1);
        invite(project, bolt, "package", lot2);
        DynamicObject[] objs = {project};

        // Each create call runs twice, and bill() then proves there is still one bill per
        // supplier.
        SrcQuoteUtil.createQuoteBill(objs, null);
        SrcQuoteUtil.createQuoteBill(objs, null);
        SrcTenderUtil.createTenderBill(objs, false, null);
        SrcTenderUtil.createTenderBill(objs, false, null);

        DynamicObject acmeQuote = bill("tnd_quotebill", project, acme);
        assertEquals("[Pump]", materials(acmeQuote).toString());
        assertEquals("[Valve]", materials(bill("tnd_quotebill", project, bolt)).toString());
        // A newly created quote bill starts with turns "00".
        assertEquals("00", acmeQuote.getString("turns"));
        assertEquals(acme.getPkValue(), bill("tnd_tenderbill", project, acme).getLong("supplier.id"));
        bill("tnd_tenderbill", project, bolt);
        // Fresh bills are not quoted yet; saving Acme's with billstatus C makes the project count
        // as quoted.
        assertFalse(SrcQuoteUtil.isSupplierQuoted(project));

        acmeQuote.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {acmeQuote});
        assertTrue(SrcQuoteUtil.isSupplierQuoted(project));
        // deleteQuoteBill succeeds and removes every quote bill of the project.
        assertTrue(SrcQuoteUtil.deleteQuoteBill(objs).isSuccess());
        assertFalse(QueryServiceHelper.exists("tnd_quotebill", new QFilter("project", "=", project.getPkValue()).toArray()));
    }

    @Test
    public void byItemTheSupplierQuotesTheInvitedItemsAndNoEndedRow() {
        DynamicObject pump = item("Pump");
        DynamicObject valve = item("Valve");
        // Three rows (Pump, Valve, Pump); Acme is invited to the Pump item, which both Pump rows
        // link to.
        DynamicObject project = project("3", null, pump, null, valve, null, pump);
        invite(project, acme, "purlist", pump);
        // Row 2 is the second Pump row; a src_purlistf7 with its id and entrystatus E marks it
        // ended, so Acme's bill gets one Pump, not two.
        DynamicObject ended = TemplateUtil.getComponentData(project.getPkValue(), "src_purlist", "src_purlist_stand")
                .getDynamicObjectCollection("entryentity").get(2);
        save(row("src_purlistf7", "id", ended.getPkValue(), "project", project.getPkValue(), "entrystatus", "E"));

        SrcQuoteUtil.createQuoteBill(new DynamicObject[] {project}, null);

        assertEquals("[Pump]", materials(bill("tnd_quotebill", project, acme)).toString());
    }

    @Test
    public void byItemASupplierChosenFromTheListGetsAQuoteBillWithTheItems() {
        DynamicObject project = project("3", null, item("Pump"));
        List<DynamicObject> supCols = new ArrayList<>();
        // A supplier chosen from the list, with no invite row, still gets a bill with the list's
        // items.
        supCols.add(row("src_publishsupplier", "supplier", acme));

        SrcQuoteUtil.createQuoteBillBySupCol(new DynamicObject[] {project}, supCols);

        assertEquals("[Pump]", materials(bill("tnd_quotebill", project, acme)).toString());
    }
}
