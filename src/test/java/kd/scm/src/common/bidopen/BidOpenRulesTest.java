/*
 * Checks the rules under the bid-open jobs: which documents and purchase-list rows each open key
 * opens for a given open type, how supplier-by-supplier opening marks suppliers and rolls up to
 * the package, and which open status the project gets as later bills appear. Each test builds a
 * BidOpenFixture on an emptied store and reads results back by id.
 */
package kd.scm.src.common.bidopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.bidopen.BidOpenFixture.PROJECT_ID;
import static kd.scm.src.common.bidopen.BidOpenFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The rules the bid-open jobs rest on: which rows open for each open type, and the open-status steps. */
public class BidOpenRulesTest {

    @Before
    public void reset() {
        // Empties the store, so rows of earlier tests under the same PROJECT_ID are not seen.
        DataStore.reset();
    }

    @Test
    public void technicalFirstOpensBusinessOnlyAfterTheTechnicalAssessment() {
        // Open type 2: business opening is refused until the package is technically opened and
        // assessed.
        BidOpenFixture fixture = new BidOpenFixture("2");
        DynamicObject tecDoc = fixture.bidDoc(fixture.supplier1, "1");
        DynamicObject bizDoc = fixture.bidDoc(fixture.supplier1, "2");
        DynamicObject quoted = fixture.purlist(fixture.supplier1, false);

        SrcBidOpenFacade.bidOpenHandle(fixture.view, "bizopen");
        // The first bizopen finds nothing to open and only shows a tip; no confirm follows.
        assertTrue(fixture.view.messages.get(0).startsWith("没有符合条件的开标记录"));

        SrcBidOpenFacade.bidOpenHandle(fixture.view, "tecopen");
        SrcBidOpenFacade.confirmHandle(fixture.view);
        assertEquals("C", stored("src_biddoctplf7", tecDoc.getPkValue()).getString("entrystatus"));
        // tecopen opened file type 1 only; the business document and the purchase-list row stay at
        // B.
        assertEquals("B", stored("src_biddoctplf7", bizDoc.getPkValue()).getString("entrystatus"));
        assertEquals("B", stored("src_purlistf7", quoted.getPkValue()).getString("entrystatus"));

        // the host marks the package technically opened and assessed
        fixture.compView.getModel().setValue("istecopen", true, 0);
        // Both flags are set on row 0 of the component view's model, with no save to the store,
        // before bizopen is tried again.
        fixture.compView.getModel().setValue("istecassess", true, 0);
        SrcBidOpenFacade.bidOpenHandle(fixture.view, "bizopen");
        SrcBidOpenFacade.confirmHandle(fixture.view);
        assertEquals("C", stored("src_biddoctplf7", bizDoc.getPkValue()).getString("entrystatus"));
        assertEquals("C", stored("src_purlistf7", quoted.getPkValue()).getString("entrystatus"));
    }

    @Test
    public void aptitudeOpenBySupplierAlsoOpensSuppliersThatDidNotTender() {
        BidOpenFixture fixture = new BidOpenFixture("1", "isopenbysupplier", "1");
        // supplier2 did not tender, and only row 0, supplier1, is selected.
        FormView card = fixture.openSupplierCard(false);
        ((EntryGrid) card.getControl("entryentity")).selectRows(0);
        // File type 5 is the one aptopen opens.
        DynamicObject aptDoc = fixture.bidDoc(fixture.supplier1, "5");

        SrcBidOpenFacade.bidOpenHandle(fixture.view, "aptopen");
        SrcBidOpenFacade.confirmHandle(fixture.view);

        assertEquals("C", stored("src_biddoctplf7", aptDoc.getPkValue()).getString("entrystatus"));
        DynamicObject opened = stored("src_supplieropen", fixture.tenderSuppliers[0].getPkValue());
        assertTrue(opened.getBoolean("isaptopen"));
        assertEquals(1, opened.getInt("rank"));
        // The untendered, unselected supplier2 is expected to be marked aptitude-opened as well,
        // and so is the package.
        assertTrue(stored("src_supplieropen", fixture.tenderSuppliers[1].getPkValue()).getBoolean("isaptopen"));
        assertTrue(stored("src_bidopenpackage", fixture.packageRecord.getPkValue()).getBoolean("isaptopen"));
    }

