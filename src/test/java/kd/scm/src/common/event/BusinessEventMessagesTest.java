/*
 * Calls the business-event message plug-ins directly with EntityEvent objects and checks the
 * recipients and links they compute from stored rows. Before each test, two partners each get a
 * supplier and an enabled admin user (501 and 502), and partner 2 also gets a non-admin user 503.
 * The project's bid-open rows invite both suppliers and name user 503 on supplier 2's row, and a
 * third row for supplier 1 has isinvite 0. Each test adds further rows, such as invitation
 * components, permission rows and score configs, to show which users each plug-in keeps.
 */
package kd.scm.src.common.event;

import static kd.scm.src.common.TestData.event;
import static kd.scm.src.common.TestData.key;
import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** The business-event plug-ins as the host calls them: recipients and links from stored rows. */
public class BusinessEventMessagesTest {

    private DynamicObject project;

    private DynamicObject supplier1;

    private DynamicObject supplier2;

    private DynamicObject namedUser;

    @Before
    public void storeProject() {
        DataStore.reset();
        DynamicObject partner1 = save(row("bd_bizpartner"));
        DynamicObject partner2 = save(row("bd_bizpartner"));
        supplier1 = save(row("bd_supplier", "bizpartner", partner1));
        supplier2 = save(row("bd_supplier", "bizpartner", partner2));
        // A partner's enabled admin is the recipient for a supplier that names no users.
        save(row("pur_supuser", "bizpartner", partner1, "user", 501L, "isadmin", true, "enable", "1"));
        save(row("pur_supuser", "bizpartner", partner2, "user", 502L, "isadmin", true, "enable", "1"));
        namedUser = save(row("pur_supuser", "bizpartner", partner2, "user", 503L, "isadmin", false, "enable", "1"));
        DynamicObject creator = save(row("bos_user"));
        project = save(row("src_project", "creator", creator, "billstatus", "C"));
        save(row("src_bidopensupplier", "billid", project, "supplier", supplier1, "isinvite", "1"));
        DynamicObject invited2 = row("src_bidopensupplier", "billid", project, "supplier", supplier2, "isinvite", "1");
        invited2.getDynamicObjectCollection("supplieruser").addNew().set("fbasedataid", namedUser);
        save(invited2);
        // A second row for supplier 1 that is not invited; the expected recipients stay 501 and
        // 503.
        save(row("src_bidopensupplier", "billid", project, "supplier", supplier1, "isinvite", "0"));
    }

    @Test
    public void supplierPluginsFindPartnerAdminsAndNamedUsersAndLinkTheirBill() {
        DynamicObject change = save(row("src_bidchange", "project", project));
        EntityEvent changeEvent = event("src_bidchange", "audit", change);
        SrcBidChangeSendMsg bidChange = new SrcBidChangeSendMsg();

        // supplier 2 named its user 503, so its admin 502 is left out
        assertEquals(new HashSet<>(Arrays.asList(501L, 503L)),
                new HashSet<>(bidChange.calculateUserIds(changeEvent).get(key(change))));
        // The link opens the project by its key under form tnd_project, while the map entry is
        // keyed by the change bill.
        assertEquals("http://localhost:8080/ierp?formId=tnd_project&pkId=" + key(project) + "&accountId=1",
                bidChange.buildBillUrl(changeEvent).get(key(change)));

        // The notice plug-in reaches the same users from the same supplier rows: admin 501 for
        // supplier 1 and named user 503 for supplier 2.
        Map<String, List<Long>> noticeUsers = new SrcNoticeSendMsgToSup()
                .calculateUserIds(event("src_project", "publish", project));
        assertEquals(new HashSet<>(Arrays.asList(501L, 503L)), new HashSet<>(noticeUsers.get(key(project))));
    }

