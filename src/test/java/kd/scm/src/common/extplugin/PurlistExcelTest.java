/*
 * Drives SrcPurlistImAndExportImpl against one standard purchase list row on a page whose parent
 * shows a quote bill. Setup adds field rows to the src_purlist_stand component config that mark
 * which fields export and which import. The tests check the exported sheet's columns and cell
 * values, then edit that same sheet's cell lists in place and upload it, checking that only
 * importable cells are applied, that supplier, result and supplier type names are resolved, that
 * amounts are recalculated and that bad names are reported through the page's messages.
 */
package kd.scm.src.common.extplugin;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.pds.common.exandimport.ImportContext;
import kd.scm.src.common.enums.SrcPurListResultEnum;
import kd.scm.src.common.extplugin.exandimport.SrcPurlistImAndExportImpl;

/** The purchase list's Excel export and import on a quote bill's standard list. */
public class PurlistExcelTest {

    /**
     * The single list row whose values are exported and which upload overwrites.
     */
    private DynamicObject row;

    private FormView listView;

    private SrcPurlistImAndExportImpl excel;

    @Before
    public void storeList() throws Exception {
        DataStore.reset();
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "id",
                new QFilter("number", "=", "src_purlist_stand").toArray());
        // purlist is marked not to export, and material and qty export but do not import.
        for (String field : new String[] {"material", "qty", "price", "result", "supplier", "suppliertype", "purlist"}) {
            DynamicObject configRow = config.getDynamicObjectCollection("entryentity").addNew();
            configRow.set("field", "entryentity." + field);
            configRow.set("isexport", !"purlist".equals(field));
            configRow.set("isimport", !"material".equals(field) && !"qty".equals(field));
        }
        save(config);
        // A second supplier, which an imported supplier number S-2 must resolve to.
        save(row("bd_supplier", "number", "S-2", "name", "Bolt"));
        DynamicObject list = row("src_purlist_stand", "taxtype", "2", "decisiontype", "1");
        row = list.getDynamicObjectCollection("entryentity").addNew();
        // The purchase list row's id 4242 shows up in the sheet as text behind a quote.
        DynamicObject purlist = save(row("src_purlistf7", "id", 4242L, "entryid", 4242L));
        row.set("purlist", purlist);
        row.set("project", save(row("src_project", "bidname", "Pumps")));
        row.set("material", save(row("bd_material", "number", "M-1", "name", "Pump")));
        row.set("qty", new BigDecimal("10"));
        row.set("price", new BigDecimal("5"));
        // A tax rate of 10 on an amount of 60 gives a tax amount of 66 after import.
        row.set("taxrate", new BigDecimal("10"));
        row.set("result", "1");
        row.set("supplier", save(row("bd_supplier", "number", "S-1", "name", "Acme")));
        row.set("suppliertype", "bd_supplier");
        row.set("isdiscardbid", false);
        listView = new FormView(list);
        listView.setParentView(new FormView(row("tnd_quotebill", "isadd", false), new FormShowParameter()));
        excel = new SrcPurlistImAndExportImpl();
        excel.setView(listView);
    }

    @Test
    public void theMarkedColumnsAreExportedAndAnEditedSheetImportsAndRecalculates() throws Exception {
        // A template for the tnd_quotebill node whose src_purlist_stand component is named Prices;
        // the sheet title is built from these.
        DynamicObject template = row("pds_tplconfig", "biznode", save(row("pds_biznode", "number", "tnd_quotebill")));
        DynamicObject compRow = template.getDynamicObjectCollection("compentry").addNew();
        compRow.set("bizobject", "src_purlist_stand");
        compRow.set("component", save(row("pds_component", "name", "Prices")));
        save(template);

        ExcelDataEntity sheet = excel.export();

        // The title joins the node number and the component name, followed by digits starting with
        // 20.
        assertTrue(sheet.getTitle(), sheet.getTitle().startsWith("tnd_quotebillPrices20"));

        List<String> columns = sheet.getColumnKeyList();
        // project and supplier_name appear although they are not among the configured fields;
        // supplier_name follows supplier.
        assertEquals(Arrays.asList("project", "material", "qty", "price", "result", "supplier", "supplier_name",
                "suppliertype", "purlist"), columns);
        List<Object> cells = sheet.getDataRows().get(0);
        // Numbers come out with six decimals and the result as its display name.
        assertEquals(Arrays.asList("Pumps", "M-1", new BigDecimal("10.000000"), new BigDecimal("5.000000"),
                SrcPurListResultEnum.WIN.getName(), "S-1", "Acme", "bd_supplier", "'4242"), cells);

        // price, result, supplier and supplier type are edited; the qty edit must be ignored
        // because qty does not import.
        cells.set(columns.indexOf("price"), "6");
        cells.set(columns.indexOf("result"), SrcPurListResultEnum.BACKUP.getName());
        cells.set(columns.indexOf("supplier"), "S-2");
        cells.set(columns.indexOf("suppliertype"), "未注册供应商");
        cells.set(columns.indexOf("qty"), "99");
        excel.upload(new ImportContext(sheet));
        assertEquals(new BigDecimal("6"), row.getBigDecimal("price"));
        // The BACKUP name is stored as result 2, supplier S-2 brings the name Bolt and the
        // supplier type name maps to src_supplier_tmp.
        assertEquals("2", row.getString("result"));
        assertEquals("Bolt", row.getString("suppliername"));
        assertEquals("src_supplier_tmp", row.getString("suppliertype"));
        assertEquals(new BigDecimal("10"), row.getBigDecimal("qty"));
        // Amounts are recalculated from the imported price: 10 × 6 = 60, and 66 with the tax rate
        // of 10.
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("66").compareTo(row.getBigDecimal("taxamount")));
        assertTrue(listView.messages.isEmpty());
    }

    @Test
    public void aNewRowAheadOfAnExistingRowDoesNotLetTheExistingRowTakeItsModel() throws Exception {
        // Adds materialmodel as a column that exports but does not import.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "id",
                new QFilter("number", "=", "src_purlist_stand").toArray());
        DynamicObject modelRow = config.getDynamicObjectCollection("entryentity").addNew();
        modelRow.set("field", "entryentity.materialmodel");
        modelRow.set("isexport", true);
        modelRow.set("isimport", false);
        save(config);
        row.set("materialmodel", "X1");
        row.set("isnew", false);
        // With isadd true on the list, export puts a new row, copied from the existing one, ahead
        // of it.
        listView.getModel().getDataEntity().set("isadd", true);
        ExcelDataEntity sheet = excel.export();
        List<String> columns = sheet.getColumnKeyList();
        // the sheet's first row is a new row copied from the existing one, which follows it
        List<Object> added = sheet.getRow(1);
        List<Object> existing = sheet.getRow(2);
        // The existing row's line gets the new row's cells appended and its model set to X2, and
        // the new row is marked 是 in its first cell with model X3.
        existing.addAll(added);
        existing.set(columns.indexOf("materialmodel"), "X2");
        added.set(0, "是");
        added.set(columns.indexOf("materialmodel"), "X3");

        excel.upload(new ImportContext(sheet));

        // The existing row keeps X1 and does not take the new row's model, while the new row is
        // added with its own X3.
        assertEquals("X1", row.getString("materialmodel"));
        assertEquals(2, listView.getModel().getEntryRowCount("entryentity"));
        assertEquals("X3", listView.getModel().getEntryRowEntity("entryentity", 1).getString("materialmodel"));
    }

    @Test
    public void namesThatMatchNoResultOrSupplierTypeAreReportedByName() throws Exception {
        ExcelDataEntity sheet = excel.export();
        List<String> columns = sheet.getColumnKeyList();
        List<Object> cells = sheet.getDataRows().get(0);
        cells.set(columns.indexOf("price"), "6");
        // Carrier matches no supplier type, so the row is not applied and its price stays 5.
        cells.set(columns.indexOf("suppliertype"), "Carrier");

        excel.upload(new ImportContext(sheet));

        assertEquals(new BigDecimal("5"), row.getBigDecimal("price"));
        // The message quotes the unmatched name.
        assertTrue(listView.messages.get(0), listView.messages.get(0).contains("“Carrier”"));

        cells.set(columns.indexOf("suppliertype"), "src_supplier");
        // A valid type key but an unknown result name: the row is again not applied and the
        // message names the result column.
        cells.set(columns.indexOf("result"), "Maybe");
        excel.upload(new ImportContext(sheet));

        assertEquals(new BigDecimal("5"), row.getBigDecimal("price"));
        assertTrue(listView.messages.get(1), listView.messages.get(1).contains("“result”"));
    }
}