    @Test
    public void supplierOpenWithTwoSuppliersSelectedTipsThatOneIsOpenedAtATime() {
        BidOpenFixture fixture = new BidOpenFixture("1", "isopenbysupplier", "1");
        FormView card = fixture.openSupplierCard(true);
        ((EntryGrid) card.getControl("entryentity")).selectRows(0, 1);

        // Two rows are selected while opening by supplier, so the handle stops with a tip.
        SrcBidOpenFacade.bidOpenHandle(fixture.view, "tecopen");

        assertEquals("该项目按供应商开标，每次只能选择一家供应商进行开标。", fixture.view.messages.get(0));
    }

    @Test
    public void supplierOpenFlagsRollUpToThePackageOnceEverySupplierIsOpen() {
        BidOpenFixture fixture = new BidOpenFixture("1", "isopenbysupplier", "1");
        fixture.openSupplierCard(true);
        DynamicObject bill = fixture.view.getModel().getDataEntity();

        // The filter names one supplier-open record by id; after this call that supplier is
        // business-opened, but the package is not yet technically opened.
        SrcBidOpenFacade.setPackageOpenStatus(bill, new QFilter("id", "=", fixture.tenderSuppliers[0].getPkValue()));
        assertTrue(stored("src_supplieropen", fixture.tenderSuppliers[0].getPkValue()).getBoolean("isbizopen"));
        assertFalse(stored("src_bidopenpackage", fixture.packageRecord.getPkValue()).getBoolean("istecopen"));

        // Once the second supplier is marked too, every supplier is open and the package gets both
        // flags.
        SrcBidOpenFacade.setPackageOpenStatus(bill, new QFilter("id", "=", fixture.tenderSuppliers[1].getPkValue()));
        DynamicObject packageRecord = stored("src_bidopenpackage", fixture.packageRecord.getPkValue());
        assertTrue(packageRecord.getBoolean("istecopen") && packageRecord.getBoolean("isbizopen"));
    }

    @Test
    public void projectOpenStatusTakesTheFirstStepThatApplies() {
        // Each step adds a flag or row on top of the previous ones, and the status follows the
        // newest: 1 with nothing opened, 2 with the technical flag, 4 with both, then 5, 6, 7 and
        // 8 as the negotiate bill, the decision, project bizstatus F and the place-on-file bill
        // appear.
        BidOpenFixture fixture = new BidOpenFixture("4");
        DynamicObject comp = stored("src_bidopen_open", PROJECT_ID);
        assertEquals("1", openStatus());

        comp.getDynamicObjectCollection("entryentity").get(0).set("istecopen", true);
        save(comp);
        assertEquals("2", openStatus());
        comp.getDynamicObjectCollection("entryentity").get(0).set("isbizopen", true);
        save(comp);
        assertEquals("4", openStatus());

        save(row("src_negotiatebill", "project", PROJECT_ID, "isquotebidopen", "0"));
        assertEquals("5", openStatus());
        save(row("src_decision", "id", PROJECT_ID, "billstatus", "C"));
        assertEquals("6", openStatus());
        DynamicObject project = stored("src_project", PROJECT_ID);
        project.set("bizstatus", "F");
        save(project);
        assertEquals("7", openStatus());
        save(row("src_placeonfile", "id", PROJECT_ID, "billstatus", "C"));
        assertEquals("8", openStatus());
    }

    /**
     * Recomputes the status from the store and reads it back from the component record.
     */
    private static String openStatus() {
        SrcBidOpenFacade.setProjectOpenStatus(PROJECT_ID);
        return stored("src_bidopen_open", PROJECT_ID).getString("openstatus");
    }
}
