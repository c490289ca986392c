/*
 * Checks how demand detail rows are pushed into projects. SrcBotpUtils.createProject makes one
 * project per scene, each with its purchase list, and SrcProjectBotpSupplier fills a project's
 * supplier entry. Before each test the store is reset and a flow, a supplier and two convert rules
 * are stored: one from demand detail to project and one from demand detail to purchase list.
 * demand saves a demand and its details and adds the details to a shared list, and push sends them
 * all in one call. The tests read the outcome from the context's result map and from the stored
 * projects.
 */
package kd.scm.src.common.srcbotp;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.pushproject.PushData.flow;
import static kd.scm.src.common.pushproject.PushData.load;
import static kd.scm.src.common.pushproject.PushData.rule;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** Demand rows pushed into projects by the bill push: one project a scene, with its purchase list. */
public class BotpCreateProjectTest {

    private DynamicObject flow;

    private DynamicObject supplier;

    /**
     * Every detail that demand saves, in order: push sends the whole list, and its size numbers
     * the materials M-0, M-1 and so on.
     */
    private final List<DynamicObject> details = new ArrayList<>();

    @Before
    public void storeRules() {
        DataStore.reset();
        flow = flow(SourceTypeEnums.NET_PUR);
        supplier = save(row("bd_supplier", "name", "Supplier 1", "linkman", "Ann"));
        // The rule's arguments come in pairs of source field and target field.
        rule("src_demandf7two", "src_project", "source", "source", "scene", "scene", "source.srctype2", "srctype",
                "source.sourcetype2", "sourcetype", "material", "entryentity.material");
        rule("src_demandf7two", "src_purlist_stand", "material", "entryentity.material", "qty", "entryentity.qty");
    }

    /** A demand with one detail row (src_demandf7two) in each scene given, each its scene's decision item. */
    private DynamicObject demand(DynamicObject... scenes) {
        // The demand's sumamount 300 becomes each project's sourceamount.
        DynamicObject demand = save(row("src_demand", "sceneitem", true, "srctype2", flow, "sourcetype2",
                flow.get("sourcetype"), "sumamount", 300L));
        for (DynamicObject scene : scenes) {
            DynamicObject detail = save(row("src_demandf7two", "source", demand, "scene", scene, "material",
                    "M-" + details.size(), "qty", 1L));
            // The decision item ties the scene to the detail.
            save(row("src_decisionitem", "entryid", scene.getPkValue(), "fbasedataid", detail.getPkValue()));
            details.add(detail);
        }
        return demand;
    }

    private SrcBotpContext push() {
        SrcBotpContext context = new SrcBotpContext();
        context.setSourceBill("src_demandf7two");
        context.setTargetBill("src_project");
        context.setPurlistSourceBill("src_demandf7two");
        context.setPurlistTargetBill("src_purlist_stand");
        // Grouping by scene item makes one project per scene.
        context.setBySceneItem(true);
        context.setSourceObjs(details);
        SrcBotpUtils.createProject(context);
        return context;
    }

    private static String billno(DynamicObject scene) {
        // Returns the bill number of the first project stored for the scene.
        return load("src_project", "scene", scene.getPkValue())[0].getString("billno");
    }

