/*
 * Checks several small helpers against a reset DataStore holding a project numbered P-1. These
 * cover notifying and adding suppliers, package counts, user permission, a material's units, the
 * page cache, background task records and import rows. The FormView records forms it is asked to
 * show, so dialog helpers are checked by reading shownForms by index. The summary helper writes
 * its counts into the project's entryentity rows, which the tests then read.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.src.common.notice.SrcNotifySupplierHandler;

/** The small helpers: permission, suppliers' pages and counts, units, the page cache, background tasks, import rows. */
public class SmallHelpersTest {

    private DynamicObject project;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = save(row("src_project", "billno", "P-1"));
    }

    @Test
    public void theSuppliersAreNotifiedOpenedForAddingAndCountedByPackage() {
        // The test expects notifySupplier, with this enabled plugin row of status C present, to
        // show the pds_noticesupplier bill.
        save(row("pds_extplugin", "number", "src_decision_notify_SrcNotifySupplierHandler", "pluginname",
                SrcNotifySupplierHandler.class.getName(), "order", 1L, "enable", "1", "status", "C"));
        DynamicObject decision = save(row("src_decision", "project", project));
        FormView view = new FormView(decision);
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        // Lot 1 is opened with one enrolled supplier and two invited, qualified suppliers, only
        // one of which tendered. The expected counts for Lot 1 are therefore enroll 1, invite 2
        // and valid 1.
        save(row("src_bidopenpackage", "billid", project.getPkValue(), "package", pkg));
        save(row("src_enrollsupplier", "billid", project.getPkValue(), "package", pkg));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg, "istender", true,
                "isdiscard", false, "isaptitude", "1", "isinvite", true));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg, "istender", false,
                "isdiscard", false, "isaptitude", "1", "isinvite", true));
        FormView summary = new FormView(project);
        project.getDynamicObjectCollection("entryentity");

        // WIN puts letterstype "1" on the shown bill, and the decision's pk goes into srcbillid.
        SrcNoticeSupUtil.notifySupplier(view, decision, "notify", PdsLettersTypeEnum.WIN, "");
        SrcAddSupplierUtils.openAddSupplier(view, "callback");
        // The suffix _s is appended to each count field, giving package_s, isenroll_s, isinvite_s
        // and isvalid_s.
        SrcBidSummaryUtils.summaryAndDisplay(summary.getModel(), "_s", "entryentity");

        BillShowParameter notice = (BillShowParameter) view.shownForms.get(0);
        assertEquals("pds_noticesupplier", notice.getFormId());
        assertEquals("1", notice.getCustomParam("letterstype"));
        assertEquals(decision.getPkValue(), notice.getCustomParam("srcbillid"));
        FormShowParameter add = view.shownForms.get(1);
        assertEquals("src_addsupplier", add.getFormId());
        assertEquals(decision.getPkValue(), add.getCustomParam("billid"));
        DynamicObject counts = project.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(pkg.getString("id"), counts.getString("package_s"));
        assertEquals(1, counts.getInt("isenroll_s"));
        assertEquals(2, counts.getInt("isinvite_s"));
        assertEquals(1, counts.getInt("isvalid_s"));
    }

    @Test
    public void aUsersPermissionAndAMaterialsUnitsAreFound() {
        // Only user 1 holds the item, for org 3, so the same check for user 2 is false.
        save(row("perm_userperm", "user", 1L, "org", 3L, "entity", "src_project", "permitem", "4715a0df000000ac"));
        DynamicObject kg = save(row("bd_measureunits", "name", "kg"));
        DynamicObject t = save(row("bd_measureunits", "name", "t"));
        DynamicObject box = save(row("bd_measureunits", "name", "box"));
        DynamicObject material = save(row("bd_material", "baseunit", kg));
        // t converts to kg and box is an extra unit of the material, so the units found are kg, t
        // and box.
        save(row("bd_measureunitconv", "srcmuid", t, "desmuid", kg));
        save(row("bd_multimeasureunit", "materialid", material.getPkValue(), "measureunitid", box));

        assertTrue(PermissionUtils.hasSpecificPerm(1L, "src", "src_project", "4715a0df000000ac"));
        assertFalse(PermissionUtils.hasSpecificPerm(2L, "src", "src_project", "4715a0df000000ac"));
        assertEquals(new HashSet<>(Arrays.asList(kg.getPkValue(), t.getPkValue(), box.getPkValue())),
                new HashSet<>(SrcMeasureunitUtil.getUnitIdsByMaterial(material)));
    }

    @Test
    public void aComponentPageIsFoundThroughThePageCacheOfItsBill() {
        FormView bill = new FormView(project);
        FormView baseInfo = new FormView(row("src_project_base", "bidname", "Pumps"));
        FormView other = new FormView(row("src_project_base"));
        baseInfo.setParentView(bill);
        // Caches the base-info page id on the bill page. getOtherCompObjByCache then goes from
        // baseInfo to its parent and finds the src_project_base data. A view never cached returns
        // null.
        SrcAppCache.put("baseinfopageid", baseInfo.getPageId(), bill);

        assertEquals("Pumps", SrcAppCache.getOtherCompObjByCache(baseInfo, null, "src_project_base").getString("bidname"));
        assertNull(SrcAppCache.get("baseinfopageid", String.class, other));
        // The opened-page key is src_, then the parent bill's page id, then the entity and the id,
        // joined by underscores.
        assertEquals("src_" + bill.getPageId() + "_src_decision_7", SrcAppCache.getCacheOpenedPageIdKey(baseInfo,
                "src_decision", 7L));
    }

    @Test
    public void aDispatchedTaskStaysUnsuccessfulUntilItIsDone() {
        DynamicObject config = save(row("pbd_srmdatasetting", "number", "SrcProjectCalculate", "enable", "1"));

        assertEquals(config.getPkValue(), SrcTaskDataUtil.getTaskConfigObj("SrcProjectCalculate").getLong("id"));
        assertFalse(SrcTaskDataUtil.isExisitsUnSuccessTask(project.getPkValue(), "SrcProjectCalculate"));
        // Dispatching records a task that has not yet succeeded, so the check turns from false to
        // true.
        SrcTaskDataUtil.dispatchService(config, "src_project", project.getPkValue(), Collections.emptyMap());
        assertTrue(SrcTaskDataUtil.isExisitsUnSuccessTask(project.getPkValue(), "SrcProjectCalculate"));
    }

    @Test
    public void anImportedRowTakesItsMaterialsValuesAndAUnitOfTheMaterial() {
        DynamicObject group = save(row("bd_materialgroup", "name", "pumps"));
        DynamicObject kg = save(row("bd_measureunits", "name", "kg"));
        DynamicObject material = save(row("bd_material", "name", "Pump", "group", group, "modelnum", "P-9",
                "baseunit", kg));
        DynamicObject comp = row("src_purlist_stand");
        DynamicObjectCollection rows = comp.getDynamicObjectCollection("entryentity");
        // After import, the material's name, model and group are copied in, description stays, and
        // orderratio 50 is cleared to null.
        rows.addNew().set("material", material);
        rows.get(0).set("description", "kept");
        rows.get(0).set("result", "3");
        rows.get(0).set("orderratio", 50);
        FormView view = new FormView(comp);
        StringBuilder message = new StringBuilder();

        SrcExAndImportUtil.updateRowValAfterImport(view.getModel(), "entryentity", 0);

        assertEquals("Pump", rows.get(0).getString("materialnane"));
        assertEquals("P-9", rows.get(0).getString("materialmodel"));
        assertEquals("kept", rows.get(0).getString("description"));
        assertEquals(group.getPkValue(), rows.get(0).getLong("category.id"));
        assertNull(rows.get(0).get("orderratio"));
        Map<String, Object> imported = new HashMap<>();
        imported.put("material", material.getPkValue());
        imported.put("unit", kg.getPkValue());
        // kg, the material's base unit, passes; unit id 5 is not a unit of the material, so it
        // fails and writes a message.
        assertTrue(SrcExAndImportUtil.validateMaterialUnit(false, null, message, imported));
        assertFalse(SrcExAndImportUtil.validateMaterialUnit(true, material, message,
                Collections.singletonMap("unit", (Object) 5L)));
        assertTrue(message.length() > 0);
    }

    @Test
    public void aNoPackageRowWithoutItsRecordDoesNotStopTheCount() {
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        save(row("src_bidopenpackage", "billid", project.getPkValue(), "package", pkg));
        // An invited row with package 0 has no src_bidopenpackage record, yet the count still
        // yields one row for Lot 1, with one invite.
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", 0L, "isinvite", true,
                "isaptitude", "1"));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg, "isinvite", true,
                "isaptitude", "1"));
        FormView summary = new FormView(project);
        project.getDynamicObjectCollection("entryentity");

        SrcBidSummaryUtils.summaryAndDisplay(summary.getModel(), "_s", "entryentity");

        DynamicObjectCollection counts = project.getDynamicObjectCollection("entryentity");
        assertEquals(1, counts.size());
        assertEquals(pkg.getString("id"), counts.get(0).getString("package_s"));
        assertEquals(1, counts.get(0).getInt("isinvite_s"));
    }
}
