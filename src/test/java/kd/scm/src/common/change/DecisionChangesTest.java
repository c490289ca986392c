/*
 * Tests changes made after the decision: share and result changes, the batch decision, and the
 * guards raised by published notices, all run through ChangeFixture.run. setUp stores a system
 * parameter, an audited decision that shares the project id and has its win notice issued, one
 * purchase item named Pump, a compare config, a project rule and a contract header. decisionChange
 * builds an unsaved component with one new winning row per share. won stores a winning quote with
 * quantity 20 and 10 confirmed, together with its contract entry. Each test either asserts the
 * refusal message or reads stored rows back.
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

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;

/** Changes after the decision: results and shares, the batch decision, and the notice guards. */
public class DecisionChangesTest {

    private DynamicObject project;

    private DynamicObject decision;

    private DynamicObject item;

    @Before
    public void setUp() {
        DataStore.reset();
        save(row("pds_sysparam", "number", "orderratio", "value", "1"));
        project = project("billno", "P-1");
        // iswinnotice starts true, so the share test can show the change clears it.
        decision = save(row("src_decision", "id", project.getPkValue(), "billstatus", "C", "iswinnotice", true));
        item = save(row("src_purlist", "materialnane", "Pump"));
        save(row("src_compare_config", "id", project.getPkValue(), "ratio_biz", new BigDecimal("100")));
        save(row("src_project_rule", "id", project.getPkValue(), "ratiotype", "1"));
        save(row("src_contract", "id", project.getPkValue()));
    }

    /**
     * Every row is new, has result "1" and sits on package 5 and the same item. All shares
     * therefore fall on one item and are summed together by the hundred-percent rule.
     */
    private DynamicObject decisionChange(String... shares) {
        DynamicObject comp = row("src_decisionchg");
        DynamicObjectCollection rows = comp.getDynamicObjectCollection("entryentity");
        for (String share : shares) {
            DynamicObject row = rows.addNew();
            row.set("isnew", true);
            row.set("result_new", "1");
            row.set("orderratio_new", new BigDecimal(share));
            row.set("package", 5L);
            row.set("purlist", item);
        }
        return comp;
    }

    private DynamicObject won(long supplier, String share) {
        // The contract entry shares the quote's primary key, which lets contractEntry load it by
        // that id.
        DynamicObject won = save(row("src_purlistf7", "project", project, "purlist", item, "supplier", supplier,
                "turns", "01", "entrystatus", "C", "result", "1", "qty", new BigDecimal("20"),
                "orderratio", new BigDecimal(share), "cfmqty", new BigDecimal("10")));
        save(row("src_contractentry", "id", won.getPkValue(), "billid", project.getPkValue(), "purlist", item,
                "supplier", supplier, "cfmqty", new BigDecimal("10")));
        return won;
    }

    private static DynamicObject contractEntry(DynamicObject won) {
        return BusinessDataServiceHelper.loadSingle(won.getPkValue(), "src_contractentry");
    }

