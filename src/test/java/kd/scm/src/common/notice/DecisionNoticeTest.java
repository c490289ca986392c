/*
 * Stores a decision and two suppliers before each test, then wraps that decision in notice
 * template contexts and collects the custom table rows from every handle the extension factory
 * returns for an interface name. Each test saves purchase list rows or supplier summary rows that
 * point back to the decision. It then checks which rows come back and how their values are
 * rendered under the placeholder keys. Because the decision is the bill of every context, rows
 * saved against any other bill would never be found.
 */
package kd.scm.src.common.notice;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.noticetpl.IPdsNoticeCustomDataHandle;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;

/** The decision's table rows of a notice, as the template engine asks the registered handles. */
public class DecisionNoticeTest {

    private DynamicObject decision;

    private DynamicObject supplierA;

    private DynamicObject supplierB;

    @Before
    public void storeDecision() {
        // Clears the store so that rows saved by one test never appear in another; the decision
        // and suppliers are saved after it and so get fresh keys.
        DataStore.reset();
        decision = save(row("src_decision", "billno", "D-1"));
        supplierA = save(row("bd_supplier", "name", "A"));
        supplierB = save(row("bd_supplier", "name", "B"));
    }

    /** The rows that the handles registered under the number give for the custom entity. */
    private List<Map<String, String>> table(String number, String entityKey, String customEntity,
                                            Map<String, Object> paramMap, String template) {
        // The notice template is an unsaved blank row; only the entity key, the decision as bill
        // and the parameter map change between calls.
        PdsNoticeTplContext run = new PdsNoticeTplContext(entityKey, decision,
                row("pds_noticetpl"), paramMap);
        List<Map<String, String>> rows = new ArrayList<>();
        // Rows of all handles registered under the number are appended in the order the factory
        // returns the handles, so the asserted counts are totals over every handle.
        List<IPdsNoticeCustomDataHandle> handles = ExtPluginFactory.getInstance().getExtPluginInstances(number, null);
        for (IPdsNoticeCustomDataHandle handle : handles) {
            rows.addAll(handle.getCustomTableData(new PdsNoticeCustomDataContext(run, customEntity, template)));
        }
        return rows;
    }

    /**
     * Each call saves its own material row named steel; the price string becomes a BigDecimal so
     * its scale is kept, as in 10.50.
     */
    private void purlistRow(DynamicObject supplier, String entrystatus, String result, String price) {
        save(row("src_purlistf7", "project", decision.getPkValue(), "supplier", supplier, "entrystatus", entrystatus,
                "result", result, "material", save(row("bd_material", "name", "steel")), "price",
                new BigDecimal(price)));
    }

    @Test
    public void purchaseListTableHoldsTheDecidedRowsOfThePlaceholders() {
        // Only rows with entrystatus C are listed, so supplierB's row in status A is left out,
        // giving two rows. Of those two, only the one with result 1 stays once isOnlyShowWinDetail
        // is set.
        purlistRow(supplierA, "C", "1", "10.50");
        purlistRow(supplierB, "C", "3", "12");
        purlistRow(supplierB, "A", "1", "9");
        String template = "<td>{src_purlist_stand$entryentity.material.name}</td>"
                + "<td>{src_purlist_stand$entryentity.price}</td>";

        List<Map<String, String>> rows = table("IPdsNoticeCustomDataHandle", "src_decision", "src_purlist_stand",
                new HashMap<>(), template);

        assertEquals(2, rows.size());
        assertEquals("steel", rows.get(0).get("src_purlist_stand$entryentity.material.name"));
        // The stored 10.50 is rendered as 10.5, with its trailing zero dropped.
        assertEquals("10.5", rows.get(0).get("src_purlist_stand$entryentity.price"));

        Map<String, Object> onlyWinners = new HashMap<>();
        onlyWinners.put("isOnlyShowWinDetail", true);
        assertEquals(1, table("IPdsNoticeCustomDataHandle", "src_decision", "src_purlist_stand", onlyWinners,
                template).size());
        // With src_bidchange as the entity key, the same parameters give no rows, so the table
        // also depends on the context's entity key.
        assertTrue(table("IPdsNoticeCustomDataHandle", "src_bidchange", "src_purlist_stand", onlyWinners,
                template).isEmpty());
    }

    @Test
    public void entryPlaceholdersAfterAHeadPlaceholderStillReadTheRow() {
        // A head placeholder, billno, comes before the entry placeholders; those must still be
        // filled from the single entry row.
        purlistRow(supplierA, "C", "1", "10.50");
        String template = "<td>{src_purlist_stand$billno}</td><td>{src_purlist_stand$entryentity.price}</td>"
                + "<td>{src_purlist_stand$entryentity.material.name}</td>";

        List<Map<String, String>> rows = table("IPdsNoticeCustomDataHandle", "src_decision", "src_purlist_stand",
                new HashMap<>(), template);

        assertEquals(1, rows.size());
        assertEquals("10.5", rows.get(0).get("src_purlist_stand$entryentity.price"));
        assertEquals("steel", rows.get(0).get("src_purlist_stand$entryentity.material.name"));
    }

    @Test
    public void supplierSummaryTableHoldsTheRowsOfTheNoticedSupplier() {
        // Summary rows of both suppliers hang under the decision through parentid; the supplier in
        // the parameter map picks out supplierB's row, amount 200, with the supplier rendered by
        // its name.
        save(row("src_decisionsumsup", "parentid", decision.getPkValue(), "supplier", supplierA, "amount",
                new BigDecimal("100")));
        save(row("src_decisionsumsup", "parentid", decision.getPkValue(), "supplier", supplierB, "amount",
                new BigDecimal("200")));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("supplier", supplierB);

        // The template is empty, yet the row still carries values under the entry keys of the
        // custom entity.
        List<Map<String, String>> rows = table("IPdsNoticeSupCustomDataHandle", "src_decision", "src_decisionsum_sup",
                paramMap, "");

        assertEquals(1, rows.size());
        assertEquals("200", rows.get(0).get("src_decisionsum_sup$entryentity.amount"));
        assertEquals("B", rows.get(0).get("src_decisionsum_sup$entryentity.supplier"));
    }
}
