/*
 * Runs SrcPackageUtil against a project whose flow config allows manual package creation, whose
 * managetype is 2, and which has one package and a multi-package flag on its src_projectf7 record.
 * The first test calls the visibility check, the package list, the deletion and the component
 * clean-up in sequence on one project. The second test switches managetype and checks both the
 * visibility and the project filter a package list form derives from its projectid custom
 * parameter.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** A project's packages: creating them, deleting them, clearing the components' package fields. */
public class PackageUtilTest {

    private DynamicObject project;

    private DynamicObject pkg;

    @Before
    public void storeProject() {
        DataStore.reset();
        // isManualCreatePackage on the flow config is one of the conditions for showing the create
        // button.
        DynamicObject flow = save(row("pds_flowconfig", "isManualCreatePackage", true));
        project = row("src_project", "managetype", "2", "billstatus", "A", "srctype", flow);
        project.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_purlist_stand");
        save(project);
        // The src_projectf7 record shares the project's id and starts as multi-package, so the
        // deletion can be seen clearing it.
        save(row("src_projectf7", "id", project.getPkValue(), "ismultipackage", true));
        pkg = save(row("src_packagef7", "project", project.getPkValue(), "packagename", "Lot 1"));
    }

    @Test
    public void thePackagesAreCreatedOnTheirListAndDeletedWithTheComponentsPackageFields() {
        DynamicObject comp = row("src_purlist_stand", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_purlist_stand");
        DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
        // The component row points at the package and carries its name; material is a control
        // field that must survive the clean-up.
        entry.set("package", pkg);
        entry.set("packagename", "Lot 1");
        entry.set("material", "Pump");
        save(comp);
        FormView view = new FormView(project);

        SrcPackageUtil.setCreatePackageVisible(view);
        SrcPackageUtil.createPackage(view, project);
        // Deletion removes the project's packages and clears ismultipackage; updateCompPackageData
        // then blanks the package fields in the components.
        SrcPackageUtil.deletePackageData(project);
        SrcPackageUtil.updateCompPackageData(project);

        assertTrue(view.visible.get("createpackage"));
        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        assertEquals("src_packagef7", list.getBillFormId());
        assertEquals(project.getPkValue(), list.getCustomParam("projectid"));
        assertFalse(QueryServiceHelper.exists("src_packagef7", new QFilter("project", "=", project.getPkValue()).toArray()));
        assertFalse(BusinessDataServiceHelper.loadSingle(project.getPkValue(), "src_projectf7").getBoolean("ismultipackage"));
        DynamicObject row = TemplateUtil.getCompData(project, "src_purlist_stand").getDynamicObjectCollection("entryentity").get(0);
        // The package reference becomes id 0 and the name an empty string, while unrelated fields
        // are kept.
        assertEquals(0L, row.getLong("package.id"));
        assertEquals("", row.getString("packagename"));
        assertEquals("Pump", row.getString("material"));
    }

    @Test
    public void theCreateButtonShowsOnlyForPackagesWithManualCreationAndTheListIsTheProjects() {
        // managetype 1 in place of 2 is enough to hide the button.
        project.set("managetype", "1");
        FormView byProject = new FormView(project);
        FormView list = new FormView(row("src_packagef7"));
        // The filter comes from the projectid custom parameter of the list's show parameter.
        list.getFormShowParameter().setCustomParam("projectid", project.getPkValue());

        SrcPackageUtil.setCreatePackageVisible(byProject);

        assertFalse(byProject.visible.get("createpackage"));
        assertEquals(new QFilter("project", "=", project.getLong("id")).toString(),
                SrcPackageUtil.getProjectFilter(list).toString());
        // Without that parameter no filter is returned.
        assertNull(SrcPackageUtil.getProjectFilter(new FormView(row("src_packagef7"))));
    }
}
