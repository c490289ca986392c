/*
 * Tests the project-end template SYS042, both for ending a project and for re-sourcing it as a new
 * project. setUp stores an online-purchase source type and an enabled flow config with one node
 * holding a saved template; the re-sourcing test names that flow as the new one. The component's
 * issource value picks the path: "1" ends the project and voids its related records, and "2"
 * re-sources it. "4", with no flow or name given, reaches the refusal.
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** Ending a project, and re-sourcing it in a new project. */
public class EndChangesTest {

    private DynamicObject flow;

    @Before
    public void setUp() {
        DataStore.reset();
        // The row's id and number both come from SourceTypeEnums.NET_PUR, so a lookup by either
        // finds it.
        DynamicObject type = save(row("pds_extdata", "id", SourceTypeEnums.NET_PUR.getId(), "number",
                SourceTypeEnums.NET_PUR.getValue()));
        flow = row("pds_flowconfig", "sourcetype", type, "managetype", "1", "enable", "1");
        flow.getDynamicObjectCollection("entrynode").addNew().set("template", save(row("pds_tplconfig")));
        save(flow);
    }

    @Test
    public void anEndedProjectVoidsItsNoticesLettersTasksAndVie() {
        DynamicObject project = project("billno", "P-1");
        DynamicObject notice = save(row("sou_notice", "srcbillid", project.getPkValue(), "biztype", "C",
                "billstatus", "C"));
        DynamicObject letter = save(row("tnd_inviteletter", "project", project.getPkValue(), "cfmstatus", "A"));
        DynamicObject task = save(row("src_memberclarify", "project", project.getPkValue(), "entrystatus", "A"));
        DynamicObject vie = row("src_vie_rule", "id", project.getPkValue(), "bidstatus", "B");
        vie.getDynamicObjectCollection("entryentityturns").addNew().set("turnsbidstatus", "B");
        save(vie);
        DynamicObject bill = bill(project, "SYS042");
        // issource "1" takes the ending path.
        DynamicObject comp = comp(bill, "src_projectend", "issource", "1");

        assertTrue(run(bill, "audit", comp).getHandleResult().isSuccess());

        // Each record moves to its voided status: the notice to "Z", and the letter, the task, the
        // bidding header and each of its rounds to "D".
        assertEquals("Z", load(notice).getString("billstatus"));
        assertEquals("D", load(letter).getString("cfmstatus"));
        assertEquals("D", load(task).getString("entrystatus"));
        assertEquals("D", load(vie).getString("bidstatus"));
        assertEquals("D", load(vie).getDynamicObjectCollection("entryentityturns").get(0).getString("turnsbidstatus"));
    }

    @Test
    public void reSourcingCreatesANewProjectAndMovesTheDemandsToIt() {
        DynamicObject project = project("billno", "P-1", "srctype", flow, "bidname", "Pumps");
        DynamicObject detail = save(row("src_detail", "project", project.getPkValue()));
        DynamicObject bill = bill(project, "SYS042");
        // The component carries the new flow and the new name, while the old project keeps
        // "Pumps".
        DynamicObject comp = comp(bill, "src_projectend", "issource", "2", "project", project, "srctype", flow,
                "bidname", "Pumps again");

        DataChangeResult result = run(bill, "audit", comp);

        assertTrue(result.getHandleResult().isSuccess());
        // The new project's id is written back to the component's newproject field. It must be
        // non-zero and differ from the old project's id.
        long newProjectId = load(comp).getLong("newproject.id");
        assertNotEquals(0L, newProjectId);
        assertNotEquals(project.getLong("id"), newProjectId);
        DynamicObject newProject = BusinessDataServiceHelper.loadSingle(newProjectId, "src_project");
        assertEquals("Pumps again", newProject.getString("bidname"));
        // The component takes the new project's bill number, and the demand detail moves to the
        // new project.
        assertEquals(newProject.getString("billno"), load(comp).getString("billno"));
        assertEquals(newProjectId, load(detail).getLong("project"));
    }

    @Test
    public void reSourcingNeedsANewFlowAndName() {
        DynamicObject project = project("billno", "P-1");
        DynamicObject bill = bill(project, "SYS042");

        // Neither a new flow nor a new name is set, so the refusal names both.
        assertEquals("重新寻源时，新寻源流程、新寻源名称不能为空。",
                run(bill, "submit", comp(bill, "src_projectend", "issource", "4")).getValidateResult().getMessage());
    }
}
