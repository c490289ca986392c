/*
 * Drives the vie's timing rules through the hall page and the facade while the fixture pins the
 * clock, so every remaining time can be checked exactly. Each test starts from an emptied
 * DataStore with a fresh fixture and hall, and afterwards it must leave no countdown thread
 * running. In these tests the vie ends at minute 30, as the refusal at 31 and the extension at 30
 * show. Each extension adds 2 minutes, and a round allows at most two.
 */
package kd.scm.src.common.vie;

import static kd.scm.src.common.vie.VieFixture.MINUTE;
import static kd.scm.src.common.vie.VieFixture.PROJECT_ID;
import static kd.scm.src.common.vie.VieFixture.rule;
import static kd.scm.src.common.vie.VieFixture.setClock;
import static kd.scm.src.common.vie.VieFixture.stored;
import static kd.scm.src.common.vie.VieJobsTest.handle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

/** The timing rules of the vie and the steps its jobs rest on, with a clock the tests set. */
public class VieRulesTest {

    private VieFixture fixture;

    private FormView hall;

    @Before
    public void reset() {
        DataStore.reset();
        fixture = new VieFixture();
        hall = fixture.hall();
    }

    @After
    public void noThreadLeft() throws InterruptedException {
        // A countdown thread still alive five seconds after the test fails it, and the clock the
        // test set is then cleared so the next test does not start from it.
        assertTrue("a countdown thread is still running", ThreadPools.awaitTermination(5000L));
        TimeServiceHelper.setNow(null);
    }

    private static long restOfTime() {
        // Reads the remaining time from a context built from the project id rather than from the
        // hall, so the check does not depend on the page.
        return PdsVieHelper.getRestOfTime(SrcVieFactory.getSrcVieInitContext().createVieContext(PROJECT_ID));
    }

    @Test
    public void aPauseKeepsTheTimeLeftUntilTheRestart() {
        handle(hall, "A");
        // After A, moving the clock on to 50 still leaves the 10 minutes that were left when A was
        // handled.
        setClock(50);
        assertEquals(10 * MINUTE, restOfTime());

        handle(hall, "E");
        // After E, five minutes of clock take five minutes off those 10.
        setClock(55);
        assertEquals(5 * MINUTE, restOfTime());
        handle(hall, "C");
        assertEquals("D", rule().getString("bidstatus"));
    }

    @Test
    public void onlyABiddingVieWithTimeLeftIsPausedAndOnlyABiddingOneFinished() {
        setClock(31);
        // At 31 the end at 30 has passed, so A is refused with the message that bidding time is
        // over and no pause is needed.
        assertEquals("竞价时间已结束，无需暂停。", handle(hall, "A").getMessage());
        setClock(20);
        handle(hall, "A");
        // Back at 20 the first A succeeds, so a second A is refused with the message that only a
        // vie in bidding can be paused.
        assertEquals("只有竞价中的项目才能暂停。", handle(hall, "A").getMessage());
        handle(hall, "B");
        assertEquals("C", rule().getString("bidstatus"));
        // B then leaves bidstatus at C and only adds to the hall the message that a vie not in
        // bidding cannot be finished.
        assertEquals("该项目的状态不是竞价中，不能进行完成处理。", hall.messages.get(hall.messages.size() - 1));
        handle(hall, "C");
    }

    private boolean addTime() {
        // Builds a new context from the hall on every call.
        return SrcVieFacade.vieAddTime(SrcVieFactory.createVieContext(hall));
    }

    @Test
    public void aQuoteInTheLastMinutesAddsTimeUpToTheCap() {
        fixture.quote(fixture.acme, fixture.acmeRow, "100", 20);
        // A quote at 20 is not in the last minutes before the end at 30, so no time is added.
        assertFalse(addTime());

        fixture.quote(fixture.acme, fixture.acmeRow, "99", 28);
        setClock(28.5);
        // Acme's quote at 28 moves the end from 30 to 32, and a second call with no new quote adds
        // nothing.
        assertTrue(addTime());
        assertFalse(addTime());
        fixture.quote(fixture.bolt, fixture.boltRow, "98", 31);
        setClock(31.5);
        // Bolt's quote at 31 falls in the last minutes before the new end and moves it to 34.
        assertTrue(addTime());
        fixture.quote(fixture.acme, fixture.acmeRow, "97", 33.5);
        setClock(33.6);
        PdsVieContext context = SrcVieFactory.createVieContext(hall);
        // Acme's quote at 33.5 adds nothing, because two extensions this round already reach the
        // cap of two; that gives addtime 2 + 2 = 4.
        assertFalse(SrcVieFacade.vieAddTime(context));

        DynamicObject rule = rule();
        assertEquals(4, rule.getInt("addtime"));
        assertEquals(2, rule.getInt("addtimecount"));
        assertEquals("本轮累计补计时次数(2) ≥ 每轮最多补计时次数(2)，不能再补计时。", context.getMessage());
        handle(hall, "C");
    }

    @Test
    public void atZeroALateQuoteAddsTimeInsteadOfFinishing() {
        fixture.quote(fixture.bolt, fixture.boltRow, "95", 29.5);
        setClock(30);

        // At the end time the refresh finds Bolt's quote at 29.5 and extends by 2 minutes instead
        // of finishing, so bidstatus stays B and 2 minutes remain.
        SrcVieFacade.refreshByTimeOut(hall);

        DynamicObject rule = rule();
        assertEquals("B", rule.getString("bidstatus"));
        assertEquals(2, rule.getInt("addtime"));
        assertEquals(2 * MINUTE, restOfTime());
        handle(hall, "C");
    }

    @Test
    public void theDaemonFinishesAtZeroWithoutAPageAndStopsWhenTheVieLeavesBidding() throws InterruptedException {
        handle(hall, "A");
        handle(hall, "E");
        handle(hall, "A");
        // After A, E and A the countdown thread has ended, because the vie is no longer bidding.
        assertTrue(ThreadPools.awaitTermination(5000L));

        handle(hall, "E");
        fixture.quote(fixture.acme, fixture.acmeRow, "90", 25);
        setClock(31);
        // With no page, the daemon runs on a context built from the project id. At 31, past the
        // end, it finishes the vie to D and sets Acme's quoted row to C.
        SrcVieFactory.getSrcVieCDByTimeOutDaemon()
                .process(SrcVieFactory.getSrcVieInitContext().createVieContext(PROJECT_ID));

        assertEquals("D", rule().getString("bidstatus"));
        assertEquals("C", stored("src_purlistf7", fixture.acmeRow.getPkValue()).getString("entrystatus"));
    }

    @Test
    public void finishingThePurchaseListClosesOnlyTheSuppliersOtherOpenedRows() {
        DynamicObject boltOther = fixture.purlistRow(fixture.bolt);
        fixture.quote(fixture.acme, fixture.acmeRow, "90", 25);
        fixture.quote(fixture.bolt, fixture.boltRow, "95", 26);
        PdsVieContext context = SrcVieFactory.getSrcVieInitContext().createVieContext(PROJECT_ID);

        // Bolt now also has a second purchase-list row without a quote. Finishing returns only
        // that row, set to D, under purlist_id, and it records nothing under negotiate.
        new SrcVieFinishPurlist().process(context);

        DynamicObject[] closed = context.getFinishData().get("purlist_id");
        assertEquals(1, closed.length);
        assertEquals(boltOther.getPkValue(), closed[0].getPkValue());
        assertEquals("D", closed[0].getString("entrystatus"));
        assertNull(context.getFinishData().get("negotiate"));
    }
}