    @Test
    public void demandRowsBecomeOneProjectASceneWithItsPurchaseListAndSuppliers() {
        DynamicObject sceneA = row("src_demandscene", "sceneamount", 100L);
        sceneA.getDynamicObjectCollection("suppliers").addNew().set("fbasedataid", supplier);
        save(sceneA);
        DynamicObject sceneB = save(row("src_demandscene", "sceneamount", 200L));
        // Two details in scene A and one in scene B give two projects.
        demand(sceneA, sceneA, sceneB);

        SrcBotpContext context = push();

        assertEquals("true", context.getResultMap().get("succed"));
        // The message lists the projects' bill numbers in scene order, separated by commas.
        assertEquals(billno(sceneA) + "," + billno(sceneB), context.getResultMap().get("message"));
        // The sceneIds JSON maps each scene's key to its bill numbers.
        assertEquals(billno(sceneA), JSON.parseObject(context.getResultMap().get("sceneIds"))
                .getString(sceneA.getPkValue().toString()));
        DynamicObject projectA = load("src_project", "scene", sceneA.getPkValue())[0];
        assertEquals(100, projectA.getInt("sceneamount"));
        assertEquals(300, projectA.getInt("sourceamount"));
        List<DynamicObject> rows = load("src_purlist_stand", "parentid", projectA.getPkValue())[0]
                .getDynamicObjectCollection("entryentity");
        // Scene A's purchase list holds both of its details in order, each row linked back to the
        // project.
        assertEquals("M-0,M-1", rows.get(0).getString("material") + "," + rows.get(1).getString("material"));
        assertEquals(projectA.getPkValue(), rows.get(0).getLong("project_id"));

        // the project's supplier entry is filled from its scene's suppliers
        FormView projectView = new FormView(projectA);
        FormView supplierView = new FormView(row("src_project_supplier"));
        supplierView.setParentView(projectView);
        ExtPluginContext fill = new ExtPluginContext();
        fill.setView(supplierView);
        // The supplier page finds its project through the parent view.
        new SrcProjectBotpSupplier().process(fill);
        DynamicObject supplierRow = supplierView.getModel().getEntryEntity("entrysupplier").get(0);
        assertEquals("Supplier 1", supplierRow.getString("supname"));
        assertEquals("Ann", supplierRow.getString("linkman"));
    }

    @Test
    public void projectsOfOneSceneAreListedTogether() {
        DynamicObject scene = save(row("src_demandscene"));
        demand(scene);
        demand(scene);

        SrcBotpContext context = push();

        DynamicObject[] projects = load("src_project", "scene", scene.getPkValue());
        // Two demands in one scene give two projects, whose bill numbers are joined under that one
        // scene key.
        assertEquals(projects[0].getString("billno") + "," + projects[1].getString("billno"),
                JSON.parseObject(context.getResultMap().get("sceneIds")).getString(scene.getPkValue().toString()));
    }

    @Test
    public void withoutARuleNothingIsPushedAndTheResultSaysWhy() {
        // This wipes the rules stored before the test; the flow and supplier fields still hold the
        // objects, but those rows are no longer in the store.
        DataStore.reset(); // no convert rules
        demand(save(row("src_demandscene")));

        SrcBotpContext context = push();

        assertEquals("false", context.getResultMap().get("succed"));
        assertEquals("下推失败，原因见详情。", context.getResultMap().get("title"));
        // Only the part before the first semicolon is checked.
        assertEquals("没有配置BOTP转换规则，请先配置。", context.getResultMap().get("message").split(";")[0]);
    }

    @Test
    public void aSceneWithoutSuppliersLeavesTheDemandsSuppliers() {
        DynamicObject scene = save(row("src_demandscene"));
        DynamicObject demand = row("src_demand");
        demand.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", supplier);
        save(demand);
        DynamicObject project = save(row("src_project", "billstatus", "A", "source", demand, "scene", scene));
        // The purchase list row ties the project to the demand through the demand's id given as
        // text; from there the demand's supplier fills the project when the scene has no
        // suppliers.
        save(row("src_purlistf7", "project", project, "sourcebillid", demand.getString("id")));
        FormView supplierView = new FormView(row("src_project_supplier"));
        supplierView.setParentView(new FormView(project));
        ExtPluginContext fill = new ExtPluginContext();
        fill.setView(supplierView);

        new SrcProjectBotpSupplier().process(fill);

        assertEquals(supplier.getPkValue(),
                supplierView.getModel().getEntryEntity("entrysupplier").get(0).getLong("supplier.id"));
    }
}
