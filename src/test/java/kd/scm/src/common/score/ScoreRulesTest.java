/*
 * Checks the rules behind the scoring jobs one at a time on fixture rows. The rules covered are
 * the input checks, scoring by value ranges, class and scorer weights, the review base score,
 * matching text rules exactly, hiding business scores until their bid opens, and refusing a
 * return. Most tests open the scoring page, call load, and then feed values through input, which
 * returns the first message shown. Other tests call the auto-score facade or the return facade and
 * read their message or refusal.
 */
package kd.scm.src.common.score;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.score.ScoreFixture.PROJECT_ID;
import static kd.scm.src.common.score.ScoreFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.DataStore;

/** The rules the scoring jobs rest on: value checks, rule scoring, weights, filters and refusals. */
public class ScoreRulesTest {

    @Before
    public void reset() {
        DataStore.reset();
    }

    @Test
    public void inputNeedsANoteAtZeroAndRefusesValuesAboveTheIndexScoreOrBelowZero() {
        ScoreFixture fixture = new ScoreFixture();
        FormView page = fixture.openPage(fixture.detail(fixture.index("3", 20L, fixture.indexLib("3")), fixture.ann));
        // The returned context is not needed; load puts the rows onto the page that openPage set.
        fixture.load();

        // A value of zero with an empty note is refused with a message naming row 1 and the lowest
        // score, and the row stays unmarked.
        assertEquals("第1行评估值0×20/100=0.00为最低分0.00，请填写备注。", input(page, "0", ""));
        assertFalse(firstRow(page).getBoolean("scorerscored"));
        // 120% of the index score 20 is 24
        assertEquals("第1行 得分不能大于指标分值。", input(page, "120", ""));
        assertFalse(firstRow(page).getBoolean("scorerscored"));
        // A negative value gets the message for an invalid value.
        assertEquals("评估值无效，请重新输入。", input(page, "-5", ""));
        // Zero is accepted once a note is given: no message is shown, the row is marked and its
        // score is zero.
        assertEquals(null, input(page, "0", "not delivered"));
        assertTrue(firstRow(page).getBoolean("scorerscored"));
        assertEquals(0, firstRow(page).getBigDecimal("score").signum());
    }

    @Test
    public void ruleScoringTakesTheRangeThatHoldsTheValueElseTheValueItself() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject indexLib = fixture.indexLib("1");
        // These rules go on the library's entry and are saved together with it, unlike the
        // src_schemerulef7 rows in ScoreJobsTest.
        rule(indexLib, 0L, 60L, 40L);
        rule(indexLib, 60L, 100L, 90L);
        save(indexLib);
        FormView page = fixture.openPage(fixture.detail(fixture.index("1", 20L, indexLib), fixture.ann));
        fixture.load();

