/*
 * Pushes apply and demand rows into sourcing projects, then checks the result in the store and on
 * a test FormView. The setup stores a direct-purchase flow, a supplier and two convert rules.
 * Helpers build an apply with its src_detail row, a list view whose selected rows are entry ids,
 * and after-operation events. List tests call afterDoOperation for pushproject, which posts a
 * count message, and then confirmCallBack with Yes. The tips helpers put the new projects' numbers
 * into the operation result, and the last test runs the verify plug-in directly.
 */
package kd.scm.src.common.pushproject;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.pushproject.PushData.fieldMapper;
import static kd.scm.src.common.pushproject.PushData.flow;
import static kd.scm.src.common.pushproject.PushData.load;
import static kd.scm.src.common.pushproject.PushData.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** Apply and demand rows pushed into projects by hand, from the list and on audit. */
public class PushProjectTest {

    /**
     * Set as srctype2 on most apply and demand rows; the convert rules map it to the project's
     * srctype.
     */
    private DynamicObject flow;

    private DynamicObject supplier;

    @Before
    public void storeFlowAndRules() {
        DataStore.reset();
        flow = flow(SourceTypeEnums.DIRECT_PUR);
        supplier = save(row("bd_supplier", "name", "Supplier 1"));
        // Pairs of source field and target field: the apply's name reaches the project's bidname
        // and its flow reaches srctype, while the detail's material and qty reach the project's
        // entry rows.
        rule("src_detail", "src_project", "billid.srctype2", "srctype", "billid.billname", "bidname",
                "material", "entryentity.material", "qty", "entryentity.qty");
        // Demand rows map their source's srctype2, their scene and their material.
        rule("src_demandf7two", "src_project", "source.srctype2", "srctype", "scene", "scene",
                "material", "entryentity.material");
    }

    /** An apply of one row, with its detail row (src_detail). */
    private DynamicObject apply(String billStatus, String isProject, DynamicObject applyFlow) {
        DynamicObject apply = row("src_apply", "billname", "Pumps", "billstatus", billStatus, "isproject", isProject,
                "srctype2", applyFlow, "sourcetype2", flow.get("sourcetype"));
        apply.getDynamicObjectCollection("entryentity").addNew().set("qty", 5L);
        apply.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", supplier);
        save(apply);
        // The src_detail row takes the id of the apply's entry, so a row selected by entry id, or
        // named in a verify context, finds its detail. billid points back to the apply, whose name
        // and flow the rule reads through billid.
        save(row("src_detail", "id", entryId(apply), "billid", apply, "material", "M-1", "qty", 5L));
        return apply;
    }

    private static Object entryId(DynamicObject bill) {
        // Valid only after the bill is saved, once the entry has its key.
        return bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();
    }

    /** A list page of the entity with the entry rows selected, and its plug-in. */
    private static FormView listView(String entity, AbstractListPlugin plugin, Object billId, Object... entryIds) {
        // One selected row per entry id, all under the same bill id and the entryentity key; the
        // plug-in is bound to the view so its callbacks read this list and post messages to this
        // view.
        FormView view = new FormView(BusinessDataServiceHelper.newDynamicObject(entity));
        BillList list = new BillList("billlistap", entity);
        for (Object entryId : entryIds) {
            ListSelectedRow selected = new ListSelectedRow(billId);
            selected.setEntryPrimaryKeyValue(entryId);
            selected.setEntryEntityKey("entryentity");
            list.getSelectedRows().add(selected);
        }
        view.putControl(list);
        plugin.setView(view);
        return view;
    }

    private static AfterDoOperationEventArgs operation(String opKey, Object... successIds) {
        OperationResult result = new OperationResult();
        // The list tests pass no success ids; the audit tips cases pass the bill's id.
        result.getSuccessPkIds().addAll(Arrays.asList(successIds));
        return new AfterDoOperationEventArgs(new FormOperate(opKey), opKey, result);
    }

