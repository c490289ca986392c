/*
 * Drives the business-urge items through SrcBizUrgeUtils the way the urge page does, against an
 * in-memory DataStore that is emptied before each test. Each test stores a project and the bills
 * an item reads, then looks the item up among the registered ISrcBizUrgeHandler plugins and calls
 * bizUrgeQueryAndSend. It then inspects the returned ExtPluginContext: the message lists the urged
 * suppliers' names, and the fieldid map holds the count and plan dates.
 * OperationServiceHelper.EXECUTED records which urge operation ran, and suppliers A, B and C from
 * setup are shared by every test.
 */
package kd.scm.src.common.bizurge;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** The urge items as the urge page runs them: registered items, suppliers urged, plan times, message. */
public class BizUrgeTest {

    private DynamicObject supplierA;

    private DynamicObject supplierB;

    private DynamicObject supplierC;

    @Before
    public void storeSuppliers() {
        // Both stores are static and outlive a test, so they are emptied first; otherwise rows or
        // executed operations from an earlier test would leak into the name and EXECUTED
        // assertions.
        DataStore.reset();
        OperationServiceHelper.EXECUTED.clear();
        supplierA = save(row("bd_supplier", "name", "A"));
        supplierB = save(row("bd_supplier", "name", "B"));
        supplierC = save(row("bd_supplier", "name", "C"));
    }

    private DynamicObject registeredItem(String className) {
        // Matching on the end of pluginname lets callers pass the simple class name; a name that
        // ends two plugin names returns whichever is listed first.
        for (DynamicObject item : SrcBizUrgeUtils.getExtPluginNames("ISrcBizUrgeHandler")) {
            if (item.getString("pluginname").endsWith(className)) {
                return item;
            }
        }
        // An unregistered item fails the test here rather than passing on a missing id.
        throw new AssertionError(className + " is not registered");
    }

    private ExtPluginContext urge(DynamicObject project, String className) {
        DynamicObject item = registeredItem(className);
        // The item's own id and full plugin name are passed on, as when the page runs a chosen
        // item.
        return SrcBizUrgeUtils.bizUrgeQueryAndSend(project, item.getLong("id"), item.getString("pluginname"), true);
    }

    private DynamicObject bidProject() {
        return save(row("src_project", "openstatus", "1", "tendertype", "2", "sourcetype",
                SourceTypeEnums.BID.getId()));
    }

    /**
     * Every supplier passed in becomes a row of entryentity, and these rows are the invited set
     * that the enroll item checks.
     */
    private void notice(DynamicObject project, String billstatus, DynamicObject... suppliers) {
        DynamicObject notice = row("src_sourcenotice", "srcbillid", project.getPkValue(), "entitykey",
                "src_sourcenotice", "biztype", "2", "supscope", "2", "billstatus", billstatus);
        for (DynamicObject supplier : suppliers) {
            notice.getDynamicObjectCollection("entryentity").addNew().set("supplier", supplier);
        }
        save(notice);
    }

    @Test
    public void enrollItemUrgesInvitedSuppliersThatHaveNotEnrolled() {
        DynamicObject project = bidProject();
        notice(project, "C", supplierA, supplierB, supplierC);
        // Only B has an enrollment row for the project, so of the three invited suppliers, A and C
        // have not enrolled.
        save(row("src_enrollsupplier", "billid", project.getPkValue(), "supplier", supplierB));
        Date begin = new Date(0L);
        long itemId = registeredItem("SrcBizUrgeSupplierEnroll").getLong("id");
        // The plan item points at the enroll item's id, and the plan row ties it to this project;
        // the begindate asserted below comes from this row.
        DynamicObject planItem = save(row("src_planitem", "bizurge", itemId));
        save(row("src_planitemf7", "project", project.getPkValue(), "planitem", planItem, "begindate", begin));

        ExtPluginContext context = urge(project, "SrcBizUrgeSupplierEnroll");

        // Invited A, B, C minus enrolled B leaves A and C, joined by a comma, and the count below
        // is that 2.
        assertEquals("A,C", context.getMessage());
        Map<?, ?> fields = (Map<?, ?>) context.getParamMap2().get("fieldid");
        assertEquals(2, fields.get("count"));
        assertEquals(begin, fields.get("begindate"));
        assertTrue(OperationServiceHelper.EXECUTED.contains("urgemessage|src_publishnotice"));
        // the notice page is a page of the project: the message is sent on the project
        assertEquals(project.getPkValue(), context.getRows()[0].getPkValue());
    }

