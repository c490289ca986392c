/*
 * Clicks the costdetail hyperlink of a purchase-list row through the SrcPurListHyperlinkCostDetail
 * plugin. The view of a src_purlist_stand list is given a parent view of the project or of a
 * decision bill, and the click event points at row 0 of entryentity. A saved row with a cost
 * detail yields a src_costdetail bill sharing the row's id, opened as a bill form; an unsaved row
 * or a row without a cost detail only leaves a message.
 */
package kd.scm.src.common.hyperlink;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/** A click on a purchase-list row's cost detail creates that row's cost-detail bill and opens it. */
public class CostDetailHyperlinkTest {

    /**
     * Saved before each test with cost details enabled and a source class; the click reads it
     * through the parent view.
     */
    private DynamicObject project;

    /**
     * Kept unsaved and shared by click(), which appends a row each call, so a test that clicks
     * twice must replace it first.
     */
    private DynamicObject purlist;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = save(row("src_project", "iscostdetail", "1",
                "sourceclass", save(row("src_sourceclass", "number", "C011401"))));
        purlist = row("src_purlist_stand", "issrc", "1");
    }

    /**
     * Appends a row with the given id and costdetail flag, shows the list under a view of parent,
     * and fires the hyperlink event on row 0; returns the list view so tests can read its messages
     * and opened forms.
     */
    private FormView click(DynamicObject parent, Object rowId, String costDetail) {
        DynamicObject row = purlist.getDynamicObjectCollection("entryentity").addNew();
        row.set("id", rowId);
        row.set("costdetail", costDetail);
        FormView view = new FormView(purlist);
        view.setParentView(new FormView(parent));
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The event always names row 0, so only the first row added to purlist is ever clicked.
        context.setHyperLinkClickEvent(new HyperLinkClickEvent(view, "costdetail", 0));
        ExtPluginFactory.executeExtplugin("SrcPurListHyperlinkCostDetail", context, true);
        return view;
    }

    @Test
    public void theRowsCostDetailIsCreatedAndOpened() {
        FormView view = click(project, 880L, "1");

        // The cost-detail bill is stored under the row's own id 880 and references the project
        // from the parent view.
        DynamicObject costDetail = BusinessDataServiceHelper.loadSingle(880L, "src_costdetail");
        assertEquals(project.getLong("id"), costDetail.getLong("project.id"));
        // The bill is opened as src_costdetail with pk 880 and a pentitykey custom param naming
        // the parent's entity.
        BillShowParameter shown = (BillShowParameter) view.shownForms.get(0);
        assertEquals("src_costdetail", shown.getFormId());
        assertEquals(880L, shown.getPkId());
        assertEquals("src_project", shown.getCustomParam("pentitykey"));
    }

    @Test
    public void anUnsavedRowOrAMissingDetailOnABillOfTheProjectOpensNothing() {
        // Id 0 marks the row as not yet saved, so the plugin only prompts with the message
        // asserted below.
        FormView unsaved = click(project, 0L, "1");
        assertEquals("请保存后再维护成本明细。", unsaved.messages.get(0));

        // A fresh list puts the next row at index 0, where the event points.
        purlist = row("src_purlist_stand", "issrc", "1");
        // With a decision bill as parent and costdetail "0", the plugin reaches the project
        // through the bill's project field but creates no bill for 881.
        FormView decision = click(row("src_decision", "project", project), 881L, "0");
        assertEquals("该标的未维护成本明细。", decision.messages.get(0));

        assertTrue(unsaved.shownForms.isEmpty() && decision.shownForms.isEmpty());
        assertFalse(QueryServiceHelper.exists("src_costdetail", 881L));
    }
}
