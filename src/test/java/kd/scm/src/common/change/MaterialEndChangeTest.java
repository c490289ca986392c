/*
 * Tests material-end change bills on template "SYS080", using a project that setUp seeds afresh
 * with two quoted items, pump and valve. Each test builds the bill with endBill and runs it with
 * its src_materialend component through ChangeFixture.run. It then reloads the quote, demand and
 * downstream rows to check their new states. projectEndBills counts change bills on template
 * "SYS042", so a test can tell whether ending the last live item created or reused such a bill.
 * Order matters in setup: the project and demand detail must exist before the items that reference
 * them are saved.
 */
package kd.scm.src.common.change;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.change.ChangeFixture.bill;
import static kd.scm.src.common.change.ChangeFixture.comp;
import static kd.scm.src.common.change.ChangeFixture.load;
import static kd.scm.src.common.change.ChangeFixture.project;
import static kd.scm.src.common.change.ChangeFixture.run;
import static kd.scm.src.common.change.ChangeFixture.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** Ending the quoting of an item; when no item is left, the project is ended by an end bill of its own. */
public class MaterialEndChangeTest {

    private DynamicObject project;

    /**
     * Demand detail row in status "B" on the project; only pump points at it, so only pump's
     * ending can be checked against it.
     */
    private DynamicObject detail;

    private DynamicObject pump;

    /**
     * Quote rows point at their item through purlist; pumpQuote belongs to the item being ended,
     * valveQuote to the one left alone.
     */
    private DynamicObject pumpQuote;

    private DynamicObject valveQuote;

    @Before
    public void setUp() {
        // Empties the store so rows from an earlier test never count in queries like
        // projectEndBills.
        DataStore.reset();
        project = project("billno", "P-1");
        detail = save(row("src_detail", "project", project.getPkValue(), "demandstatus", "B"));
        pump = item();
        // Linking pump to the demand detail needs a second save after the key is read.
        pump.set("sourceentryid", detail.getPkValue());
        save(pump);
        pumpQuote = quote(pump);
        // The valve item itself is kept in no field; tests reach it through valveQuote's purlist.
        valveQuote = quote(item());
    }

    private DynamicObject item() {
        // An item (billtype "1") is saved once to get its key, then points purlist at itself and
        // is saved again; a quote (billtype "2") points purlist at its item instead.
        DynamicObject item = save(row("src_purlistf7", "project", project, "billtype", "1", "entrystatus", "A"));
        item.set("purlist", item.getPkValue());
        return save(item);
    }

    private DynamicObject quote(DynamicObject item) {
        // Quotes start at entrystatus "B" and rank 1 so a test can see both values change after an
        // ending.
        return save(row("src_purlistf7", "project", project, "purlist", item.getPkValue(), "billtype", "2",
                "supplier", 7L, "entrystatus", "B", "rank", 1));
    }

    private DynamicObject endBill(DynamicObject... items) {
        DynamicObject bill = bill(project, "SYS080");
        DynamicObject comp = row("src_materialend");
        for (DynamicObject item : items) {
            // Each ended item becomes one entry row of the src_materialend component.
            comp.getDynamicObjectCollection("entryentity").addNew().set("purlist", item);
        }
        comp(bill, "src_materialend", "entryentity", comp.getDynamicObjectCollection("entryentity"));
        return bill;
    }

    private List<DynamicObject> projectEndBills() {
        // Filters by template alone, not by project, which holds only because the store is reset
        // and each test has one project.
        return QueryServiceHelper.query("src_bidchange", "id,billstatus", new QFilter("template", "=",
                template("SYS042").getPkValue()).toArray()).stream().collect(Collectors.toList());
    }

