/*
 * Runs each data-upgrade tool by name through ExtPluginFactory on a src_dataupgrade page holding a
 * project and a date range, then checks the rows the tool rewrote and the messages it left on the
 * page. Each test saves only the rows its tool reads into the in-memory store, which is reset
 * before every test, and reloads them afterwards, so the assertions see what the tool stored
 * rather than the objects held here. Many tools end their message with a count after a full-width
 * colon, so endsWith("：1。") checks that exactly one row was handled.
 */
package kd.scm.src.common.extplugin;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;

/** The data-upgrade tools, each run on the tool page (project, datefrom, dateto). */
public class DataUpgradeTest {

    /**
     * Milliseconds in a day; ranges are built as now minus and plus one DAY so that rows created
     * with now fall inside.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Taken once so that every row saved in a test shares the same time.
     */
    private final Date now = new Date();

    @Before
    public void reset() {
        DataStore.reset();
    }

    /** Runs the tool on a page of the project and date range; the page shows what it did. */
    private String run(String tool, DynamicObject project, Date dateFrom, Date dateTo) {
        // The tool reads its inputs from these three page fields; a null leaves that field blank.
        FormView view = new FormView(row("src_dataupgrade", "project", project, "datefrom", dateFrom, "dateto", dateTo));
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        ExtPluginFactory.executeExtplugin(tool, context, true);
        // Joins every message the tool showed, one per line, so a test can check how the last one
        // ends.
        return String.join("\n", view.messages);
    }

