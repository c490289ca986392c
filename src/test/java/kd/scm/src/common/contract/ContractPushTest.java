/*
 * Exercises the SrcContractUtils helpers used to push contract rows to purchase orders, on a
 * contract stored fresh before each test. The fixture has three entry rows, all from source bill
 * 70. The first is supplier A with qty 10, ordered 0 and material 0; the second is supplier A with
 * qty 5, ordered 5 and material 900; the third is supplier B with qty 8, ordered 2 and material
 * 901. Tests cover grouping rows by key, list-push validation messages, the flow node status after
 * an operation, and pushing selected grid rows through a stored conversion rule.
 */
package kd.scm.src.common.contract;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** The contract plug-ins' helpers: the purchase-order push groups and checks, and the node status. */
public class ContractPushTest {

    private DynamicObject contract;

    @Before
    public void storeContract() {
        DataStore.reset();
        DynamicObject first = save(row("bd_supplier", "name", "A"));
        DynamicObject second = save(row("bd_supplier", "name", "B"));
        // The contract is saved only after the entries are added, so its rows are stored with it.
        contract = row("src_contract", "billno", "HT-1", "biztype", "1", "taxtype", "1");
        entry(first, 10, 0, 0L);
        entry(first, 5, 5, 900L);
        entry(second, 8, 2, 901L);
        save(contract);
    }

    private void entry(DynamicObject supplier, int qty, int orderQty, long material) {
        DynamicObject row = contract.getDynamicObjectCollection("entryentity").addNew();
        row.set("supplier", supplier);
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        row.set("orderqty", new BigDecimal(orderQty));
        row.set("exrate", BigDecimal.ONE);
        row.set("sourcebillid", 70L);
        // The size is read after addNew, so the source entry ids come out as 701, 702 and 703 in
        // row order.
        row.set("sourceentryid", 700L + contract.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void rowsArePushedInOneGroupPerSupplierAndTerms() {
        DynamicObjectCollection rows = SrcContractUtils.getSourceInfo(new QFilter("id", "=", contract.getPkValue()));
        Map<String, Map<String, Object>> propertyMap = new HashMap<>();

        // Groups the rows by makeRowKey and fills propertyMap per key, mapping each source entry
        // id (as a string) to its contract entry id.
        Map<String, List<ListSelectedRow>> groups = SrcContractUtils.wrapRowsMapInfos(rows, propertyMap);

        // Both supplier-A rows share one key and the supplier-B row gets another, giving two
        // groups.
        assertEquals(2, groups.size());
        String firstKey = SrcContractUtils.makeRowKey(rows.get(0));
        assertEquals(2, groups.get(firstKey).size());
        // The group's second row is the second entry, and its selected row carries the source
        // entry id 702 rather than the contract entry id.
        assertEquals(702L, groups.get(firstKey).get(1).getEntryPrimaryKeyValue());
        assertEquals(rows.get(1).getLong("entryentity.id"), propertyMap.get(firstKey).get("702"));
        PushArgs args = new PushArgs();
        args.setTargetEntityNumber("pm_purorderbill");
        // The group's id map becomes the push arguments' data custom parameter, so it must contain
        // 702.
        PushArgs pushArgs = SrcContractUtils.getPushArgs(propertyMap.get(firstKey), args);
        assertTrue(pushArgs.getCustomParams().get("data").toString().contains("702"));
    }

    @Test
    public void listPushIsRefusedForRowsWithoutMaterialOrFullyOrdered() {
        ExtPluginContext context = new ExtPluginContext();
        // isList makes the check read the contracts and the chosen entry ids from the param map.
        context.getParamMap().put("isList", Boolean.TRUE);
        context.getParamMap().put("contractobjs", new DynamicObject[] {contract});
        List<String> entryIds = new ArrayList<>();
        for (DynamicObject row : contract.getDynamicObjectCollection("entryentity")) {
            entryIds.add(row.getString("id"));
        }
        context.getParamMap().put("entryIdSet", new HashSet<>(entryIds));
        StringBuilder message = new StringBuilder();

        // Each validator appends one line per failing row to the shared builder. otherValidator
        // flags row 1 (material 0) and qtyValidator flags row 2 (ordered 5 of 5). Row 3, with 2 of
        // 8 ordered, passes both.
        SrcContractUtils.varifyDataByList(context, message, "otherValidator");
        SrcContractUtils.varifyDataByList(context, message, "qtyValidator");

        String[] lines = message.toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("HT-1第1行分录物料编码为空"));
        assertTrue(lines[1], lines[1].contains("HT-1第2行关联订单数量大于等于数量"));
    }

    @Test
    public void anOperationOnTheContractSetsItsNodeStatus() {
        DynamicObject node = save(row("pds_biznode", "number", "src_contract"));
        // The src_project node comes first and the src_contract node second, so the operation must
        // find the row by node number rather than by position.
        contract.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", save(row("pds_biznode", "number", "src_project")));
        contract.getDynamicObjectCollection("entrymainflow").addNew().set("biznode", node);
        save(contract);

        // Submit sets currentnode to the src_contract node and marks only that flow row's bill and
        // business status B; the other row stays blank.
        SrcContractUtils.setCurrentNodeStatus(contract, "submit");

        assertEquals(node.getLong("id"), contract.getLong("currentnode"));
        DynamicObjectCollection flow = contract.getDynamicObjectCollection("entrymainflow");
        assertEquals("", flow.get(0).getString("flowbillstatus"));
        assertEquals("B", flow.get(1).getString("flowbillstatus"));
        assertEquals("B", flow.get(1).getString("flowbizstatus"));
    }

    @Test
    public void theSelectedGridRowsArePushedToAnOrder() {
        // The conversion rule maps the entry supplier and qty from the contract to the order, and
        // pushBill is expected to apply it.
        DynamicObject rule = row("botp_convertrule", "sourceentity", "src_contract", "targetentity", "pm_purorderbill");
        for (String[] pair : new String[][] {{"entryentity.supplier", "supplier"}, {"entryentity.qty", "billentry.qty"}}) {
            DynamicObject map = rule.getDynamicObjectCollection("entryentity").addNew();
            map.set("sourcefield", pair[0]);
            map.set("targetfield", pair[1]);
        }
        save(rule);
        FormView view = new FormView(contract);
        EntryGrid grid = new EntryGrid("entryentity");
        // Selects grid index 1, the second entry with qty 5.
        grid.selectRows(1);
        view.putControl(grid);
        List<ListSelectedRow> selected = new ArrayList<>();

        DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(),
                contract.getDynamicObjectCollection("entryentity"), selected);
        ConvertOperationResult result = SrcContractUtils.pushBill(selected, "src_contract", "pm_purorderbill");

        assertEquals(1, rows.size());
        assertEquals(rows.get(0).getPkValue(), selected.get(0).getEntryPrimaryKeyValue());
        DynamicObjectCollection ordered = result.getTargets().get(0).getDynamicObjectCollection("billentry");
        assertEquals(1, ordered.size());
        // The single order line carries the selected row's qty of 5 through the rule's qty
        // mapping.
        assertEquals(0, new BigDecimal("5").compareTo(ordered.get(0).getBigDecimal("qty")));
    }
}
