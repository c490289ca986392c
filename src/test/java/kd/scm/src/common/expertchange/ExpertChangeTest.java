/*
 * Exercises SrcExpertChangeUtils and SrcExpertChangeAudit on an in-memory store. A change bill is
 * created as a copy of the stored expert, its differences from the expert are listed as
 * entrychange rows, and audit writes the bill's header and entry values back to the expert. Each
 * test opens the bill through openChangeBill, edits it and reads results by loading from the
 * store. Submit and delete run through FormView objects that record shown forms, messages, closing
 * and invoked operations.
 */
package kd.scm.src.common.expertchange;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** An expert changes his data on a change bill, which lists the changes and writes them back on audit. */
public class ExpertChangeTest {

    /**
     * Saved with one entrya row so the mapping of entry rows between expert and bill can be
     * checked.
     */
    private DynamicObject expert;

    private FormView page;

    @Before
    public void storeExpert() {
        DataStore.reset();
        // remark is null and score is 1.0 so that a later test can show that an empty string and
        // 1.00 are not changes.
        expert = row("src_expert", "user", save(row("bos_user", "id", 1L)), "name", "Li", "phone", "123",
                "score", new BigDecimal("1.0"), "remark", null, "org", save(row("bos_org", "name", "Buying")),
                "status", "C", "enable", "1", "billno", "E-1");
        DynamicObject school = expert.getDynamicObjectCollection("entrya").addNew();
        school.set("school", "North");
        school.set("degree", "BSc");
        save(expert);
        page = new FormView(row("src_myexpert"));
    }

    private DynamicObject openChangeBill() {
        // Opens the bill as the operation would, then returns the bill last shown, loaded fresh
        // from the store.
        SrcExpertChangeUtils.createOrOpenChangeBill(page, new AfterDoOperationEventArgs(page, new OperationResult()));
        return shownBill(page);
    }

    private static DynamicObject shownBill(FormView view) {
        // The latest shown form is the bill the preceding call opened; its pk id names the row to
        // load.
        BillShowParameter shown = (BillShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        return BusinessDataServiceHelper.loadSingle(shown.getPkId(), "src_myexpertchg");
    }

    private static List<String> listChanges(DynamicObject bill) {
        // Saves the edited bill, lets createChangeEntry fill entrychange on this same object, then
        // formats each row as type, field name, old and new value.
        save(bill);
        FormView billPage = new FormView(bill);
        SrcExpertChangeUtils.createChangeEntry(billPage, new BeforeDoOperationEventArgs(billPage, null));
        List<String> changes = new ArrayList<>();
        for (DynamicObject change : bill.getDynamicObjectCollection("entrychange")) {
            changes.add(change.getString("changetype") + " " + change.getString("fieldname") + ": "
                    + change.get("oldvalue") + ">" + change.get("newvalue"));
        }
        return changes;
    }

    @Test
    public void theChangeBillCopiesTheExpertAndIsReusedWhileOpen() {
        DynamicObject bill = openChangeBill();

        // A new bill starts with status A and points back to the expert.
        assertEquals("A", bill.getString("status"));
        assertEquals(expert.getLong("id"), bill.getLong("expert.id"));
        assertEquals("123", bill.getString("phone"));
        DynamicObject row = bill.getDynamicObjectCollection("entrya").get(0);
        assertEquals("North", row.getString("school"));
        // Each copied row keeps the id of the expert row it came from in entrya_entryid.
        assertEquals(expert.getDynamicObjectCollection("entrya").get(0).getLong("id"), row.getLong("entrya_entryid"));
        // Opening again while the bill is still open returns the same bill instead of creating
        // another.
        assertEquals(bill.getPkValue(), openChangeBill().getPkValue());
    }

    @Test
    public void theChangesAreListedAndAuditWritesThemToTheExpert() {
        DynamicObject bill = openChangeBill();
        bill.set("phone", "456");
        bill.getDynamicObjectCollection("entrya").get(0).set("school", "South");
        bill.getDynamicObjectCollection("entrya").addNew().set("school", "East");

        // Type 3 marks an edited value and 1 an added row; entry fields are named by entry, row
        // number and field, and row changes show null for both values.
        assertEquals(Arrays.asList("3 phone: 123>456", "3 entrya-->第1行-->school: North>South", "1 第2行-->entrya: null>null"),
                listChanges(bill));

        save(bill);
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bill);
        // Audit takes the bill from the context and writes its values to the stored expert.
        new SrcExpertChangeAudit().process(context);

        DynamicObject updated = BusinessDataServiceHelper.loadSingle(expert.getPkValue(), "src_expert");
        assertEquals("456", updated.getString("phone"));
        List<String> schools = new ArrayList<>();
        updated.getDynamicObjectCollection("entrya").forEach(r -> schools.add(r.getString("school")));
        // The edited row keeps its place and its new value, and the added row follows it.
        assertEquals(Arrays.asList("South", "East"), schools);
    }

