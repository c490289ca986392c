/*
 * Builds in the in-memory store the vie scenario that VieJobsTest runs on. The constructor fixes
 * the clock and clears the vie helper's cache first, then saves the project, its configurations,
 * two suppliers with their tender, quote-bill and purchase-list rows, and last the rule with its
 * turn. Tests add quotes with quote(), build the hall page with hall(), and reload stored rows
 * through rule() and stored(), so they see what the jobs wrote and not the fixture's objects.
 */
package kd.scm.src.common.vie;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * The host's part of a vie: project 9001 with one package and item, its compare configuration (the
 * calculation after the vie), suppliers Acme and Bolt with their quote bills and opened
 * purchase-list rows, and the vie rule: opened at 10:00 (UTC) for 30 minutes, a late quote (within
 * the last 3 minutes) adds 2 minutes, at most twice. The vie turn "01" of turn "00" is logged. The
 * clock stands at 10:20 and the hall's cache is empty; quotes are given in minutes after 10:00.
 */
final class VieFixture {

    /**
     * The project's id, which is also the id of its compare, bid-open, rule and vie-rule rows and
     * the billid of its tender rows.
     */
    static final long PROJECT_ID = 9001L;

    /**
     * The vie's opening instant in epoch milliseconds. Every clock setting and quote date is an
     * offset from it in steps of MINUTE.
     */
    static final long OPEN = 1_709_287_200_000L;

    /**
     * Milliseconds in one minute.
     */
    static final long MINUTE = 60_000L;

    final DynamicObject pkg;

    final DynamicObject item;

    final DynamicObject acme;

    final DynamicObject bolt;

    final DynamicObject acmeRow;

    final DynamicObject boltRow;

