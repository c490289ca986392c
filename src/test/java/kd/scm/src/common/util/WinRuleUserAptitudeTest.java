/*
 * Checks the sourcing utilities against the in-memory data store: each test saves rows through
 * TestData, calls one utility class, and checks what it returns or what it wrote back to the
 * store. The project saved before every test ties the data together, since its primary key is the
 * id of the project rule and the audit bill and the billid of the tender rows. The store is reset
 * before that save, so no test can see rows that an earlier test stored.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Win rules, usual users, project members, aptitude review and quick purchase. */
public class WinRuleUserAptitudeTest {

    /**
     * Saved again before each test; the tests use its primary key to link the rows they store, and
     * getLong("id") to call the utilities.
     */
    private DynamicObject project;

    @Before
    public void storeProject() {
        // The reset must come before the project is saved; otherwise rows left by an earlier test
        // would show up in the lookups below.
        DataStore.reset();
        project = save(row("src_project", "billno", "P-1"));
    }

    @Test
    public void theWinRuleGivesItsCountsAndRatiosByPackage() {
        DynamicObject pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        // The rule gets the project's id, which is how a lookup by project id reaches it. Its own
        // winerqty of 2 ends up keyed by the project id, and its entry's entrywinerqty of 1 is
        // keyed by the package id, both in the same map.
        DynamicObject rule = row("src_project_rule", "id", project.getPkValue(), "ratiotype", "3", "winerqty", 2);
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("package", pkg);
        entry.set("entrywinerqty", 1);
        entry.set("orderratio03", new BigDecimal("40"));
        save(rule);
        // Stores one purchase-list row of the project in the package, with entry status C and
        // result 1, before the lookups run.
        save(row("src_purlistf7", "project", project.getPkValue(), "entrystatus", "C", "isbizitem", "0", "package", pkg,
                "supplier", save(row("bd_supplier")), "result", "1"));

        Map<Long, Integer> winerQty = SrcWinruleUtils.getWinruleWinerQtyMap(project.getLong("id"));

        // Both counts share one map, so a package id and the project id must never coincide; here
        // they come from different saved rows.
        assertEquals(Integer.valueOf(1), winerQty.get(pkg.getLong("id")));
        assertEquals(Integer.valueOf(2), winerQty.get(project.getLong("id")));
        // The key is the package pk, a bar, and the rule's ratiotype: with ratiotype "3" it maps
        // to the entry's orderratio03 value of 40.
        assertEquals(Collections.singletonMap(pkg.getPkValue() + "|3", new BigDecimal("40")),
                SrcWinruleUtils.getOrderRatioMap(rule));
        assertTrue(SrcWinruleUtils.isNeedValidateOrderRatio(project.getLong("id")));
        // The decision key joins the package pk, 0 and the package name "Lot 1" with bars and ends
        // in a bar, giving the entry's count of 1.
        assertEquals(Integer.valueOf(1), SrcWinruleUtils.getDecisionWinerQtyMap(project.getLong("id"))
                .get(pkg.getPkValue() + "|0|Lot 1|"));
    }