    private static DynamicObject stored(DynamicObject row) {
        // Reloads by primary key and entity name; a row the tool deleted comes back as null.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }

    @Test
    public void contractEntriesGetTheSupplierOfTheirSupplierNumber() {
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        // Here suppliernumber holds the supplier's id, and bdsupplier starts at 0.
        DynamicObject numbered = save(row("src_contractentry", "suppliernumber", supplier.getPkValue(), "bdsupplier", 0L));
        DynamicObject blank = save(row("src_contractentry", "suppliernumber", "", "bdsupplier", 0L));

        String message = run("SrcDataUpgradeBdSupplier", null, null, null);

        assertEquals(supplier.getPkValue(), stored(numbered).getLong("bdsupplier.id"));
        // A blank supplier number leaves bdsupplier at 0, so only one row is counted.
        assertEquals(0L, stored(blank).getLong("bdsupplier.id"));
        assertTrue(message, message.endsWith("：1。"));
    }

    @Test
    public void theContractOfAnAuditedDecisionIsBuiltAgain() {
        DynamicObject project = save(row("src_project", "billno", "P-1"));
        // The decision shares the project's id and has billstatus C, and its main flow holds the
        // src_contract node.
        DynamicObject decision = row("src_decision", "id", project.getPkValue(), "billstatus", "C");
        decision.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", save(row("pds_biznode", "number", "src_contract")));
        save(decision);
        // A contract with status A already exists under the same id.
        save(row("src_contract", "id", project.getPkValue(), "billstatus", "A"));
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme", "number", "S-1"));
        // An older contract entry whose billid is 1, not the project's id.
        save(row("src_contractentry", "billid", 1L, "purlist", 0L, "supplier", supplier, "suppliernumber", 0L,
                "bdsupplier", 0L, "suppliername", "", "material", 0L, "number", "", "name", "", "qty", BigDecimal.ONE,
                "price", BigDecimal.ONE, "taxprice", BigDecimal.ONE, "price_uom", BigDecimal.ONE, "orderqty",
                BigDecimal.ZERO));
        // The winning list row: entry status C and result 1.
        DynamicObject won = save(row("src_purlistf7", "project", project, "purlist", save(row("src_purlist")),
                "entrystatus", "C", "result", "1", "supplier", supplier, "material",
                save(row("bd_material", "number", "M-1")), "qty", BigDecimal.TEN, "price", BigDecimal.ONE,
                "taxprice", BigDecimal.ONE, "price_uom", BigDecimal.ONE));

        run("SrcDataUpgradeCreateContract", project, null, null);

        // The rebuilt contract has an entry with the winning row's id, whose billid is the
        // project's id.
        assertEquals(project.getPkValue(), BusinessDataServiceHelper.loadSingle(won.getPkValue(), "src_contractentry")
                .getLong("billid"));
    }

    @Test
    public void theOriginalPurchaseListIsBuiltFromTheToolRows() {
        DynamicObject project = save(row("src_project"));
        // Three tool rows: purchase list 501 in turns 1 and 2, and purchase list 502 in turn 1.
        for (Object[] one : new Object[][] {{501L, "1", "Pump"}, {501L, "2", "Pump mk2"}, {502L, "1", "Valve"}}) {
            save(row("src_purlistf7_tool2", "project", project.getPkValue(), "billtype", "2", "isnew", "0",
                    "purlistid", one[0], "turns", one[1], "materialnane", one[2], "price", BigDecimal.TEN));
        }
        // A billtype 1 row that already exists; the tool deletes it before building.
        DynamicObject stale = save(row("src_purlistf7", "project", project.getPkValue(), "billtype", "1"));

        String message = run("SrcDataUpgradeCreatePurlist", project, null, null);

        DynamicObjectCollection rows = TemplateUtil.getComponentData(project.getPkValue(), "src_project",
                "src_purlist_stand").getDynamicObjectCollection("entryentity");
        // Only the turn 1 rows are kept, one per purchase list id, in either order.
        assertEquals(2, rows.size());
        DynamicObject pump = rows.get(0).getLong("id") == 501L ? rows.get(0) : rows.get(1);
        assertEquals("Pump", pump.getString("materialnane"));
        assertEquals("1", pump.getString("billtype"));
        // The rebuilt row has billtype 1 and a zero price although the tool row had 10.
        assertEquals(0, pump.getBigDecimal("price").signum());
        assertNull(stored(stale));
        assertTrue(message, message.contains("2"));
    }

    @Test
    public void blankExemptionsAndManageTypesGetTheirDefaults() {
        // A single space stands for an unset value; only these blank rows are rewritten.
        DynamicObject blank = save(row("src_bidopensupplier", "isexempt", " "));
        DynamicObject exempt = save(row("src_bidopensupplier", "isexempt", "1"));
        DynamicObject flow = save(row("pds_flowconfig", "managetype", " "));
        DynamicObject byPackage = save(row("pds_flowconfig", "managetype", "2"));

        // Each tool reports one updated row, the blank one.
        assertTrue(run("SrcDataUpgradeIsExempt", null, null, null).endsWith("：1。"));
        assertTrue(run("SrcDataUpgradeManagetype", null, null, null).endsWith("：1。"));

        // Blank isexempt becomes 0 and blank managetype becomes 1, while set values stay as they
        // were.
        assertEquals("0", stored(blank).getString("isexempt"));
        assertEquals("1", stored(exempt).getString("isexempt"));
        assertEquals("1", stored(flow).getString("managetype"));
        assertEquals("2", stored(byPackage).getString("managetype"));
    }

    @Test
    public void laterTurnsGetTheFirstAndPreviousTurnsPrices() {
        // A project with billstatus C created now, so it falls inside the range passed below.
        DynamicObject project = save(row("src_project", "billstatus", "C", "createtime", now));
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        DynamicObject[] turns = new DynamicObject[3];
        for (int i = 0; i < turns.length; i++) {
            // Three turns of one package, purchase list and supplier, with prices 10, 9, 8 and
            // amounts 100, 90, 80.
            turns[i] = save(row("src_purlistf7", "project", project, "package", 3L, "purlist", 4L, "supplier",
                    supplier, "entrystatus", "C", "turns", String.valueOf(i + 1), "price", BigDecimal.valueOf(10 - i),
                    "amount", BigDecimal.valueOf(100 - 10 * i)));
        }

        String message = run("SrcDataUpgradePreviousTurnsPrice", null, new Date(now.getTime() - DAY),
                new Date(now.getTime() + DAY));

        DynamicObject third = stored(turns[2]);
        // Turn 3 gets turn 1's price 10 as firstprice and turn 2's price 9 and amount 90 as its
        // previous values.
        assertEquals(0, BigDecimal.TEN.compareTo(third.getBigDecimal("firstprice")));
        assertEquals(0, BigDecimal.valueOf(9).compareTo(third.getBigDecimal("historyprice")));
        assertEquals(0, BigDecimal.valueOf(90).compareTo(third.getBigDecimal("preamount")));
        // Turn 1 has no previous turn, so its historyprice stays zero.
        assertEquals(0, stored(turns[0]).getBigDecimal("historyprice").signum());
        assertTrue(message, message.endsWith("：1。"));
    }

    @Test
    public void theFirstTurnRowGetsItsOwnFirstTurnPricesAndIsNotPickedAgain() {
        DynamicObject project = save(row("src_project", "billstatus", "C", "createtime", now));
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        DynamicObject first = null;
        for (int i = 0; i < 2; i++) {
            DynamicObject turn = save(row("src_purlistf7", "project", project, "package", 3L, "purlist", 4L,
                    "supplier", supplier, "entrystatus", "C", "turns", String.valueOf(i + 1), "price",
                    BigDecimal.valueOf(10 - i), "amount", BigDecimal.valueOf(100 - 10 * i)));
            // Keeps the turn 1 row, the first one saved.
            first = first == null ? turn : first;
        }
        Date from = new Date(now.getTime() - DAY);
        Date to = new Date(now.getTime() + DAY);

        run("SrcDataUpgradePreviousTurnsPrice", null, from, to);

        // The turn 1 row gets its own price 10 and amount 100 as its first-turn values.
        assertEquals(0, BigDecimal.TEN.compareTo(stored(first).getBigDecimal("firstprice")));
        assertEquals(0, BigDecimal.valueOf(100).compareTo(stored(first).getBigDecimal("firstamount")));
        // A second run over the same range finds no project left to handle and shows only the
        // no-project text.
        assertEquals("没有需要处理的寻源项目。", run("SrcDataUpgradePreviousTurnsPrice", null, from, to));
    }

    @Test
    public void projectsCreatedInTheRangeGetTheirCreatorAsProjectCreator() {
        DynamicObject creator = save(row("bos_user", "name", "Ann"));
        DynamicObject inRange = save(row("src_project", "creator", creator, "createtime", now, "bizstatus", "B"));
        // Created three days back, outside the one-day range on either side of now.
        DynamicObject before = save(row("src_project", "creator", creator, "bizstatus", "B", "createtime",
                new Date(now.getTime() - 3 * DAY)));

        String message = run("SrcDataUpgradeProjectCreator", null, new Date(now.getTime() - DAY),
                new Date(now.getTime() + DAY));

        // Only the project created in range gets its creator copied into projectcreator, and one
        // project is counted.
        assertEquals(creator.getPkValue(), stored(inRange).getLong("projectcreator.id"));
        assertEquals(0L, stored(before).getLong("projectcreator.id"));
        assertTrue(message, message.endsWith("：1。"));
    }

    @Test
    public void anAuditedProjectIsPublishedAgainToItsInvitedSuppliers() {
        DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));
        // Project and purchase list share one id and both list the two component keys in tplentry,
        // with managetype 2 on both.
        DynamicObject project = row("src_project", "billstatus", "C", "managetype", "2");
        DynamicObject purlist = row("src_purlist", "managetype", "2");
        for (String compKey : new String[] {"src_purlist_stand", "src_biddoc_src"}) {
            project.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", compKey);
            purlist.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", compKey);
        }
        save(project);
        purlist.set("id", project.getPkValue());
        save(purlist);
        // Two list rows: the first in the package the supplier is invited to, the second in
        // another package.
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        DynamicObject list = row("src_purlist_stand", "parentid", project.getPkValue(), "pentitykey", "src_purlist",
                "entitykey", "src_purlist_stand");
        list.getDynamicObjectCollection("entryentity").addNew().set("package", pkg);
        list.getDynamicObjectCollection("entryentity").addNew().set("package", save(row("src_packagef7")));
        save(list);
        DynamicObject docs = row("src_biddoc_src", "parentid", project.getPkValue(), "pentitykey", "src_project",
                "entitykey", "src_biddoc_src");
        docs.getDynamicObjectCollection("entryentity").addNew().set("doctype", "tech");
        save(docs);
        // The supplier is invited, with isinvite 1, to the first package only.
        save(row("src_supplierinvite", "billid", project.getPkValue(), "supplier", supplier, "package", pkg,
                "isinvite", "1"));

