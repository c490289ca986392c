/*
 * Checks the must-input validator of the standard purchase list. The setup marks price as required
 * in the compare configuration, stores a flow that does not allow zero prices, and builds a bill
 * of six rows that differ in price, discard flag, entry status and result. validate() gets the
 * validator through the configuration id and runs it on the bill, and the tests read the outcome
 * from the data object.
 */
package kd.scm.src.common.validator;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.PdsMustInputValidatorData;

/** The purchase list's required prices: checked on the rows that still count. */
public class PurListMustInputTest {

    private DynamicObject config;

    private DynamicObject flow;

    private DynamicObject bill;

    @Before
    public void storeConfig() {
        DataStore.reset();
        // The configuration is found by its number and is not built here; the setup then adds the
        // entry that makes entryentity.price required under the caption in fieldname.
        config = BusinessDataServiceHelper.loadSingle("pds_compconfig", "", new QFilter("number", "=", "src_purlist_stand").toArray());
        DynamicObject field = config.getDynamicObjectCollection("entryentity").addNew();
        field.set("field", "entryentity.price");
        field.set("fieldname", "单价");
        field.set("ismustinput", "1");
        save(config);
        flow = save(row("pds_flowconfig", "isAllowZeroPrice", "0"));
        DynamicObject project = save(row("src_project", "srctype", flow));
        bill = row("src_purlist_stand");
        // Only rows 1 and 6 are reported. Row 2 is discarded, row 3 has result 6, row 4 has status
        // H, and row 5 has a price of 5. Row 1's zero price counts as missing because the flow
        // does not allow zero prices.
        addRow(project, BigDecimal.ZERO, false, "C", "1");
        addRow(project, BigDecimal.ZERO, true, "C", "1");
        addRow(project, BigDecimal.ZERO, false, "C", "6");
        addRow(project, null, false, "H", "1");
        addRow(project, new BigDecimal("5"), false, "C", "1");
        addRow(project, null, false, "C", "1");
    }

    private void addRow(DynamicObject project, BigDecimal price, boolean discarded, String entryStatus, String result) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("project", project);
        row.set("price", price);
        row.set("isdiscarded", discarded);
        row.set("entrystatus", entryStatus);
        row.set("result", result);
    }

    /**
     * The validator reports through the data object, so both the success flag and the message come
     * from what it returns.
     */
    private PdsMustInputValidatorData validate() {
        ISrcValidator validator = SrcMustInputValidatorFactory.getService(config.getPkValue());
        PdsMustInputValidatorData data = new PdsMustInputValidatorData();
        data.setBillObj(bill);
        data.setCompConfigId(config.getPkValue());
        validator.validate(data);
        return data;
    }

    @Test
    public void emptyPricesOfTheCountedRowsAreReported() {
        PdsMustInputValidatorData data = validate();

        assertEquals(false, data.isSucced());
        // Each reported row gets its own line ending in CRLF, in row order.
        assertEquals("第1行单价不能为空。\r\n第6行单价不能为空。\r\n", data.getMessage());
    }

    @Test
    public void aFlowThatAllowsZeroPricesSkipsTheCheck() {
        // The flow is saved, so the validator sees the change when it reads the flow. The check
        // then passes even for row 6, which has no price at all.
        flow.set("isAllowZeroPrice", "1");
        save(flow);

        assertTrue(validate().isSucced());
    }
}
