/*
 * Builds the host-side records every change test needs and runs a change the way its operation
 * would. project saves a project whose project node is finished. bill creates a change bill for a
 * shipped template, fills its entries through SrcBidChangeUtil and reloads it. comp saves a
 * component row tied back to its bill, and run passes the bill and the component to
 * SrcDataChangeBuilder. Tests call them in that order: project, bill, comp, run.
 */
package kd.scm.src.common.change;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/** The host's part of a change: a published project, a change bill of a shipped template, its run. */
final class ChangeFixture {

    private ChangeFixture() {
    }

    /** A project whose project node is done, so the changes hung on that node apply. */
    static DynamicObject project(Object... values) {
        DynamicObject project = row("src_project", values);
        // Only one flow row is added, so get(0) is that row; status "C" marks it done.
        project.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", PdsBizNodeEnums.PROJECT.getId());
        project.getDynamicObjectCollection("entrymainflow").get(0).set("flowbizstatus", "C");
        return save(project);
    }

    static DynamicObject template(String number) {
        // Templates are found by number, so tests name shipped templates such as src_timechg or
        // SYS042 rather than building them.
        return BusinessDataServiceHelper.loadSingle(PdsCommonUtils.getBasedataIdByNumber("pds_tplconfig", number),
                "pds_tplconfig");
    }

    /** A saved change bill of the project and template, its entries filled as the change form does. */
    static DynamicObject bill(DynamicObject project, String templateNumber, Object... values) {
        return bill("src_bidchange", project, templateNumber, values);
    }

    static DynamicObject bill(String entity, DynamicObject project, String templateNumber, Object... values) {
        DynamicObject template = template(templateNumber);
        DynamicObject bill = row(entity, values);
        bill.set("project", project);
        bill.set("template", template);
        bill.set("billstatus", "B");
        // The context carries the bill, the project id and the template. The two entry fills run
        // on the unsaved bill, so their entries are stored with it on save.
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        context.setProjectId(PdsCommonUtils.getPkValue(project));
        context.setSourceObj(template);
        SrcBidChangeUtil.createBidChangeTplEntry(context);
        SrcBidChangeUtil.createBidChangeEntry(context);
        save(bill);
        // Returns the bill as reloaded from storage rather than the object just built.
        return load(bill);
    }

    /** The bill's saved component of that key. */
    static DynamicObject comp(DynamicObject bill, String compKey, Object... values) {
        DynamicObject comp = row(compKey, values);
        // Parent id, parent entity name and own entity name tie the component to this bill.
        comp.set("parentid", bill.getPkValue());
        comp.set("pentitykey", bill.getDataEntityType().getName());
        comp.set("entitykey", compKey);
        return save(comp);
    }

    /** Runs the bill's change as its operation does, the component handed in as the page's data. */
    static DataChangeResult run(DynamicObject bill, String opKey, DynamicObject comp) {
        Map<String, Object> params = new HashMap<>();
        params.put("opkey", opKey);
        // With a null component the params hold only the op key, and the test relies on components
        // saved earlier through comp.
        if (comp != null) {
            // The component is keyed by its entity name, as the page's data would be.
            params.put(comp.getDataEntityType().getName(), comp);
        }
        // Both factories get the same params map, so validation and handling see one op key and
        // one component.
        return new SrcDataChangeBuilder(new DataValidateFactory(bill, params), new DataHandleFactory(bill, params))
                .execute();
    }

    static DynamicObject load(DynamicObject row) {
        // Reloads by primary key and entity name to read the state stored after a run.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }
}
