/*
 * Checks SrcProjectUtil.copyProject and the SrcCopyCompBeginCopyData ext plug-in on an in-memory
 * store. Before each test, a net-purchase source type and a template listing COMP_KEYS are stored,
 * together with a flow config whose node uses that template. project() then stores a project on
 * that flow and one component bill per filled key, linked by parentid and pentitykey. Tests
 * compare the copy's head, template entries, component rows and attachments with the source, and
 * check which fields and rows the copy resets or drops.
 */
package kd.scm.src.common.copycompdata;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.comm.SrcCopyCompBeginCopyData;
import kd.scm.src.common.util.SrcProjectUtil;

/** Copying a project: its packages, components, head and template entries, and its attachments. */
public class ProjectCopyTest {

    /** The components of the template; the project holds no data of src_project_reference. */
    private static final String[] COMP_KEYS = {"src_projectpackage", "src_purlist_stand", "src_supplier_invite",
        "src_project_reference", "src_biddoc_tnd"};

    /**
     * The flow config the projects take as srctype; its node holds the template whose component
     * entries list COMP_KEYS.
     */
    private DynamicObject flow;

    @Before
    public void storeFlow() {
        DataStore.reset();
        // Stored under the net-purchase enum's id and value, so a project's sourcetype points at
        // this row.
        DynamicObject type = save(row("pds_extdata", "id", SourceTypeEnums.NET_PUR.getId(), "number",
                SourceTypeEnums.NET_PUR.getValue()));
        DynamicObject template = row("pds_tplconfig");
        for (String compKey : COMP_KEYS) {
            template.getDynamicObjectCollection("compentry").addNew().set("bizobject", compKey);
        }
        save(template);
        flow = row("pds_flowconfig", "sourcetype", type, "managetype", "1", "enable", "1");
        flow.getDynamicObjectCollection("entrynode").addNew().set("template", template);
        save(flow);
    }

    /** A project with a package, two purchase-list rows (one ended), invited suppliers and split documents. */
    private DynamicObject project(boolean isSplitDoc) {
        // Sets head fields whose handling the copy is checked on: a name and remark kept, a bill
        // number replaced, and issplitdoc deciding whether tender documents are copied.
        DynamicObject project = row("src_project", "srctype", flow, "sourcetype", flow.get("sourcetype"),
                "bidname", "Pumps", "billno", "P-1", "version", 1L, "managetype", "1", "tendertype", "1",
                "issplitdoc", isSplitDoc, "billstatus", "C", "remark", "by sea");
        // One tplentry per component key; the copy is expected to keep all five.
        for (String compKey : COMP_KEYS) {
            project.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", compKey);
        }
        save(project);
        DynamicObject pkg = comp(project, "src_projectpackage", "packagename", "Lot 1");
        // The package's entry row id becomes the purchase-list row's package, so the copy can be
        // checked to repoint it.
        Object packageId = pkg.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        DynamicObject purlist = comp(project, "src_purlist_stand", "material", "Pump", "qty", BigDecimal.TEN,
                "package", packageId, "project", project.getPkValue(), "price2", BigDecimal.ONE, "entrystatus", "C");
        // A second row on the same component, saved first so that it has the primary key the ended
        // src_purlistf7 row reuses.
        DynamicObject ended = purlist.getDynamicObjectCollection("entryentity").addNew();
        ended.set("material", "Valve");
        save(purlist);
        // Marks that row ended with status E under the same id; the copy is expected to leave it
        // out, keeping one purchase-list row.
        save(row("src_purlistf7", "id", ended.getPkValue(), "project", project.getPkValue(), "entrystatus", "E"));
        // isconfirm is a supplier reply field that the copy resets to false.
        comp(project, "src_supplier_invite", "supplier", 7L, "isconfirm", true);
        // The copy is expected to drop bidattach, and to copy this component at all only when
        // issplitdoc is true.
        comp(project, "src_biddoc_tnd", "doctype", "tech", "bidattach", "a.pdf");
        return project;
    }

    /** The component of the bill with one entry row of the values. */
    private static DynamicObject comp(DynamicObject bill, String compKey, Object... values) {
        // The component is tied to its bill by parentid and pentitykey; note holds the key so the
        // copy can be checked to carry the component's head fields.
        DynamicObject comp = row(compKey, "parentid", bill.getPkValue(), "pentitykey", "src_project", "entitykey",
                compKey, "note", compKey);
        DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
        // The values are read two at a time, as a field name followed by its value.
        for (int i = 0; i < values.length; i += 2) {
            entry.set((String) values[i], values[i + 1]);
        }
        return save(comp);
    }

    private static DynamicObjectCollection rows(DynamicObject bill, String compKey) {
        // Reads the component through TemplateUtil from the given bill, so passing the copy
        // returns the copy's rows.
        return TemplateUtil.getCompData(bill, compKey).getDynamicObjectCollection("entryentity");
    }

