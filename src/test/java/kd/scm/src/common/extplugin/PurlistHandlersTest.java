/*
 * Drives the purchase-list helpers and plugins against the in-memory DataStore: the manage-type
 * combo of a project, the SrcPurlistLoadDataHandle loader, the SrcPurlistEntryFilter plugin and
 * the tiered-price edit handler. Each test saves rows with TestData.row and save, wraps them in an
 * ExtPluginContext or FormView, runs one entry point and checks what it returned, filtered or
 * wrote back. The plugins are fetched by name through ExtPluginFactory, so those strings are the
 * only link between a test and its handler. Every test starts from an emptied store.
 */
package kd.scm.src.common.extplugin;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/** The purchase-list handlers: manage types, the entry filter, loading rows, tiered prices. */
public class PurlistHandlersTest {

    /**
     * Runs before every test so rows saved by one test, such as the shared project id 88, never
     * leak into the next.
     */
    @Before
    public void reset() {
        DataStore.reset();
    }

    /**
     * Builds an unsaved project whose srctype and sourcetype point at saved config rows, lets
     * SrcProjectUtil fill the managetype combo on a view of it, and returns the combo values
     * sorted so the assertions do not depend on the order the items were added.
     */
    private static List<String> manageTypes(String tenderType, SourceTypeEnums sourceType) {
        // The tender type lives on a pds_flowconfig row and the source type on a pds_extdata row
        // numbered by the enum's value; both must be saved so the references resolve when the util
        // reads them.
        DynamicObject project = row("src_project", "srctype", save(row("pds_flowconfig", "tendertype", tenderType)),
                "sourcetype", save(row("pds_extdata", "number", sourceType.getValue())));
        FormView view = new FormView(project);
        ComboEdit combo = new ComboEdit("managetype");
        view.putControl(combo);
        SrcProjectUtil.getManageTypeComboByTenderType(project, view);
        List<String> values = new ArrayList<>();
        for (ComboItem item : combo.getComboItems()) {
            values.add(item.getValue());
        }
        // A null comparator sorts by natural String order, so "1" < "2" < "3".
        values.sort(null);
        return values;
    }

    @Test
    public void theManageTypesFollowTheTenderAndSourceType() {
        // The combo shrinks as the inputs change: tender type 1 with BID offers 1, 2 and 3; tender
        // type 2 or source type NET_PUR drop 3; CONFIRM_PRICE leaves only 1.
        assertEquals(Arrays.asList("1", "2", "3"), manageTypes("1", SourceTypeEnums.BID));
        assertEquals(Arrays.asList("1", "2"), manageTypes("2", SourceTypeEnums.BID));
        assertEquals(Arrays.asList("1", "2"), manageTypes("1", SourceTypeEnums.NET_PUR));
        assertEquals(Arrays.asList("1"), manageTypes("1", SourceTypeEnums.CONFIRM_PRICE));
    }

    @Test
    public void theListComponentsRowsLoadInListOrderForTheRowsTheFilterLetsThrough() {
        long projectId = 88L;
        // The component row links back to project 88 through parentid and names its own entity in
        // entitykey; its three entry rows get ids 101, 102 and 103 in the loop below.
        DynamicObject comp = row("src_purlist_stand", "parentid", projectId, "entitykey", "src_purlist_stand");
        for (long id = 1; id <= 3; id++) {
            comp.getDynamicObjectCollection("entryentity").addNew().set("id", 100L + id);
        }
        save(comp);
        // Each src_purlistf7 row is keyed by entryid to one component row and carries a status and
        // a seq; the seqs run opposite to the ids, so seq order differs from insertion order.
        save(row("src_purlistf7", "entryid", 103L, "project", projectId, "entrystatus", "J", "seq", 1L));
        save(row("src_purlistf7", "entryid", 102L, "project", projectId, "entrystatus", "A", "seq", 2L));
        save(row("src_purlistf7", "entryid", 101L, "project", projectId, "entrystatus", "C", "seq", 3L));
        // The orderby001 row names seq as the sort field, which is what makes the loaded map
        // follow seq rather than id.
        save(row("pds_orderby", "number", "orderby001", "orderby", "seq"));
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(projectId);
        context.setEntityId("src_purlist_stand");
        context.setPentitykey("src_compare");
        context.setCompObj(comp);
        IExtPluginHandler loader = ExtPluginFactory.getInstance().getExtPluginInstance("SrcPurlistLoadDataHandle");

        Result<Map<String, DynamicObject>> result = loader.processToReuslt(context);

        // Row 102 is in status A and is left out; 103 (seq 1) and 101 (seq 3) remain in seq order,
        // and each key maps to the component entry with that pk.
        assertEquals(Arrays.asList("103", "101"), new ArrayList<>(result.getData().keySet()));
        assertEquals(103L, result.getData().get("103").getPkValue());

        // a supplier user on a supplier page sees the rows of its own suppliers only
        DynamicObject supplier = save(row("bd_supplier", "bizpartner", 5L));
        // User 1 is linked to bizpartner 5, the same partner as the supplier saved above, and row
        // 104 is the only purchase-list row that names that supplier.
        save(row("pur_supuser", "user", 1L, "bizpartner", 5L, "enable", "1"));
        save(row("src_purlistf7", "entryid", 104L, "project", projectId, "entrystatus", "C", "supplier", supplier));
        ExtPluginContext supplierContext = new ExtPluginContext();
        supplierContext.setHandleIds(new HashSet<>(Arrays.asList(projectId)));
        supplierContext.setPentitykey("tnd_quotebill");
        // The filter plugin adds its QFilters to the context instead of querying; the query below
        // applies them to all four stored rows and only one passes.
        ExtPluginFactory.executeExtplugin("SrcPurlistEntryFilter", supplierContext, true);
        assertEquals(1, QueryServiceHelper.query("src_purlistf7", "entryid",
                supplierContext.getQfilters().toArray()).size());
    }

