/*
 * Tests the page component services of the template framework by calling their event hooks
 * directly. context binds a FormView to a service and runs initParam, change fires propertyChanged
 * with a one-row ChangeData, and before fires beforeDoOperation for an operation key. The project
 * tests share the template and project built by project(), which also sets the template field, so
 * project() must run before that field is read. Assertions read each service's components list,
 * its component params, the view's invokedOperations log and the rows written to the store.
 */
package kd.scm.src.common.comptpl;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;

/** The page component services as the template framework calls them. */
public class ComponentServiceTest {

    /**
     * Set by project(); loadComponents and template changes in the tests read it afterwards.
     */
    private DynamicObject template;

    @Before
    public void reset() {
        // Empties the store so each test starts with no rows.
        DataStore.reset();
    }

    private DynamicObject template(String... compKeys) {
        // Each key becomes the bizobject of one compentry row; called with no keys it gives an
        // empty template, used for the list node.
        DynamicObject tpl = row("pds_tplconfig");
        for (String compKey : compKeys) {
            tpl.getDynamicObjectCollection("compentry").addNew().set("bizobject", compKey);
        }
        return save(tpl);
    }

    private static PdsCompTplContext context(FormView view, PdsCompTplServiceImpl service) {
        PdsCompTplContext context = new PdsCompTplContext();
        context.setView(view);
        // initParam runs only after the view is set, so the service sees the bill through the
        // context.
        service.initParam(context);
        return context;
    }

    private static void change(PdsCompTplServiceImpl service, PdsCompTplContext context, String field, Object value) {
        // Row index 0 on the view's own data entity, with null as the old value and value as the
        // new one.
        context.setPropertyChangeArgs(new PropertyChangedArgs(new DynamicProperty(field),
                new ChangeData[] {new ChangeData(0, context.getView().getModel().getDataEntity(), null, value)}));
        service.propertyChanged(context);
    }

    private static void before(PdsCompTplServiceImpl service, PdsCompTplContext context, String opKey) {
        // Only the operation key is given; the second argument is null.
        context.setBeforeDoOperationEventArgs(new BeforeDoOperationEventArgs(new FormOperate(opKey), null));
        service.beforeDoOperation(context);
    }

    /** A project on its template, whose standard list is not yet in the template of its list node. */
    private DynamicObject project() {
        // Five component keys, of which the project page is expected to show three.
        template = template("src_purlist_stand", "src_biddoc_tnd", "src_biddoc_src", "src_supplier_invite",
                "src_itemsupplier");
        DynamicObject project = row("src_project", "template", template, "managetype", "1", "version", 1L,
                "billstatus", "A");
        // tplentry starts with one src_purlist_stand row on the project template; saving is
        // expected to add a row for the list node.
        DynamicObject tplRow = project.getDynamicObjectCollection("tplentry").addNew();
        tplRow.set("tmp_template", template);
        tplRow.set("tmp_bizobject", "src_purlist_stand");
        DynamicObject main = project.getDynamicObjectCollection("entrymainflow").addNew();
        main.set("bizobject", save(row("pds_biznode", "number", "src_project")));
        main.set("biznode", save(row("pds_biznode", "number", "project")));
        main.set("flowbizstatus", "B");
        DynamicObject sub = main.getDynamicObjectCollection("entrysubflow").addNew();
        sub.set("subbizobject", save(row("pds_biznode", "number", "src_purlist")));
        // The sub-flow template is a separate empty template, so saving can be checked for copying
        // this one.
        sub.set("subcomptemplate", template());
        return save(project);
    }

    @Test
    public void theProjectPageShowsItsComponentsAndAddsTheTenderDocumentsForSplitDocuments() {
        DynamicObject project = project();
        SrcProjectCompTplServiceImpl service = new SrcProjectCompTplServiceImpl();
        PdsCompTplContext context = context(new FormView(project), service);

        service.loadComponents(template);
        // src_biddoc_tnd and src_itemsupplier are left out at load.
        assertEquals(Arrays.asList("src_purlist_stand", "src_biddoc_src", "src_supplier_invite"), service.components);

        // Without a src_purlist row at status "C", turning issplitdoc on adds no tender documents;
        // once that row exists it does, and turning it off removes them again.
        change(service, context, "issplitdoc", true);
        assertFalse(service.components.contains("src_biddoc_tnd"));
        save(row("src_purlist", "id", project.getPkValue(), "billstatus", "C"));
        change(service, context, "issplitdoc", true);
        assertTrue(service.components.contains("src_biddoc_tnd"));
        change(service, context, "issplitdoc", false);
        assertFalse(service.components.contains("src_biddoc_tnd"));

        // Changing the template flags src_purlist_stand with isTemplateChanged "1".
        change(service, context, "template", template);
        assertEquals("1", service.getCompParams("src_purlist_stand").get("isTemplateChanged"));
    }

