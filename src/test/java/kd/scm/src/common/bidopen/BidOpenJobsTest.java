/*
 * Runs the bid-open jobs of SrcBidOpenFacade end to end on BidOpenFixture rows and checks what
 * they store, show and say. Most tests call bidOpenHandle with an open key, which first puts a
 * message on the bid-open view, and then confirmHandle, which does the opening; the results are
 * read back with stored. Other tests cover the apply-control path, the automatic open with its
 * project lock, score-task pushing and page setup.
 */
package kd.scm.src.common.bidopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.bidopen.BidOpenFixture.PROJECT_ID;
import static kd.scm.src.common.bidopen.BidOpenFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.src.common.score.push.SrcScoreTaskFacade;
import kd.scm.src.common.util.SrcProjectLockUtil;

/** The bid-open jobs from their start, on rows the host stored. */
public class BidOpenJobsTest {

    /**
     * Each test builds its rows under the same PROJECT_ID, so the store is emptied first;
     * otherwise counts such as the two score tasks would take in rows of earlier tests.
     */
    @Before
    public void reset() {
        DataStore.reset();
    }

    @Test
    public void interactiveOpenOpensDocumentsAndPurchaseListAndClosesUnauditedBills() {
        // File type 1 is the one the tecopen key opens and file type 2 the one bizopen opens, as
        // the rules tests show; allopen here opens both in one confirm.
        BidOpenFixture fixture = new BidOpenFixture("1");
        DynamicObject tecDoc = fixture.bidDoc(fixture.supplier1, "1");
        DynamicObject bizDoc = fixture.bidDoc(fixture.supplier1, "2");
        DynamicObject quoted = fixture.purlist(fixture.supplier1, false);
        DynamicObject discarded = fixture.purlist(fixture.supplier2, true);
        // The tender bill and the first quote round, turns 00, are expected at bizstatus F, while
        // the later round 01 keeps billstatus B.
        DynamicObject tender = save(row("tnd_tenderbill", "project", PROJECT_ID, "billstatus", "A"));
        DynamicObject firstQuote = save(row("tnd_quotebill", "project", PROJECT_ID, "billstatus", "B", "turns", "00"));
        DynamicObject laterQuote = save(row("tnd_quotebill", "project", PROJECT_ID, "billstatus", "B", "turns", "01"));

        // bidOpenHandle only puts the confirm message on the view; nothing is stored until
        // confirmHandle runs, whose success message is the second one.
        SrcBidOpenFacade.bidOpenHandle(fixture.view, "allopen");
        assertTrue(fixture.view.messages.get(0).contains("项目Pumps将开技术标。"));
        SrcBidOpenFacade.confirmHandle(fixture.view);

        assertEquals("C", stored("src_biddoctplf7", tecDoc.getPkValue()).getString("entrystatus"));
        assertEquals("C", stored("src_biddoctplf7", bizDoc.getPkValue()).getString("entrystatus"));
        assertEquals("C", stored("src_purlistf7", quoted.getPkValue()).getString("entrystatus"));
        assertEquals("I", stored("src_purlistf7", discarded.getPkValue()).getString("entrystatus"));
        assertEquals("F", stored("tnd_tenderbill", tender.getPkValue()).getString("bizstatus"));
        assertEquals("F", stored("tnd_quotebill", firstQuote.getPkValue()).getString("bizstatus"));
        assertEquals("B", stored("tnd_quotebill", laterQuote.getPkValue()).getString("billstatus"));
        DynamicObject packageRecord = stored("src_bidopenpackage", fixture.packageRecord.getPkValue());
        assertTrue(packageRecord.getBoolean("istecopen") && packageRecord.getBoolean("isbizopen"));
        // With both flags on the only package, the component's openstatus is 4; compare 2 when
        // only the technical flag is set.
        assertEquals("4", stored("src_bidopen_open", PROJECT_ID).getString("openstatus"));
        assertEquals("开标成功。", fixture.view.messages.get(1));
    }

    @Test
    public void technicalOpenOfOnePackageOfTwoLeavesTheProjectTechnicallyOpen() {
        // Open type 4, turned into a two-package, by-package opening, so that only the selected
        // package is opened.
        BidOpenFixture fixture = new BidOpenFixture("4");
        DynamicObject comp = stored("src_bidopen_open", PROJECT_ID);
        comp.set("ismultipackage", true);
        comp.set("isbypackage", true);
        BidOpenFixture.addPackage(comp, save(row("src_packagef7", "packagename", "Lot 2")));
        // The pages are rebuilt after the component changed, so the grid holds two rows; only row
        // 0, Lot 1, is selected.
        fixture.openPages();
        ((EntryGrid) fixture.compView.getControl("entryentity")).selectRows(0);

        SrcBidOpenFacade.bidOpenHandle(fixture.view, "tecopen");
        SrcBidOpenFacade.confirmHandle(fixture.view);

        assertTrue(stored("src_bidopenpackage", fixture.packageRecord.getPkValue()).getBoolean("istecopen"));
        // With one of two packages technically open, the project status is 2, not 4.
        assertEquals("2", stored("src_bidopen_open", PROJECT_ID).getString("openstatus"));
    }

