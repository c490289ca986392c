/*
 * Drives the scoring jobs of a sourcing project against rows kept in the in-memory DataStore, the
 * way the host would call them. Each test builds a ScoreFixture with an index and score details
 * for the scorers ann and ben, calls a facade or handler, and reads the effect back from the
 * stored rows. The tests cover loading, checking, saving, copying and submitting the scoring page,
 * aptitude auto-scoring from supplier replies, returning details for rescoring, and the status,
 * filter and average queries. The helpers at the end find a scorer's opinion row and task row by
 * user id.
 */
package kd.scm.src.common.score;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.score.ScoreFixture.PROJECT_ID;
import static kd.scm.src.common.score.ScoreFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.src.common.bidopen.SrcBidOpenContext;
import kd.scm.src.common.bidopen.afterhandle.SrcAptitudeAutoScoreHandler;
import kd.scm.src.common.score.process.SrcScoreHandleScoreStatus;

/** The scoring jobs from their start, on rows the host stored. */
public class ScoreJobsTest {

    @Before
    public void reset() {
        // Empties the store before every test, so the rows and ids one test saves are not seen by
        // the next.
        DataStore.reset();
    }

    /**
     * Only the open scorer's detail reaches the page, so ben's detail on the same index must stay
     * untouched throughout.
     */
    @Test
    public void scoringPageLoadsChecksCalculatesAndSubmitsTheScorersDetails() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject quality = fixture.index("3", 20L, fixture.indexLib("3"));
        DynamicObject mine = fixture.detail(quality, fixture.ann);
        DynamicObject others = fixture.detail(quality, fixture.ben);
        FormView page = fixture.openPage(mine);

        // The handlers run in the page's load order: scorer status, then system and manual index
        // status, then score status and veto. The checks below read what they left on the page:
        // one row, an enabled value cell and the unscored row colour.
        SrcScoreContext context = fixture.load();
        SrcScoreFacade.handleScorerStatus(context);
        SrcScoreFacade.handleSystemIndexStatus(context);
        SrcScoreFacade.handleManualIndexStatus(context);
        SrcScoreFacade.handleScoreStatus(context);
        SrcScoreFacade.handleVeto(context);

        DynamicObjectCollection rows = page.getModel().getEntryEntity("score_entry");
        assertEquals(1, rows.size());
        assertEquals("Acme", rows.get(0).getString("suppliername"));
        assertEquals(Boolean.TRUE, page.enabled.get("value#0"));
        EntryGrid grid = page.getControl("score_entry");
        assertEquals(SrcScoreHandleScoreStatus.UNSCORED_COLOR, grid.rowBackcolors.get(0));

        page.getModel().setValue("value", "80", 0);
        // inputControl recomputes the row's score and scorer score from the entered value. No
        // message means 80 passed the input checks.
        SrcScoreFacade.inputControl(page, 0);
        assertTrue(page.messages.isEmpty());
        // 80% of the index score 20; the scorer's share: 80 x 0.2 x class weight 50/100, scorer weight 1
        assertEquals(0, new BigDecimal("16").compareTo(rows.get(0).getBigDecimal("score")));
        assertEquals(0, new BigDecimal("8").compareTo(rows.get(0).getBigDecimal("scorerscore")));

        // The select fields are captured before submitting, so the last check can prove that
        // submitting leaves the context's field list as it was.
        String selectFields = context.getSelectFields().toString();
        SrcScoreFacade.submitScoreData(context);

