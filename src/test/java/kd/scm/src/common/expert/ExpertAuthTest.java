/*
 * Checks that hasOtherActiveExpert looks for another expert of the same user with status C and
 * enable 1, leaving out the expert whose id is passed.
 */
package kd.scm.src.common.expert;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** A user may stand behind one audited, enabled expert only. */
public class ExpertAuthTest {

    @Before
    public void reset() {
        DataStore.reset();
    }

    @Test
    public void onlyAnotherAuditedEnabledExpertHoldsTheUser() {
        DynamicObject user = save(row("bos_user", "name", "Li"));
        DynamicObject active = save(row("src_expert", "user", user, "status", "C", "enable", "1"));
        DynamicObject draft = save(row("src_expert", "user", user, "status", "A", "enable", "1"));
        // Status C but enable 0, so this expert must never count.
        save(row("src_expert", "user", user, "status", "C", "enable", "0"));

        assertTrue(SrcExpertAuthHelper.hasOtherActiveExpert(user.getLong("id"), draft.getLong("id")));
        // Leaving out the only C and enabled expert leaves just the draft and the disabled one, so
        // the answer is false.
        assertFalse(SrcExpertAuthHelper.hasOtherActiveExpert(user.getLong("id"), active.getLong("id")));
    }
}
