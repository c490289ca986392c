/*
 * Backfills the first-turn and previous-turn price and amount fields on src_purlistf7 rows.
 * process collects the projects that still have unfilled rows and hands them to
 * updatePreTurnsPrice in batches. Each batch loads every supplier row of those projects, sorted so
 * that each project/package/purlist/supplier group is in ascending turns. In each group the first
 * row's price, tax price, amount and tax amount become every row's first-turn values. Each row
 * from the second on also takes its previous-turn values from the row before it.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDataUpgradePreviousTurnsPrice implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Batch size: project ids reach updatePreTurnsPrice in sets of at most this many, so each load
     * in getPurlistMap covers at most 100 projects.
     */
    private int count = 100;

    @Override
    public void process(ExtPluginContext context) {
        Set<Long> allProjectIds = getAllProjectIds(context);
        if (null == allProjectIds || allProjectIds.size() == 0) {
            context.getView().showMessage(ResManager.loadKDString("没有需要处理的寻源项目。",
                "SrcDataUpgradePreviousTurnsPrice_2", "scm-src-common", new Object[0]));
            return;
        }

        Set<Long> projectIds = new HashSet<>(count);
        for (Iterator<Long> ite = allProjectIds.iterator();ite.hasNext();) {
            projectIds.add(ite.next());
            // Example: 250 matching projects give calls with 100, 100 and 50 ids. The set is
            // replaced after each full batch, so no id is sent twice.
            if (projectIds.size() >= count) {
                updatePreTurnsPrice(context, projectIds);
                projectIds = new HashSet<>();
            }
        }

        // The last partial batch, which is skipped when the total is an exact multiple of count.
        if (projectIds.size() > 0) {
            updatePreTurnsPrice(context, projectIds);
        }

        // The reported count is of projects, not of rows saved.
        context.getView().showMessage(
            String.format(ResManager.loadKDString("处理成功，共处理寻源项目：%1$s。", "SrcDataUpgradePreviousTurnsPrice_3", "scm-src-common"),
                allProjectIds.size()));
    }

    public void updatePreTurnsPrice(ExtPluginContext context, Set<Long> projectSet) {
        Map<String, List<DynamicObject>> purlistMap = getPurlistMap(projectSet);
        // A null map means the batch has no rows with a supplier, so nothing is saved.
        if (null == purlistMap || purlistMap.size() == 0) {
            return;
        }

        List<DynamicObject> purlistObjs = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : purlistMap.entrySet()) {
            // Each list keeps the turns order set by getPurlistMap, so index 0 is the lowest turn
            // of the group.
            DynamicObject firstPurlistObj = entry.getValue().get(0);
            // A lone row is its own first turn and has no previous turn, so only its first-turn
            // fields are filled, from its own values.
            if (entry.getValue().size() == 1) {
                DynamicObject curPurlistObj = entry.getValue().get(0);
                updateFirstTurnsValue(curPurlistObj, firstPurlistObj);
                purlistObjs.add(curPurlistObj);
                continue;
            }

            // The first row fills its own first-turn fields, then the loop starts at 1. For
            // turns 1, 2, 3: row 2 takes first and previous values from row 1, and row 3 takes
            // first from row 1 and previous from row 2.
            updateFirstTurnsValue(firstPurlistObj, firstPurlistObj);
            purlistObjs.add(firstPurlistObj);
            for (int i = 1; i < entry.getValue().size(); i++) {
                DynamicObject prePurlistObj = entry.getValue().get(i - 1);
                DynamicObject curPurlistObj = entry.getValue().get(i);
                updateFirstTurnsValue(curPurlistObj, firstPurlistObj);
                updatePreviousTurnsValue(curPurlistObj, prePurlistObj);
                purlistObjs.add(curPurlistObj);
            }
        }

        // Every row of the batch is saved in one call, including rows whose values did not change.
        PdsCommonUtils.saveDynamicObjects(purlistObjs);
    }

    /**
     * Each first-turn field is filled only while it is zero, so values that are already set are
     * kept; fields are checked one by one, not as a group.
     */
    public void updateFirstTurnsValue(DynamicObject curPurlistObj, DynamicObject firstPurlistObj) {
        if (curPurlistObj.getBigDecimal("firstprice").compareTo(BigDecimal.ZERO) == 0) {
            curPurlistObj.set("firstprice", firstPurlistObj.get("price"));
        }

        if (curPurlistObj.getBigDecimal("firsttaxprice").compareTo(BigDecimal.ZERO) == 0) {
            curPurlistObj.set("firsttaxprice", firstPurlistObj.get("taxprice"));
        }

        if (curPurlistObj.getBigDecimal("firstamount").compareTo(BigDecimal.ZERO) == 0) {
            curPurlistObj.set("firstamount", firstPurlistObj.get("amount"));
        }

        if (curPurlistObj.getBigDecimal("firsttaxamount").compareTo(BigDecimal.ZERO) == 0) {
            curPurlistObj.set("firsttaxamount", firstPurlistObj.get("taxamount"));
        }
    }

    /**
     * Unlike updateFirstTurnsValue, this overwrites the previous-turn fields whatever they hold.
     */
    public void updatePreviousTurnsValue(DynamicObject curPurlistObj, DynamicObject prePurlistObj) {
        curPurlistObj.set("historyprice", prePurlistObj.get("price"));
        curPurlistObj.set("historytaxprice", prePurlistObj.get("taxprice"));
        curPurlistObj.set("preamount", prePurlistObj.get("amount"));
        curPurlistObj.set("pretaxamount", prePurlistObj.get("taxamount"));
    }

    public Map<String, List<DynamicObject>> getPurlistMap(Set<Long> projectSet) {
        // Loads every row of the batch's projects, not only the rows matched by getProjectFilter.
        // Rows without a supplier are left out here too.
        QFilter qFilter = new QFilter("project", "in", projectSet);
        qFilter.and("supplier", ">", 0L);
        String selectFields =
            "project,package,purlist,supplier,turns,price,taxprice,amount,taxamount,historyprice,historytaxprice,preamount,pretaxamount,firstprice,firsttaxprice,firstamount,firsttaxamount";
        // The sort groups rows of one project, package, purlist and supplier in ascending turns.
        // groupingBy keeps this encounter order inside each list, and updatePreTurnsPrice relies
        // on it.
        String orderBy = "project,package,purlist,supplier,turns";
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qFilter.toArray(), orderBy);
        if (null == rows || rows.length == 0) {
            return null;
        }

        // Key example: project 11, package 22, purlist 33 and supplier 44 give "11_22_33_44", so
        // every turn of that supplier on that purlist lands in one list.
        return Arrays.asList(rows).stream()
            .collect(Collectors.groupingBy(e -> e.getString("project.id") + '_' + e.getString("package.id") + '_'
                + e.getString("purlist.id") + '_' + e.getString("supplier.id")));
    }

    /**
     * Project ids of rows matching getProjectFilter. The set drops the repeats that come from a
     * project having several matching rows.
     */
    public Set<Long> getAllProjectIds(ExtPluginContext context) {
        QFilter projectFilter = getProjectFilter(context);
        Set<Long> projectIds = new HashSet<>();
        try (
        DataSet dataSet = QueryServiceHelper.queryDataSet(SrcDataUpgradePreviousTurnsPrice.class.getSimpleName(),
            "src_purlistf7", "project.id", projectFilter.toArray(), "project.id")) {
            dataSet.forEach(row -> projectIds.add(row.getLong("project.id")));
        }

        return projectIds;
    }

    public QFilter getProjectFilter(ExtPluginContext context) {
        QFilter qFilter = new QFilter("project", ">", 0);
        // When the helper returns null, project creation date is not restricted.
        QFilter dateFilter = ExtFilterUtils.getDateScopeFilter(context.getView().getModel().getDataEntity(),
            "datefrom", "dateto", "project.createtime");
        if (null != dateFilter) {
            qFilter.and(dateFilter);
        }

        // Both statuses are compared as strings and must be at or above "C".
        qFilter.and("project.billstatus", ">=", "C");
        qFilter.and("entrystatus", ">=", "C");
        qFilter.and("supplier", ">", 0);

        // Matches rows of later turns whose four previous-turn values are all still zero.
        QFilter preFilter = new QFilter("historyprice", "=", BigDecimal.ZERO);
        preFilter.and("historytaxprice", "=", BigDecimal.ZERO);
        preFilter.and("preamount", "=", BigDecimal.ZERO);
        preFilter.and("pretaxamount", "=", BigDecimal.ZERO);
        preFilter.and("turns", ">", "1");

        // Matches rows of the first turn whose four first-turn values are all zero.
        QFilter firstFilter = new QFilter("firstprice", "=", BigDecimal.ZERO);
        firstFilter.and("firsttaxprice", "=", BigDecimal.ZERO);
        firstFilter.and("firstamount", "=", BigDecimal.ZERO);
        firstFilter.and("firsttaxamount", "=", BigDecimal.ZERO);
        firstFilter.and("turns", "=", "1");

        // A row must meet the project, status and supplier conditions and one of the two cases
        // above. A project qualifies if any one of its rows does.
        qFilter.and(preFilter.or(firstFilter));
        return qFilter;
    }
}
