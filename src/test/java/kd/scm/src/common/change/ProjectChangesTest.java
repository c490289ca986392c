/*
 * Tests the project-level change bills for project information, members, bid documents and
 * supplier counts. Each test builds its bill with ChangeFixture.bill for a change type key and
 * fills its component through ChangeFixture.comp, then runs it through submit. Successful cases
 * reload the affected rows to check the written values. Rejected cases check the validation
 * message and, where shown, that no handle result was produced. Each test seeds its own rows after
 * setUp clears the store, so the project and the rows it depends on must be saved before the bill
 * is built.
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

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.util.TemplateUtil;

/** Changes of the project's own settings: its information, members, bid documents and supplier counts. */
public class ProjectChangesTest {

    @Before
    public void setUp() {
        // Empties the store so each test starts with no rows.
        DataStore.reset();
    }

    @Test
    public void openTypeNineOpensTheQuotedRowsAndTheProject() {
        DynamicObject project = project("opentype", "1", "openstatus", "1");
        // An src_projectf7 row sharing the project's key; the change must update its opentype too.
        DynamicObject projectF7 = save(row("src_projectf7", "id", project.getPkValue(), "opentype", "1"));
        DynamicObject quoted = save(row("src_purlistf7", "project", project, "entrystatus", "B"));
        // One tender bill at billstatus "C"; the open row is expected to end with bidcount 1.
        save(row("tnd_tenderbill", "project", project, "billstatus", "C"));
        DynamicObject open = save(row("src_bidopen_open", "id", project.getPkValue(), "openstatus", "1"));
        DynamicObject bill = bill(project, "src_projectinfo_chg");
        // Changes opentype from "1" to "9".
        DynamicObject comp = comp(bill, "src_projectinfo_chg", "opentype", "1", "newopentype", "9");

        DataChangeResult result = run(bill, "submit", comp);

        assertTrue(result.getHandleResult().isSuccess());
        assertEquals("9", load(projectF7).getString("opentype"));
        // The quoted row moves from "B" to "C" and the open row from openstatus "1" to "4".
        assertEquals("C", load(quoted).getString("entrystatus"));
        assertEquals("4", load(open).getString("openstatus"));
        assertEquals(1, load(open).getInt("bidcount"));
    }

    @Test
    public void projectInfoIsNotChangedWhileANegotiationRuns() {
        DynamicObject project = project("opentype", "1");
        // A negotiation bill with isquotebidopen "0" blocks any project-info change, even a plain
        // name edit.
        save(row("src_negotiatebill", "project", project, "isquotebidopen", "0"));
        DynamicObject bill = bill(project, "src_projectinfo_chg");
        DynamicObject comp = comp(bill, "src_projectinfo_chg", "bidname", "Pumps", "newbidname", "Valves");

        DataChangeResult result = run(bill, "submit", comp);

        assertEquals("项目存在议价中/定标已提交/分批定标已提交的业务单据，不允许寻源项目信息变更。",
                result.getValidateResult().getMessage());
        // Failing validation stops the run before handling, so the handle result is null.
        assertNull(result.getHandleResult());
    }

