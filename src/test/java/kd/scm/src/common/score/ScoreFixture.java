/*
 * Builds one scoring project in the test data store for the score tests. The constructor makes the
 * first scorer the current user. It then saves the flow config, the project, one score task on the
 * package and supplier, and for each of two scorers an opinion row and a my-task row tied to
 * CONFIG_ENTRY_ID. Tests then add indexes with indexLib and index, add one detail per scorer and
 * index with detail, and may mark a detail as submitted with scored. openPage must run before
 * load, because load builds its context from the page field that openPage sets.
 */
package kd.scm.src.common.score;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part of scoring: a project whose supplier has one score task (technical, base type 1)
 * with its index rows, the score details of two scorers (the view rows of the task's scorer
 * entries), their opinion rows and my-tasks, and the scoring page of the first scorer.
 */
final class ScoreFixture {

    /**
     * A fixed id, so that the project, the my-task rows and the tests' filters can all name it
     * without loading the project first.
     */
    static final long PROJECT_ID = 8001L;

    /** The bid-open config row that made the scorers' tasks. */
    static final long CONFIG_ENTRY_ID = 8100L;

    /**
     * The first scorer, whom the constructor makes the current user; the scoring tests expect only
     * this scorer's detail on the page.
     */
    final DynamicObject ann = save(row("bos_user", "id", 1L, "name", "Ann"));

    final DynamicObject ben = save(row("bos_user", "id", 2L, "name", "Ben"));

    /**
     * Copied into every detail's org; the purchase-org query in ScoreJobsTest expects this id.
     */
    final DynamicObject org = save(row("bos_org", "name", "Purchasing"));

    final DynamicObject supplier = save(row("bd_supplier", "name", "Acme"));

    /**
     * Saved from the constructor's parameters, so a test can set flow options such as
     * isSupplierReplyAptitude.
     */
    final DynamicObject flow;

    final DynamicObject project;