        // ranges hold their upper bound, not their lower one; the score is 20% of the rule's score
        input(page, "60", "");
        // The value 60 falls in (0, 60] and scores 40, and 40 x 20/100 = 8.
        assertEquals(0, new BigDecimal("8").compareTo(firstRow(page).getBigDecimal("score")));
        input(page, "60.5", "");
        // The value 60.5 falls in (60, 100] and scores 90, and 90 x 20/100 = 18.
        assertEquals(0, new BigDecimal("18").compareTo(firstRow(page).getBigDecimal("score")));
        input(page, "150", "");
        // The value 150 lies in no range, so the value itself is used: 150 x 20/100 = 30.
        assertEquals(0, new BigDecimal("30").compareTo(firstRow(page).getBigDecimal("score")));
    }

    @Test
    public void theScorersShareIsScaledByClassAndScorerWeightsAndByTheReviewBaseScore() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject percent = fixture.detail(fixture.index("3", 20L, fixture.indexLib("3")), fixture.ann);
        // The weights are saved on the detail before the page opens, because the page copies them
        // from the stored detail.
        percent.set("indexweight", 30L);
        percent.set("scorerweight", 60L);
        save(percent);
        FormView page = fixture.openPage(percent);
        fixture.load();
        // 80 x index 20/100 x class 30/100 x scorer 60/100
        input(page, "80", "");
        // 80 x 0.2 = 16, then x 0.3 = 4.8, then x 0.6 = 2.88.
        assertEquals(0, new BigDecimal("2.88").compareTo(firstRow(page).getBigDecimal("scorerscore")));

        DynamicObject index = stored("src_indexf7", percent.getLong("index.id"));
        index.set("scoremethod", "3");
        index.set("schemescore", 50L);
        save(index);
        // Loading again without reopening the page picks up the changed score method on the index.
        fixture.load();
        // review base score 50: the value is the score, class 30/50, scorer 60/100
        input(page, "15", "");
        assertEquals(0, new BigDecimal("15").compareTo(firstRow(page).getBigDecimal("score")));
        // 15 x 30/50 = 9, then x 60/100 = 5.4.
        assertEquals(0, new BigDecimal("5.4").compareTo(firstRow(page).getBigDecimal("scorerscore")));
    }

    @Test
    public void autoScoreMatchesTextRulesExactlyAndReportsWhatItScored() {
        ScoreFixture fixture = new ScoreFixture("4", "isSupplierReplyAptitude", "1");
        DynamicObject certified = fixture.index("2", 10L, fixture.indexLib("2"));
        // The rule text differs from the reply value only in letter case, and this rule must not
        // match.
        DynamicObject rule = save(row("src_schemerulef7", "entryid", certified, "fseq", 1L, "itemvalue", "ISO 9001",
                "itemscore", 100L));
        DynamicObject detail = fixture.detail(certified, fixture.ann);
        DynamicObject indexRow = stored("src_scoretask_indexf7", detail.getLong("entryid.id"));
        indexRow.set("aptitudereplyvalue", "iso 9001");
        save(indexRow);
        SrcScoreContext context = new SrcScoreContext();
        context.setProjectId(PROJECT_ID);

        // Auto scoring reports its outcome only through the context's message.
        SrcScoreFacade.autoScoreForProject(context);
        assertEquals("没有符合自动评分的指标。", context.getAutoScoreMessage());

        // The rule now matches the reply exactly, and a new context is used for the second run.
        rule.set("itemvalue", "iso 9001");
        save(rule);
        context = new SrcScoreContext();
        context.setProjectId(PROJECT_ID);
        SrcScoreFacade.autoScoreForProject(context);
        assertEquals("共自动评分：1 个指标。", context.getAutoScoreMessage());
        // The rule's score 100 on index score 10 gives 100 x 10/100 = 10.
        assertEquals(0, BigDecimal.TEN.compareTo(stored("src_scoreanalyse", detail.getPkValue()).getBigDecimal("score")));
    }

    @Test
    public void businessScoresShowOnlyOnceTheBusinessBidOfTheirPackageIsOpen() {
        ScoreFixture fixture = new ScoreFixture("2");
        DynamicObject detail = fixture.detail(fixture.index("3", 20L, fixture.indexLib("3")), fixture.ann);
        // The package's bid-open row with isbizopen "0" keeps a base-type-2 detail off the page.
        DynamicObject opening = save(row("src_bidopenpackage", "billid", PROJECT_ID, "package", fixture.pkg,
                "isbizopen", "0"));
        FormView page = fixture.openPage(detail);
        fixture.load();
        assertEquals(0, page.getModel().getEntryEntity("score_entry").size());

        opening.set("isbizopen", "1");
        save(opening);
        // The page is opened again because load reads the rows through the page that openPage
        // sets.
        page = fixture.openPage(detail);
        fixture.load();
        assertEquals(1, page.getModel().getEntryEntity("score_entry").size());
    }

    @Test
    public void returnIsRefusedWhileTheBidAssessIsSubmittedOrWhenNothingChosenIsScored() {
        ScoreFixture fixture = new ScoreFixture();
        DynamicObject quality = fixture.index("3", 20L, fixture.indexLib("3"));
        DynamicObject scored = fixture.scored(fixture.detail(quality, fixture.ann), 80L, "8", 0L);
        DynamicObject unscored = fixture.detail(quality, fixture.ben);

        FormView returnPage = fixture.returnPage(unscored);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(returnPage, null);
        // An unscored detail is refused, and the message's second line says so.
        SrcScoreFacade.scoreReturn(returnPage, args, new Object[] {unscored.getPkValue()});
        assertTrue(args.isCancel());
        assertEquals("您所选记录不符合退回重评的条件。\n所选记录尚未评分。", returnPage.messages.get(0));

        // A bid assess row for the project with billstatus B blocks the return even of a scored
        // detail, and the detail stays scored.
        save(row("src_bidassess", "id", PROJECT_ID, "billno", "P001", "billstatus", "B", "opentype", "1",
                "srctype", fixture.flow));
        returnPage = fixture.returnPage(scored);
        args = new BeforeDoOperationEventArgs(returnPage, null);
        SrcScoreFacade.scoreReturn(returnPage, args, new Object[] {scored.getPkValue()});
        assertTrue(args.isCancel());
        assertEquals("您所选记录不符合退回重评的条件。\n项目编号:[P001]，开技术标已提交或审核，不允许 退回重评。",
                returnPage.messages.get(0));
        assertTrue(stored("src_scoreanalyse", scored.getPkValue()).getBoolean("scored"));
    }

    /** The scorer enters the value and note on the first row; the message shown, if any. */
    private static String input(FormView page, String value, String note) {
        // Cleared first, so the message returned comes from this input only.
        page.messages.clear();
        page.getModel().setValue("value", value, 0);
        page.getModel().setValue("note", note, 0);
        SrcScoreFacade.inputControl(page, 0);
        return page.messages.isEmpty() ? null : page.messages.get(0);
    }

    private static DynamicObject firstRow(FormView page) {
        return page.getModel().getEntryRowEntity("score_entry", 0);
    }

    private static void rule(DynamicObject indexLib, long from, long to, long score) {
        // Adds a rule row to the library's entry without saving it; the caller saves the library.
        DynamicObject rule = indexLib.getDynamicObjectCollection("entryentity").addNew();
        rule.set("valuefrom", from);
        rule.set("valueto", to);
        rule.set("itemscore", score);
    }
}
