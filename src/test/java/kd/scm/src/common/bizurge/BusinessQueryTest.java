/*
 * Checks the toolbar actions that SrcBizUrgeUtils offers on a bill page: business query, business
 * urge and compliance query. Each action takes the view, a parameter map and the current bill. The
 * test FormView records every form it shows and every message it tips, so results are read from
 * view.shownForms and view.messages. For list pages, listedIds runs the shown list's own filter
 * against the DataStore, so the assertions check exactly which rows the list would display.
 */
package kd.scm.src.common.bizurge;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** The toolbar helpers of a bill page: business query, business urge and compliance query. */
public class BusinessQueryTest {

    private DynamicObject project;

    private FormView view;

    @Before
    public void storeProject() {
        DataStore.reset();
        // The project links to an apply bill, so a query can reach rows that are tied to the apply
        // rather than to the project.
        project = save(row("src_project", "srcapply", save(row("src_apply", "billno", "AP-1"))));
        view = new FormView(project);
    }

    private Map<String, Object> params(String opKey) {
        Map<String, Object> params = new HashMap<>();
        // opkey is an action and an entity joined by a bar, as in businessquery|src_bidchange.
        params.put("opkey", opKey);
        params.put("projectid", project.getPkValue());
        return params;
    }

    /** The ids of the rows that the list opened last shows. */
    private Set<Long> listedIds() {
        // Only the form shown last is read, so callers check it right after the action that opened
        // it; a form there that is not a list would fail the cast.
        ListShowParameter list = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(list.getBillFormId(), "id",
                list.getListFilterParameter().getFilter().toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void bidChangeQueryListsTheChangesOfTheProjectAndItsApply() {
        DynamicObject ofProject = save(row("src_bidchange", "project", project));
        DynamicObject ofApply = save(row("src_bidchange", "apply", project.getDynamicObject("srcapply")));
        // This change belongs to another project and must not be listed.
        save(row("src_bidchange", "project", save(row("src_project"))));

        SrcBizUrgeUtils.businessQuery(view, params("businessquery|src_bidchange"), project);

        Set<Long> expected = new HashSet<>();
        expected.add(ofProject.getLong("id"));
        expected.add(ofApply.getLong("id"));
        assertEquals(expected, listedIds());
    }

    @Test
    public void defaultQueryFromASupplierPageListsTheSuppliersEvaluateTasksInStatusDOrE() {
        DynamicObject supplier = save(row("bd_supplier"));
        // The expected tasks are D with this project and E with no project; status A of the same
        // supplier and status D of another supplier are both left out.
        DynamicObject evaluating = save(row("src_evaluatetask", "project", project, "supplier", supplier,
                "bizstatus", "D"));
        DynamicObject evaluated = save(row("src_evaluatetask", "supplier", supplier, "bizstatus", "E"));
        save(row("src_evaluatetask", "supplier", supplier, "bizstatus", "A"));
        save(row("src_evaluatetask", "project", project, "supplier", save(row("bd_supplier")), "bizstatus", "D"));
        // The view now holds the supplier, so the tasks are selected by that supplier rather than
        // by the project.
        view = new FormView(supplier);

        SrcBizUrgeUtils.businessQuery(view, params("businessquery|src_evaluatetask"), supplier);

        // This call opened exactly one list.
        assertEquals(1, view.shownForms.size());
        Set<Long> expected = new HashSet<>();
        expected.add(evaluating.getLong("id"));
        expected.add(evaluated.getLong("id"));
        assertEquals(expected, listedIds());
        // No score task exists, so the view gets the tip message checked below.
        SrcBizUrgeUtils.businessQuery(view, params("businessquery|src_scoretask"), supplier);
        assertEquals("无符合条件的记录。", view.messages.get(0));
    }

    @Test
    public void urgeAndComplianceOpenTheirPagesOrTip() {
        SrcBizUrgeUtils.businessUrge(view, params("businessurge|src_bizurge"), project);
        assertEquals("src_bizurge", view.shownForms.get(0).getFormId());

        DynamicObject apply = project.getDynamicObject("srcapply");
        // Compliance is asked about the apply before any scheme is stored, so only a tip is shown.
        SrcBizUrgeUtils.conformQuery(view, params("conformquery|pds_conformquery"), apply);
        assertEquals("当前单据未配置合规管控方案，不能进行合规风险检查。", view.messages.get(0));

        // An enabled scheme for the apply's entity plus one result row for this apply make the
        // query open the result list.
        save(row("pds_conformscheme", "bizobject", "src_apply", "enable", "1"));
        save(row("pds_conformresult", "srcentity", "src_apply", "srcbillid", apply.getPkValue()));
        SrcBizUrgeUtils.conformQuery(view, params("conformquery|pds_conformquery"), apply);
        // Index 1, because the urge form opened first at index 0.
        FormShowParameter shown = view.shownForms.get(1);
        assertEquals("pds_conformresult", ((ListShowParameter) shown).getBillFormId());
        assertEquals(1, listedIds().size());
    }
}