    @Test
    public void memberChangeSetsTheCreatorRemovesAndAddsMembers() {
        DynamicObject project = project();
        DynamicObject creator = save(row("bos_user", "number", "u2"));
        DynamicObject newMember = save(row("bos_user", "number", "u3", "phone", "555"));
        // An existing member of type "1" whose row the change will remove.
        DynamicObject oldMember = save(row("src_memberclarify", "project", project.getPkValue(), "type", "1",
                "bidder", save(row("bos_user", "number", "u1"))));
        DynamicObject bill = bill(project, "src_projectman_chg");
        DynamicObject comp = row("src_projectman_chg", "newprojectcreator", creator);
        // An entry with isnew "2" and srcentryid pointing at the old member deletes that member
        // row.
        comp.getDynamicObjectCollection("entryentity").addNew().set("isnew", "2");
        comp.getDynamicObjectCollection("entryentity").get(0).set("srcentryid", oldMember.getPkValue());
        DynamicObject added = comp.getDynamicObjectCollection("entryentity").addNew();
        // An entry with isnew "3" adds a member from bidder_new; the user's phone is expected to
        // be copied into the new row.
        added.set("isnew", "3");
        added.set("type", "1");
        added.set("bidder_new", newMember);
        // row() only built the entry collection; comp is replaced by the component the fixture
        // attaches to the bill.
        comp = comp(bill, "src_projectman_chg", "newprojectcreator", creator,
                "entryentity", comp.getDynamicObjectCollection("entryentity"));

        assertTrue(run(bill, "submit", comp).getHandleResult().isSuccess());

        assertEquals(creator.getPkValue(), load(project).getDynamicObject("projectcreator").getPkValue());
        assertFalse(QueryServiceHelper.exists("src_memberclarify", oldMember.getPkValue()));
        DynamicObject member = BusinessDataServiceHelper.loadSingle("src_memberclarify", "",
                new QFilter("bidder", "=", newMember.getPkValue()).toArray());
        assertEquals("555", member.getString("phone"));
        // The new member's billid must be the key of the project's src_project_man component, not
        // of the project itself.
        assertEquals(TemplateUtil.getComponentData(project.getPkValue(), "src_project", "src_project_man")
                .getPkValue(), member.get("billid"));
    }

    @Test
    public void bidDocumentChangeEditsTheFileAndAddsTheNewOneToTheTenderBills() {
        DynamicObject project = project("openstatus", "1");
        DynamicObject doc = save(row("src_biddoctplf7", "packfilename", "old"));
        // The project's source document component with origin "1"; newly added files are expected
        // to land here.
        save(row("src_biddoc_src", "parentid", project.getPkValue(), "entitykey", "src_biddoc_src", "origin", "1"));
        // A tender bill at status "A" with its own document component, which should receive a copy
        // of each added file.
        DynamicObject tender = save(row("tnd_tenderbill", "project", project, "supplier", 7L, "billstatus", "A"));
        DynamicObject tenderDocs = save(row("src_biddoc_tnd", "parentid", tender.getPkValue(),
                "pentitykey", "tnd_tenderbill", "entitykey", "src_biddoc_tnd"));
        DynamicObject bill = bill(project, "src_biddoc_chg");
        DynamicObject comp = row("src_biddoc_chg");
        DynamicObject edit = comp.getDynamicObjectCollection("entryentity").addNew();
        edit.set("isnew", true);
        // An entry with srcentryid edits that existing document; the next entry has none and so
        // adds a file.
        edit.set("srcentryid", doc.getPkValue());
        edit.set("packfilename_new", "new");
        DynamicObject file = comp.getDynamicObjectCollection("entryentity").addNew();
        file.set("isnew", true);
        file.set("packfilename_new", "added");
        file.set("packfiletype_new", "1");
        comp = comp(bill, "src_biddoc_chg", "entryentity", comp.getDynamicObjectCollection("entryentity"));

        assertTrue(run(bill, "submit", comp).getHandleResult().isSuccess());

        assertEquals("new", load(doc).getString("packfilename"));
        DynamicObject added = TemplateUtil.getComponentData(project.getString("id"), "src_biddoc_src")
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("added", added.getString("packfilename"));
        // The supplier copy links back to the project's new entry through srcentryid, keeps
        // packfiletype "1" and starts at entrystatus "A".
        DynamicObject supplierFile = load(tenderDocs).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(added.getLong("id"), supplierFile.getLong("srcentryid"));
        assertEquals("1", supplierFile.getString("packfiletype"));
        assertEquals("A", supplierFile.getString("entrystatus"));
    }

