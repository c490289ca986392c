/*
 * Builds a project of the VIE source type, gives it a rule row with the same key, and shows that
 * rule on a page whose parent page shows the project. Patterns are saved with a count of matched
 * fields, a priority and some settings. The tests check which patterns the scheme filter admits
 * and which one setSchemeDefaultValue writes into the rule's scheme. The choice goes first by more
 * matched fields, then by the smaller priority value. A scheme that still fits is kept, while one
 * whose pattern is gone is replaced or cleared.
 */
package kd.scm.src.common.patternfilter;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** The default evaluation pattern of a project's rule page, from the patterns that fit the project. */
public class PatternFilterTest {

    private DynamicObject vie;

    private DynamicObject project;

    private DynamicObject rule;

    private FormView ruleView;

    @Before
    public void storeProject() {
        DataStore.reset();
        vie = save(row("src_sourcetype", "number", SourceTypeEnums.VIE.getValue()));
        project = save(row("src_project", "sourcetype", vie, "managetype", "1", "taxtype", "2"));
        // The rule takes the project's key as its id; its vietype 1 is what any pattern with a
        // vietype must equal.
        rule = save(row("src_project_rule", "id", project.getPkValue(), "sourcetype", vie, "vietype", "1"));
        ruleView = new FormView(rule);
        // The parent page supplies the project's managetype and taxtype, which the rule row does
        // not hold.
        ruleView.setParentView(new FormView(project));
    }

    private DynamicObject pattern(int matchfield, int priority, Object... settings) {
        // modifytime is derived from the priority, that many seconds after the epoch, so
        // pattern(2, 1) is stamped one second after pattern(0, 0).
        DynamicObject pattern = row("src_pattern", "matchfield", matchfield, "priority", priority, "modifytime",
                new Date(priority * 1000L));
        // Settings come as key and value pairs; sourcetype is a multi-select field, so it gets a
        // new entry row with fbasedataid instead of a plain set.
        for (int i = 0; i < settings.length; i += 2) {
            if ("sourcetype".equals(settings[i])) {
                pattern.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", settings[i + 1]);
            } else {
                pattern.set((String) settings[i], settings[i + 1]);
            }
        }
        return save(pattern);
    }

    private static Set<Object> ids(DynamicObject... rows) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject one : rows) {
            ids.add(one.getPkValue());
        }
        return ids;
    }

    private Set<Object> fitting(QFilter filter) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject one : QueryServiceHelper.query("src_pattern", "id", filter.toArray())) {
            ids.add(one.getLong("id"));
        }
        return ids;
    }

    @Test
    public void ruleGetsTheBestFittingPattern() {
        // best fits on source type, vietype and sumtype, and open has no settings at all. Each of
        // the others clashes on one setting: the BID source type, vietype 2, valuefield taxprice,
        // sumtype 5, or another project.
        DynamicObject best = pattern(2, 1, "sourcetype", vie, "vietype", "1", "sumtype", "2");
        DynamicObject open = pattern(0, 0);
        pattern(3, 0, "sourcetype", save(row("src_sourcetype", "number", SourceTypeEnums.BID.getValue())));
        pattern(3, 0, "vietype", "2");
        DynamicObject taxed = pattern(3, 0, "valuefield", "taxprice");
        pattern(3, 0, "sumtype", "5");
        pattern(3, 0, "project", save(row("src_project")));

        PatternFilterUtils.setSchemeDefaultValue(ruleView);

        // Between the two fitting patterns, best wins with 2 matched fields against 0, even though
        // open has the smaller priority, 0 against 1.
        assertEquals(best.getPkValue(), rule.getDynamicObject("scheme").getPkValue());
        assertEquals(ids(best, open), fitting(PatternFilterUtils.getSchemeFilter(ruleView)));
        // Without a page the tax type of the project is not known, so no value field is excluded.
        assertEquals(ids(best, open, taxed), fitting(PatternFilterUtils.getSchemeFilter((Long) project.getPkValue())));
    }

    @Test
    public void moreMatchedFieldsThenPriorityWinAndAFittingSchemeIsKept() {
        // The pattern with 1 matched field loses to both patterns with 2; between those two,
        // priority 1 beats priority 2.
        pattern(1, 0);
        DynamicObject second = pattern(2, 2);
        DynamicObject first = pattern(2, 1);
        PatternFilterUtils.setSchemeDefaultValue(ruleView);
        assertEquals(first.getPkValue(), rule.getDynamicObject("scheme").getPkValue());

        // kept matches fewer fields than first, yet it stays, because a scheme that is already set
        // and still fits is not replaced.
        DynamicObject kept = pattern(0, 5);
        rule.set("scheme", kept.getPkValue());
        PatternFilterUtils.setSchemeDefaultValue(ruleView);
        assertEquals(kept.getPkValue(), rule.getDynamicObject("scheme").getPkValue());

        // Pointing the scheme at a deleted pattern makes the default run again, and it falls to
        // the next best, second.
        DataStore.delete("src_pattern", first.getPkValue());
        rule.set("scheme", first.getPkValue());
        PatternFilterUtils.setSchemeDefaultValue(ruleView);
        assertEquals(second.getPkValue(), rule.getDynamicObject("scheme").getPkValue());
    }

    @Test
    public void bidRuleFiltersByReviewMethodAndNoFitClearsTheScheme() {
        DynamicObject bid = save(row("src_sourcetype", "number", SourceTypeEnums.BID.getValue()));
        // Once the source type is BID, the rule's ruleassess counts: only the pattern whose
        // ruleassess equals the rule's value 1 is admitted.
        rule.set("sourcetype", bid);
        rule.set("ruleassess", "1");
        DynamicObject byMethod = pattern(0, 0, "ruleassess", "1");
        pattern(0, 0, "ruleassess", "2");
        assertEquals(ids(byMethod), fitting(PatternFilterUtils.getSchemeFilter(ruleView)));

        // With the only fitting pattern deleted, a scheme pointing at it is cleared to null rather
        // than filled with a pattern that does not fit.
        DataStore.delete("src_pattern", byMethod.getPkValue());
        rule.set("scheme", byMethod.getPkValue());
        PatternFilterUtils.setSchemeDefaultValue(ruleView);
        assertNull(rule.getDynamicObject("scheme"));
    }
}