    @Test
    public void savingTheProjectSetsItsNodeNumberAndListTemplateThenRefreshesTheList() {
        DynamicObject project = project();
        FormView view = new FormView(project);
        SrcProjectCompTplServiceImpl service = new SrcProjectCompTplServiceImpl();
        PdsCompTplContext context = context(view, service);

        before(service, context, "save");

        DynamicObjectCollection tplRows = project.getDynamicObjectCollection("tplentry");
        // The save before-hook appends a second tplentry row that copies the sub-flow template for
        // src_purlist_stand.
        assertEquals(2, tplRows.size());
        assertEquals("src_purlist_stand", tplRows.get(1).getString("tmp_bizobject"));
        assertEquals(project.getDynamicObjectCollection("entrymainflow").get(0).getDynamicObjectCollection(
                "entrysubflow").get(0).getLong("subcomptemplate.id"), tplRows.get(1).getLong("tmp_template.id"));
        // currentnode takes the main flow's biznode number "project", and billno starts with the
        // entity key.
        assertEquals("project", project.getString("currentnode.number"));
        assertTrue(project.getString("billno").startsWith("src_project-"));

        // the audited list's rows get their packages when the project is saved
        DynamicObject purlist = row("src_purlist", "id", project.getPkValue(), "billstatus", "C", "template", template);
        purlist.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_purlist_stand");
        purlist.getDynamicObjectCollection("tplentry").get(0).set("tmp_template", template);
        save(purlist);
        DynamicObject comp = save(row("src_purlist_stand", "parentid", project.getPkValue(), "pentitykey",
                "src_purlist", "entitykey", "src_purlist_stand"));
        save(row("src_purlistf7", "billid", comp.getPkValue(), "packagename", "Lot 1", "entrystatus", "A"));
        // After a save, the list rows' packagename values are expected in src_packagef7 for the
        // project, with refresh as the view's last operation.
        context.setAfterDoOperationEventArgs(new AfterDoOperationEventArgs(new FormOperate("save"), "save",
                new OperationResult()));
        service.afterDoOperation(context);

        assertTrue(QueryServiceHelper.exists("src_packagef7", new QFilter("project", "=", project.getPkValue())
                .and("packagename", "=", "Lot 1").toArray()));
        assertEquals("refresh", view.invokedOperations.get(view.invokedOperations.size() - 1));
    }

    @Test
    public void theTemplateVariantClearsItsChangeFlagsAfterASuccessfulSave() {
        SrcProjectCompTplTempServiceImpl service = new SrcProjectCompTplTempServiceImpl();
        PdsCompTplContext context = context(new FormView(project()), service);
        change(service, context, "template", template);

        // After the save, src_vie_rule has no flag while src_purlist_stand still reads "1".
        assertTrue(service.doOperation("save"));

        assertNull(service.getCompParams("src_vie_rule").get("isTemplateChanged"));
        assertEquals("1", service.getCompParams("src_purlist_stand").get("isTemplateChanged"));
    }

    @Test
    public void pagesSaveBeforeTheOperationsThatNeedIt() {
        // Each case gives a service, its bill entity key and the operation that must be preceded
        // by a save.
        Object[][] cases = {
            {new SrcPreProjectCompTplServiceImpl(), "src_preproject", "submit"},
            {new SrcPreDecisionCompTplServiceImpl(), "src_predecision", "calculate"},
            {new SrcAptitudeAuditCompTplServiceImpl(), "src_aptitudeaudit", "pushaptitude"},
            {new SrcAptitudeAudit2CompTplServiceImpl(), "src_aptitudeaudit2", "allopen"},
        };
        for (Object[] one : cases) {
            DynamicObject bill = save(row((String) one[1], "billstatus", "A"));
            FormView view = new FormView(bill);
            PdsCompTplServiceImpl service = (PdsCompTplServiceImpl) one[0];
            PdsCompTplContext context = context(view, service);

            before(service, context, (String) one[2]);

            // The entity key serves as the assertion message; exactly one save must be invoked and
            // the operation must not be cancelled.
            assertEquals(one[1].toString(), Arrays.asList("save"), view.invokedOperations);
            assertFalse(context.getBeforeDoOperationEventArgs().isCancel());
        }
    }

