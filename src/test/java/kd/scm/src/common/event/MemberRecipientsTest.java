/*
 * Checks that the urge and all-scored plug-ins pick message recipients from the project's member
 * rows by role number, and always add the project creator. Results are compared as sets, so the
 * order of the returned lists does not matter.
 */
package kd.scm.src.common.event;

import static kd.scm.src.common.TestData.event;
import static kd.scm.src.common.TestData.key;
import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** The urge and all-scored plug-ins notify the project members in the roles they select, and the project creator. */
public class MemberRecipientsTest {

    private DynamicObject project;

    @Before
    public void storeMembers() {
        DataStore.reset();
        // The creator, user 900, is expected in every recipient set below.
        project = save(row("src_project", "creator", save(row("bos_user", "id", 900L))));
        member("SYS001", 700L);
        member("SYS012", 701L);
        member("SYS019", 702L);
    }

    /**
     * Saves a role with the given number and a member row tying that role and a new user to the
     * shared project, so setup must assign project first.
     */
    private void member(String roleNumber, long userId) {
        DynamicObject role = save(row("pds_bizrole", "number", roleNumber));
        save(row("src_memberclarify", "project", project, "bizrole", role, "bidder", save(row("bos_user", "id", userId))));
    }

    @Test
    public void urgePluginsNotifyPurchasersAndTheCreator() {
        HashSet<Long> expected = new HashSet<>(Arrays.asList(700L, 900L));
        // Both urge events expect only SYS001's user 700 besides the creator; calculateUserIds
        // returns a map whose value for the project's key is the list.
        assertEquals(expected, new HashSet<>(new SrcIsDecisionUrgeSendMeg()
                .calculateUserIds(event("src_project", "decisionurge", project)).get(key(project))));
        assertEquals(expected, new HashSet<>(new SrcIsNeedInivteUrgeSendMeg()
                .calculateUserIds(event("src_project", "inviteurge", project)).get(key(project))));
    }

    @Test
    public void allScoredNotifiesTheRolesOfItsOperation() {
        SrcAllScoredSendMsg plugin = new SrcAllScoredSendMsg();
        // The operation key picks the roles: tecallscored adds SYS012's user 701 and aptallscored
        // adds SYS019's user 702, each besides 700 and 900.
        assertEquals(new HashSet<>(Arrays.asList(700L, 701L, 900L)), new HashSet<>(plugin
                .calculateUserIds(event("src_project", "tecallscored", project)).get(key(project))));
        assertEquals(new HashSet<>(Arrays.asList(700L, 702L, 900L)), new HashSet<>(plugin
                .calculateUserIds(event("src_project", "aptallscored", project)).get(key(project))));
    }
}
