/*
 * Runs purchase-list row plugins by number against a project page and checks the selected entry
 * rows and the view message. storeProject saves a fresh project before each test. run selects grid
 * rows and calls ExtPluginFactory with a context holding the view and that project, so the plugins
 * change the rows of its entry collection in place.
 */
package kd.scm.src.common.bizquery;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** The purchase-list row tools, run from the project page on the selected rows. */
public class PurlistRowToolsTest {

    private DynamicObject project;

    private DynamicObjectCollection rows;

    private FormView view;

    @Before
    public void storeProject() {
        DataStore.reset();
        // rows is the saved project's own entry collection, so changes the plugins make to the
        // project are seen through it.
        project = save(row("src_project", "taxtype", "1", "decisiontype", "1"));
        rows = project.getDynamicObjectCollection("entryentity");
        view = new FormView(project);
    }

    /**
     * The grid selection is set before the plugin runs, and the plugin handles only these rows.
     */
    private void run(String number, int... selected) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(selected);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setProjectObj(project);
        ExtPluginFactory.executeExtplugin(number, context, true);
    }

    /**
     * Sets the name/value pairs in keys on target and returns it; keys has even length, with names
     * at even positions.
     */
    private DynamicObject quoteRow(DynamicObject target, Object... keys) {
        for (int i = 0; i < keys.length; i += 2) {
            target.set((String) keys[i], keys[i + 1]);
        }
        return target;
    }

    @Test
    public void lastPriceFillsTheLatestQuoteOfAnotherProject() {
        // The five fields a quote is matched on; row 1 then gets a new supplier, so it matches no
        // quote.
        Object[] key = {"org", save(row("bos_org")), "supplier", save(row("bd_supplier")), "material",
                save(row("bd_material")), "unit", save(row("bd_measureunits")), "currency", save(row("bd_currency"))};
        quoteRow(rows.addNew(), key);
        quoteRow(rows.addNew(), key).set("supplier", save(row("bd_supplier")));
        DynamicObject otherProject = save(row("src_project"));
        long now = System.currentTimeMillis();
        // Each quote is project, days ago, tax price. The newest, 1 day old at 99, belongs to this
        // project and is skipped; of the other project's quotes, 10 days at 11 is newer than 100
        // days at 9, so row 0 gets 11.
        Object[][] quotes = {{otherProject, 100L, "9"}, {otherProject, 10L, "11"}, {project, 1L, "99"}};
        for (Object[] quote : quotes) {
            // (Long) unboxes, so the day-to-millisecond product is computed in long.
            save(quoteRow(row("src_purlistf7", "project", quote[0], "quotedate",
                    new Date(now - (Long) quote[1] * 24 * 3600 * 1000), "taxprice", new BigDecimal((String) quote[2]),
                    "taxrate", BigDecimal.TEN), key));
        }

        run("SrcLastPriceHandler", 0, 1);

        assertEquals(0, new BigDecimal("11").compareTo(rows.get(0).getBigDecimal("taxprice")));
        assertEquals(0, BigDecimal.TEN.compareTo(rows.get(0).getBigDecimal("taxrate")));
        // Row 1 matched nothing and keeps a zero price; the message counts one updated row.
        assertEquals(0, rows.get(1).getBigDecimal("taxprice").signum());
        assertTrue(view.messages.get(0).endsWith("已更新记录数：1。"));
    }

    @Test
    public void batchDiscardMarksTheSelectedDiscardableRows() {
        // Row 0 is discardable, row 1 discardable but already discarded, row 2 not discardable,
        // row 3 discardable but not selected.
        rows.addNew().set("isdiscardbid", true);
        quoteRow(rows.addNew(), "isdiscardbid", true, "isdiscarded", true);
        rows.addNew();
        rows.addNew().set("isdiscardbid", true);

        run("SrcBatchDiscardHandler", 0, 1, 2);

        assertTrue(rows.get(0).getBoolean("isdiscarded"));
        assertFalse(rows.get(2).getBoolean("isdiscarded"));
        assertFalse(rows.get(3).getBoolean("isdiscarded"));
        // Only row 0 changes, so the count is 1.
        assertEquals("批量弃标的\n处理完成，已更新记录数：1。", view.messages.get(0));
    }
}