    @Test
    public void applyRowPushedFromTheListBecomesAProjectWithItsPurchaseList() {
        DynamicObject apply = apply("C", "1", flow);
        SrcApplyManualPushProject plugin = new SrcApplyManualPushProject();
        FormView view = listView("src_apply", plugin, apply.getPkValue(), entryId(apply));

        plugin.afterDoOperation(operation("pushproject"));
        // The first message counts the selected rows and those that may be pushed, 1 of 1 here.
        assertTrue(view.messages.get(0).startsWith("您选中1条记录，其中1条符合下推条件"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "pushproject", MessageBoxResult.Yes));

        DynamicObject project = load("src_project", "srcapply", apply.getPkValue())[0];
        assertEquals("Pumps", project.getString("bidname"));
        assertEquals(flow.getPkValue(), project.getLong("srctype.id"));
        // the flow's source type, a direct purchase, opens the project at once
        assertEquals(BidOpenStatusEnums.OPEN.getValue(), project.getString("openstatus"));
        // The project's standard purchase list row takes the material from the detail and the
        // supplier's name from the apply's supplier entry.
        DynamicObject row = load("src_purlist_stand", "parentid", project.getPkValue())[0]
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("M-1", row.getString("material"));
        assertEquals("C", row.getString("entrystatus"));
        assertEquals("Supplier 1", row.getString("suppliername"));
        // A single project opens its bill form, and the list is refreshed.
        assertEquals(project.getPkValue(), ((BillShowParameter) view.shownForms.get(0)).getPkId());
        assertEquals(Collections.singletonList("refresh"), view.invokedOperations);

        AfterDoOperationEventArgs push = operation("pushproject", apply.getPkValue());
        // The tips after audit name the project found for the apply in the operation result's
        // message.
        SrcPushProjectUtils.showTipsAfterApplyAudit(new FormView(apply), push);
        assertEquals("已自动下推项目启动，寻源项目编号：" + project.getString("billno"),
                push.getOperationResult().getMessage());
    }

    @Test
    public void demandRowsOfTwoScenesPushedFromTheListBecomeTwoProjects() {
        DynamicObject demand = row("src_demand", "billstatus", "C", "isproject", "2", "srctype2", flow,
                "sumamount", new BigDecimal("250"));
        demand.getDynamicObjectCollection("entryentity").addNew();
        demand.getDynamicObjectCollection("entryentity").addNew();
        save(demand);
        for (DynamicObject entry : demand.getDynamicObjectCollection("entryentity")) {
            // Each entry's demand row gets a new scene of its own, so the two rows fall in two
            // scenes and two projects are expected.
            save(row("src_demandf7two", "id", entry.getPkValue(), "source", demand, "material", "M",
                    "scene", save(row("src_demandscene"))));
        }
        SrcDemandManualPushProject plugin = new SrcDemandManualPushProject();
        FormView view = listView("src_demand", plugin, demand.getPkValue(),
                demand.getDynamicObjectCollection("entryentity").stream().map(DynamicObject::getPkValue).toArray());

        plugin.afterDoOperation(operation("pushproject"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "pushproject", MessageBoxResult.Yes));

        DynamicObject[] projects = load("src_project", "source", demand.getPkValue());
        assertEquals(2, projects.length);
        // The demand's sumamount of 250 is carried over as sourceamount.
        assertEquals(new BigDecimal("250"), projects[0].getBigDecimal("sourceamount"));
        // each project's number is in the message
        assertEquals("下推项目启动成功。\n寻源项目编号：" + projects[0].getString("billno") + "。寻源项目编号："
                + projects[1].getString("billno") + "。", view.messages.get(1));
        // With two projects a src_project list is shown, whereas the single-apply case opened the
        // bill.
        assertEquals("src_project", ((ListShowParameter) view.shownForms.get(0)).getBillFormId());

        AfterDoOperationEventArgs audit = operation("audit", demand.getPkValue());
        SrcPushProjectUtils.showTipsAfterDemandAudit(new FormView(demand), audit);
        assertEquals("已自动下推项目启动，寻源项目编号：" + projects[0].getString("billno") + ","
                + projects[1].getString("billno"), audit.getOperationResult().getMessage());
    }

