/*
 * Exercises the bid-date change template through ChangeFixture.run, with the clock pinned by
 * TimeServiceHelper so the "earlier than now" check gives the same result on every run. setUp
 * stores a project with an opening record, a project F7 row and a tender bill, and the last two
 * start with equal stop dates. Each test adds a change bill and its src_timechg component, then
 * reads the validate or handle result. A refused change has no handle result and leaves the stored
 * dates as they were. The date helper here is shared by the other change tests.
 */
package kd.scm.src.common.change;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.change.ChangeFixture.bill;
import static kd.scm.src.common.change.ChangeFixture.comp;
import static kd.scm.src.common.change.ChangeFixture.load;
import static kd.scm.src.common.change.ChangeFixture.project;
import static kd.scm.src.common.change.ChangeFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.src.common.util.SrcProjectLockUtil;

public class BidDateChangeTest {

    private DynamicObject project;

    private DynamicObject projectF7;

    private DynamicObject tender;

    @Before
    public void setUp() {
        DataStore.reset();
        // Pinning now makes the past-date check repeatable; tearDown clears the pin again.
        TimeServiceHelper.setNow(date("2024-03-01 10:00:00"));
        project = project("opentype", "1", "openstatus", "1");
        DynamicObject open = row("src_bidopen_open", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_bidopen_open");
        // The opening record gets one entry with istecopen false.
        open.getDynamicObjectCollection("entryentity").addNew().set("istecopen", false);
        save(open);
        // The F7 row shares the project's id, which makes it the row whose stop date the change is
        // expected to move.
        projectF7 = save(row("src_projectf7", "id", project.getPkValue(), "stopbiddate", date("2024-03-05 09:00:00")));
        tender = save(row("tnd_tenderbill", "project", project, "deadline", date("2024-03-05 09:00:00")));
    }

    @After
    public void tearDown() {
        // Without this reset, the pinned clock would carry into every later test in the same JVM.
        TimeServiceHelper.setNow(null);
    }

    @Test
    public void theNewStopDateReachesTheProjectAndItsTenderBills() {
        DynamicObject bill = bill(project, "src_timechg");
        DynamicObject comp = comp(bill, "src_timechg", "opendate", date("2024-03-20 09:00:00"),
                "newstopbiddate", date("2024-03-10 09:00:00"));

        // Validation and handling both run; a success in the handle result means validation passed
        // first.
        DataChangeResult result = run(bill, "submit", comp);

        assertTrue(result.getHandleResult().isSuccess());
        // The new stop date is expected on both the project F7 row and the tender bill's deadline.
        assertEquals(date("2024-03-10 09:00:00"), load(projectF7).getDate("stopbiddate"));
        assertEquals(date("2024-03-10 09:00:00"), load(tender).getDate("deadline"));
    }

    @Test
    public void datesInThePastOrNotBeforeTheOpeningAreRefusedAndNothingChanges() {
        DynamicObject bill = bill(project, "src_timechg");
        // The component has two faults: a reply date before the pinned now, and a stop date after
        // the expected opening. Both messages appear in one validation message, so validation
        // collects errors rather than stopping at the first.
        DynamicObject comp = comp(bill, "src_timechg", "opendate", date("2024-03-20 09:00:00"),
                "newreplydate", date("2024-02-28 09:00:00"), "newstopbiddate", date("2024-03-21 09:00:00"));

        DataChangeResult result = run(bill, "submit", comp);

        assertFalse(result.getValidateResult().isSuccess());
        assertTrue(result.getValidateResult().getMessage().contains("报名截止时间(2024-02-28 09:00:00)不能早于当前时间"));
        assertTrue(result.getValidateResult().getMessage().contains("投标截止时间(2024-03-21 09:00:00)不能晚于预计开标时间"));
        // Handling never ran, and the stored stop date still holds its setUp value.
        assertNull(result.getHandleResult());
        assertEquals(date("2024-03-05 09:00:00"), load(projectF7).getDate("stopbiddate"));
    }

    @Test
    public void aChangeWithoutNewDatesIsRefused() {
        DynamicObject bill = bill(project, "src_timechg");
        // Only the current opening date is set and none of the four new dates, so the rule that
        // they can't all be empty fires.
        DynamicObject comp = comp(bill, "src_timechg", "opendate", date("2024-03-20 09:00:00"));

        assertEquals("报名截止时间/投标截止时间/预计开标时间/预计竞价开始时间 不能都为空。",
                run(bill, "submit", comp).getValidateResult().getMessage());
    }

    @Test
    public void theAptitudeDateMustFallBeforeTheStopDate() {
        DynamicObject bill = bill(project, "src_timechg");
        // No new stop date is given, so the new aptitude date is compared with the current stop
        // date. Being a day later, it is refused.
        DynamicObject comp = comp(bill, "src_timechg", "stopbiddate", date("2024-03-05 09:00:00"),
                "newaptitudedate", date("2024-03-06 09:00:00"));

        assertTrue(run(bill, "submit", comp).getValidateResult().getMessage()
                .startsWith("资审截止时间2024-03-06 09:00:00需早于投标截止时间2024-03-05 09:00:00"));
    }

    @Test
    public void aRunningAutoOpeningRefusesTheChangeAndKeepsItsLock() {
        // Holding the project's auto-open lock stands for an automatic opening in progress.
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(project.getLong("id"));
        assertTrue(SrcProjectLockUtil.tryLockProject(lockKey));
        try {
            DynamicObject bill = bill(project, "src_timechg");
            DynamicObject comp = comp(bill, "src_timechg", "newstopbiddate", date("2024-03-10 09:00:00"));

            assertEquals("当前项目自动开标任务正在执行，不允许变更。", run(bill, "submit", comp).getValidateResult().getMessage());
            // The refusal does not release the lock, so a second tryLock fails. The finally block
            // releases it for later tests.
            assertFalse(SrcProjectLockUtil.tryLockProject(lockKey));
        } finally {
            SrcProjectLockUtil.unLockProject(lockKey);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and builds a new formatter on each
     * call, since SimpleDateFormat is not thread-safe. Malformed text becomes an
     * IllegalArgumentException carrying the text, so callers never declare ParseException.
     */
    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Test
    public void aBiddingRoundWithoutAnOpenTimeDoesNotStopThePlannedStartChange() {
        // The bidding record shares the project id. Its first round has no open time, and its
        // second round matches the current planned start.
        DynamicObject vie = row("src_competebill", "id", project.getPkValue());
        vie.getDynamicObjectCollection("entryentity2").addNew();
        vie.getDynamicObjectCollection("entryentity2").addNew().set("turnsopendate2", date("2024-03-08 09:00:00"));
        save(vie);
        DynamicObject bill = bill(project, "src_timechg");
        DynamicObject comp = comp(bill, "src_timechg", "opendate", date("2024-03-20 09:00:00"),
                "planopendate", date("2024-03-08 09:00:00"), "newplanopendate", date("2024-03-09 09:00:00"));

        assertTrue(run(bill, "submit", comp).getHandleResult().isSuccess());
        // The round without a time stays empty, and only the matching round moves to the new
        // planned start.
        assertNull(load(vie).getDynamicObjectCollection("entryentity2").get(0).getDate("turnsopendate2"));
        assertEquals(date("2024-03-09 09:00:00"),
                load(vie).getDynamicObjectCollection("entryentity2").get(1).getDate("turnsopendate2"));
    }

    @Test
    public void theStopDateIsCheckedAgainstTheNewAptitudeDate() {
        DynamicObject bill = bill(project, "src_timechg");
        // The new aptitude date falls before the new stop date, while the old aptitude date falls
        // after it. Passing validation shows the stop date is checked against the new aptitude
        // date, not the old one.
        DynamicObject comp = comp(bill, "src_timechg", "opendate", date("2024-03-20 09:00:00"),
                "aptitudedate", date("2024-03-12 09:00:00"), "newaptitudedate", date("2024-03-08 09:00:00"),
                "newstopbiddate", date("2024-03-10 09:00:00"));

        assertTrue(run(bill, "submit", comp).getValidateResult().isSuccess());
    }
}
