/*
 * Checks the SrcProjectUtil helpers against rows saved into a freshly reset DataStore. Before each
 * test, a project is stored with org 1, business status D and a current node pointing at the
 * src_bidopen entity. Each test calls one helper with a FormView built on that project. It then
 * reads back what the view collected (shown forms, messages, field visibility, controls) or what
 * the helper wrote into the project row.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** The project utilities: the current node's bill, the visibility of the fields by source type, the flow, the status checks. */
public class ProjectUtilTest {

    /**
     * Rebuilt by storeProject before every test, so a change one test makes to it never reaches
     * the next.
     */
    private DynamicObject project;

    @Before
    public void storeProject() {
        // Clears every stored row, so permission rows and ids from an earlier test cannot affect
        // this one.
        DataStore.reset();
        // The node's bizobject is a bos_entityobject numbered src_bidopen, which is the form id
        // the current-node bill is shown with.
        DynamicObject node = save(row("pds_biznode", "bizobject", save(row("bos_entityobject", "number", "src_bidopen"))));
        // Status D is what isEnded reports as ended in the status-check test; a project saved with
        // status B is not ended.
        project = save(row("src_project", "org", 1L, "currentnode", node, "bizstatus", "D"));
    }

    @Test
    public void theCurrentNodesBillOpensForEditOrViewByThePermissionItemOrNotAtAll() {
        FormView view = new FormView(project);

        // With no permission row yet, this call adds one message and shows no form, which the
        // final counts of two forms and one message rely on.
        SrcProjectUtil.showCurrentNodeForm(view, project.getPkValue());
        save(row("perm_userperm", "user", 1L, "org", 1L, "entity", "src_bidopen", "permitem", "47150e89000000ac"));
        // After the first permission item is stored, the bill is shown for view and becomes entry
        // 0 of shownForms.
        SrcProjectUtil.showCurrentNodeForm(view, project.getPkValue());
        save(row("perm_userperm", "user", 1L, "org", 1L, "entity", "src_bidopen", "permitem", "4715a0df000000ac"));
        // With both items stored, the bill opens for edit as entry 1, so the order of the three
        // calls matters to the index-based assertions.
        SrcProjectUtil.showCurrentNodeForm(view, project.getPkValue());

        assertEquals(2, view.shownForms.size());
        BillShowParameter viewPage = (BillShowParameter) view.shownForms.get(0);
        assertEquals("src_bidopen", viewPage.getFormId());
        assertEquals(OperationStatus.VIEW, viewPage.getStatus());
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) view.shownForms.get(1)).getStatus());
        assertEquals(1, view.messages.size());
    }

    @Test
    public void theSupplierAndBaseInfoShowOnlyForTheirSourceTypes() {
        // Org 1 carries currency 7, which setBaseInfoVisible copies into the project for a
        // base-info source type such as NET_PUR.
        save(row("bos_org", "id", 1L, "currency", 7L));
        // The SYS001 default config gives taxtype the default value "2", which ends up in the
        // project's taxtype.
        DynamicObject defaults = row("pds_defaultconfig", "number", "SYS001");
        defaults.getDynamicObjectCollection("entryentity").addNew().set("fieldid", "taxtype");
        defaults.getDynamicObjectCollection("entryentity").get(0).set("defaultvalue", "2");
        save(defaults);
        FormView view = new FormView(project);
        // The helpers change controls by key, so every control they touch must first be registered
        // on the view.
        for (String key : new String[] {"taxtype", "decisiontype"}) {
            view.putControl(new ComboEdit(key));
        }
        view.putControl(new BasedataEdit("currency"));
        view.putControl(new BasedataEdit("supplier"));

        // CONFIRM_PRICE shows the supplier field and makes it mandatory, while NET_PUR shows
        // currency and fills currency and tax type.
        SrcProjectUtil.setSupplierVisible(type(SourceTypeEnums.CONFIRM_PRICE), view);
        SrcProjectUtil.setBaseInfoVisible(type(SourceTypeEnums.NET_PUR), view);

        assertTrue(view.visible.get("supplier"));
        assertTrue(((BasedataEdit) view.getControl("supplier")).isMustInput());
        assertTrue(view.visible.get("currency"));
        assertEquals(7L, project.getLong("currency.id"));
        assertEquals("2", project.getString("taxtype"));

        // BID hides both fields and leaves taxtype optional; the same view is reused, so these
        // assertions see the change from the earlier calls.
        SrcProjectUtil.setSupplierVisible(type(SourceTypeEnums.BID), view);
        SrcProjectUtil.setBaseInfoVisible(type(SourceTypeEnums.BID), view);

        assertFalse(view.visible.get("supplier"));
        assertFalse(view.visible.get("currency"));
        assertFalse(((ComboEdit) view.getControl("taxtype")).isMustInput());
    }

    /**
     * Wraps a source type in an unsaved pds_extdata row whose number is the enum's value.
     */
    private static DynamicObject type(SourceTypeEnums sourceType) {
        return row("pds_extdata", "number", sourceType.getValue());
    }

    @Test
    public void aFlowNotAllowedForTheNewBusinessTypeIsCleared() {
        DynamicObject bizType = save(row("bd_biztype", "number", "goods"));
        DynamicObject flow = row("pds_flowconfig");
        // The flow allows only the goods business type, through its multi-value biztype entry.
        flow.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", bizType);
        save(flow);
        project.set("srctype", flow);
        FormView view = new FormView(project);
        project.set("biztype", bizType);

        // The new type is one the flow allows, so the flow stays on the project.
        SrcProjectUtil.resetSoureFlow(view, changed(project));
        assertEquals(flow.getPkValue(), project.getLong("srctype.id"));

        // A newly saved services type is not among the flow's types, so resetSoureFlow clears
        // srctype to null.
        project.set("biztype", save(row("bd_biztype", "number", "services")));
        SrcProjectUtil.resetSoureFlow(view, changed(project));
        assertNull(project.get("srctype"));
    }

    private static PropertyChangedArgs changed(DynamicObject row) {
        // A single ChangeData for row 0, whose new value is the row's current biztype and whose
        // old value is null.
        return new PropertyChangedArgs(null, new ChangeData[] {new ChangeData(0, row, null, row.get("biztype"))});
    }

    @Test
    public void theStatusChecksReadTheStoredProject() {
        DynamicObject open = row("src_bidopen_open", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_bidopen_open");
        // The stored project has one open row with isbizopen false, so hasBizOpen is false for it;
        // for id 0 it returns true.
        open.getDynamicObjectCollection("entryentity").addNew().set("isbizopen", false);
        save(open);

        assertTrue(SrcProjectUtil.isEnded(project));
        assertFalse(SrcProjectUtil.isEnded(save(row("src_project", "bizstatus", "B"))));
        assertFalse(SrcProjectUtil.hasBizOpen(project.getPkValue()));
        assertTrue(SrcProjectUtil.hasBizOpen(0L));
        // Only a sourceclass flow numbered C011403 counts as quick purchase; the stored project
        // has no sourceclass.
        assertTrue(SrcProjectUtil.isQuickPur(row("src_project", "sourceclass", row("pds_flowconfig", "number", "C011403"))));
        assertFalse(SrcProjectUtil.isQuickPur(project));
    }

    @Test
    public void theManageTypesFollowTheTenderType() {
        // With tender type "2" on the flow, the managetype combo is left with two items.
        project.set("srctype", row("pds_flowconfig", "tendertype", "2"));
        FormView view = new FormView(project);
        view.putControl(new ComboEdit("managetype"));

        SrcProjectUtil.getManageTypeComboByTenderType(project, view);

        assertEquals(2, ((ComboEdit) view.getControl("managetype")).getComboItems().size());
    }
}