    /** Demands pushed together: each project's purchase list takes the mapped fields of its own demand. */
    @Test
    public void demandsPushedTogetherFillEachProjectFromItsOwnDemand() {
        fieldMapper("src_demand", "src_purlist_stand", "billno", "remark");
        DynamicObject[] demands = new DynamicObject[2];
        Object[] entryIds = new Object[2];
        for (int i = 0; i < 2; i++) {
            demands[i] = row("src_demand", "billno", "D-" + i, "billstatus", "C", "isproject", "2", "srctype2", flow);
            demands[i].getDynamicObjectCollection("entryentity").addNew();
            entryIds[i] = entryId(save(demands[i]));
            save(row("src_demandf7two", "id", entryIds[i], "source", demands[i], "material", "M", "scene",
                    save(row("src_demandscene"))));
        }
        SrcDemandManualPushProject plugin = new SrcDemandManualPushProject();
        // Both selected rows carry the first demand's id as bill id, yet each project must get the
        // billno of the demand its entry came from, mapped to remark by the field map.
        FormView view = listView("src_demand", plugin, demands[0].getPkValue(), entryIds);

        plugin.afterDoOperation(operation("pushproject"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "pushproject", MessageBoxResult.Yes));

        for (DynamicObject demand : demands) {
            Object projectId = load("src_project", "source", demand.getPkValue())[0].getPkValue();
            assertEquals(demand.getString("billno"),
                    load("src_purlist_stand", "parentid", projectId)[0].getString("remark"));
        }
    }

    @Test
    public void auditedApplyPushesItselfIntoAProjectAndTheTipsNameIt() {
        DynamicObject apply = apply("C", "2", flow);
        // The view wraps the apply as loaded from the store.
        FormView view = new FormView(BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "src_apply"));

        // Pushed without a list or a confirmation: the view's own bill is pushed, and the tips
        // then name the project and open its bill.
        SrcPushProjectUtils.applyManualPushProject(view);
        AfterDoOperationEventArgs audit = operation("audit", apply.getPkValue());
        SrcPushProjectUtils.showTipsAfterApplyAudit(view, audit);

        DynamicObject project = load("src_project", "srcapply", apply.getPkValue())[0];
        assertEquals(project.getPkValue(), ((BillShowParameter) view.shownForms.get(0)).getPkId());
        assertEquals("已自动下推项目启动，寻源项目编号：" + project.getString("billno"),
                audit.getOperationResult().getMessage());
    }

    @Test
    public void onlyAuditedUnpushedRowsWithAFlowThatAskForAProjectArePushed() {
        DynamicObject byHand = apply("C", "1", flow);
        DynamicObject onAudit = apply("C", "2", flow);
        DynamicObject pushed = apply("C", "1", flow);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entryId(pushed), "src_detail");
        detail.set("project", save(row("src_project")));
        save(detail);
        // Refused in turn: billstatus B, isproject "0", no flow, and an apply whose detail already
        // has a project.
        Object[] refused = {entryId(apply("B", "1", flow)), entryId(apply("C", "0", flow)),
                entryId(apply("C", "1", null)), entryId(pushed)};

        ExtPluginContext context = new ExtPluginContext();
        // With handleOk false and only refused ids, the verify reports failure.
        context.setHandleOk(false);
        context.setHandleIds(new HashSet<>(Arrays.asList(refused)));
        new SrcApplyPushProjectVerify().process(context);
        assertFalse(context.isVerifyOk());

        context.getHandleIds().addAll(Arrays.asList(entryId(byHand), entryId(onAudit)));
        new SrcApplyPushProjectVerify().process(context);
        // Run again with the two valid ids added, the verify drops the four refused ones from the
        // handle ids and counts all six in its message.
        assertEquals(new HashSet<>(Arrays.asList(entryId(byHand), entryId(onAudit))), context.getHandleIds());
        assertTrue(context.getVerifyMessage().startsWith("您选中6条记录，其中2条符合下推条件"));

        // on audit only the rows whose apply asks for a push on audit
        context.setHandleOk(true);
        new SrcApplyPushProjectVerify().process(context);
        // The apply pushed by hand (isproject "1") is dropped as well, leaving the one with "2".
        assertEquals(Collections.singleton(entryId(onAudit)), context.getHandleIds());
    }
}
