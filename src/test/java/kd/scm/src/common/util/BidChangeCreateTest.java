/*
 * Exercises SrcBidChangeUtil against the in-memory store: creating a change bill from the SYS042
 * template with head and component values supplied per entity, and resolving which object a change
 * bill points at. storeProject saves a project whose main flow has a PROJECT node. The first test
 * feeds that project into an ExtPluginContext, creates the bill, reloads it and reads its plugin
 * lists and component. The second test switches changesource on a form model and reads the key and
 * object reported for each value.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.change.SrcBidProjectEndUpdateProjectId;
import kd.scm.src.common.change.SrcBidProjectEndValidateResource;
import kd.scm.src.common.change.SrcProjectEndProjectCreator;

/** Creating a change bill from its template, and the source of a change bill. */
public class BidChangeCreateTest {

    /**
     * Saved fresh before each test; its id and object feed the plugin context.
     */
    private DynamicObject project;

    @Before
    public void storeProject() {
        DataStore.reset();
        project = row("src_project", "billno", "P-1");
        // The main flow entry carries the PROJECT business node with flow status C before the
        // change bill is created.
        project.getDynamicObjectCollection("entrymainflow").addNew().set("biznode", PdsBizNodeEnums.PROJECT.getId());
        project.getDynamicObjectCollection("entrymainflow").get(0).set("flowbizstatus", "C");
        save(project);
    }

    @Test
    public void aChangeBillIsMadeWithItsEntriesInOrderAndItsComponent() {
        long templateId = PdsCommonUtils.getBasedataIdByNumber("pds_tplconfig", "SYS042");
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(project.getLong("id"));
        context.setProjectObj(project);
        // The loaded template is the source object the change bill is built from.
        context.setSourceObj(BusinessDataServiceHelper.loadSingle(templateId, "pds_tplconfig"));
        Map<String, Object> head = new HashMap<>();
        head.put("project", project.getPkValue());
        head.put("template", templateId);
        head.put("remark", "ended by hand");
        // ParamMap2 is keyed by entity: the src_bidchange values fill the bill head and the
        // src_projectend values fill that component, as the remark assertions on both show.
        context.getParamMap2().put("src_bidchange", head);
        context.getParamMap2().put("src_projectend", Collections.singletonMap("remark", "no bidders"));

        DynamicObject bill = SrcBidChangeUtil.createBidChangeBill(context);

        // Reloading from the store checks what was persisted rather than the in-memory bill.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_bidchange");
        assertEquals("A", saved.getString("billstatus"));
        assertEquals("ended by hand", saved.getString("remark"));
        assertEquals("src_projectend", saved.getDynamicObjectCollection("tplentry").get(0).getString("tmp_bizobject"));
        assertEquals(Arrays.asList(SrcBidProjectEndValidateResource.class.getName()),
                SrcBidChangeUtil.getValidatePlugin(saved));
        List<String> handlers = SrcBidChangeUtil.getHandlePlugin(saved);
        // Eight handlers are expected in order, the last two being the project creator and the
        // project-id updater.
        assertEquals(8, handlers.size());
        assertEquals(Arrays.asList(SrcProjectEndProjectCreator.class.getName(),
                SrcBidProjectEndUpdateProjectId.class.getName()), handlers.subList(6, 8));
        DynamicObject comp = TemplateUtil.getCompData(saved, "src_projectend");
        // issource is set to 1 on the component alongside the remark passed in.
        assertEquals("1", comp.getString("issource"));
        assertEquals("no bidders", comp.getString("remark"));
    }

    @Test
    public void theSourceOfAChangeIsItsApplyDemandOrProject() {
        DynamicObject apply = save(row("src_apply"));
        // The change bill references both a project and an apply record, so only changesource
        // decides which one is reported.
        FormView view = new FormView(row("src_bidchange", "project", project, "apply", apply));

        // With changesource unset the key is project.
        assertEquals("project", SrcBidChangeUtil.getBidChangeObjectKey(view.getModel()));
        assertEquals(project.getPkValue(), SrcBidChangeUtil.getBidChangeObject(view.getModel()).getPkValue());
        view.getModel().setValue("changesource", "1");
        assertEquals("apply", SrcBidChangeUtil.getBidChangeObjectKey(view.getModel()));
        assertEquals(apply.getPkValue(), SrcBidChangeUtil.getBidChangeObject(view.getModel()).getPkValue());
        view.getModel().setValue("changesource", "2");
        // Source 2 maps to demand; no demand field is set on the row, so the object is null.
        assertEquals("demand", SrcBidChangeUtil.getBidChangeObjectKey(view.getModel()));
        assertNull(SrcBidChangeUtil.getBidChangeObject(view.getModel()));
    }
}