        DynamicObject detail = stored("src_scoreanalyse", mine.getPkValue());
        assertTrue(detail.getBoolean("scored"));
        assertEquals(0, new BigDecimal("80").compareTo(detail.getBigDecimal("value")));
        assertEquals(0, new BigDecimal("8").compareTo(detail.getBigDecimal("scorerscore")));
        // Submitting marks only ann's detail as scored. Ben's detail, loaded from the store, stays
        // unscored.
        assertFalse(stored("src_scoreanalyse", others.getPkValue()).getBoolean("scored"));
        // The opinion rows follow the details: ann's takes her scorer score of 8, and ben's stays
        // at zero.
        assertEquals(0, new BigDecimal("8").compareTo(suggestion(fixture.ann).getBigDecimal("scorerscore")));
        assertEquals(0, BigDecimal.ZERO.compareTo(suggestion(fixture.ben).getBigDecimal("scorerscore")));
        DynamicObject myTask = myTask(fixture.ann);
        assertNotNull(myTask.getDate("finishdate"));
        assertEquals("C", myTask.getString("scorestatus"));
        // assertEquals on BigDecimal also compares scale, so the task sum must come back with six
        // decimals. Ann's 8 is the only scored value at this point.
        assertEquals(new BigDecimal("8.000000"), stored("src_scoretask", fixture.task.getPkValue()).getBigDecimal("sumscore"));
        assertTrue(page.getModel().getEntryEntity("score_entry").get(0).getBoolean("scored"));
        assertEquals(selectFields, context.getSelectFields().toString());
    }

    @Test
    public void savingKeepsTheEnteredValuesUnsubmittedAndACopyStartsUnscored() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject mine = fixture.detail(fixture.index("3", 20L, fixture.indexLib("3")), fixture.ann);
        FormView page = fixture.openPage(mine);
        SrcScoreContext context = fixture.load();
        page.getModel().setValue("value", "80", 0);
        SrcScoreFacade.inputControl(page, 0);

        // Saving stores the computed score and the scorer's own flag, but the detail is not marked
        // scored until submission.
        SrcScoreFacade.saveScoreData(context);

        DynamicObject saved = stored("src_scoreanalyse", mine.getPkValue());
        assertEquals(0, new BigDecimal("16").compareTo(saved.getBigDecimal("score")));
        assertTrue(saved.getBoolean("scorerscored"));
        assertFalse(saved.getBoolean("scored"));

        // A veto value is set first, so the copy's "9" shows that afterCopyScore overwrote it
        // along with clearing the value and the scorer flag.
        page.getModel().setValue("scorerveto", "1", 0);
        SrcScoreFacade.afterCopyScore(context);
        DynamicObject copied = page.getModel().getEntryRowEntity("score_entry", 0);
        assertNull(copied.get("value"));
        assertFalse(copied.getBoolean("scorerscored"));
        assertEquals("9", copied.getString("scorerveto"));
    }

    @Test
    public void aptitudeOpeningAutoScoresTheIndexesWithRulesFromTheSupplierReplies() {
        ScoreFixture fixture = new ScoreFixture("4", "isSupplierReplyAptitude", "1");
        DynamicObject capacity = fixture.index("1", 20L, fixture.indexLib("1"));
        // Two rules on the capacity index: up to 60 gives 40, and above 60 up to 100 gives 90. A
        // reply of 75 falls in the second rule.
        save(row("src_schemerulef7", "entryid", capacity, "fseq", 1L, "valuefrom", 0L, "valueto", 60L, "itemscore", 40L));
        save(row("src_schemerulef7", "entryid", capacity, "fseq", 2L, "valuefrom", 60L, "valueto", 100L, "itemscore", 90L));
        DynamicObject mine = fixture.detail(capacity, fixture.ann);
        DynamicObject others = fixture.detail(capacity, fixture.ben);
        DynamicObject manual = fixture.detail(fixture.index("3", 10L, fixture.indexLib("3")), fixture.ann);
        // Both details sit on the same index row, so the reply value 75 is saved on that row, once
        // per loop pass.
        for (DynamicObject entry : new DynamicObject[] {mine, others}) {
            DynamicObject indexRow = stored("src_scoretask_indexf7", entry.getLong("entryid.id"));
            indexRow.set("aptitudereplyvalue", "75");
            save(indexRow);
        }
        // The aptitude audit row ties the project to the fixture's flow. autoScore finds it
        // through the entity id and project id set on the open context.
        save(row("src_aptitudeaudit", "id", PROJECT_ID, "aptitudetype", "1", "srctype", fixture.flow));
        SrcBidOpenContext openContext = new SrcBidOpenContext();
        openContext.setEntityId("src_aptitudeaudit");
        openContext.setProjectId(PROJECT_ID);

        SrcAptitudeAutoScoreHandler.autoScore(openContext);

        for (DynamicObject detail : new DynamicObject[] {mine, others}) {
            DynamicObject scored = stored("src_scoreanalyse", detail.getPkValue());
            assertTrue(scored.getBoolean("isautoscore") && scored.getBoolean("scored"));
            // rule (60, 100] gives 90: 90 x index 20/100 = 18; 90 x 0.2 x task class 50/100 = 9
            assertEquals(0, new BigDecimal("90").compareTo(scored.getBigDecimal("value")));
            assertEquals(0, new BigDecimal("18").compareTo(scored.getBigDecimal("score")));
            assertEquals(0, new BigDecimal("9").compareTo(scored.getBigDecimal("scorerscore")));
        }
        // The detail on the type "3" index gets no rule-based score and is left unscored.
        assertFalse(stored("src_scoreanalyse", manual.getPkValue()).getBoolean("scored"));
    }

    @Test
    public void returnForRescoringLogsAndResetsTheChosenDetailsAndTheirOpinions() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject quality = fixture.index("3", 20L, fixture.indexLib("3"));
        DynamicObject agent = save(row("bos_user", "id", 3L, "name", "Cid"));
        DynamicObject mine = fixture.detail(quality, fixture.ann);
        // Ann's detail carries the agent Cid, and ben's opinion is saved with that same agent,
        // which is how the return reaches ben's opinion.
        mine.set("agent", agent);
        fixture.scored(mine, 80L, "8", 0L);
        DynamicObject others = fixture.scored(fixture.detail(quality, fixture.ben), 60L, "6", 0L);
        setOpinion(fixture.ann, "8", null);
        // the other scorer's opinion is found through the same agent, and is kept
        setOpinion(fixture.ben, "6", agent);
        // The return log entity gets these fields registered, so the log row can hold scorer,
        // value and reason.
        for (String field : new String[] {"project", "billid", "scorer", "value", "scorerscore", "note", "reason"}) {
            DataStore.type("src_scorereturn").registerProperty(field, null);
        }
        FormView returnPage = fixture.returnPage(mine);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(returnPage, null);

        // Only ann's detail id is passed as chosen, so ben's detail and opinion must survive
        // unchanged.
        SrcScoreFacade.scoreReturn(returnPage, args, new Object[] {mine.getPkValue()});

        assertFalse(args.isCancel());
        // The returned detail loses its scored flag and scorer score and takes the reason. The log
        // keeps the value 80 as it was before the reset.
        DynamicObject returned = stored("src_scoreanalyse", mine.getPkValue());
        assertFalse(returned.getBoolean("scored"));
        assertEquals(0, returned.getBigDecimal("scorerscore").signum());
        assertEquals("Recheck", returned.getString("reason"));
        assertTrue(stored("src_scoreanalyse", others.getPkValue()).getBoolean("scored"));
        DynamicObject log = QueryServiceHelper.queryOne("src_scorereturn", "scorer,value,reason,creator", null);
        assertEquals(fixture.ann.getLong("id"), log.getLong("scorer"));
        assertEquals("Recheck", log.getString("reason"));
        assertEquals(0, new BigDecimal("80").compareTo(log.getBigDecimal("value")));
        // Ann's opinion is zeroed and marked invalid, and her task status drops back to "A".
        assertEquals("0", suggestion(fixture.ann).getString("scorerscore"));
        assertEquals("0", suggestion(fixture.ann).getString("isvalid"));
        assertEquals("6", suggestion(fixture.ben).getString("scorerscore"));
        assertEquals("A", myTask(fixture.ann).getString("scorestatus"));
        // The return operation also runs on the detail entity, and success is reported on the
        // parent view, not on the return page.
        assertTrue(OperationServiceHelper.EXECUTED.contains("return|src_scoreanalyse"));
        assertEquals(Collections.singletonList("退回重评成功。"), ((FormView) returnPage.getParentView()).messages);
    }

    @Test
    public void scoreQueriesAndAnalyticsReadTheScorersDetails() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject quality = fixture.index("3", 20L, fixture.indexLib("3"));
        DynamicObject mine = fixture.detail(quality, fixture.ann);
        fixture.scored(fixture.detail(quality, fixture.ben), 60L, "3.6", 60L);
        FormView page = fixture.openPage(mine);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("basetype", "1");
        // The filter page gets basetype "1" and the scoring page as parent, and from it the facade
        // finds the scorer's project and purchasing org ids.
        FormView filterPage = new FormView(row("bos_listf7"), parameter);
        filterPage.setParentView(page);

        assertEquals(Collections.singleton(PROJECT_ID), SrcScoreFacade.getScorerProjectIds(filterPage));
        assertEquals(Collections.singleton(fixture.org.getLong("id")), SrcScoreFacade.getScorerPurOrgIds(filterPage));
        DynamicObject project = stored("src_project", PROJECT_ID);
        // Status is "A" while ann's detail is unscored. The "A" filter then matches one detail,
        // and "C" gives no filter.
        assertEquals("A", SrcScoreFacade.getScoreStatus(project));
        QFilter scorerFilter = SrcScoreFacade.getScorerFilter(project, "A");
        assertEquals(1, QueryServiceHelper.query("src_scoreanalyse", "scorer", scorerFilter.toArray()).size());
        assertNull(SrcScoreFacade.getScorerFilter(project, "C"));

        fixture.scored(mine, 80L, "1.6", 40L);
        assertEquals("C", SrcScoreFacade.getScoreStatus(project));
        // Terminating the scorer's task recomputes the task sum. The last argument of scored
        // matches the weights 0.6 and 0.4 in the mean.
        SrcMyTaskFacade.terminateMyTask(Collections.singleton(PROJECT_ID), Collections.singleton(fixture.pkg.getLong("id")));
        // weighted mean of the scorers' scores: (3.6 + 1.6) / (0.6 + 0.4)
        assertEquals(new BigDecimal("5.200000"), stored("src_scoretask", fixture.task.getPkValue()).getBigDecimal("sumscore"));
        // After ann's score changes to 2.4, computeDetailAVG gives (3.6 + 2.4) / (0.6 + 0.4) = 6.
        fixture.scored(mine, 80L, "2.4", 40L);
        SrcScoreFacade.computeDetailAVG(Collections.singleton(PROJECT_ID));
        assertEquals(new BigDecimal("6.000000"), stored("src_scoretask", fixture.task.getPkValue()).getBigDecimal("sumscore"));

        SrcScoreContext context = new SrcScoreContext();
        context.setProjectId(PROJECT_ID);
        // Both lookups return ann's and ben's details: two rows for the project and two for the
        // task.
        assertEquals(2, SrcScoreFacade.getScoreDetailRows(context).length);
        assertEquals(2, SrcScoreFacade.getSupAnalyDetailRows(fixture.task.getLong("id"), "src_scoreanalyse").length);

        // with a scorer-task node in its flow the project's status is that of its scorer task
        project.getDynamicObjectCollection("entrymainflow").addNew()
                .set("bizobject", save(row("pds_biznode", "number", "src_scorertask")));
        save(row("src_scorertask", "id", PROJECT_ID, "scorestatus", "B"));
        assertEquals("B", SrcScoreFacade.getScoreStatus(project));
    }

    /**
     * Loads the scorer's opinion row, sets its score text and agent, and saves it back. A null
     * agent leaves the row without one.
     */
    private static void setOpinion(DynamicObject scorer, String score, DynamicObject agent) {
        DynamicObject opinion = suggestion(scorer);
        opinion.set("scorerscore", score);
        opinion.set("agent", agent);
        save(opinion);
    }

    /**
     * The opinion row is found by the scorer's user id in the scorer field.
     */
    private static DynamicObject suggestion(DynamicObject scorer) {
        return load("src_scoresuggestionf7", "scorer", scorer);
    }

    /**
     * The scorer's task row is matched through its bidder field.
     */
    private static DynamicObject myTask(DynamicObject scorer) {
        return load("src_memberclarify", "bidder", scorer);
    }

    /**
     * Loads the single row whose given field equals the user's id. With several matches, which one
     * comes back depends on loadSingle.
     */
    private static DynamicObject load(String entity, String field, DynamicObject user) {
        return BusinessDataServiceHelper.loadSingle(entity, "",
                new QFilter(field, "=", user.getLong("id")).toArray());
    }
}
