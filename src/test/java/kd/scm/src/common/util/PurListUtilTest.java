/*
 * Checks the SrcPurListUtil helpers that fill a project's purchase list and supplier components.
 * Before each test, the DataStore is reset and two rows are stored: a project with org 1 and
 * management type 1, and Acme, whose linkman is Ann. Each test then saves the rows a helper reads,
 * such as invitations, opened suppliers, source lists and component configs. It then checks the
 * helper's return value or the component rows it stored. Management type 3 is set where the
 * helpers build per-item supplier data or quick-purchase rows.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** The purchase-list utilities: invited suppliers, suppliers from the source list, quantities, materials, component rows. */
public class PurListUtilTest {

    /** Ids beyond the int range, as the host's are, so that they come back from JSON as Long. */
    private static final long PUMP = 1_500_000_000_001L;

    /**
     * Used beside PUMP in the source-list test, paired with org 2 while PUMP is paired with org 1.
     */
    private static final long VALVE = 1_500_000_000_002L;

    private DynamicObject project;

    private DynamicObject acme;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = save(row("src_project", "org", 1L, "managetype", "1"));
        // Acme's id is also beyond the int range, and its linkman Ann is expected on the
        // invited-supplier row.
        acme = save(row("bd_supplier", "id", 1_500_000_000_101L, "name", "Acme", "linkman", "Ann"));
    }

    @Test
    public void theInvitedSuppliersAreThoseInvitedAndNotAbandoned() {
        DynamicObject bolt = save(row("bd_supplier", "name", "Bolt"));
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        // Two entrysupplier rows: Acme's has isinvite set, Bolt's does not.
        DynamicObject invite = row("src_supplier_invite", "parentid", project.getPkValue(), "entitykey",
                "src_supplier_invite");
        invite.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", acme);
        invite.getDynamicObjectCollection("entrysupplier").get(0).set("isinvite", true);
        invite.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", bolt);
        save(invite);
        // Both opened-supplier rows are invited on Lot 1, but Bolt's is abandoned, so both lookups
        // below return only Acme.
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", acme, "package", pkg,
                "isinvite", true, "isabandon", false));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", bolt, "package", pkg,
                "isinvite", true, "isabandon", true));

        assertEquals(Collections.singletonList(acme.getPkValue()), SrcPurListUtil.getInviteSupplier(project.getPkValue()));
        assertEquals(Collections.singletonList(acme.getPkValue()),
                SrcPurListUtil.getInviteSupplier(project.getPkValue(), pkg.getPkValue()));
        // The supplier-and-package list keeps both rows and gives the package by its name, Lot 1.
        List<Map<String, Object>> supAndPackage = SrcPurListUtil.getInviteSupplierAndPackage(project.getPkValue());
        assertEquals(2, supAndPackage.size());
        assertEquals("Lot 1", supAndPackage.get(0).get("package"));
    }

    @Test
    public void theSourceListsSuppliersAreInvitedOrBecomeTheItemsSuppliers() {
        // Acme supplies PUMP for org 1 and VALVE for org 2, while the project belongs to org 1.
        save(row("pm_sourcelist", "material", PUMP, "supplier", acme.getPkValue(), "org", 1L));
        save(row("pm_sourcelist", "material", VALVE, "supplier", acme.getPkValue(), "org", 2L));
        // The project's purchase-list row for PUMP has purlist 77, the id the item-supplier row
        // must end up pointing to.
        DynamicObject purlistRow = save(row("src_purlistf7", "project", project.getPkValue(), "material",
                save(row("bd_material", "id", PUMP)), "purlist", 77L));
        // An empty invite component already exists for the project, and the first call fills its
        // entrysupplier.
        save(row("src_supplier_invite", "parentid", project.getPkValue(), "entitykey", "src_supplier_invite"));

        // Under management type 1 the invited suppliers are filled; under type 3 the item-supplier
        // component is filled. Together they give one invited row and one item row.
        SrcPurListUtil.createSupDataBySourceList(project);
        project.set("managetype", "3");
        SrcPurListUtil.createSupDataBySourceList(project);

        DynamicObjectCollection invited = TemplateUtil.getComponentData(project.getString("id"), "src_supplier_invite")
                .getDynamicObjectCollection("entrysupplier");
        assertEquals(1, invited.size());
        assertEquals("Ann", invited.get(0).getString("linkman"));
        assertEquals(acme.getPkValue(), invited.get(0).getLong("supplier.id"));
        DynamicObject itemRow = TemplateUtil.getComponentData(project.getString("id"), "src_itemsupplier")
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals(purlistRow.getLong("purlist"), itemRow.getLong("purlist.id"));
        assertEquals(acme.getPkValue(), itemRow.getDynamicObjectCollection("supplier").get(0).getLong("fbasedataid.id"));
    }

    @Test
    public void aZeroQuantityCountsOnlyWhereTheQuantityIsEditable() {
        // A zero-quantity row of the standard component for this project.
        save(row("src_purlistf7", "project", project.getPkValue(), "compkey", "src_purlist_stand",
                "qty", BigDecimal.ZERO));

        // At first the zero quantity does not count, because qty is not among the component's
        // editable properties.
        assertFalse(SrcPurListUtil.purlistQtyIsZero(project));
        // The test relies on a pds_compconfig row for src_purlist_stand being loadable after
        // reset; adding entryentity.qty to it makes the zero count.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "editablepros",
                new QFilter("number", "=", "src_purlist_stand").toArray());
        config.set("editablepros", "entryentity.price,entryentity.qty");
        save(config);
        assertTrue(SrcPurListUtil.purlistQtyIsZero(project));
    }

    @Test
    public void theMaterialsComeFromTheDemandOrItsCategoryAndTheBidMaterialsAreDeleted() {
        DynamicObject demand = save(row("src_demand", "number", "D-1"));
        // This row's id is the single value getBidMaterialFilter puts in its id-in filter.
        DynamicObject demandRow = save(row("src_demandf7two", "source", demand));
        DynamicObject bill = row("src_demand_comp", "source", demand);
        // The category on row 0 becomes the list's group.id filter.
        bill.getDynamicObjectCollection("entryentity").addNew().set("category", save(row("bd_materialgroup")));
        FormView view = new FormView(bill);
        ListShowParameter list = new ListShowParameter();
        // Two templates under parent 9; deleteBidMaterial for project 9 removes only the
        // src_bidpublish one.
        save(row("src_purlistcomptpl", "parentid", "9", "pentitykey", "src_bidpublish"));
        save(row("src_purlistcomptpl", "parentid", "9", "pentitykey", "src_project"));

        // Row index 0 selects whose category drives the list filter.
        SrcPurListUtil.setMaterialFilter(view.getModel(), 0, list);
        SrcPurListUtil.deleteBidMaterial(row("src_project", "id", 9L));

        assertEquals(new QFilter("id", "in", Collections.singleton(demandRow.getLong("id"))).toString(),
                SrcPurListUtil.getBidMaterialFilter(bill, null).toString());
        assertEquals(new QFilter("group.id", "=", bill.getDynamicObjectCollection("entryentity").get(0)
                .getLong("category.id")).toString(), list.getListFilterParameter().getFilter().toString());
        DynamicObjectCollection left = QueryServiceHelper.query("src_purlistcomptpl", "pentitykey", null);
        assertEquals(1, left.size());
        assertEquals("src_project", left.get(0).getString("pentitykey"));
    }

    @Test
    public void aComponentRowGetsTheSourceEntryAndTheFirstTurn() {
        // An unsaved source component, whose material is a DynamicObject; setCompData writes that
        // object's pk.
        DynamicObject source = row("src_purlist_stand");
        DynamicObject col = source.getDynamicObjectCollection("entryentity").addNew();
        col.set("material", acme);
        col.set("qty", BigDecimal.TEN);
        TableValueSetter setter = new TableValueSetter();

        // Entry key 501 becomes srcentryid and turns becomes "1". Other listed fields copy the
        // source row's values, so absent stays null. The last argument is target row 0.
        SrcPurListUtil.setCompData(setter, new AbstractMap.SimpleEntry<>("501", col),
                Arrays.asList("srcentryid", "turns", "material", "qty", "absent"), 0);

        assertEquals("501", setter.get("srcentryid", 0));
        assertEquals("1", setter.get("turns", 0));
        assertEquals(acme.getPkValue(), setter.get("material", 0));
        assertEquals(BigDecimal.TEN, setter.get("qty", 0));
        assertNull(setter.get("absent", 0));
    }

    @Test
    public void aQuickPurchaseRowWithoutItemSuppliersGetsNoSupplier() {
        // Management type 3 is saved, so quickBuildPurListData sees a quick purchase.
        project.set("managetype", "3");
        save(project);
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        // Acme is opened on Lot 1 as a bd_supplier and is not abandoned.
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "package", pkg, "supplier", acme,
                "suppliertype", "bd_supplier", "isabandon", false));
        // The purchase list shares the project's id and lists only the standard component.
        DynamicObject purlist = row("src_purlist", "id", project.getPkValue());
        purlist.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_purlist_stand");
        save(purlist);
        DynamicObject comp = row("src_purlist_stand", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_purlist_stand");
        // Two Lot 1 rows; only the first is given item suppliers below.
        comp.getDynamicObjectCollection("entryentity").addNew().set("package", pkg);
        comp.getDynamicObjectCollection("entryentity").addNew().set("package", pkg);
        save(comp);
        DynamicObject withSuppliers = comp.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject itemSup = row("src_itemsupplier", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_itemsupplier");
        DynamicObject itemRow = itemSup.getDynamicObjectCollection("entryentity").addNew();
        // Links the item-supplier row to the first component row through that row's pk.
        itemRow.set("purlist", withSuppliers.getPkValue());
        itemRow.getDynamicObjectCollection("supplier").addNew().set("fbasedataid", acme);
        save(itemSup);

        // The call returns true and leaves three rows, the third carrying Acme as supplier.
        assertTrue(SrcPurListUtil.quickBuildPurListData(project, true));

        DynamicObjectCollection rows = TemplateUtil.getComponentData(project.getString("id"), "src_purlist_stand")
                .getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        assertEquals(acme.getPkValue(), rows.get(2).getLong("supplier.id"));
    }
}
