/*
 * Drives the vie jobs through SrcVieFacade on the fixture's project. The first test handles
 * exceptions from the hall (pause, restart, delay, late-quote extension and finish), the second
 * fills the cache, shows the hall and lets a commit and then a timeout move it on, and the third
 * checks that a quote page opens the hall only once. Each test starts from a reset store and a new
 * fixture, and afterwards requires every countdown thread to finish and drops the fixed clock.
 */
package kd.scm.src.common.vie;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.vie.VieFixture.MINUTE;
import static kd.scm.src.common.vie.VieFixture.OPEN;
import static kd.scm.src.common.vie.VieFixture.PROJECT_ID;
import static kd.scm.src.common.vie.VieFixture.rule;
import static kd.scm.src.common.vie.VieFixture.setClock;
import static kd.scm.src.common.vie.VieFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.TestData;

/** The vie jobs from their start, on a vie project the host stored. */
public class VieJobsTest {

    /**
     * Rebuilt before each test, after the store is reset, so the fixture's rows are the only ones
     * present.
     */
    private VieFixture fixture;

    @Before
    public void reset() {
        DataStore.reset();
        fixture = new VieFixture();
    }

    @After
    public void noThreadLeft() throws InterruptedException {
        // The test waits up to 5000 ms for pooled threads and fails if a countdown is still
        // running. setNow(null) then drops the clock the fixture fixed.
        assertTrue("a countdown thread is still running", ThreadPools.awaitTermination(5000L));
        TimeServiceHelper.setNow(null);
    }

    /** The exception form opened from the hall, with its handle type, opinion and delay minutes. */
    static PdsVieContext handle(FormView hall, String handleType, Object... values) {
        DynamicObject page = row("src_vie_exception", "result", handleType);
        for (int i = 0; i < values.length; i += 2) {
            page.set((String) values[i], values[i + 1]);
        }
        FormView exception = new FormView(page);
        exception.setParentView(hall);
        PdsVieContext context = SrcVieFactory.createVieContext(exception);
        SrcVieFacade.vieHandle(context);
        return context;
    }

    @Test
    public void hallControlPausesRestartsDelaysAddsTimeOnALateQuoteAndFinishes() {
        // Acme quotes 100 at minute 10, which gives an amount of 1000. That is the pauseamt
        // recorded below.
        fixture.quote(fixture.acme, fixture.acmeRow, "100", 10);
        // Bolt gets a second row that is never quoted; the finish below leaves it in entry status
        // D.
        DynamicObject boltOther = fixture.purlistRow(fixture.bolt);
        FormView hall = fixture.hall();

        // A pause (A) at minute 20 keeps the 30 − 20 = 10 minutes still to go as bidrestoftime,
        // and records the quoted amount of 1000 as pauseamt.
        handle(hall, "A", "opinion", "network down");
        DynamicObject rule = rule();
        assertEquals("C", rule.getString("bidstatus"));
        assertEquals(10 * MINUTE, rule.getLong("bidrestoftime"));
        assertEquals(0, new BigDecimal("1000").compareTo(rule.getBigDecimal("pauseamt")));
        assertEquals("C", rule.getDynamicObjectCollection("entryentity2").get(0).getString("turnsbidstatus2"));

        setClock(25);
        // Handle E, at minute 25, sets bidstatus back to B. Handle F then sets addtime to the
        // delay of 5 minutes.
        handle(hall, "E");
        assertEquals("B", rule().getString("bidstatus"));
        handle(hall, "F", "delaytime", 5);
        assertEquals(5, rule().getInt("addtime"));

        fixture.quote(fixture.acme, fixture.acmeRow, "90", 30);
        fixture.quote(fixture.bolt, fixture.boltRow, "85", 38);
        setClock(38.5);
        // At minute 38.5, after quotes at minutes 30 and 38, handle D adds the rule's 2 minutes of
        // delay to the 5 already there, which gives 7, and counts one extension.
        handle(hall, "D");
        rule = rule();
        assertEquals(7, rule.getInt("addtime"));
        assertEquals(1, rule.getInt("addtimecount"));

        setClock(39);
        // Handle B, at minute 39, ends the vie. It sets the end date to the clock, and the rule
        // and the turn go to D.
        handle(hall, "B");
        rule = rule();
        assertEquals("D", rule.getString("bidstatus"));
        assertEquals(OPEN + 39 * MINUTE, rule.getDate("enddate").getTime());
        assertEquals("D", rule.getDynamicObjectCollection("entryentityturns").get(0).getString("turnsbidstatus"));
        DynamicObject acmeRow = stored("src_purlistf7", fixture.acmeRow.getPkValue());
        // Acme's row takes the price of its latest quote, 90, not the 100 it quoted first. Bolt's
        // tax amount is 85 × 10 = 850.
        assertEquals(0, new BigDecimal("90").compareTo(acmeRow.getBigDecimal("price")));
        assertEquals("C", acmeRow.getString("entrystatus"));
        DynamicObject boltRow = stored("src_purlistf7", fixture.boltRow.getPkValue());
        assertEquals(0, new BigDecimal("850").compareTo(boltRow.getBigDecimal("taxamount")));
        assertEquals("C", boltRow.getString("entrystatus"));
        assertEquals("D", stored("src_purlistf7", boltOther.getPkValue()).getString("entrystatus"));
        assertEquals(BidOpenStatusEnums.OPEN.getValue(),
                stored("src_bidopen_open", PROJECT_ID).getString("openstatus"));
        DynamicObject boltAssess = QueryServiceHelper.queryOne("src_bidassess_biz", "rank",
                new QFilter("supplier", "=", fixture.bolt.getPkValue()).toArray());
        // Bolt ranks first with 850 against Acme's 900.
        assertEquals(1, boltAssess.getInt("rank"));
        assertEquals("竞价处理已成功。", hall.messages.get(hall.messages.size() - 1));
    }