    final DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));

    final DynamicObject task;

    /**
     * Null until openPage runs; load reads it to build the score context.
     */
    FormView page;

    ScoreFixture() {
        // Defaults to task base type 1 and a flow with no parameters.
        this("1");
    }

    /** A task of the base type; the flow parameters of the project. */
    ScoreFixture(String baseType, Object... flowParams) {
        // This is set before any row is saved, so the scoring, submit and return calls in the
        // tests act as the first scorer.
        RequestContext.get().setCurrUserId(ann.getLong("id"));
        flow = save(row("pds_flowconfig", flowParams));
        project = save(row("src_project", "id", PROJECT_ID, "billno", "P001", "srctype", flow, "aptitudetype", "1"));
        // The task's indexscore 50 is the class weight that the tests' worked numbers divide by
        // 100.
        task = save(row("src_scoretask", "project", project, "package", pkg, "supplier", supplier, "basetype",
                baseType, "bizstatus", "B", "indexscore", 50L));
        // Both scorers get an opinion row with score zero and a my-task row; submit and return
        // update these later.
        for (DynamicObject scorer : new DynamicObject[] {ann, ben}) {
            save(row("src_scoresuggestionf7", "billid", task, "scorer", scorer, "scorerscore", BigDecimal.ZERO,
                    "isvalid", "1"));
            // The my-task row refers to the project by its bare id and to the config row by
            // CONFIG_ENTRY_ID, not by object references.
            save(row("src_memberclarify", "project", PROJECT_ID, "bidder", scorer, "srcentryid", CONFIG_ENTRY_ID,
                    "scorestatus", "A"));
        }
    }

    /** A scoring index (method 1: the value is a percentage of the index score) on its library index. */
    DynamicObject index(String property, long score, DynamicObject indexLib) {
        // Every call saves a new index whose score is copied into each detail's indexscore; with
        // method 1 a value of 80 on score 20 gives 16.
        return save(row("src_indexf7", "indexlib", indexLib, "property", property, "scoremethod", "1",
                "score", score, "isformula", false));
    }

    DynamicObject indexLib(String property) {
        return save(row("src_index", "property", property));
    }

    /** The score detail of the scorer on the index (not scored yet): the task's index row and the scorer's row. */
    DynamicObject detail(DynamicObject index, DynamicObject scorer) {
        // Each detail saves its own task index row, so two details on one index give two index
        // rows; tests reach it again through entryid.
        DynamicObject entry = save(row("src_scoretask_indexf7", "billid", task, "index", index, "indexlib",
                index.getDynamicObject("indexlib")));
        // The detail starts unscored, with a null value, zero scores, indexweight 50 and
        // scorerweight 0; tests overwrite the weights before opening a page when they need other
        // ones.
        return save(row("src_scoreanalyse", "project", project, "org", org, "package", pkg, "billid", task,
                "entryid", entry, "index", index, "supplier", supplier, "scorer", scorer, "srcentryid",
                CONFIG_ENTRY_ID, "indexweight", 50L, "indexscore", index.getBigDecimal("score"), "scorerweight",
                BigDecimal.ZERO, "value", null, "score", BigDecimal.ZERO, "scorerscore", BigDecimal.ZERO,
                "scorerscored", false, "scorerveto", "0", "note", "", "reason", "", "scored", false,
                "isautoscore", false, "billstatus", "C"));
    }

    /** The detail as its scorer submitted it: the value, its score on the index, the scorer's score and weight. */
    DynamicObject scored(DynamicObject detail, long value, String scorerScore, long scorerWeight) {
        detail.set("value", BigDecimal.valueOf(value));
        // The value is a percentage of indexscore: value 80 on indexscore 20 gives 80 x 20 = 1600,
        // which moved two places left is 16.
        detail.set("score", BigDecimal.valueOf(value).multiply(detail.getBigDecimal("indexscore")).movePointLeft(2));
        // The scorer's score comes as a string, so tests can give exact decimals such as "3.6".
        detail.set("scorerscore", new BigDecimal(scorerScore));
        detail.set("scorerweight", BigDecimal.valueOf(scorerWeight));
        detail.set("scorerscored", true);
        detail.set("scored", true);
        // Saves the object it was given, so the caller's reference holds the new values and
        // calling again overwrites them.
        return save(detail);
    }

    /**
     * The scoring page of the project (src_scoreassist). Its score entry has the fields of a score
     * detail, with detailid pointing at the detail, as the host's page metadata gives them.
     */
    FormView openPage(DynamicObject sample) {
        DynamicObject pageRow = row("src_scoreassist");
        // Every field of the stored detail except id is registered on the score entry type with
        // its stored value, and detailid holds the detail itself.
        DynamicObjectType entryType = pageRow.getDynamicObjectType().getEntryType("score_entry");
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(sample.getPkValue(), "src_scoreanalyse");
        for (Map.Entry<String, Object> field : loaded.getValues().entrySet()) {
            if (!"id".equals(field.getKey())) {
                entryType.registerProperty(field.getKey(), field.getValue());
            }
        }
        entryType.registerProperty("detailid", loaded);
        entryType.registerProperty("suppliername", "");
        pageRow.getDynamicObjectCollection("score_entry");
        FormShowParameter parameter = new FormShowParameter();
        // The page finds its project only through this custom parameter.
        parameter.setCustomParam("projectid", PROJECT_ID);
        // Kept in the page field for load.
        page = new FormView(pageRow, parameter);
        return page;
    }

    /**
     * The scorer-detail page (src_scorerdetail) of the details, each row with a return reason, opened
     * from the list of score details.
     */
    FormView returnPage(DynamicObject... details) {
        DynamicObject pageRow = row("src_scorerdetail");
        for (DynamicObject detail : details) {
            // Each chosen detail becomes one entry row whose reason is Recheck; the return tests
            // expect this reason on the returned detail and in the return log.
            DynamicObject entry = pageRow.getDynamicObjectCollection("entryentity").addNew();
            entry.set("detailid", detail);
            entry.set("reason", "Recheck");
        }
        FormView returnPage = new FormView(pageRow);
        // The parent is a list view; the return test reads the success message from it.
        returnPage.setParentView(new FormView(row("src_scoreanalyse_list")));
        return returnPage;
    }

    /** The scoring page loads as the host's plug-in does it. */
    SrcScoreContext load() {
        // The calls follow the host plug-in's order: create the context, choose the select fields,
        // build or reuse the filter, query, then load the rows onto the page.
        SrcScoreContext context = SrcScoreFacade.createScoreContext(page);
        context.setShowMessage(true);
        SrcScoreFacade.getSelectFields(context);
        SrcScoreFacade.getCacheFilterOrBuildFilter(context);
        SrcScoreFacade.queryScoreData(context);
        SrcScoreFacade.loadScoreData(context);
        return context;
    }

    /**
     * Reads the row back from the store, so assertions see what was saved rather than the object a
     * test holds; note that the id comes first.
     */
    static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