    @Test
    public void olderPairKeepsOnlyUsersWithPermissionOnTheProjectOrg() {
        DynamicObject invite = row("src_supplier_invite", "parentid", key(project), "pentitykey", "src_project",
                "entitykey", "src_supplier_invite");
        // Only supplier 1 is on the invitation component, so its admin 501 is the only candidate
        // here.
        invite.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", supplier1);
        save(invite);
        // Only 501 holds this permission row on tnd_project for org 77, the org carried in the
        // event source.
        save(row("perm_userperm", "user", 501L, "org", 77L, "entity", "tnd_project", "permitem", "47150e89000000ac"));
        // The event source is JSON carrying the project id and its org id 77, which the plug-in
        // reads for the permission check.
        String source = "[{\"projectf7\":{\"id\":" + key(project) + ",\"org\":{\"id\":77}}}]";
        EntityEvent publish = new EntityEvent("src_project", "publish", Collections.singletonList(key(project)), source);

        SrcProjectSendMsgToSup plugin = new SrcProjectSendMsgToSup();
        assertEquals(Collections.singletonList(501L), plugin.calcUserIds(publish));
        assertEquals("http://localhost:8080/ierp?formId=tnd_project&pkId=" + key(project) + "&accountId=1",
                plugin.buildUrl(publish));
    }

    @Test
    public void anInvitedSupplierAlsoListedAsItemSupplierKeepsItsNamedUsers() {
        DynamicObject invite = row("src_supplier_invite", "parentid", key(project), "pentitykey", "src_project",
                "entitykey", "src_supplier_invite");
        DynamicObject invited = invite.getDynamicObjectCollection("entrysupplier").addNew();
        invited.set("supplier", supplier2);
        invited.getDynamicObjectCollection("supplieruser").addNew().set("fbasedataid", namedUser);
        save(invite);
        DynamicObject items = row("src_itemsupplier", "parentid", key(project), "pentitykey", "src_project",
                "entitykey", "src_itemsupplier");
        items.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("supplier").addNew()
                .set("fbasedataid", supplier2);
        save(items);
        for (long user : new long[] {502L, 503L}) {
            save(row("perm_userperm", "user", user, "org", 77L, "entity", "tnd_project", "permitem", "47150e89000000ac"));
        }
        String source = "[{\"projectf7\":{\"id\":" + key(project) + ",\"org\":{\"id\":77}}}]";
        EntityEvent publish = new EntityEvent("src_project", "publish", Collections.singletonList(key(project)), source);

        // Both 502 and 503 hold the permission, but supplier 2 names 503 on its invitation, so
        // admin 502 is dropped.
        assertEquals(Collections.singletonList(503L), new SrcProjectSendMsgToSup().calcUserIds(publish));
    }

    @Test
    public void scoreTaskMessageSkipsUnpushedRowsAndBusinessRowsWithoutBusinessScoring() {
        DynamicObject techType = save(row("src_indextype", "basetype", "1"));
        DynamicObject bizType = save(row("src_indextype", "basetype", "2"));
        DynamicObject config = row("src_bidopen_config", "isbizscore", false);
        // Rows under a config with isbizscore false: pushed (B) technical scorer 601, unpushed (A)
        // scorer 602 and pushed business scorer 603; only 601 is expected.
        addScorerRow(config, "B", techType, 601L);
        addScorerRow(config, "A", techType, 602L);
        addScorerRow(config, "B", bizType, 603L);
        save(config);

        EntityEvent pushed = event("src_bidopen_config", "pushscoretask", config);
        assertEquals(Collections.singletonList(601L), new SrcScoreTaskSendMsg().calculateUserIds(pushed).get(key(config)));
    }

    @Test
    public void businessScorersOfAConfigAreNotifiedWhenAnotherConfigOfTheEventHasNoBusinessScoring() {
        DynamicObject bizType = save(row("src_indextype", "basetype", "2"));
        DynamicObject off = row("src_bidopen_config", "isbizscore", false);
        addScorerRow(off, "B", bizType, 604L);
        save(off);
        DynamicObject on = row("src_bidopen_config", "isbizscore", true);
        addScorerRow(on, "B", bizType, 605L);
        save(on);

        // One event carries both configs, and the decision is made per config, so 605 is kept
        // although the other config has no business scoring.
        EntityEvent pushed = new EntityEvent("src_bidopen_config", "pushscoretask", Arrays.asList(key(off), key(on)), "[]");
        Map<String, List<Long>> userIds = new SrcScoreTaskMsgToBizScorer().calculateUserIds(pushed);
        assertEquals(Collections.singletonList(605L), userIds.get(key(on)));
    }

    /**
     * Adds a scorer row with the given entry status and index type; the scorer is saved as a
     * bos_user with the given id.
     */
    private static void addScorerRow(DynamicObject config, String status, DynamicObject indexType, long scorer) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrystatus", status);
        row.set("indextype", indexType);
        row.getDynamicObjectCollection("scorer").addNew().set("fbasedataid", save(row("bos_user", "id", scorer)));
    }
}