    @Test
    public void aShareChangeAppliesTheNewSharesRecalculatesAndResetsTheWinNotices() {
        DynamicObject first = won(7L, "50");
        DynamicObject second = won(8L, "50");
        DynamicObject bill = bill(project, "src_decisionchg");
        DynamicObject comp = decisionChange("70", "30");
        DynamicObjectCollection rows = comp.getDynamicObjectCollection("entryentity");
        // srcentryid ties each new row to the stored quote it replaces, so the 70 share lands on
        // supplier 7 and the 30 share on supplier 8.
        rows.get(0).set("srcentryid", first.getPkValue());
        rows.get(1).set("srcentryid", second.getPkValue());
        comp = comp(bill, "src_decisionchg", "entryentity", rows);

        assertTrue(run(bill, "audit", comp).getHandleResult().isSuccess());

        assertEquals(0, new BigDecimal("70").compareTo(load(first).getBigDecimal("orderratio")));
        // Confirmed quantity is quantity times share: 20 × 70% = 14 and 20 × 30% = 6. The same
        // values are expected on both the quote and its contract entry.
        assertEquals(0, new BigDecimal("14").compareTo(load(first).getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("6").compareTo(load(second).getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("14").compareTo(contractEntry(first).getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("6").compareTo(contractEntry(second).getBigDecimal("cfmqty")));
        // The decision is flagged as needing invites again, and its win-notice flag is cleared.
        assertEquals("1", load(decision).getString("isneedinvite"));
        assertFalse(load(decision).getBoolean("iswinnotice"));
    }

    @Test
    public void theSharesOfAnItemMustSumToAHundred() {
        DynamicObject bill = bill(project, "src_decisionchg");

        // 60 plus 30 makes 90, short of 100, so validation refuses. Handling never runs, and the
        // decision's notice flag stays set.
        DataChangeResult result = run(bill, "submit", decisionChange("60", "30"));

        assertEquals("标的名称为Pump的多个供应商中标份额之和需为100%。", result.getValidateResult().getMessage());
        assertNull(result.getHandleResult());
        assertTrue(load(decision).getBoolean("iswinnotice"));
    }

    @Test
    public void sharesAreNotChangedWhereTheProjectAllocatesNone() {
        // Setting ratiotype on the project alone brings the refusal, even though the project rule
        // row still holds "1".
        project.set("ratiotype", "9");
        save(project);

        assertEquals("本项目的定标份额分配方式为“不需要份额分配与控制”，不允许变更份额。",
                run(bill(project, "src_decisionchg"), "submit", decisionChange("100")).getValidateResult().getMessage());
    }

    @Test
    public void theBatchDecisionAuditsTheDecisionOnceEveryOpenedRowIsDecidedAndUnauditsItAgain() {
        // The decision starts at "A", so the batch audit can be seen moving it to "C".
        decision.set("billstatus", "A");
        save(decision);
        // The only opened row is already decided, which is the case where the batch audit audits
        // the decision. Turning isdecision back to "0" and unauditing returns the decision to "A".
        DynamicObject decided = save(row("src_purlistf7", "project", project, "entrystatus", "C", "isdecision", "1"));
        DynamicObject bill = bill("src_batchdecision", project, "src_batchdecision");

        assertTrue(run(bill, "audit", null).getHandleResult().isSuccess());
        assertEquals("C", load(decision).getString("billstatus"));

        decided.set("isdecision", "0");
        save(decided);
        run(bill, "unaudit", null);
        assertEquals("A", load(decision).getString("billstatus"));
    }

    @Test
    public void aPublishedNoticeStopsADecisionChangeAndANotifiedResultABatchDecision() {
        // A result notice with biztype "C" and status "C" refuses the decision change.
        DynamicObject notice = save(row("sou_notice", "srcbillid", project.getPkValue(), "biztype", "C",
                "billstatus", "C"));

        assertEquals("当前项目已发布结果公示(公告)，不允许变更。",
                run(bill(project, "src_decisionchg"), "submit", decisionChange("100")).getValidateResult().getMessage());

        // Once the notice is back at "A", the notified-supplier row alone refuses the batch
        // decision. That row matches the project by its id as a string.
        notice.set("billstatus", "A");
        save(notice);
        save(row("pds_noticesupplier", "srcbillid", project.getString("id"), "billstatus", "C"));
        assertEquals("当前项目已发布结果通知，不允许变更。", run(bill("src_batchdecision", project, "src_batchdecision"),
                "audit", null).getValidateResult().getMessage());
    }

    @Test
    public void aShareChangeWithoutADecisionBillIsRefusedAsNotAudited() {
        // With the decision row deleted, the check reports it as not audited rather than missing.
        DeleteServiceHelper.delete("src_decision", new QFilter("id", "=", project.getPkValue()).toArray());

        assertEquals("定标单未审核，不允许变更。",
                run(bill(project, "src_decisionchg"), "submit", decisionChange("100")).getValidateResult().getMessage());
    }
}
