/*
 * Checks SrcDemandUtils against the in-memory store. storeScene saves a chain of a detail, a
 * demand row whose srcentryid holds the detail's id, and a scene whose decision item holds the
 * row. pushed fakes the event a push operation delivers; afterPushOperation then writes the
 * project along that chain and opens the project pages. The other tests sum scene amounts, derive
 * category ids and filters from demand rows, and fill a demand's reference price from a contract
 * entry.
 */
package kd.scm.src.common.util;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** The demand utilities: the scenes after a push into projects, their amounts and categories, reference prices. */
public class DemandUtilTest {

    /**
     * Recreated after DataStore.reset in every test, so changes one test makes to them are not
     * seen by another.
     */
    private DynamicObject scene;

    private DynamicObject detail;

    private DynamicObject demandRow;

    @Before
    public void storeScene() {
        DataStore.reset();
        // The detail starts with project 0, the value the status reset is expected to restore.
        detail = save(row("src_detail", "project", 0L));
        demandRow = save(row("src_demandf7two", "srcentryid", detail.getString("id"), "amount", new BigDecimal("20"),
                "category2", save(row("bd_materialcategory", "name", "pumps"))));
        scene = row("src_demandscene", "scenestatus", "A");
        scene.getDynamicObjectCollection("decisionitem").addNew().set("fbasedataid", demandRow);
        save(scene);
    }

    /**
     * The event a push operation delivers: succed, title, message and sceneIds travel in the
     * interaction context's custom show parameters, and sceneIds is JSON mapping a scene id to a
     * project bill number.
     */
    private static AfterDoOperationEventArgs pushed(String opKey, String succed, String sceneIds) {
        InteractionContext interaction = new InteractionContext();
        interaction.getCustShowParameter().put("succed", succed);
        interaction.getCustShowParameter().put("title", "Push");
        interaction.getCustShowParameter().put("message", "done");
        interaction.getCustShowParameter().put("sceneIds", sceneIds);
        OperationResult result = new OperationResult();
        result.setInteractionContext(interaction);
        return new AfterDoOperationEventArgs(new FormOperate(opKey), result);
    }

    @Test
    public void afterAPushTheScenesPointAtTheirProjectWhichOpens() {
        // The project is found by its bill number P-1, the value sceneIds carries.
        DynamicObject project = save(row("src_project", "billno", "P-1"));
        FormView view = new FormView(row("src_demand"));
        String opKey = SourceTypeEnums.NET_PUR.getOperateKey();

        SrcDemandUtils.afterPushOperation(pushed(opKey, "true", "{\"" + scene.getPkValue() + "\":\"P-1\"}"), view);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(scene.getPkValue(), "src_demandscene");
        assertEquals("B", stored.getString("scenestatus"));
        assertEquals("P-1", stored.getString("projectno"));
        assertEquals(project.getPkValue(), stored.getLong("project.id"));
        // The project id reaches the detail and the demand row through the links set in
        // storeScene.
        assertEquals(project.getPkValue(), BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "src_detail").getLong("project"));
        assertEquals(project.getPkValue(), BusinessDataServiceHelper.loadSingle(demandRow.getPkValue(), "src_demandf7two").getLong("project"));
        // A single project opens as a bill page on its primary key.
        BillShowParameter page = (BillShowParameter) view.shownForms.get(0);
        assertEquals("src_project", page.getFormId());
        assertEquals(project.getPkValue(), page.getPkId());

        // Resetting the status to A clears the detail's project back to 0.
        SrcDemandUtils.updateSceneStatus(new Object[] {scene.getPkValue()}, "A");
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "src_detail").getLong("project"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(scene.getPkValue(), "src_demandscene").getString("scenestatus"));
    }

    @Test
    public void aFailedPushShowsItsMessageAndSeveralProjectsOpenTheirList() {
        FormView view = new FormView(row("src_demand"));
        String opKey = SourceTypeEnums.NET_PUR.getOperateKey();

        // The failed push gives the only message, joined as title, newline, message; the
        // successful push with no sceneIds opens a list instead of one bill.
        SrcDemandUtils.afterPushOperation(pushed(opKey, "false", null), view);
        SrcDemandUtils.afterPushOperation(pushed(opKey, "true", null), view);

        assertEquals(Collections.singletonList("Push\ndone"), view.messages);
        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        // The list is filtered to projects whose source type number equals the operation's source
        // type value.
        assertEquals(new QFilter("sourcetype.number", "in", Collections.singleton(SourceTypeEnums.NET_PUR.getValue()))
                .toString(), list.getListFilterParameter().getFilter().toString());
    }

    @Test
    public void theSceneAmountsAndCategoriesAreThoseOfItsRows() {
        DynamicObjectCollection items = scene.getDynamicObjectCollection("decisionitem");
        Map<Long, DynamicObject> materialMap = new HashMap<>();
        // Keyed by demand row id; sumSceneAmountByDb is expected to return this 5 rather than the
        // stored 20.
        materialMap.put(demandRow.getLong("id"), row("bd_material", "amount", new BigDecimal("5")));
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("src_demand").getDynamicObjectCollection("entryentity");
        rows.addNew().set("category2", demandRow.get("category2"));
        rows.addNew().set("category2", demandRow.get("category2"));
        // Rows 0 and 1 share the pumps category; row 2 has valves.
        rows.addNew().set("category2", save(row("bd_materialcategory", "name", "valves")));

        assertEquals(new BigDecimal("20"), SrcDemandUtils.sumSceneAmount(items, "amount"));
        assertEquals(new BigDecimal("5"), SrcDemandUtils.sumSceneAmountByDb(scene, "amount", materialMap));
        assertEquals(demandRow.getLong("category2.id"), SrcDemandUtils.getCategoryIds(items)[0]);
        // Deleting rows 0 and 2 leaves row 1 still using pumps, so only valves is reported.
        assertEquals(Collections.singleton(rows.get(2).getLong("category2.id")),
                SrcDemandUtils.getDeleteCategoryIdSet(rows, new int[] {0, 2}));
        // The filter value holds each category once, in row order: pumps, then valves.
        assertEquals(Arrays.asList(demandRow.getLong("category2.id"), rows.get(2).getLong("category2.id")),
                Arrays.asList((Object[]) SrcDemandUtils.getCategoryFilter(rows).getValue()));
    }

    @Test
    public void theDemandRowsGetTheLatestContractPrice() {
        DynamicObject material = save(row("bd_material", "name", "steel"));
        DynamicObject currency = save(row("bd_currency", "name", "CNY"));
        // One contract entry for this material and currency, with local price 10 and local tax
        // price 1.
        save(row("src_contractentry", "billid", save(row("src_contract", "createtime", new Date())),
                "material", material, "loccurr", currency, "locprice", BigDecimal.TEN, "loctaxprice", BigDecimal.ONE));
        DynamicObject demand = row("src_demand", "currency", currency, "org", 1L);
        demand.getDynamicObjectCollection("entryentity").addNew().set("material1", material);

        SrcDemandUtils.updateReferPrice(demand);

        // compareTo ignores scale, so 10 and 10.00 both pass; price12 takes the local price, not
        // the tax price.
        assertEquals(0, BigDecimal.TEN.compareTo(demand.getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("price12")));
    }
}