    /** The rank and best price the hall shows on the supplier's row. */
    static String gridRow(FormView hall, int index) {
        // Gives a row as "rank price online", with trailing zeros stripped from the price, so
        // 95.0000 reads as 95.
        DynamicObject row = hall.getModel().getEntryEntity("entryentity").get(index);
        return row.getInt("rank") + " " + row.getBigDecimal("optimalprice").stripTrailingZeros().toPlainString() + " "
                + row.getBoolean("isonline");
    }

    @Test
    public void countdownShowsTheHallAddsTimeAfterACommitAndFinishesAtZero() {
        fixture.quote(fixture.acme, fixture.acmeRow, "100", 10);
        fixture.quote(fixture.bolt, fixture.boltRow, "95", 12);
        FormView hall = fixture.hall();
        PdsVieContext context = SrcVieFactory.createVieContext(hall);
        // Tech scheme "2" is set before the cache is filled. The cache then holds a map keyed by
        // project and item, which maps each supplier pk, as a string, to its rank.
        context.setVieTechScheme("2");
        SrcVieFacade.initRedisCache(context);
        Map<?, ?> itemRanks = (Map<?, ?>) PdsVieHelper.getInstance().get(PROJECT_ID + "|" + fixture.item.getPkValue());
        // Bolt, at 95, ranks above Acme's 100.
        assertEquals(1, ((Map<?, ?>) itemRanks.get(fixture.bolt.getPkValue().toString())).get("rank"));

        context = SrcVieFactory.createVieContext(hall);
        SrcVieFacade.initVieStatic(context);
        SrcVieFacade.initVieDynamic(context);
        SrcVieFacade.refreshRank(context);
        assertEquals("00:30:00", hall.<Label>getControl("bidtime").getText());
        assertEquals("第1轮竞价", hall.<Label>getControl("labvieturns").getText());
        // Both rows show the best price so far, 95. Acme ranks 2 and Bolt 1, and neither supplier
        // is online.
        assertEquals("2 95 false", gridRow(hall, 0));
        assertEquals("1 95 false", gridRow(hall, 1));

        // Acme quotes 90 at minute 28.5. The commit and online flags are set, and the clock moves
        // to 29 before the countdown refresh.
        fixture.quote(fixture.acme, fixture.acmeRow, "90", 28.5);
        PdsVieHelper.setSupplierCommitData(context, "1");
        PdsVieHelper.getInstance().put(PROJECT_ID + "|" + fixture.acme.getPkValue() + "|online", "1");
        setClock(29);
        SrcVieFacade.refreshByCountDown(hall);
        // The quote falls in the last 3 minutes of the 30, so 2 minutes are added. The end moves
        // to minute 32, and at minute 29 that leaves 180 seconds on the running countdown.
        assertEquals(2, rule().getInt("addtime"));
        assertEquals(180, hall.<CountDown>getControl("countdown").getDuration());
        assertTrue(hall.<CountDown>getControl("countdown").isRunning());
        assertEquals("1 90 true", gridRow(hall, 0));
        assertEquals("2 90 false", gridRow(hall, 1));
        // The refresh clears the commit flag, so the next refresh will not handle the same commit
        // again.
        assertFalse(PdsVieHelper.isSupplierCommitData(context));

        setClock(32);
        // At minute 32 the time is up. The timeout ends the vie, writes Acme's price of 90 to its
        // row and sets the countdown to 0.
        SrcVieFacade.refreshByTimeOut(hall);
        assertEquals("D", rule().getString("bidstatus"));
        assertEquals(0, new BigDecimal("90").compareTo(
                stored("src_purlistf7", fixture.acmeRow.getPkValue()).getBigDecimal("price")));
        assertEquals(0, hall.<CountDown>getControl("countdown").getDuration());
    }

    @Test
    public void aQuotePageOpensTheHallOnceWhileTheVieIsBiddingOrPaused() {
        FormView quotePage = new FormView(row("tnd_quotebill", "project", PROJECT_ID));
        ExtPluginContext context = new ExtPluginContext();
        context.setView(quotePage);
        context.setProjectId(PROJECT_ID);
        context.setEntityId("tnd_quotebill");
        SrcVieRestoftimeOutOpenVieHall opener = new SrcVieRestoftimeOutOpenVieHall();

        opener.process(context);
        // The second call on the same page opens nothing more, as the single shown form below
        // proves.
        opener.process(context);

        assertEquals(1, quotePage.shownForms.size());
        FormShowParameter shown = quotePage.shownForms.get(0);
        assertEquals("src_vie_online", shown.getFormId());
        // The hall is opened for this project's id and for the vie turn "01" logged in the
        // fixture.
        assertEquals(PROJECT_ID, shown.getCustomParam("srcbillid"));
        assertEquals("01", shown.getCustomParam("vieturns"));
        DynamicObject rule = rule();
        rule.set("bidstatus", "D");
        // Once the rule is saved with status D, a new quote page gets no hall.
        TestData.save(rule);
        FormView otherPage = new FormView(row("tnd_quotebill", "project", PROJECT_ID));
        context.setView(otherPage);
        opener.process(context);
        assertTrue(otherPage.shownForms.isEmpty());
    }
}
