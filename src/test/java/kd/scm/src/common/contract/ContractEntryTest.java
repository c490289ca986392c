/*
 * Drives SrcContractUtils against an in-memory DataStore that is reset before each test. The setup
 * stores a project, a supplier, a decision whose main flow has the src_contract node, an unaudited
 * contract and one existing contract entry, all keyed by the project's id. Tests build entries
 * with createContractEntry from a context holding the decision and optional purchase-list ids.
 * They then read the entries back by billid through entryIds, or remove them with
 * deleteContractEntry and check the contract status.
 */
package kd.scm.src.common.contract;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** Decision audit builds the contract entries of the won purchase-list rows; unaudit removes them. */
public class ContractEntryTest {

    private DynamicObject project;

    private DynamicObject supplier;

    @Before
    public void storeDecision() {
        // Clears every stored row so each test starts from the same fixture; fixed ids such as 1L
        // for the existing entry rely on this.
        DataStore.reset();
        project = save(row("src_project", "billno", "P-1"));
        supplier = save(row("bd_supplier", "name", "Acme", "number", "S-1"));
        // The decision reuses the project's primary key, so context can load src_decision by the
        // project id.
        DynamicObject decision = row("src_decision", "id", project.getPkValue());
        decision.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", save(row("pds_biznode", "number", "src_contract")));
        save(decision);
        // The contract is keyed by the project id and starts in status A; audit is expected to
        // move it to C and unaudit back to A.
        save(row("src_contract", "id", project.getPkValue(), "billstatus", "A"));
        // An entry made before: the contract entry's fields, and a row that is already on the contract.
        save(row("src_contractentry", "id", 1L, "billid", project.getPkValue(), "purlist", item("old"), "supplier", supplier,
                "suppliernumber", 0L, "bdsupplier", 0L, "suppliername", "", "material", 0L, "number", "", "name", "",
                "qty", BigDecimal.ONE, "price", BigDecimal.ONE, "taxprice", BigDecimal.ONE, "price_uom", BigDecimal.ONE,
                "orderqty", BigDecimal.ZERO));
    }

    private DynamicObject item(String name) {
        // Each call stores a new src_purlist row, so two items are distinct purchase-list records
        // even when their names match.
        return save(row("src_purlist", "materialnane", name));
    }

    /**
     * Stores a purchase-list line of the project pointing at item; entryStatus and result are the
     * fields the entry selection is tested on.
     */
    private DynamicObject purlistRow(DynamicObject item, String entryStatus, String result) {
        return save(row("src_purlistf7", "project", project, "purlist", item, "entrystatus", entryStatus, "result", result,
                "supplier", supplier, "material", save(row("bd_material", "number", "M-001")), "materialnane", "Steel",
                "qty", new BigDecimal("10"), "price", new BigDecimal("250"), "taxprice", new BigDecimal("282.5"),
                "price_uom", new BigDecimal("100")));
    }

