/*
 * Writes first-round and post-clarification prices back onto the project's opened quote rows, at
 * most once per global context. It loads the quote rows from src_purlistf7, then queries
 * first-round rows (turns "1") and audited clarification answers from tnd_question. Each query
 * result is reduced to one record per quote row id. Matching values are copied into the first* and
 * clarify* fields, and only rows that changed are saved. A "1" marker stored under this class's
 * simple name in the global custom map stops the work from repeating.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;

/**
 * @descripation 处理澄清价格
 */
public class SrcRankHandleClarifyPrice implements ISrcRankResult {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        // 判断是否已处理过
        Object isProcessed = context.getGlobalContext().getCustomMap()
                .get(SrcRankHandleClarifyPrice.class.getSimpleName());
        if (null != isProcessed && isProcessed.toString().equals("1")) {
            return;
        }

        DynamicObject[] rows = getUpdatePurlistRows(context);
        // When there are no quote rows the method returns before setting the marker, so a later
        // call in the same global context queries again.
        if (rows.length == 0) {
            return;
        }
        List<DynamicObject> purlistList = new ArrayList<>();

        Map<Long, DynamicObject> firstMap = getFirstRows(context, getFirstFilter(context));
        Map<Long, DynamicObject> clarifyMap = this.getClarifyRows(context, getClarifyFilter(context));

        // When both maps are empty, nothing is copied, but the empty list is still passed to the
        // save call and the marker is still set.
        if (firstMap.size() > 0 || clarifyMap.size() > 0) {
            setFirstAndClarifyPrice(rows, purlistList, firstMap, clarifyMap);
        }

        // 更新
        PdsCommonUtils.saveDynamicObjects(purlistList);

        // 设置标识，仅处理过1次
        context.getGlobalContext().getCustomMap().put(SrcRankHandleClarifyPrice.class.getSimpleName(), "1");

    }

    private void setFirstAndClarifyPrice(DynamicObject[] rows, List<DynamicObject> purlistList, Map<Long, DynamicObject> firstMap,
                                         Map<Long, DynamicObject> clarifyMap) {
        // Each row is matched by its id against both maps independently, so one row can receive
        // both first-round and clarified values and is added to the save list only once.
        for (DynamicObject row : rows) {
            // 处理首轮报价和澄清后报价
            boolean isChanged = false; // 价格字段是否被更改
            DynamicObject firstObj = firstMap.get(row.getLong("id"));
            if (null != firstObj) {
                setFirstValue(row, firstObj, "price");
                setFirstValue(row, firstObj, "taxprice");
                setFirstValue(row, firstObj, "amount");
                setFirstValue(row, firstObj, "taxamount");
                isChanged = true;
            }

            DynamicObject clarifyObj = clarifyMap.get(row.getLong("id"));
            if (null != clarifyObj) {// 处理澄清后报价
                // All four clarified values are copied as they are, including zeros, because the
                // filter needs only one of them to be positive.
                row.set("clarifyprice", clarifyObj.getBigDecimal("entryentity.price_new"));
                row.set("clarifytaxprice", clarifyObj.getBigDecimal("entryentity.taxprice_new"));
                row.set("clarifyamount", clarifyObj.getBigDecimal("entryentity.amount_new"));
                row.set("clarifytaxamount", clarifyObj.getBigDecimal("entryentity.taxamount_new"));
                isChanged = true;
            }

            if (isChanged) {
                purlistList.add(row);
            }
        }
    }

    private QFilter getFirstFilter(SrcCalcContext context) {
        QFilter qfilters = new QFilter("project", QCP.equals, context.getProjectObj().getPkValue());
        // Only rows with a supplier id above zero from the project's first round are used as the
        // source of first-round values.
        qfilters.and("supplier", QCP.large_than, 0);
        qfilters.and(ExtFilterUtils.getStringFilter("turns", "1"));
        return qfilters;
    }

    private Map<Long, DynamicObject> getFirstRows(SrcCalcContext context, QFilter qfilters) {
        String selectFields = "id,price,taxprice,amount,taxamount,firstprice,firsttaxprice,firstamount,firsttaxamount";
        String orderby = "id";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qfilters.toArray(),
                orderby);
        // Rows are grouped by id and the first of each group is kept; with the query ordered by
        // id, a duplicate id keeps the first row returned.
        return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("id"),
                Collectors.collectingAndThen(Collectors.toList(), (value) -> value.get(0))));
    }

    private QFilter getClarifyFilter(SrcCalcContext context) {
        QFilter qfilters = new QFilter("project", QCP.equals, context.getProjectObj().getPkValue());
        // Only audited ("C") clarification bills flagged as clarifications, with entries marked
        // new and at least one positive new value, are considered.
        qfilters.and("billstatus", QCP.equals, "C");
        qfilters.and("isclarify", QCP.equals, "1");
        qfilters.and("entryentity.isnew", QCP.equals, "1");
        qfilters.and(new QFilter("entryentity.price_new", QCP.large_than, BigDecimal.ZERO)
                .or("entryentity.taxprice_new", QCP.large_than, BigDecimal.ZERO)
                .or("entryentity.amount_new", QCP.large_than, BigDecimal.ZERO)
                .or("entryentity.taxamount_new", QCP.large_than, BigDecimal.ZERO));
        return qfilters;
    }

    private Map<Long, DynamicObject> getClarifyRows(SrcCalcContext context, QFilter qfilters) {
        String selectFields = "auditdate,entryentity.srcentryid,entryentity.price_new,entryentity.taxprice_new,entryentity.amount_new,entryentity.taxamount_new";
        // Sorting by source entry and then auditdate descending makes value.get(0) the answer with
        // the latest auditdate for each source entry, so if entry 9 was answered twice, the later
        // audited answer wins.
        String orderby = "entryentity.srcentryid,auditdate desc";
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_question", selectFields, qfilters.toArray(),
                orderby);
        return rows.stream().collect(Collectors.groupingBy(e -> e.getLong("entryentity.srcentryid"),
                Collectors.collectingAndThen(Collectors.toList(), (value) -> value.get(0))));
    }

    private QFilter getProjectPurlistFilter(SrcCalcContext context) {
        QFilter qfilters = new QFilter("project", QCP.equals, context.getProjectObj().getPkValue());
        // Rows whose entrystatus is at least the OPENED value and that have a supplier are the
        // ones updated.
        qfilters.and("entrystatus", QCP.large_equals, ProjectStatusEnums.OPENED.getValue());
        qfilters.and("supplier", QCP.large_than, 0L);
        return qfilters;
    }

    private DynamicObject[] getUpdatePurlistRows(SrcCalcContext context) {
        String selectFields = "firstprice,firsttaxprice,firstamount,firsttaxamount,clarifyprice,clarifytaxprice,clarifyamount,clarifytaxamount";
        QFilter qfilters = getProjectPurlistFilter(context);
        // Only the first* and clarify* fields are loaded, which keeps the later save limited to
        // those values.
        return BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilters.toArray());
    }

    private void setFirstValue(DynamicObject row, DynamicObject firstObj, String fieldName) {
        // The target field is the source name prefixed with "first", so "taxprice" is written to
        // "firsttaxprice".
        row.set("first" + fieldName, firstObj.getBigDecimal(fieldName));
    }
}