    VieFixture() {
        // The clock is set before anything is saved, 20 minutes after the open.
        setClock(20);
        // Clearing the helper's cache keeps ranks, commit flags and online flags left by an
        // earlier test out of this one.
        PdsVieHelper.getInstance().clear();
        DynamicObject currency = save(row("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4));
        pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        item = save(row("src_purlist", "materialnane", "Pump"));
        DynamicObject pattern = save(row("src_pattern", "number", "P1", "sumtype", "1", "ranktype", "1",
                "scoreformula", "1", "valuefield", "amount"));
        DynamicObject project = row("src_project", "id", PROJECT_ID, "billno", "SRC-9", "sourcetype",
                save(row("pds_sourcetype", "id", SourceTypeEnums.VIE.getId(), "number",
                        SourceTypeEnums.VIE.getValue())),
                "currency", currency, "org", save(row("bos_org", "number", "ORG")), "taxtype", "1",
                "decisiontype", "1", "managetype", "1");
        // The project's main flow has a single entry naming src_compare.
        project.getDynamicObjectCollection("entrymainflow").addNew().set("bizobject",
                save(row("bos_entityobject", "number", "src_compare")));
        save(project);
        // The compare, bid-open and rule rows all take PROJECT_ID as their id, which is how
        // lookups by project find them.
        save(row("src_compare_config", "id", PROJECT_ID, "scheme", pattern, "ratio_biz", 100, "winerqty", 1,
                "alterqty", 1));
        save(row("src_bidopen_config", "id", PROJECT_ID, "scoretype", "1"));
        save(row("src_project_rule", "id", PROJECT_ID, "ratiotype", "1"));
        save(row("src_bidopen_open", "id", PROJECT_ID));
        acme = supplier("Acme");
        bolt = supplier("Bolt");
        acmeRow = purlistRow(acme);
        boltRow = purlistRow(bolt);
        // The rule starts with addtime 0 and addtimecount 0. The tests read the extra minutes and
        // the number of extensions from these fields.
        DynamicObject rule = row("src_vie_rule", "id", PROJECT_ID, "billno", "SRC-9", "bidname", "Pumps",
                "bidstatus", "B", "opendate", new Date(OPEN), "bidtime", 30, "addtime", 0, "lasttime", 3,
                "delaytime", 2, "addtimenum", 2, "addtimecount", 0, "refreshtimes", 5, "vie_purlist", "1",
                "viepattern", "2", "vietype", "A", "tendency", "1", "taxtype", "1", "open2", true, "bidcount", 0);
        // The rule is saved once so the entryentity2 row gets an id, and the turn's srcentryid
        // then points at that id. A second save stores the turn.
        rule.getDynamicObjectCollection("entryentity2").addNew().set("turnsbidstatus2", "B");
        save(rule);
        DynamicObject turn = rule.getDynamicObjectCollection("entryentityturns").addNew();
        turn.set("turns", "00");
        turn.set("vieturns", "01");
        turn.set("turnsbidstatus", "B");
        turn.set("srcentryid", rule.getDynamicObjectCollection("entryentity2").get(0).getLong("id"));
        save(rule);
        // The log row marks the first vie turn, "01" of turn "00", with the operation key initial.
        save(row("pds_bizoperatelog", "project", PROJECT_ID, "turns", "00", "vieturns", "01", "opkey", "initial"));
    }

    static void setClock(double minutesAfterOpen) {
        // Fractional minutes are allowed. For example, 38.5 gives OPEN plus 2,310,000 ms, and the
        // cast truncates only after the multiplication.
        TimeServiceHelper.setNow(new Date(OPEN + (long) (minutesAfterOpen * MINUTE)));
    }

    private DynamicObject supplier(String name) {
        DynamicObject supplier = save(row("bd_supplier", "name", name));
        // A tender row of the project for the supplier in the package, with istender 1, so the
        // supplier takes part in the vie.
        save(row("src_bidopensupplier", "billid", PROJECT_ID, "package", pkg, "supplier", supplier, "suppliertype",
                "bd_supplier", "istender", "1"));
        save(row("tnd_quotebill", "project", PROJECT_ID, "turns", "00", "supplier", supplier));
        return supplier;
    }

    /** The supplier's opened row of the item: quantity 10, not yet priced. */
    DynamicObject purlistRow(DynamicObject supplier) {
        // Each call stores a new row, so calling it again for the same supplier gives that
        // supplier a second, separate row of the item.
        return save(row("src_purlistf7", "project", PROJECT_ID, "package", pkg, "purlist", item, "supplier", supplier,
                "suppliertype", "bd_supplier", "qty", 10, "turns", "00", "entrystatus", "C", "isdiscarded", "0"));
    }

    /** The supplier's vie quote of its row at the price for 10 (with tax the same), minutes after the open. */
    DynamicObject quote(DynamicObject supplier, DynamicObject purlistRow, String price, double minute) {
        // The amount is the price times the row quantity of 10: a price of "90" gives 900. All
        // four price fields hold the price, and all four amount fields hold this amount.
        BigDecimal amount = new BigDecimal(price).multiply(BigDecimal.TEN);
        return save(row("src_vie_detailf7", "project", PROJECT_ID, "turns", "00", "vieturns", "01", "package", pkg,
                "purlist", item, "supplier", supplier, "srcentryid", purlistRow.getPkValue(), "price",
                new BigDecimal(price), "taxprice", new BigDecimal(price), "locprice", new BigDecimal(price),
                "loctaxprice", new BigDecimal(price), "amount", amount, "taxamount", amount,
                "locamount", amount, "loctaxamount", amount, "isdiscarded", "0",
                "quotedate", new Date(OPEN + (long) (minute * MINUTE))));
    }

    /** The vie hall of the project, a row for each supplier, with its labels and countdowns. */
    FormView hall() {
        // Grid rows are added in the order acme, then bolt, so index 0 is acme's row and index 1
        // is bolt's.
        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("src_vie_online");
        for (DynamicObject supplier : new DynamicObject[] {acme, bolt}) {
            DynamicObject gridRow = page.getDynamicObjectCollection("entryentity").addNew();
            gridRow.set("purlist", item);
            gridRow.set("supplier", supplier);
        }
        FormShowParameter parameter = new FormShowParameter();
        // The hall finds its project through the srcbillid custom parameter.
        parameter.setCustomParam("srcbillid", PROJECT_ID);
        FormView view = new FormView(page, parameter);
        for (String label : new String[] {"opendate", "bidtime", "delaytime", "open2", "tendency", "labviepattern",
                "vietype", "labturns", "labvieturns", "labtaxtype", "restofbidcount"}) {
            // The labels and countdowns are put on the view by name, so the jobs can set their
            // text and durations and the tests can read them back.
            view.putControl(new Label(label));
        }
        view.putControl(new CountDown("countdown"));
        view.putControl(new CountDown("autorefresh_cd"));
        return view;
    }

    static DynamicObject rule() {
        // The rule is loaded from the store on each call, so a test sees what a job saved and not
        // an earlier copy.
        return BusinessDataServiceHelper.loadSingle(PROJECT_ID, "src_vie_rule");
    }

    static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