    @Test
    public void suppliersOpenedOneAfterTheOtherTakeTheNextRanks() {
        // With isopenbysupplier "1", each open acts on the single supplier row selected on the
        // card.
        BidOpenFixture fixture = new BidOpenFixture("1", "isopenbysupplier", "1");
        FormView card = fixture.openSupplierCard(true);
        // Each pass selects one row and opens it, so supplier1 is opened first and gets rank 1,
        // supplier2 second and gets rank 2.
        for (int i = 0; i < 2; i++) {
            ((EntryGrid) card.getControl("entryentity")).selectRows(i);
            SrcBidOpenFacade.bidOpenHandle(fixture.view, "allopen");
            SrcBidOpenFacade.confirmHandle(fixture.view);
        }

        // Read from two entities that share the tender ids: rank 1 on the first tender record,
        // rank 2 on the second supplier-open record.
        assertEquals(1, stored("src_bidopensupplier", fixture.tenderSuppliers[0].getPkValue()).getInt("rank"));
        assertEquals(2, stored("src_supplieropen", fixture.tenderSuppliers[1].getPkValue()).getInt("rank"));
    }

    @Test
    public void applyControlCreatesAndSubmitsTheApplyBillUntilItIsAudited() {
        // With bidOpenControlType "3", the first handle creates and submits an src_bidopenapply
        // bill and shows its form instead of any message.
        BidOpenFixture fixture = new BidOpenFixture("1", "bidOpenControlType", "3");

        SrcBidOpenFacade.bidOpenHandle(fixture.view, "allopen");
        // The apply bill is found from the bid-open bill and the open key; billstatus B is
        // expected after the submit.
        DynamicObject apply = SrcBidOpenFacade.getBidOpenApplyObj(fixture.view.getModel().getDataEntity(), "allopen");
        assertEquals("B", apply.getString("billstatus"));
        assertEquals("src_bidopenapply", fixture.view.shownForms.get(0).getFormId());
        assertTrue(fixture.view.messages.isEmpty());

        // Once the apply is audited, the same handle shows no further form, so the count stays 1,
        // and goes on to the open's information message.
        OperationServiceHelper.executeOperate("audit", "src_bidopenapply", new Object[] {apply.getLong("id")}, null);
        SrcBidOpenFacade.bidOpenHandle(fixture.view, "allopen");
        assertEquals(1, fixture.view.shownForms.size());
        assertTrue(fixture.view.messages.get(0).startsWith("开标相关信息如下"));
    }

    @Test
    public void autoOpenTakesTheProjectLockAndOpensOnceItIsFree() {
        BidOpenFixture fixture = new BidOpenFixture("1");
        DynamicObject doc = fixture.bidDoc(fixture.supplier1, "1");
        DynamicObject quoted = fixture.purlist(fixture.supplier1, false);
        // The lock key is derived from the project id, so holding it here blocks the automatic
        // open of the same project.
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(PROJECT_ID);
        assertTrue(SrcProjectLockUtil.tryLockProject(lockKey));

        // While the lock is held, the run reports failure and the document stays at B.
        ExtPluginContext held = SrcBidOpenFacade.autoOpenByOpenType("src_bidopen", PROJECT_ID, "allopen", null);
        assertFalse(held.isSucced());
        assertEquals("B", stored("src_biddoctplf7", doc.getPkValue()).getString("entrystatus"));

        SrcProjectLockUtil.unLockProject(lockKey);
        // After the unlock, the same call opens the document and the purchase list and sets
        // openstatus 4.
        ExtPluginContext opened = SrcBidOpenFacade.autoOpenByOpenType("src_bidopen", PROJECT_ID, "allopen", null);
        assertTrue(opened.isSucced());
        assertEquals("C", stored("src_biddoctplf7", doc.getPkValue()).getString("entrystatus"));
        assertEquals("C", stored("src_purlistf7", quoted.getPkValue()).getString("entrystatus"));
        assertTrue(stored("src_bidopenpackage", fixture.packageRecord.getPkValue()).getBoolean("isbizopen"));
        assertEquals("4", stored("src_bidopen_open", PROJECT_ID).getString("openstatus"));
        // the lock was released: the next run may take it
        assertTrue(SrcProjectLockUtil.tryLockProject(lockKey));
        SrcProjectLockUtil.unLockProject(lockKey);
    }

