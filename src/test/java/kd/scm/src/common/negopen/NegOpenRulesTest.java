/*
 * Covers the edge rules of negotiation opening and the two scheduled services. An offline
 * negotiation closes both suppliers' first quotes, updates or deletes the tenderer rows and
 * records quote details; auto-open picks only audited, due bills of open type 3 on projects
 * without a pending change, a held lock or a failing validator, logging failures; auto-start skips
 * holidays unless the scheme allows them and skips locked projects with a log line. Plugins are
 * registered as pds_extplugin rows naming the nested classes, and every lock a test takes is
 * released in a finally block.
 */
package kd.scm.src.common.negopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.negopen.NegOpenJobsTest.autoStartProject;
import static kd.scm.src.common.negopen.NegOpenJobsTest.hoursFromNow;
import static kd.scm.src.common.negopen.NegOpenJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.task.PdsAutoTaskContext;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcProjectLockUtil;

/** Which rows a negotiation opens or closes, and which bills the scheduled tasks pick. */
public class NegOpenRulesTest {

    /**
     * Clears the store, which also removes the plugin rows a test registered.
     */
    @Before
    public void reset() {
        DataStore.reset();
    }

    @Test
    public void offlineOpeningClosesEveryPairMarksOrDropsTheTenderersAndRecordsTheDetails() {
        // Negotiation type "2" is offline, so no quotes are submitted before opening.
        NegOpenFixture fixture = new NegOpenFixture("2");
        DynamicObject cole = save(row("bd_supplier", "name", "Cole"));
        DynamicObject dune = save(row("bd_supplier", "name", "Dune"));
        // Dune gets a turn-00 row but no row in the negotiation component.
        fixture.purlistRow(0L, dune, "00", "C");
        DynamicObject[] tenderers = new DynamicObject[3];
        DynamicObject[] suppliers = {fixture.acme, cole, dune};
        // Each tenderer row belongs to the project, starts with istender 0 and source 9.
        for (int i = 0; i < 3; i++) {
            tenderers[i] = save(row("src_bidopensupplier", "billid", fixture.project.getPkValue(), "supplier",
                    suppliers[i], "istender", "0", "source", "9"));
        }

        SrcNegOpenFacade.negOpenHandle(fixture.negBill);
        SrcNegOpenFacade.negDetailsHandle(fixture.negBill);

        // Offline opening closes both suppliers' turn-00 rows to F, whether or not they quoted.
        assertEquals("F", stored("src_purlistf7", fixture.firstQuoteRows[0].getPkValue()).getString("entrystatus"));
        assertEquals("F", stored("src_purlistf7", fixture.firstQuoteRows[1].getPkValue()).getString("entrystatus"));
        // Acme, in the negotiation, is marked as tenderer; Cole, with no purchase-list row, loses
        // its row; Dune, quoted only in turn 00, keeps its row at 0.
        assertEquals("1", stored("src_bidopensupplier", tenderers[0].getPkValue()).getString("istender"));
        assertNull(stored("src_bidopensupplier", tenderers[1].getPkValue()));
        assertEquals("0", stored("src_bidopensupplier", tenderers[2].getPkValue()).getString("istender"));
        // negDetailsHandle records one turn-01 quote detail per negotiation row, both in status B.
        assertEquals("[B, B]", QueryServiceHelper.query("src_quote_detailsf7", "entrystatus",
                new QFilter("turns", "=", "01").toArray()).stream().map(e -> e.getString("entrystatus"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void autoOpenTakesAuditedDueBillsOfOpenType3OfUnchangedUnlockedProjectsAndLogsFailures() {
        // Each skipped project differs from the due one in one way: a future deadline, open type
        // 1, bill status B, a pending change, a held lock, or a validator that refuses it.
        long due = dueProject("Due");
        long[] skipped = {dueProject("Later", "deadline", hoursFromNow(1)), dueProject("Manual", "opentype", "1"),
                dueProject("Submitted", "billstatus", "B"), dueProject("Changing"), dueProject("Locked"),
                dueProject("Unready")};
        DynamicObject template = save(row("src_bidchangetpl", "number", "SYS064"));
        // A submitted change bill using template SYS064 marks the Changing project as having a
        // pending change.
        save(row("src_bidchange", "project", skipped[3], "template", template, "billstatus", "B"));
        // Registers Unready as an enabled, audited ISrcNegOpenValidator plugin by its binary class
        // name.
        save(row("pds_extplugin", "number", "ISrcNegOpenValidator", "pluginname", Unready.class.getName(), "order", 1L,
                "enable", "1", "status", "C"));
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(skipped[4]);
        SrcProjectLockUtil.tryLockProject(lockKey);
        String log;
        // System.err is swapped for a buffer so the task's failure line can be checked; the
        // finally block restores it and frees the lock even if execute throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(out, true));
            new SrcNegAutoOpenService().execute(new PdsAutoTaskContext());
        } finally {
            System.setErr(err);
            SrcProjectLockUtil.unLockProject(lockKey);
            log = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        // Only the due project moves from 4 to 5; every skipped project stays at 4.
        assertEquals("5", stored("src_bidopen_open", due).getString("openstatus"));
        for (long projectId : skipped) {
            assertEquals("4", stored("src_bidopen_open", projectId).getString("openstatus"));
        }
        // The refused project's failure is saved as a business log row with the validator's
        // message and also written to System.err with a failure prefix.
        assertEquals("报价未齐", QueryServiceHelper.queryOne("pds_bizoperatelog", "message",
                new QFilter("project", "=", skipped[5]).toArray()).getString("message"));
        assertTrue(log, log.contains("议价自动开标失败，相关信息：报价未齐"));
    }

    @Test
    public void autoStartSkipsHolidaysUnlessTheSchemeAllowsThemAndHeldLocksAndLogsWhy() {
        // No calendar day is a work day here; the first project does not allow holidays, the
        // second does, the third allows them but its lock is held.
        long holiday = autoStartProject(false, "4");
        long allowed = autoStartProject(false, "4", "isholidays", "1");
        long locked = autoStartProject(false, "3", "isholidays", "1");
        // Open status 1 and a disabled auto-negotiate flag each leave a project with neither a
        // bill nor a log row.
        autoStartProject(false, "1", "isholidays", "1");
        autoStartProject(false, "3", "isholidays", "1", "isautonegotiate", "0");
        String lockKey = SrcProjectLockUtil.getAutoTaskLockKey("SrcNegAutoStartService", locked);
        SrcProjectLockUtil.tryLockProject(lockKey);
        try {
            new SrcNegAutoStartService().execute(new PdsAutoTaskContext());
        } finally {
            SrcProjectLockUtil.unLockProject(lockKey);
        }

        // A null filter returns every negotiation bill, and only the holiday-allowed project got
        // one.
        assertEquals("[" + allowed + "]", QueryServiceHelper.query("src_negotiatebill", "project", null).stream()
                .map(e -> e.getLong("project")).collect(Collectors.toList()).toString());
        // The holiday project and the locked project each leave one log row, with optype giving
        // the reason, in that order.
        assertEquals(String.format("[%d|寻源自动发起议价--节假日不允许议价，或未正确设置工作日历。, %d|寻源自动发送议价--并发任务执行失败。]",
                holiday, locked), QueryServiceHelper.query("pds_bizoperatelog", "project,optype", null).stream()
                .map(e -> e.getLong("project") + "|" + e.getString("optype")).collect(Collectors.toList()).toString());
    }

    @Test
    public void autoOpenReleasesTheProjectLockWhenAStepAfterTheCommitFails() {
        long projectId = dueProject("Due");
        // A failing afterTX handler at order 99 makes a step after commit throw.
        save(row("pds_extplugin", "number", "ISrcNegOpenHandler_afterTX", "pluginname", FailingAfterTX.class.getName(),
                "order", 99L, "enable", "1", "status", "C"));
        String lockKey = SrcProjectLockUtil.getBidAutoLockKey(projectId);
        // The failure may reach the caller, so it is caught to go on to the lock check.
        try {
            new SrcNegAutoOpenService().execute(new PdsAutoTaskContext());
        } catch (IllegalStateException expected) {
            // the failing step's error reaches the scheduler
        }
        // The lock can be taken again only if auto-open released it; it is freed at once so it
        // does not outlive the test.
        boolean released = SrcProjectLockUtil.tryLockProject(lockKey);
        SrcProjectLockUtil.unLockProject(lockKey);
        assertTrue(released);
    }

    /**
     * Registered by binary name as an ISrcNegOpenHandler_afterTX plugin; it always throws.
     */
    public static class FailingAfterTX implements ISrcNegOpenHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public void process(SrcNegOpenContext context) {
            throw new IllegalStateException("post-open step failed");
        }
    }

    /** A project opened once (src_bidopen_open) with an audited negotiation of open type 3 past its deadline. */
    private static long dueProject(String name, Object... values) {
        DynamicObject project = save(row("src_project", "org", 1L, "bidname", name));
        save(row("src_bidopen_open", "id", project.getPkValue(), "openstatus", "4"));
        DynamicObject bill = row("src_negotiatebill", "project", project, "turns", "01", "negotiatetype", "1",
                "billstatus", "C", "opentype", "3", "deadline", hoursFromNow(-1));
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        save(bill);
        return project.getLong("id");
    }

    /** A check registered before opening that refuses the project named Unready. */
    public static class Unready implements ISrcNegOpenValidator {

        private static final long serialVersionUID = 1L;

        @Override
        public void validate(SrcValidatorData data) {
            // Reads bidname through the bill's project reference.
            if ("Unready".equals(data.getBillObj().getString("project.bidname"))) {
                data.setSucced(false);
                data.setMessage("报价未齐");
            }
        }
    }
}