    /**
     * Two rows of the same supplier differ only in status, so the result shows which status the
     * supplier filter on tnd_quotebill lets through.
     */
    @Test
    public void aSupplierUserDoesNotSeeItsUnsubmittedRowsOutsideTheApplication() {
        long projectId = 88L;
        DynamicObject supplier = save(row("bd_supplier", "bizpartner", 5L));
        save(row("pur_supuser", "user", 1L, "bizpartner", 5L, "enable", "1"));
        save(row("src_purlistf7", "entryid", 104L, "project", projectId, "entrystatus", "C", "supplier", supplier));
        save(row("src_purlistf7", "entryid", 105L, "project", projectId, "entrystatus", "A", "supplier", supplier));
        ExtPluginContext context = new ExtPluginContext();
        context.setHandleIds(new HashSet<>(Arrays.asList(projectId)));
        context.setPentitykey("tnd_quotebill");

        ExtPluginFactory.executeExtplugin("SrcPurlistEntryFilter", context, true);

        // Of 104 (status C) and 105 (status A) only 104 is returned.
        assertEquals(Arrays.asList(104L), QueryServiceHelper.query("src_purlistf7", "entryid",
                context.getQfilters().toArray()).stream().map(r -> r.getLong("entryid")).collect(Collectors.toList()));
    }

    @Test
    public void theItemListOfAProjectWithoutTenderedSourcingSuppliersLoadsEmpty() {
        // The sysparam row sets suppliertype to src_supplier, yet no supplier rows exist for
        // project 88, so the item loader has nothing to match.
        save(row("pds_sysparam", "number", "suppliertype", "value", "src_supplier"));
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(88L);
        context.setEntityId("src_purlist_item");
        context.setPentitykey("src_compare");
        IExtPluginHandler loader = ExtPluginFactory.getInstance().getExtPluginInstance("SrcPurlistLoadDataHandle");

        Result<Map<String, DynamicObject>> result = loader.processToReuslt(context);

        // The loader still returns a Result whose data map is empty rather than failing.
        assertTrue(result.getData().isEmpty());
    }

    /** The list page of a tiered list: a row of the quantity with tiers (from, to, price). */
    private static FormView tieredList(String tieredType, String qty, String... tiers) {
        // Tax type "2" and tax rate zero are fixed so the price the handler writes is the tier
        // price itself; the starting price of 7 shows the field is overwritten.
        DynamicObject list = row("src_purlist_tiered", "taxtype", "2", "tieredtype", tieredType);
        DynamicObject entry = list.getDynamicObjectCollection("entryentity").addNew();
        entry.set("qty", new BigDecimal(qty));
        entry.set("price", new BigDecimal("7"));
        entry.set("taxrate", BigDecimal.ZERO);
        // The varargs come in triples from, to, price, so {"0","10","10"} becomes one subentry row
        // covering quantities 0 to 10 at price 10.
        for (int i = 0; i < tiers.length; i += 3) {
            DynamicObject tier = entry.getDynamicObjectCollection("subentryentity").addNew();
            tier.set("tieredqtyfrom", new BigDecimal(tiers[i]));
            tier.set("tieredqtyto", new BigDecimal(tiers[i + 1]));
            tier.set("tieredprice", new BigDecimal(tiers[i + 2]));
        }
        FormView view = new FormView(list);
        // Simulates an edit of the qty field on row 0, which is what makes the handler recompute
        // price from the tiers.
        SrcPurListUtil.purlistEntryEditHandle(view, 0, "qty", null);
        return view;
    }

    private static BigDecimal price(FormView view) {
        return view.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("price");
    }

    @Test
    public void theTierOfTheQuantityGivesTheUnitPrice() {
        String[] tiers = {"0", "10", "10", "10", "20", "8"};
        // Tiered type 3 prices the whole quantity at the tier it falls in: 15 lies in 10–20,
        // giving 8, while 10 gives 10, so the shared bound 10 belongs to the first tier. compareTo
        // ignores scale.
        assertEquals(0, new BigDecimal("8").compareTo(price(tieredList("3", "15", tiers))));
        assertEquals(0, new BigDecimal("10").compareTo(price(tieredList("3", "10", tiers))));
        // progressive: 10 at 10 and 5 at 8 for 15
        assertEquals(new BigDecimal("9.3333333333"), price(tieredList("4", "15", tiers)));
        // The second tier's tieredamount holds its part of that sum, 5 × 8 = 40.
        assertEquals(0, new BigDecimal("40").compareTo(tieredList("4", "15", tiers).getModel()
                .getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("subentryentity").get(1)
                .getBigDecimal("tieredamount")));

        // Quantity 25 lies beyond every tier: the price becomes zero and the first view message
        // quotes the quantity formatted with two decimals.
        FormView outside = tieredList("3", "25", tiers);
        assertEquals(0, BigDecimal.ZERO.compareTo(price(outside)));
        assertTrue(outside.messages.get(0).contains("25.00"));
    }
}