    @Test
    public void pushAndRePushCreateScoreTasksWithTheirScorers() {
        // Two non-discarded purchase-list rows, one per supplier, and a review setting with score
        // type "1".
        BidOpenFixture fixture = new BidOpenFixture("1");
        fixture.purlist(fixture.supplier1, false);
        fixture.purlist(fixture.supplier2, false);
        DynamicObject config = fixture.reviewConfig("1");

        SrcBidOpenFacade.pushScoreTask(fixture.view, "pushscore", Collections.emptyList());

        // Only the first line of the message is compared; splitting on the newline drops the rest.
        assertEquals("下达评标任务成功。", fixture.view.messages.get(0).split("\n")[0]);
        // EXECUTED holds each operation run as an "operation|entity" string, here the score-task
        // message send.
        assertTrue(OperationServiceHelper.EXECUTED.contains("scoretasksendmsg|pds_sendmessage"));
        // One task per supplier, each at bizstatus B.
        DynamicObject[] tasks = tasks("B");
        assertEquals(2, tasks.length);
        assertEquals(new HashSet<>(Arrays.asList(fixture.supplier1.getPkValue(), fixture.supplier2.getPkValue())),
                Arrays.stream(tasks).map(task -> task.getLong("supplier.id")).collect(Collectors.toSet()));
        DynamicObject indexRow = tasks[0].getDynamicObjectCollection("entryentity").get(0);
        // 18.000000 is the index score 30 times a weight of 60 percent, 30 × 60 / 100, kept at six
        // decimals.
        assertEquals(new BigDecimal("18.000000"), tasks[0].getBigDecimal("billindexscore"));
        // Each index row lists the config's scorers in their stored order, 701 then 702.
        assertEquals(Arrays.asList(701L, 702L), indexRow.getDynamicObjectCollection("subentryentity").stream()
                .map(scorer -> scorer.getLong("scorer")).collect(Collectors.toList()));
        // The pushed config moves from A to B, and no supplier is left unpushed.
        assertEquals("B", stored("src_bidopenconfig", config.getPkValue()).getString("entrystatus"));
        assertFalse(SrcScoreTaskFacade.isExistsUnPushSupplier(fixture.view.getModel().getDataEntity()));
        // Two src_memberclarify rows are expected for the project.
        assertEquals(2, QueryServiceHelper.query("src_memberclarify", "bidder",
                new QFilter("project", "=", PROJECT_ID).toArray()).size());

        // After the re-push, the project has two tasks at E and two at B, four in all.
        SrcBidOpenFacade.rePushScoreTask(fixture.view);

        assertEquals(2, tasks("E").length);
        assertEquals(2, tasks("B").length);
    }

    @Test
    public void bidOpenPageSetsItsButtonsAndFieldsAndTipsSharedSupplierIps() {
        // The flow hides supplier names and pushes technical score tasks by purchase list; the
        // package is then marked technically opened.
        BidOpenFixture fixture = new BidOpenFixture("1", "isHideSupplierName", "1", "isPushTecScoreTaskByPurlist", "1");
        fixture.purlist(fixture.supplier1, false);
        fixture.reviewConfig("1");
        fixture.pkg.set("istecopen", "1");
        save(fixture.pkg);
        for (DynamicObject supplier : new DynamicObject[] {fixture.supplier1, fixture.supplier2}) {
            // Two quote bills from different suppliers with the same IP, which the tip is expected
            // to report.
            save(row("tnd_quotebill", "project", PROJECT_ID, "supplier", supplier, "supplierip", "10.0.0.7"));
        }

        SrcBidOpenFacade.initBidOpenPage(fixture.view);
        SrcBidOpenFacade.hideSupplierName(fixture.view, PROJECT_ID);
        // Each call records visibility in view.visible; a key never set stays null, as
        // suppliercode does.
        SrcBidOpenFacade.setPurlistFieldVisible(fixture.view, "entryentity", "purlist", stored("src_project", PROJECT_ID));

        Map<String, Boolean> visible = fixture.view.visible;
        // Open type 1 shows only the all-open button; the technical and aptitude buttons and batch
        // decision are hidden.
        assertEquals(Boolean.TRUE, visible.get("bar_allopen"));
        assertEquals(Boolean.FALSE, visible.get("bar_tecopen"));
        assertEquals(Boolean.FALSE, visible.get("bar_aptopen"));
        assertEquals(Boolean.FALSE, visible.get("batchdecision"));
        assertEquals(Boolean.TRUE, visible.get("bar_push"));
        assertEquals(Boolean.FALSE, visible.get("suppliername"));
        assertEquals(null, visible.get("suppliercode"));
        assertEquals(Boolean.TRUE, visible.get("purlist"));
        // The tip names both suppliers and shows the shared IP in brackets.
        assertEquals("供应商Acme、Bolt的报价IP相同（10.0.0.7）。",
                SrcBidOpenFacade.getBidOpenTipMessage(stored("src_bidopen_open", PROJECT_ID)).getMessage());
    }