    @Test
    public void pagesShowTheirComponentsByTheBillsState() {
        DynamicObject tpl = template("src_tenderinfo", "src_purlist_tieredprice", "src_decision_result",
                "src_scorerdetail", "src_enroll_supplier", "src_aptitudedetail", "src_bidassess_doc");
        // With openstatus "4", tieredtype "3" and isdecisionresult false, only src_decision_result
        // is left out.
        DynamicObject decision = save(row("src_predecision", "openstatus", "4", "tieredtype", "3",
                "isdecisionresult", false));
        SrcPreDecisionCompTplServiceImpl preDecision = new SrcPreDecisionCompTplServiceImpl();
        context(new FormView(decision), preDecision);
        preDecision.loadComponents(tpl);
        assertEquals(Arrays.asList("src_tenderinfo", "src_purlist_tieredprice", "src_scorerdetail",
                "src_enroll_supplier", "src_aptitudedetail", "src_bidassess_doc"), preDecision.components);

        // A bid assessment at openstatus "1" whose project F7 has scoretype "2" hides tender info
        // and scorer detail, and skips the save of its document component.
        DynamicObject assess = save(row("src_bidassess", "openstatus", "1", "projectf7",
                save(row("src_projectf7", "scoretype", "2"))));
        SrcBidAssesCompTplServiceImpl bidAssess = new SrcBidAssesCompTplServiceImpl();
        context(new FormView(assess), bidAssess);
        bidAssess.loadComponents(tpl);
        assertFalse(bidAssess.components.contains("src_tenderinfo"));
        assertFalse(bidAssess.components.contains("src_scorerdetail"));
        assertFalse(bidAssess.isDoCompOperation("save", "src_bidassess_doc", false));

        DynamicObject audit = save(row("src_aptitudeaudit", "tendertype", "1", "openstatus", "4", "template", tpl));
        SrcAptitudeAuditCompTplServiceImpl aptitude = new SrcAptitudeAuditCompTplServiceImpl();
        PdsCompTplContext context = context(new FormView(audit), aptitude);
        // The pre-added src_tenderinfo_old must be gone after the suppliertype change, with
        // src_enroll_supplier dropped and src_decision_result shown.
        aptitude.addComponent("src_tenderinfo_old");
        save(row("src_aptituderesultf7", "billid", audit.getPkValue()));
        change(aptitude, context, "suppliertype", "2");
        assertEquals(Arrays.asList("src_tenderinfo", "src_purlist_tieredprice", "src_decision_result",
                "src_scorerdetail", "src_aptitudedetail", "src_bidassess_doc"), aptitude.components);
    }

    @Test
    public void theOfflineDecisionReadsItsListComponentsOfEitherDecisionBill() {
        // The list component below is stored with pentitykey src_decision rather than
        // src_predecision, yet the filter must still find it.
        DynamicObject decision = save(row("src_predecision", "sourceclass", save(row("pds_sourceclass", "number",
                "C011402"))));
        save(row("src_purlist_stand", "parentid", decision.getPkValue(), "pentitykey", "src_decision", "entitykey",
                "src_purlist_stand"));
        SrcPreDecisionCompTplServiceImpl service = new SrcPreDecisionCompTplServiceImpl();
        context(new FormView(decision), service);

        QFilter filter = service.getCompQfilter(decision.getPkValue(), "src_predecision", "src_purlist_stand");

        assertEquals(1, BusinessDataServiceHelper.load("src_purlist_stand", "id", filter.toArray()).length);
        // No src_quotebillquery rows exist, so that filter matches none.
        assertEquals(0, BusinessDataServiceHelper.load("src_purlist_stand", "id", service.getCompQfilter(
                decision.getPkValue(), "src_predecision", "src_quotebillquery").toArray()).length);
    }
}