    /**
     * With no ids the purchase-list id set is empty, and the tests then expect every qualifying
     * row of the project to be handled; given ids, only those items are built or removed.
     */
    private ExtPluginContext context(Long... purlistIds) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_decision"));
        context.setPurlistIds(new HashSet<>(Arrays.asList(purlistIds)));
        return context;
    }

    /**
     * Returns the ids of every entry whose billid is the project, so the pre-existing entry 1 is
     * included until it is deleted.
     */
    private Set<Long> entryIds() {
        return QueryServiceHelper.query("src_contractentry", "id", new QFilter("billid", "=", project.getPkValue()).toArray())
                .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    private String contractStatus() {
        return BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_contract").getString("billstatus");
    }

    @Test
    public void auditBuildsTheEntriesAndUnauditRemovesThem() {
        DynamicObject won = purlistRow(item("Steel"), "C", "1");
        // A tiered-price row for the won line; it is expected to be copied to src_contract_tiered
        // under the same entry id, and removed again on unaudit.
        save(row("src_purlist_tiered", "entryid", won.getPkValue(), "tieredqtyfrom", 1, "tieredprice", 2, "purlistseq", 1));

        SrcContractUtils.createContractEntry(context());

        // The entry is loaded by the purchase-list row's primary key, so a built entry takes the
        // id of its source row.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(won.getPkValue(), "src_contractentry");
        assertEquals(project.getLong("id"), entry.getLong("billid"));
        // Price is divided by price_uom: 250 / 100 = 2.5, and 282.5 / 100 = 2.825 for the tax
        // price; compareTo ignores scale.
        assertEquals(0, new BigDecimal("2.5").compareTo(entry.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("2.825").compareTo(entry.getBigDecimal("taxprice")));
        assertEquals("Acme", entry.getString("suppliername"));
        assertEquals(supplier.getLong("id"), entry.getLong("bdsupplier.id"));
        assertEquals("M-001", entry.getString("number"));
        assertEquals("Steel", entry.getString("name"));
        assertTrue(QueryServiceHelper.exists("src_contract_tiered", new QFilter("entryid", "=", won.getPkValue()).toArray()));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_contract");
        assertEquals("C", contract.getString("billstatus"));
        assertEquals(1L, contract.getLong("creator"));

        SrcContractUtils.deleteContractEntry(context());

        // Deleting with no named ids removes every entry of the contract, including the
        // pre-existing entry 1.
        assertTrue(entryIds().isEmpty());
        assertFalse(QueryServiceHelper.exists("src_contract_tiered", new QFilter("entryid", "=", won.getPkValue()).toArray()));
        assertEquals("A", contractStatus());
    }

    @Test
    public void onlyOpenedAwardedRowsNotYetOnTheContractBecomeEntries() {
        DynamicObject won = purlistRow(item("a"), "C", "1");
        // Only rows with entrystatus C and result 1 or 5 qualify, so the result-3 row and the
        // status-B row are skipped.
        DynamicObject cultivated = purlistRow(item("b"), "C", "5");
        purlistRow(item("c"), "C", "3");
        purlistRow(item("d"), "B", "1");
        DynamicObject old = BusinessDataServiceHelper.loadSingle(1L, "src_contractentry");
        // This row points at the same item as entry 1, so it is skipped as already on the
        // contract.
        DynamicObject already = purlistRow(old.getDynamicObject("purlist"), "C", "1");

        SrcContractUtils.createContractEntry(context());

        assertEquals(new HashSet<>(Arrays.asList(1L, won.getLong("id"), cultivated.getLong("id"))), entryIds());
        assertFalse(entryIds().contains(already.getLong("id")));
    }

    @Test
    public void namedPurchaseListRowsAloneAreBuiltAndRemoved() {
        DynamicObject first = purlistRow(item("a"), "C", "1");
        DynamicObject second = purlistRow(item("b"), "C", "1");

        // Passes the purchase-list item id (purlist.id), not the id of the src_purlistf7 row.
        SrcContractUtils.createContractEntry(context(first.getLong("purlist.id")));
        assertEquals(new HashSet<>(Arrays.asList(1L, first.getLong("id"))), entryIds());

        SrcContractUtils.createContractEntry(context(second.getLong("purlist.id")));
        // Deleting by the first item removes only that entry; entry 1 and the second item's entry
        // remain.
        SrcContractUtils.deleteContractEntry(context(first.getLong("purlist.id")));
        assertEquals(new HashSet<>(Arrays.asList(1L, second.getLong("id"))), entryIds());
    }

    @Test
    public void aContractWithOrderedQuantityCountsAsPushed() {
        // Null while no entry has an ordered quantity; entry 1 was stored with orderqty 0.
        assertNull(SrcContractUtils.contractHasPush(project));
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(1L, "src_contractentry");
        entry.set("orderqty", new BigDecimal("3"));
        save(entry);
        // An orderqty of 3 on a single entry is enough for the method to return a message
        // containing the pushed text.
        assertTrue(SrcContractUtils.contractHasPush(project).contains("已下推"));
    }
}