    @Test
    public void supplierOpenCardCopiesItsRanksToTheTenderSuppliers() {
        BidOpenFixture fixture = new BidOpenFixture("1", "isopenbysupplier", "1");
        FormView card = fixture.openSupplierCard(true);
        // The ranks run against row order: row 0, supplier1, gets 2 and row 1, supplier2, gets 1.
        card.getModel().setValue("rank", 2L, 0);
        card.getModel().setValue("rank", 1L, 1);

        // Each card row's rank is expected to reach the tender record its srcentryid names, in
        // rank, bizrank and tecrank alike.
        SrcBidOpenFacade.saveSupOpenData(fixture.view);

        DynamicObject first = stored("src_bidopensupplier", fixture.tenderSuppliers[0].getPkValue());
        DynamicObject second = stored("src_bidopensupplier", fixture.tenderSuppliers[1].getPkValue());
        assertEquals(2, first.getInt("rank"));
        assertEquals(2, first.getInt("bizrank"));
        assertEquals(1, second.getInt("tecrank"));
    }

    @Test
    public void autoOpenReleasesTheProjectLockWhenAStepAfterTheOpenFails() {
        BidOpenFixture fixture = new BidOpenFixture("1");
        fixture.bidDoc(fixture.supplier1, "1");
        fixture.purlist(fixture.supplier1, false);
        // Registers FailingAfterHandler as an enabled after-open plugin with order 99 under the
        // synthcalculate number, so a step after the open throws.
        save(row("pds_extplugin", "number", "ISrcBidOpenAfterHandler_synthcalculate", "pluginname",
                FailingAfterHandler.class.getName(), "order", 99L, "enable", "1", "status", "C"));
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(PROJECT_ID);
        // The exception is caught so the test can go on to check the lock.
        try {
            SrcBidOpenFacade.autoOpenByOpenType("src_bidopen", PROJECT_ID, "allopen", null);
        } catch (IllegalStateException expected) {
            // the failing step's error reaches the caller
        }
        // tryLockProject succeeds only if the automatic open let the lock go; the lock is freed
        // again before the assert.
        boolean released = SrcProjectLockUtil.tryLockProject(lockKey);
        SrcProjectLockUtil.unLockProject(lockKey);
        assertTrue(released);
    }

    /**
     * Public and static so it can be built from the class name in the plugin row; process always
     * throws.
     */
    public static class FailingAfterHandler implements ISrcBidOpenAfterHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public void process(SrcBidOpenContext context) {
            throw new IllegalStateException("comparison failed");
        }
    }

    @Test
    public void pushWithAFourDecimalWeightRoundsTheTaskIndexScore() {
        BidOpenFixture fixture = new BidOpenFixture("1");
        fixture.purlist(fixture.supplier1, false);
        DynamicObject config = fixture.reviewConfig("1");
        // A weight of 33.3333 and an index score of 12.5 replace the fixture's 60 and 30.
        config.set("weight", new BigDecimal("33.3333"));
        save(config);
        DynamicObject scheme = stored("src_scheme", config.getDynamicObject("scheme").getPkValue());
        // The index score is changed on the stored scheme that the config points to.
        scheme.getDynamicObjectCollection("entryentity").get(0).set("score", new BigDecimal("12.5"));
        save(scheme);

        SrcBidOpenFacade.pushScoreTask(fixture.view, "pushscore", Collections.emptyList());

        DynamicObject[] tasks = tasks("B");
        assertEquals(2, tasks.length);
        // 12.5 x 0.333333 = 4.1666625, rounded half up to six places
        assertEquals(new BigDecimal("4.166663"), tasks[0].getBigDecimal("billindexscore"));
    }

    /**
     * Loads the project's score tasks that have the given bizstatus.
     */
    private static DynamicObject[] tasks(String bizStatus) {
        return BusinessDataServiceHelper.load("src_scoretask", "",
                new QFilter("project", "=", PROJECT_ID).and("bizstatus", "=", bizStatus).toArray());
    }
}
