/*
 * Checks the change query page plugin against the in-memory data store. setUp builds a page with
 * an entry list, passes the project's id as a custom parameter and sets a parent view on the
 * project, then hands the page to the plugin. The test drives the plugin in the order a form
 * would: binding, then link clicks, then the close callback. It reads the listed rows, messages
 * and opened forms back from the view.
 */
package kd.scm.src.common.change;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.change.BidDateChangeTest.date;
import static kd.scm.src.common.change.ChangeFixture.bill;
import static kd.scm.src.common.change.ChangeFixture.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.DataStore;

/** The change query form lists a project's changes and opens one for a user allowed to. */
public class BidChangeQueryTest {

    private DynamicObject project;

    private FormView view;

    private SrcBidChangeQuery plugin;

    @Before
    public void setUp() {
        // Clears rows saved by earlier tests, so the list holds only the bills created here.
        DataStore.reset();
        project = project("billno", "P-1", "bidname", "Pumps");
        FormShowParameter parameter = new FormShowParameter();
        // The custom parameter and the parent view both refer to the same project, so the bid name
        // checked later must be that project's.
        parameter.setCustomParam("projectid", project.getPkValue());
        DynamicObject page = row("src_bidchangequery");
        page.getDynamicObjectCollection("entryentity");
        view = new FormView(page, parameter);
        view.setParentView(new FormView(project));
        plugin = new SrcBidChangeQuery();
        plugin.setView(view);
        // Listener registration runs before any event reaches the plugin, with no event object.
        plugin.registerListener(null);
    }

    @Test
    public void theProjectsChangesAreListedAndOpenedWithPermission() {
        // Four bills are saved, but the list is expected to hold two. The batch decision and the
        // bill carrying a supplier are expected to be left out.
        DynamicObject later = bill(project, "src_timechg", "billno", "C-2", "billdate", date("2024-03-02 00:00:00"),
                "org", 9L);
        bill(project, "src_projectinfo_chg", "billno", "C-1", "billdate", date("2024-03-01 00:00:00"));
        bill(project, "src_batchdecision", "billno", "B-1");
        bill(project, "src_winnumchg", "billno", "S-1", "supplier", 7L);

        plugin.beforeBindData(null);

        // Rows come back ordered by bill date, so C-1 comes before C-2 even though C-2 was saved
        // first.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("C-1", rows.get(0).getString("billno"));
        assertEquals("C-2", rows.get(1).getString("billno"));
        assertEquals("Pumps", view.getModel().getValue("bidname"));

        // Row index 1 is C-2, whose org is 9. No permission row exists yet, so the click only
        // yields a message and opens nothing.
        plugin.hyperLinkClick(new HyperLinkClickEvent(this, "billno", 1));
        assertEquals("无“项目变更”的新增权限，请联系管理员。", view.messages.get(0));

        // Saves a permission row for user 1 in org 9 on the change entity. The same click then
        // opens the change bill form on C-2's primary key.
        save(row("perm_userperm", "user", 1L, "org", 9L, "entity", "src_bidchange", "permitem", "4715a0df000000ac"));
        plugin.hyperLinkClick(new HyperLinkClickEvent(this, "billno", 1));
        BillShowParameter opened = (BillShowParameter) view.shownForms.get(0);
        assertEquals("src_bidchange", opened.getFormId());
        assertEquals(later.getPkValue(), opened.getPkId());

        // Renaming the stored bill and then firing the close callback with this action id shows
        // that the list is reloaded from storage rather than kept in memory.
        later.set("billno", "C-2b");
        save(later);
        plugin.closedCallBack(new ClosedCallBackEvent(this, "SrcBidChangeQueryActionId", null));
        assertTrue(view.getModel().getEntryEntity("entryentity").stream()
                .anyMatch(row -> "C-2b".equals(row.getString("billno"))));
    }
}