    @Test
    public void aProjectIsCopiedWithItsComponentsHeadAndAttachments() {
        DynamicObject source = project(true);
        // One attachment on the project's attachmentpanel, which the copy is expected to carry
        // over by name.
        AttachmentServiceHelper.upload("src_project", source.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "spec.pdf")));

        DynamicObject copy = SrcProjectUtil.copyProject(source.getLong("id")).getProjectObj();

        DynamicObject target = BusinessDataServiceHelper.loadSingle(copy.getPkValue(), "src_project");
        assertNotEquals(source.getPkValue(), target.getPkValue());
        assertEquals("Pumps", target.getString("bidname"));
        assertEquals("by sea", target.getString("remark"));
        // The copy gets a new bill number while the name and remark are kept.
        assertNotEquals("P-1", target.getString("billno"));
        assertEquals(COMP_KEYS.length, target.getDynamicObjectCollection("tplentry").size());
        DynamicObject targetPackage = rows(target, "src_projectpackage").get(0);
        assertEquals("Lot 1", targetPackage.getString("packagename"));
        assertEquals("src_projectpackage", TemplateUtil.getCompData(target, "src_projectpackage").getString("note"));
        DynamicObjectCollection purlistRows = rows(target, "src_purlist_stand");
        assertEquals(1, purlistRows.size());
        assertEquals("Pump", purlistRows.get(0).getString("material"));
        assertEquals(1, rows(target, "src_supplier_invite").size());
        assertEquals(1, rows(target, "src_biddoc_tnd").size());
        assertEquals("spec.pdf", AttachmentServiceHelper.getAttachments("src_project", target.getPkValue(),
                "attachmentpanel").get(0).get("name"));
    }

    @Test
    public void copiedRowsPointAtTheCopiedPackageAndProjectAndLeaveOutExcludedFields() {
        DynamicObject source = project(true);
        DynamicObject sourceRow = rows(source, "src_purlist_stand").get(0);

        DynamicObject target = SrcProjectUtil.copyProject(source.getLong("id")).getProjectObj();

        DynamicObject targetRow = rows(target, "src_purlist_stand").get(0);
        assertNotEquals(sourceRow.getPkValue(), targetRow.getPkValue());
        // The copied row must point at the copied package row and the copied project, not at the
        // source ids.
        assertEquals(rows(target, "src_projectpackage").get(0).getPkValue(), targetRow.getLong("package.id"));
        assertEquals(target.getPkValue(), targetRow.getLong("project.id"));
        // price2 resets to zero and entrystatus returns to A, while qty 10 is kept.
        assertEquals(BigDecimal.ZERO, targetRow.getBigDecimal("price2"));
        assertEquals("A", targetRow.getString("entrystatus"));
        assertEquals(BigDecimal.TEN, targetRow.getBigDecimal("qty"));
        // the invitation's reply fields and the documents' attachments are not copied
        assertFalse(rows(target, "src_supplier_invite").get(0).getBoolean("isconfirm"));
        assertEquals("", rows(target, "src_biddoc_tnd").get(0).getString("bidattach"));
    }

    @Test
    public void theTenderDocumentsAreCopiedOnlyForSplitDocuments() {
        // The two sources differ only in issplitdoc; without split documents the copy has no
        // src_biddoc_tnd component at all.
        DynamicObject whole = SrcProjectUtil.copyProject(project(false).getLong("id")).getProjectObj();
        DynamicObject split = SrcProjectUtil.copyProject(project(true).getLong("id")).getProjectObj();

        assertNull(TemplateUtil.getCompData(whole, "src_biddoc_tnd"));
        assertNotNull(TemplateUtil.getCompData(split, "src_biddoc_tnd"));
    }

    @Test
    public void aChosenProjectsComponentsAreCopiedIntoTheOpenBill() {
        DynamicObject source = project(true);
        DynamicObject bill = save(row("src_project", "srctype", flow, "bidname", "New pumps"));
        FormView billView = new FormView(bill);
        // The dialog's data names the source project, and its parent view holds the open bill that
        // the plug-in fills.
        FormView dialog = new FormView(row("src_copycompdata", "project", source), new FormShowParameter());
        dialog.setParentView(billView);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(dialog);

        // Runs the plug-in that is looked up by its simple class name.
        ExtPluginFactory.executeExtplugin(SrcCopyCompBeginCopyData.class.getSimpleName(), context, true);

        assertEquals("Lot 1", rows(bill, "src_projectpackage").get(0).getString("packagename"));
        assertEquals(1, rows(bill, "src_purlist_stand").size());
        // The stored bill keeps its own name, because only components are copied into it and not
        // the source head.
        assertEquals("New pumps", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_project")
                .getString("bidname"));
    }
}