    @Test
    public void enrollItemReadsOnlyAnAuditedNoticeOfABidProject() {
        DynamicObject project = bidProject();
        // With billstatus A instead of C, the notice is not used and verification fails.
        notice(project, "A", supplierA);
        assertFalse(urge(project, "SrcBizUrgeSupplierEnroll").isVerifyOk());

        // This project has the same open status and tender type as bidProject and differs only in
        // source type VIE, so this refusal comes from the source type alone.
        DynamicObject vieProject = save(row("src_project", "openstatus", "1", "tendertype", "2", "sourcetype",
                SourceTypeEnums.VIE.getId()));
        notice(vieProject, "C", supplierA);
        assertFalse(urge(vieProject, "SrcBizUrgeSupplierEnroll").isVerifyOk());
        // Neither refused call may have run the urge operation.
        assertTrue(OperationServiceHelper.EXECUTED.isEmpty());
    }

    private void quoted(DynamicObject project, String vieTurns, DynamicObject supplier) {
        // One operate-log row per quote: the supplier sits in the multi-valued supplier field
        // under fbasedataid, and vieturns gives the vie round.
        DynamicObject log = row("pds_bizoperatelog", "project", project.getPkValue(), "turns", "00", "vieturns",
                vieTurns, "opkey", "initial");
        log.getDynamicObjectCollection("supplier").addNew().set("fbasedataid", supplier);
        save(log);
    }

    @Test
    public void vieItemUrgesSuppliersWithoutAQuoteInTheCurrentVieTurn() {
        DynamicObject project = save(row("src_project", "sourcetype", SourceTypeEnums.VIE.getId(), "bidstatus", "B"));
        Date created = new Date(1000L);
        Date deadline = new Date(2000L);
        for (DynamicObject supplier : new DynamicObject[] {supplierA, supplierB, supplierC}) {
            save(row("tnd_quotebill", "project", project.getPkValue(), "turns", "00", "supplier", supplier,
                    "createtime", created, "deadline", deadline));
        }
        // C quoted only in round 1 and A in round 2, so only the round-2 quote counts: A is done,
        // B never quoted, and C's older quote does not spare it.
        quoted(project, "1", supplierC);
        quoted(project, "2", supplierA);

        ExtPluginContext context = urge(project, "SrcBizUrgeSupplierVie");

        assertEquals("B,C", context.getMessage());
        Map<?, ?> fields = (Map<?, ?>) context.getParamMap2().get("fieldid");
        // No plan item is stored here, and both times match the quote bills' createtime and
        // deadline.
        assertEquals(created, fields.get("begindate"));
        assertEquals(deadline, fields.get("enddate"));
        assertTrue(OperationServiceHelper.EXECUTED.contains("urgemessage|tnd_quotebill"));
    }

    @Test
    public void resultOfNoRowsIsEmpty() {
        ExtPluginContext context = new ExtPluginContext();
        // No query ran, so the fieldid map is put in by hand; the count is read back from this key
        // below.
        context.getParamMap2().put("fieldid", new HashMap<String, Object>());
        context.setRows(new DynamicObject[0]);
        SrcBizUrgeUtils.groupQueryResult(context, "supplier.id", "supplier.name");
        // Zero rows give an empty message, not null.
        assertEquals("", context.getMessage());
        SrcBizUrgeUtils.buildQueryResult(context, "supplier.id", "supplier.name");
        assertEquals("", context.getMessage());
        // Building on no rows still records a count, which is 0.
        assertEquals(0, ((Map<?, ?>) context.getParamMap2().get("fieldid")).get("count"));
    }
}
