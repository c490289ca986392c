/*
 * Saves a project with managetype 2 and billstatus C, along with two suppliers. It then calls the
 * question facade's page init, before-save check, F7 filters and reply init on pages built around
 * bare rows, and runs the unreply operation directly. Results land on the FormView, in its model
 * values and its enabled and visible maps, or in the filter of the list parameter passed with the
 * F7 event. The tests run that filter against the store to see which rows it admits.
 */
package kd.scm.src.common.question;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.src.common.question.reply.SrcQuestionUnReplyOp;

/** The question and reply pages, as the shared question facade runs their registered handlers. */
public class QuestionHandlerTest {

    private DynamicObject project;

    private DynamicObject supplierA;

    private DynamicObject supplierB;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = save(row("src_project", "managetype", "2", "billstatus", "C"));
        supplierA = save(row("bd_supplier"));
        supplierB = save(row("bd_supplier"));
    }

    private static FormView page(DynamicObject bill, String key, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        // The custom parameter is how a page learns the project or the question ids it was opened
        // for.
        parameter.setCustomParam(key, value);
        return new FormView(bill, parameter);
    }

    @Test
    public void questionPageTakesAndLocksTheProjectItWasOpenedFor() {
        FormView view = page(row("src_query"), "project", project.getPkValue());
        // Init copies the project from the custom parameter into the model, locks the project
        // field and hides submit.
        PdsQuestionFacade.queryPageInit(view);
        assertEquals(project.getPkValue(), view.getModel().getValue("project"));
        assertFalse(view.enabled.get("project"));
        assertFalse(view.visible.get("submit"));

        // Saved under src_projectf7 with openstatus 2, the project is not taken by a price clarify
        // page, whose project stays empty.
        save(row("src_projectf7", "id", project.getPkValue(), "openstatus", "2"));
        FormView clarify = page(row("src_priceclarify"), "project", project.getPkValue());
        PdsQuestionFacade.queryPageInit(clarify);
        assertNull(clarify.getModel().getValue("project"));
    }

    @Test
    public void questionCheckNamesEveryMissingValue() {
        // Every check fails at once: no package, empty content, no supplier scope, and a due date
        // one minute in the past; the message names each of them in that order.
        DynamicObject question = row("src_query", "project", project, "content", "",
                "duedate", new Date(System.currentTimeMillis() - 60000L));
        PdsQuestionContext context = PdsQuestionFacade.queryBeforeSave(new FormView(question), "1");
        assertFalse(context.isSucced());
        assertEquals("标段名称不能为空。内容不能为空。供应商范围不能为空。答疑截止时间 应晚于当前时间。", context.getMessage());

        // Filling each gap, with the due date moved one minute ahead, lets the same check succeed.
        question.set("package", save(row("src_package")));
        question.set("content", "why");
        question.getDynamicObjectCollection("supplierscope").addNew().set("fbasedataid", supplierA);
        question.set("duedate", new Date(System.currentTimeMillis() + 60000L));
        assertTrue(PdsQuestionFacade.queryBeforeSave(new FormView(question), "1").isSucced());
    }

    private static Set<Long> listed(String entity, ListShowParameter list) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject one : QueryServiceHelper.query(entity, "id",
                list.getListFilterParameter().getFilter().toArray())) {
            ids.add(one.getLong("id"));
        }
        return ids;
    }

    @Test
    public void f7ListsShowTheProjectsInvitedSuppliersAndPackages() {
        // Only the supplier with isinvite 1 on the project's bid open rows is offered, and the
        // list is also flagged to show all suppliers.
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", supplierA, "isinvite", "1"));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", supplierB, "isinvite", "0"));
        FormView question = new FormView(row("src_query", "project", project));
        ListShowParameter suppliers = new ListShowParameter();
        PdsQuestionFacade.queryBeforeF7Select(question,
                new BeforeF7SelectEvent(new DynamicProperty("supplierscope"), suppliers));
        assertEquals(Collections.singleton(supplierA.getLong("id")), listed("bd_supplier", suppliers));
        assertEquals(Boolean.TRUE, suppliers.getCustomParam("isshowallsupplier"));

        DynamicObject ownPackage = save(row("src_package", "project", project));
        // A package of another project is saved so that the package filter has one to leave out.
        save(row("src_package", "project", save(row("src_project"))));
        ListShowParameter packages = new ListShowParameter();
        PdsQuestionFacade.replyBeforeF7Select(new FormView(row("src_question", "project", project)),
                new BeforeF7SelectEvent(new DynamicProperty("package"), packages));
        assertEquals(Collections.singleton(ownPackage.getLong("id")), listed("src_package", packages));
    }

    @Test
    public void withMemberFilteringTheProjectListKeepsOnlyMemberProjectsOfSplitFlows() {
        // The system parameter isbidderauth turns member filtering on, and the flow's
        // isSplitClierfyByProjectMember value 1 puts its projects under that filtering.
        save(row("pds_sysparam", "number", "isbidderauth", "value", Boolean.TRUE));
        DynamicObject flow = row("pds_flowconfig");
        DynamicObject param = flow.getDynamicObjectCollection("entryentity_para").addNew();
        param.set("parameter", save(row("pds_parameter", "number", "isSplitClierfyByProjectMember")));
        param.set("paramvalue", "1");
        save(flow);
        DynamicObject role = row("pds_bizrole");
        role.getDynamicObjectCollection("entryentity").addNew().set("bizobject", "src_question");
        save(role);
        DynamicObject member = save(row("src_project", "billstatus", "C", "srctype", flow));
        DynamicObject stranger = save(row("src_project", "billstatus", "C", "srctype", flow));
        // The current user's member row, in status A and with a role covering src_question, keeps
        // member listed; stranger shares the flow but has no such row.
        save(row("src_memberclarify", "project", member, "bidder", RequestContext.get().getCurrUserId(),
                "bizrole", role, "entrystatus", "A"));
        ListShowParameter projects = new ListShowParameter();

        PdsQuestionFacade.queryBeforeF7Select(new FormView(row("src_query")),
                new BeforeF7SelectEvent(new DynamicProperty("project"), projects));

        Set<Long> listed = listed("src_project", projects);
        // project has no srctype and so no split flow, which keeps it listed next to member.
        assertTrue(listed.contains(member.getLong("id")) && listed.contains(project.getLong("id")));
        assertFalse(listed.contains(stranger.getLong("id")));
    }

    @Test
    public void replyPageOfSeveralQuestionsFillsTheirSuppliers() {
        Long[] ids = new Long[3];
        // Three questions but only two distinct suppliers, supplierA appearing twice, so
        // supplierscope2 ends up with two ids.
        DynamicObject[] suppliers = {supplierA, supplierB, supplierA};
        for (int i = 0; i < ids.length; i++) {
            ids[i] = save(row("src_question", "project", project, "supplier", suppliers[i])).getLong("id");
        }
        // billid carries the list of question ids, and with several questions the reply page hides
        // content.
        FormView view = page(row("src_question", "project", project), "billid", Arrays.asList(ids));

        PdsQuestionFacade.replyPageInit(view);

        assertFalse(view.visible.get("content"));
        assertEquals(new HashSet<>(Arrays.asList(supplierA.getLong("id"), supplierB.getLong("id"))),
                MultiBasedataUtils.getBasedataIdSet(view.getModel().getDataEntity(), "supplierscope2"));
    }

    @Test
    public void cancellingRepliesFailsForABillWithoutReply() {
        DynamicObject replied = save(row("src_question", "responder", save(row("bos_user")), "replytime", new Date()));
        DynamicObject open = save(row("src_question"));
        // Only replied has a responder and a reply time; open has neither.
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(new DynamicObject[] {replied, open});

        new SrcQuestionUnReplyOp().beginOperationTransaction(args);

        // The operation is cancelled because open has no reply, yet replied's reply time is found
        // cleared in the store.
        assertTrue(args.isCancelOperation());
        assertNull(BusinessDataServiceHelper.loadSingle(replied.getPkValue(), "src_question").getDate("replytime"));
    }
}