    @Test
    public void anEndedItemInvalidatesItsQuotesAndReleasesItsDemand() {
        DynamicObject bill = endBill(pump);

        assertTrue(run(bill, "audit", TemplateUtil.getCompData(bill, "src_materialend")).getHandleResult().isSuccess());

        assertEquals("H", load(pumpQuote).getString("entrystatus"));
        assertEquals(0, load(pumpQuote).getInt("rank"));
        assertEquals("B", load(valveQuote).getString("entrystatus"));
        assertEquals("A", load(detail).getString("demandstatus"));
        // The demand detail's project link is expected to read back as 0 once the item is ended.
        assertEquals(0L, load(detail).getLong("project"));
        // Valve still has a live quote, so ending pump must not start a project end.
        assertTrue(projectEndBills().isEmpty());
    }

    @Test
    public void endingTheLastItemEndsTheProjectThroughAnAuditedEndBill() {
        // With the valve quote at "H", pump is the last live item, so ending it must end the
        // project.
        valveQuote.set("entrystatus", "H");
        save(valveQuote);
        // Downstream rows for the project; each is expected to change status when the project is
        // ended.
        DynamicObject notice = save(row("sou_notice", "srcbillid", project.getPkValue(), "biztype", "C",
                "billstatus", "C"));
        DynamicObject invite = save(row("tnd_inviteletter", "project", project.getPkValue(), "cfmstatus", "C"));
        DynamicObject win = save(row("tnd_winnotice", "project", project.getPkValue(), "cfmstatus", "A"));
        DynamicObject scene = save(row("src_demandscene", "scenestatus", "B", "project", project));
        project.set("scene", scene);
        save(project);
        DynamicObject bill = endBill(pump);

        assertTrue(run(bill, "audit", TemplateUtil.getCompData(bill, "src_materialend")).getHandleResult().isSuccess());

        List<DynamicObject> endBills = projectEndBills();
        assertEquals(1, endBills.size());
        assertEquals("C", endBills.get(0).getString("billstatus"));
        DynamicObject endBill = BusinessDataServiceHelper.loadSingle(endBills.get(0).getPkValue(), "src_bidchange");
        // The generated end bill is expected to carry eight handle entries.
        assertEquals(8, endBill.getDynamicObjectCollection("handleentry").size());
        // Its src_projectend component must have issource "1".
        assertEquals("1", TemplateUtil.getCompData(endBill, "src_projectend").getString("issource"));
        assertEquals("Z", load(notice).getString("billstatus"));
        assertEquals("D", load(invite).getString("cfmstatus"));
        assertEquals("D", load(win).getString("cfmstatus"));
        assertEquals("A", load(scene).getString("scenestatus"));
    }

    @Test
    public void anEndBillAlreadyStartedIsTheOneAudited() {
        valveQuote.set("entrystatus", "H");
        save(valveQuote);
        // An existing SYS042 bill at status "A" for this project; the run must audit this one
        // rather than add a second.
        DynamicObject started = save(row("src_bidchange", "project", project.getPkValue(),
                "template", template("SYS042").getPkValue(), "billstatus", "A"));
        DynamicObject bill = endBill(pump);

        run(bill, "audit", TemplateUtil.getCompData(bill, "src_materialend"));

        assertEquals(1, projectEndBills().size());
        assertEquals("C", load(started).getString("billstatus"));
    }

    @Test
    public void endingEveryItemIsLeftToTheProjectEnd() {
        // The valve item is loaded through its quote's purlist, since setUp keeps no field for it.
        DynamicObject valve = BusinessDataServiceHelper.loadSingle(valveQuote.getLong("purlist"), "src_purlistf7");
        valve.set("entrystatus", "E");
        valveQuote.set("entrystatus", "E");
        save(valve);
        save(valveQuote);
        DynamicObject bill = endBill(pump);

        // Submit is rejected because every item would then be ended; the validation message is
        // compared verbatim.
        assertEquals("本项目所有标的均要被流标，可能导致流程无法执行，请用 项目终止/废标 进行变更。",
                run(bill, "submit", TemplateUtil.getCompData(bill, "src_materialend")).getValidateResult().getMessage());
        // A rejected validation must leave pump's quote status untouched.
        assertFalse("H".equals(load(pumpQuote).getString("entrystatus")));
    }
}
