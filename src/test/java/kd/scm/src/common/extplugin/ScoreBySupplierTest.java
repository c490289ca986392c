/*
 * Checks two score helpers run through SrcScoreBySupUtil.excuteExtPlugin on an ExtPluginContext:
 * the score-assist page, which shows one text column per supplier filled from its parent scoring
 * view and writes edits back on save, and SrcValidScorerHandler, which sets a bill's scorers from
 * saved score analyses. The assist test must run SrcScoreInitSupFieldPlugin before
 * SrcScoreBySupOpPlugin, because the second relies on the columns and entry keys the first put on
 * the same context. Each test starts from an emptied DataStore.
 */
package kd.scm.src.common.extplugin;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.DataStore;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.src.common.extplugin.srcoreassist.SrcScoreBySupOpPlugin;
import kd.scm.src.common.extplugin.srcoreassist.SrcScoreInitSupFieldPlugin;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/** Scoring by supplier on the score-assist page, and the valid scorers of a bill. */
public class ScoreBySupplierTest {

    /**
     * Empties the in-memory store so the users, suppliers and tasks saved by one test are not
     * visible to the next.
     */
    @Before
    public void reset() {
        DataStore.reset();
    }

    @Test
    public void theAssistPageShowsEachSuppliersScoreAndWritesEditsBackToTheScoringPage() {
        DynamicObject scorer = save(row("bos_user", "name", "Eve"));
        DynamicObject supplierA = save(row("bd_supplier", "name", "Acme"));
        DynamicObject supplierB = save(row("bd_supplier", "name", "Bolt"));
        // The scoring bill has one score_entry per supplier for index 9 and the same scorer;
        // Acme's entry is in bizstatus A with value 70, Bolt's in D with value 60.
        DynamicObject scoring = row("src_scoretask", "billstatus", "A");
        for (Object[] one : new Object[][] {{supplierA, "A", "70"}, {supplierB, "D", "60"}}) {
            DynamicObject entry = scoring.getDynamicObjectCollection("score_entry").addNew();
            entry.set("indexid", 9L);
            entry.set("scorer", scorer);
            entry.set("supplier", one[0]);
            entry.set("bizstatus", one[1]);
            entry.set("value", one[2]);
        }
        FormView scoringView = new FormView(save(scoring));
        // Score type "2" on the assist row, plus a row with the same index and scorer as the
        // scoring entries, is how the assist row is matched to both suppliers' scores.
        DynamicObject assist = row("src_scoreassist", "scoretype", "2");
        DynamicObject assistRow = assist.getDynamicObjectCollection("score_entry").addNew();
        assistRow.set("indexid", 9L);
        assistRow.set("scorer", scorer);
        // A LinkedHashMap keeps the suppliers in insertion order, which is the order the generated
        // columns are checked in below.
        Map<String, String> suppliers = new LinkedHashMap<>();
        suppliers.put(String.valueOf(supplierA.getPkValue()), "Acme");
        suppliers.put(String.valueOf(supplierB.getPkValue()), "Bolt");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("supplier", suppliers);
        FormView assistView = new FormView(assist, parameter);
        // The assist view reads scores from, and later saves through, its parent view, so the
        // parent must be set before either plugin runs.
        assistView.setParentView(scoringView);
        ExtPluginContext context = new ExtPluginContext();
        context.setView(assistView);

        SrcScoreBySupUtil.excuteExtPlugin(context, SrcScoreInitSupFieldPlugin.class.getSimpleName());

        String textA = SrcScoreBySupUtil.getTextKey(String.valueOf(supplierA.getPkValue()));
        String textB = SrcScoreBySupUtil.getTextKey(String.valueOf(supplierB.getPkValue()));
        // Each supplier's column, named by getTextKey on its pk, is filled from the matching
        // scoring entry's value.
        assertEquals("70", assistRow.getString(textA));
        assertEquals("60", assistRow.getString(textB));
        assertTrue(assistView.visible.get(textA));
        // The supplier's checkbox column stays hidden while its text column is shown.
        assertFalse(assistView.visible.get(SrcScoreBySupUtil.getCheckBoxKey(String.valueOf(supplierA.getPkValue()))));
        // Bolt's cell in row 0 is disabled; its scoring entry is in bizstatus D. Enabled state is
        // keyed by field key plus "#" plus row index.
        assertFalse(assistView.enabled.get(textB + "#0"));
        // The init plugin records the generated text keys on the context in supplier order.
        assertEquals(Arrays.asList(textA, textB), context.getEntryKeys());

        assistRow.set(textA, "85");
        assistRow.set(textB, "95");
        // The save plugin acts from the after-operation event, so a completed save operation is
        // put on the context before it runs.
        context.setAfterDoOperationEventArgs(new AfterDoOperationEventArgs(new FormOperate("save"), "save",
                new OperationResult()));
        SrcScoreBySupUtil.excuteExtPlugin(context, SrcScoreBySupOpPlugin.class.getSimpleName());

        // Acme's edit to 85 reaches its scoring entry, while Bolt's 95 does not and its value
        // stays 60.
        assertEquals("85", scoring.getDynamicObjectCollection("score_entry").get(0).getString("value"));
        assertEquals("60", scoring.getDynamicObjectCollection("score_entry").get(1).getString("value"));
        // After writing back, the parent view has invoked save exactly once and the assist view is
        // closed.
        assertEquals(Collections.singletonList("save"), scoringView.invokedOperations);
        assertTrue(assistView.closed);
    }

    @Test
    public void theValidScorersAreTheScoredExpertsOfTheBillsIndexTypes() {
        long projectId = 77L;
        DynamicObject[] scorers = new DynamicObject[3];
        // Each pair is a task's bizstatus and the basetype of its index type; scorer i has a saved
        // score analysis of project 77 on task i.
        String[][] tasks = {{"C", "1"}, {"C", "2"}, {"B", "1"}};
        for (int i = 0; i < tasks.length; i++) {
            scorers[i] = save(row("bos_user", "name", "Scorer " + i));
            DynamicObject task = save(row("src_scoretask", "bizstatus", tasks[i][0], "indextype",
                    save(row("src_indextype", "basetype", tasks[i][1]))));
            save(row("src_scoreanalyse", "project", projectId, "billid", task, "scorer", scorers[i]));
        }

        // src_bidassess keeps only scorer 0 (status C, basetype 1) and src_compare only scorer 1
        // (status C, basetype 2); scorer 2's task is in status B and appears in neither.
        assertEquals(Collections.singletonList(scorers[0].getPkValue()), validScorers("src_bidassess", projectId));
        assertEquals(Collections.singletonList(scorers[1].getPkValue()), validScorers("src_compare", projectId));
    }

    /**
     * Runs the handler on an unsaved bill whose id is the project id and returns the ids the
     * handler put into its multi-basedata scorers field.
     */
    private static Object validScorers(String entity, long projectId) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(row(entity, "id", projectId));
        SrcScoreBySupUtil.excuteExtPlugin(context, "SrcValidScorerHandler");
        return MultiBasedataUtils.getBasedataIdList(context.getBillObj(), "scorers");
    }
}