    @Test
    public void equalValuesAndExcludedFieldsAreNoChangeButAnotherRowIs() {
        DynamicObject bill = openChangeBill();
        // 1.00 equals 1.0 by value and the empty remark equals the null one, so neither is listed;
        // billno differs but is left out of the comparison.
        bill.set("score", new BigDecimal("1.00"));
        bill.set("remark", "");
        bill.set("billno", "CHG-9");
        bill.set("org", save(row("bos_org", "name", "Selling")));
        // Clearing the entry removes row 1, which is listed with type 2; only the org change is
        // listed among the header fields.
        bill.getDynamicObjectCollection("entrya").clear();

        assertEquals(Arrays.asList("3 org: Buying>Selling", "2 第1行-->entrya: null>null"), listChanges(bill));
    }

    @Test
    public void aCheckBoxChangeIsListedAsYesOrNo() {
        // Saved as false so the copied bill holds false and the true set below is a change.
        expert.set("isfull", false);
        save(expert);
        DynamicObject bill = openChangeBill();
        bill.set("isfull", true);

        // The check box values are listed as the words 否 and 是, not as booleans.
        assertEquals(Arrays.asList("3 isfull: 否>是"), listChanges(bill));
    }

    @Test
    public void anUnconfirmedBillIsAuditedOnSubmitAndASavedOneIsDeleted() {
        DynamicObject bill = openChangeBill();
        // With isconfirm 0, submit audits the bill at once, so its stored status becomes C.
        bill.set("isconfirm", "0");
        SrcExpertChangeUtils.autoAuditAfterSubmit(new FormView(bill), new AfterDoOperationEventArgs(page, new OperationResult()));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_myexpertchg").getString("status"));

        // A bill opened through openChangeBillByPur has isselfhelp false.
        SrcExpertChangeUtils.openChangeBillByPur(page, expert.getLong("id"));
        DynamicObject second = shownBill(page);
        assertFalse(second.getBoolean("isselfhelp"));
        FormView secondPage = new FormView(second);
        secondPage.setParentView(page);
        OperationResult deleted = new OperationResult();
        // Both ids are reported as deleted, yet only the second bill is removed from the store and
        // the audited first bill stays.
        deleted.getSuccessPkIds().addAll(Arrays.asList(bill.getPkValue(), second.getPkValue()));
        SrcExpertChangeUtils.deleteChangeBill(secondPage, new AfterDoOperationEventArgs(secondPage, deleted));

        assertFalse(QueryServiceHelper.exists("src_myexpertchg", second.getPkValue()));
        assertTrue(QueryServiceHelper.exists("src_myexpertchg", bill.getPkValue()));
        // After deleting, the bill page closes and its parent page gets a refresh.
        assertTrue(secondPage.closed && page.invokedOperations.contains("refresh"));
    }
}