        String message = run("SrcDataUpgradeRePublish", project, null, null);
        // Runs again with the clock a second later and expects the nothing-to-republish text;
        // finally resets the clock so later tests use the real time.
        TimeServiceHelper.setNow(new Date(System.currentTimeMillis() + 1000));
        try {
            assertEquals("没有需要重新发标的数据。", run("SrcDataUpgradeRePublish", project, null, null));
        } finally {
            TimeServiceHelper.setNow(null);
        }

        QFilter ofProject = new QFilter("project", "=", project.getPkValue());
        DynamicObject[] quotes = BusinessDataServiceHelper.load("tnd_quotebill", "id", ofProject.toArray());
        DynamicObject[] tenders = BusinessDataServiceHelper.load("tnd_tenderbill", "id", ofProject.toArray());
        // Exactly one quote bill and one tender bill exist after both runs, so the second run
        // created none.
        assertEquals(1, quotes.length);
        assertEquals(1, tenders.length);
        // The quote carries only the list row of the invited package, not both rows.
        assertEquals(1, TemplateUtil.getCompData(quotes[0], "src_purlist_stand").getDynamicObjectCollection(
                "entryentity").size());
        DynamicObject tenderDocs = TemplateUtil.getCompData(tenders[0], "src_biddoc_src");
        // The tender's document rows are tied to the invited supplier.
        assertEquals(supplier.getPkValue(), tenderDocs.getDynamicObjectCollection("entryentity").get(0)
                .getLong("supplier.id"));
        assertEquals("重新发标成功。", message);
    }

    @Test
    public void scoreSuggestionsGetTheProjectOfTheirBill() {
        DynamicObject project = save(row("src_project"));
        // project starts at 0; the tool fills it from the score task that billid points to.
        DynamicObject suggestion = save(row("src_scoresuggestionf7", "project", 0L, "billid",
                save(row("src_scoretask", "project", project))));

        String message = run("SrcDataUpgradeScoreSuggestion", null, null, null);

        assertEquals(project.getPkValue(), stored(suggestion).getLong("project.id"));
        assertTrue(message, message.endsWith("：1。"));
    }

    @Test
    public void theMemberTasksOfTheProjectGetTheirScoreStatus() {
        DynamicObject project = save(row("src_project", "billdate", now));
        DynamicObject expert = save(row("bos_user", "name", "Eve"));
        DynamicObject member = save(row("src_memberclarify", "project", project.getPkValue(), "bidder",
                expert.getPkValue(), "scorestatus", "A"));
        // A scored analysis row of the same expert for the project, under a score task.
        save(row("src_scoreanalyse", "project", project.getPkValue(), "scorer", expert.getPkValue(), "scored", "1",
                "billid", save(row("src_scoretask", "bizstatus", "B"))));

        // A from-date later than the to-date is refused with a message about the dates.
        assertTrue(run("SrcDataUpgradeSetScoreStatus", null, now, new Date(now.getTime() - DAY)).contains("日期"));
        // With a project and no dates, the member row's score status goes from A to C.
        String message = run("SrcDataUpgradeSetScoreStatus", project, null, null);

        assertEquals("C", stored(member).getString("scorestatus"));
        assertTrue(message, message.endsWith("：1。"));
    }
}