    @Test
    public void membersAndScorersAreTakenFromAndAddedToTheUsualUsers() {
        DynamicObject ann = save(row("bos_user", "number", "ann"));
        DynamicObject bob = save(row("bos_user", "number", "bob"));
        DynamicObject carl = save(row("bos_user", "number", "carl"));
        // the fields of the usual-user rows, as the host's metadata gives them
        row("src_usualuser_meta", "billid", 0L, "entryparentid", 0L, "fseq", 0, "bidder", 0L);
        // Bob is stored as an excluded expert of this project, which is why he is later left out
        // of the scorers.
        save(row("pds_expertexclude", "project", project.getPkValue(), "user", bob.getPkValue()));
        // There are two member lists, added in turn. The first one repeats ann and the second
        // overlaps on bob, yet the usual-user bill holds each user once, in the order first seen:
        // ann, bob, carl.
        for (DynamicObject[] users : new DynamicObject[][] {{ann, bob, ann}, {bob, carl}}) {
            DynamicObject members = row("src_project_man");
            for (DynamicObject user : users) {
                members.getDynamicObjectCollection("entryentity").addNew().set("bidder", user);
            }
            SrcUsualUserUtils.addToUsualUser(members);
        }

        // The bill is found through the id that getBillId returns for "src_project_reference", not
        // through a query.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(SrcUsualUserUtils.getBillId("src_project_reference"),
                "src_usualuser");
        DynamicObjectCollection usual = bill.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList(ann.getPkValue(), bob.getPkValue(), carl.getPkValue()),
                usual.stream().map(user -> user.get("bidder.id")).collect(Collectors.toList()));
        // fseq numbers each user by the order of first addition, starting at 0, so the duplicate
        // ann and the repeated bob take no numbers.
        assertEquals(Arrays.asList(0L, 1L, 2L), usual.stream().map(user -> user.getLong("fseq")).collect(Collectors.toList()));

        DynamicObject dialog = row("src_usualuser");
        for (DynamicObject user : new DynamicObject[] {ann, bob}) {
            dialog.getDynamicObjectCollection("entryentity").addNew().set("bidder", user);
        }
        FormView dialogView = new FormView(dialog);
        ((EntryGrid) dialogView.getControl("entryentity")).selectRows(0, 1);
        DynamicObject scoring = row("src_bidopen_config");
        scoring.getDynamicObjectCollection("entryentity");
        FormView scoringView = new FormView(save(scoring));
        dialogView.setParentView(scoringView);

        // The utility is called once before and once after the scoring row takes the project's id.
        // After both calls exactly one scorer row exists, and it holds only ann, since bob is
        // excluded for this project.
        SrcUsualUserUtils.createScorerEntryData(dialogView);
        scoring.set("id", project.getPkValue());
        SrcUsualUserUtils.createScorerEntryData(dialogView);

        DynamicObjectCollection scorerRows = scoring.getDynamicObjectCollection("entryentity");
        assertEquals(1, scorerRows.size());
        // scorer holds an array of user primary keys, not user rows.
        assertArrayEquals(new Object[] {ann.getPkValue()}, (Object[]) scorerRows.get(0).get("scorer"));
    }

    @Test
    public void aProjectMemberOfTheBillsRoleHasItsPermission() {
        DynamicObject role = row("pds_bizrole");
        role.getDynamicObjectCollection("entryentity").addNew().set("bizobject", "src_bidopen");
        save(role);
        Object projectId = project.getPkValue();

        // A role covering src_bidopen denies permission while the project has no member in it.
        // src_compare, which no stored role lists, is granted.
        assertFalse(SrcProjectMemberUtil.hasBillPermission("src_bidopen", projectId));
        assertTrue(SrcProjectMemberUtil.hasBillPermission("src_compare", projectId));
        DynamicObject man = row("src_project_man", "parentid", projectId.toString());
        // the user is a member in another role, and the bid-open role is another user's
        Object[][] members = {{1L, save(row("pds_bizrole"))}, {2L, role}, {1L, role}};
        // The bill is saved after each member is added, and permission is checked again each time.
        // It appears only once the third member exists (i == 2), so neither another role of user 1
        // nor the bid-open role of user 2 is enough.
        for (int i = 0; i < members.length; i++) {
            DynamicObject member = man.getDynamicObjectCollection("entryentity").addNew();
            member.set("bidder", members[i][0]);
            member.set("bizrole", members[i][1]);
            member.set("entrystatus", "A");
            save(man);
            assertEquals(i == 2, SrcProjectMemberUtil.hasBillPermission("src_bidopen", projectId));
        }

        // A clarification row with entrystatus C puts the project into the list that
        // getProjMemberIDListByBizObj returns for src_bidopen.
        save(row("src_memberclarify", "project", project, "bidder", 1L, "bizrole", role, "entrystatus", "C"));
        QFilter filter = new QFilter("billstatus", "=", "C");
        // The filter is changed in place, and its text is then expected to mention creator.
        SrcProjectMemberUtil.addProjectMemberFilter(filter, "src_bidopen");
        assertEquals(Collections.singletonList(projectId), SrcProjectMemberUtil.getProjMemberIDListByBizObj("src_bidopen"));
        assertTrue(filter.toString().contains("creator"));
    }

    @Test
    public void aRePushedAptitudeReviewFirstInvalidatesItsOldTasks() {
        // The audit bill shares the project's id and starts in status A.
        DynamicObject audit = save(row("src_aptitudeaudit", "id", project.getPkValue(), "billstatus", "A"));
        // The score task of the project starts in bizstatus B, with an index type whose basetype
        // is 4. Re-pushing sets it to E.
        DynamicObject task = save(row("src_scoretask", "project", project.getPkValue(), "bizstatus", "B", "indextype",
                save(row("src_indextype", "basetype", "4"))));
        // The tender row starts with isaptpush 1, and re-pushing resets it to 0.
        DynamicObject tender = save(row("src_bidopensupplier", "billid", project.getPkValue(), "isaptpush", "1",
                "isinvite", "1"));
        FormView view = new FormView(audit);

        SrcAptitudeUtils.rePushScoreTask(view);

        assertEquals("E", BusinessDataServiceHelper.loadSingle(task.getPkValue(), "src_scoretask").getString("bizstatus"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(tender.getPkValue(), "src_bidopensupplier")
                .getString("isaptpush"));
        // The re-push leaves exactly one message on the audit view.
        assertEquals(1, view.messages.size());
        // isAllExemptApt is false while the only tender row lacks isexemptapt, and becomes true
        // once that row is saved with it set to 1.
        assertFalse(SrcAptitudeUtils.isAllExemptApt(project.getLong("id")));
        tender.set("isexemptapt", "1");
        save(tender);
        assertTrue(SrcAptitudeUtils.isAllExemptApt(project.getLong("id")));
    }

    @Test
    public void aQuickPurchaseIsRecognisedFromItsBillAndItsSuppliersListed() {
        // The decision's sourceclass is a flow configuration numbered "C011403", and its srctype
        // is one with tendertype 2. The component view reaches the decision through its parent
        // view.
        DynamicObject decision = row("src_decision", "sourceclass", row("pds_flowconfig", "number", "C011403"),
                "srctype", row("pds_flowconfig", "tendertype", "2"));
        FormView comp = new FormView(row("src_decision_comp"));
        comp.setParentView(new FormView(decision));
        DynamicObject acme = save(row("bd_supplier", "name", "Acme"));
        DynamicObject pkg = save(row("src_packagef7"));
        // This tender row stays in the lists below. The next one is abandoned, and neither list
        // includes it.
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", acme, "package", pkg,
                "suppliertype", "bd_supplier", "isabandon", false));
        save(row("src_bidopensupplier", "billid", project.getPkValue(), "supplier", save(row("bd_supplier")),
                "isabandon", true));

        // The same view counts as a quick purchase only when the given list names the entity of
        // its parent bill, src_decision.
        assertTrue(SrcQuickPurUtil.isQuickPurchase(comp, Arrays.asList("src_decision")));
        assertFalse(SrcQuickPurUtil.isQuickPurchase(comp, Arrays.asList("src_project")));
        assertTrue(SrcQuickPurUtil.isPublicQuickPurchase(comp));
        // Each entry joins the package pk, the supplier pk, the supplier name and the supplier
        // type with bars.
        assertEquals(Collections.singletonList(pkg.getPkValue() + "|" + acme.getPkValue() + "|Acme|bd_supplier"),
                SrcQuickPurUtil.getTenderBillF7SupplierAndPackage(project.getPkValue()));
        // This list holds only the supplier ids, as strings, of the tender rows that are not
        // abandoned.
        assertEquals(Collections.singletonList(acme.getString("id")), SrcQuickPurUtil.getTenderBillF7Supplier(project.getPkValue()));
    }
}