    @Test
    public void anOpenedProjectKeepsItsBidDocuments() {
        // At openstatus "4" the project counts as opened, so submit rejects any bid-document
        // change.
        DynamicObject project = project("openstatus", "4");
        DynamicObject bill = bill(project, "src_biddoc_chg");
        DynamicObject comp = row("src_biddoc_chg");
        comp.getDynamicObjectCollection("entryentity").addNew().set("isnew", true);
        comp = comp(bill, "src_biddoc_chg", "entryentity", comp.getDynamicObjectCollection("entryentity"));

        assertEquals("该项目已开标，不允许变更招标文件。", run(bill, "submit", comp).getValidateResult().getMessage());
    }

    @Test
    public void supplierCountsGoToTheProjectRules() {
        DynamicObject project = project("billno", "P-1");
        // A rule row with biderqty 3 that the change should overwrite.
        DynamicObject rule = save(row("src_project_rule", "parentid", project.getPkValue(), "entitykey",
                "src_project_rule", "biderqty", 3));
        DynamicObject bill = bill(project, "src_winnumchg");
        // Invited 5, valid 3 and winners 2 satisfy winners ≤ valid ≤ invited, so all three counts
        // are written.
        DynamicObject comp = comp(bill, "src_winnumchg", "newbiderqty", 5, "newvalidqty", 3, "newwinerqty", 2);

        assertTrue(run(bill, "submit", comp).getHandleResult().isSuccess());

        assertEquals(5, load(rule).getInt("biderqty"));
        assertEquals(3, load(rule).getInt("validqty"));
        assertEquals(2, load(rule).getInt("winerqty"));
    }

    @Test
    public void winnersMayNotOutnumberValidSuppliersNorValidOnesTheInvited() {
        DynamicObject project = project("billno", "P-1");
        DynamicObject bill = bill(project, "src_winnumchg");

        // Four winners against three valid suppliers fails the first check; the message embeds
        // both numbers.
        DynamicObject comp = comp(bill, "src_winnumchg", "newbiderqty", 5, "newvalidqty", 3, "newwinerqty", 4);
        assertEquals("中标供应商数量(4)应小于或等于最低有效报价供应商数量(3)。",
                run(bill, "submit", comp).getValidateResult().getMessage());

        // The same component is reused: winners 0 passes the first check, but 6 valid against 5
        // invited fails the second.
        comp.set("newvalidqty", 6);
        comp.set("newwinerqty", 0);
        assertEquals("最低有效报价供应商数量(6)应小于或等于最低邀请供应商数量(5)。",
                run(bill, "submit", comp).getValidateResult().getMessage());
    }

    @Test
    public void aNewFileReachesATenderBillThatHasNoDocumentComponentYet() {
        DynamicObject project = project("openstatus", "1");
        save(row("src_biddoc_src", "parentid", project.getPkValue(), "entitykey", "src_biddoc_src", "origin", "1"));
        // This tender bill has no src_biddoc_tnd row, so the change must create one for it.
        DynamicObject tender = save(row("tnd_tenderbill", "project", project, "supplier", 8L, "billstatus", "A"));
        DynamicObject bill = bill(project, "src_biddoc_chg");
        DynamicObject comp = row("src_biddoc_chg");
        DynamicObject file = comp.getDynamicObjectCollection("entryentity").addNew();
        file.set("isnew", true);
        file.set("packfiletype_new", "1");
        comp = comp(bill, "src_biddoc_chg", "entryentity", comp.getDynamicObjectCollection("entryentity"));

        assertTrue(run(bill, "submit", comp).getHandleResult().isSuccess());
        // Looking the component up by tender key and entity shows it was created on demand with
        // the new file.
        DynamicObject docs = TemplateUtil.getComponentData(tender.getPkValue(), "tnd_tenderbill", "src_biddoc_tnd");
        assertEquals("1", docs.getDynamicObjectCollection("entryentity").get(0).getString("packfiletype"));
    }
}
