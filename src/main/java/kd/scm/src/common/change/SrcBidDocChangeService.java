/*
 * Applies a bid-document change from the "src_biddoc_chg" component of a change bill. handle runs
 * two steps over the change rows flagged isnew: bidDocChange rewrites existing document rows
 * referenced by srcentryid (greater than 0), and bidDocReplenish adds rows with srcentryid 0 to
 * the purchaser's document component. It then copies each added row into every tender bill's
 * "src_biddoc_src" and "src_biddoc_tnd" components, linking the copies back by srcentryid.
 * setEntryValue does the field copying for both steps, and getOrCreateCompObjs loads the
 * supplier-side components or creates them when none exist.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 招标文件变更handle
 *
 */
public class SrcBidDocChangeService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        // The preset failure message is replaced by the success message only after both steps have
        // returned.
        HandleResult result = new HandleResult();
        String message = ResManager.loadKDString("变更失败。","SrcBidDocChangeService_5","scm-src-common",new Object[0]);
        result.setSuccess(false);
        result.setMessage(message);
        DynamicObject bidChangeObj = handleEvent.getObj();
        long projectId = bidChangeObj.getLong("project.id");
        DynamicObject compObj = TemplateUtil.getCompData(bidChangeObj, "src_biddoc_chg");
        DynamicObjectCollection chgRows = compObj.getDynamicObjectCollection("entryentity");
        // The two steps select disjoint rows (srcentryid greater than 0 versus equal to 0), so
        // their order does not change which rows each handles.
        this.bidDocChange(bidChangeObj, chgRows, projectId);
        this.bidDocReplenish(bidChangeObj, chgRows, projectId);
        message = ResManager.loadKDString("变更成功。","SrcBidDocChangeService_6","scm-src-common",new Object[0]);
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 变更文件行的原单据行id大于0时，更新对应的已有文件行
     */
    public void bidDocChange(DynamicObject bidChangeObj, DynamicObjectCollection chgRows, long projectId) {
        /**
         * 按原单据行id分组，每组取第一行
         */
        Map<Long, DynamicObject> chgDocMap = chgRows.stream().filter(e -> e.getBoolean("isnew") && e.getLong("srcentryid") > 0)
                .collect(Collectors.groupingBy(e -> e.getLong("srcentryid")
                        , Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        if (chgDocMap.size() == 0) {
            return;
        }

        // Matching on either id or srcentryid loads both the referenced rows and the rows derived
        // from them, so derived rows receive the same change.
        QFilter qfilter = new QFilter("id", "in", chgDocMap.keySet());
        qfilter.or("srcentryid","in",chgDocMap.keySet());
        String selectFields = DynamicObjectUtil.getSelectfields("src_biddoctplf7", false);
        DynamicObject[] docObjs = BusinessDataServiceHelper.load("src_biddoctplf7", selectFields, qfilter.toArray());
        if (docObjs.length == 0) {
            return;
        }

        List<DynamicObject> docObjList = new ArrayList<DynamicObject>(docObjs.length);
        List<String> properties = null;
        for (DynamicObject docObj : docObjs) {
            // Rows keyed back to the change map: an original row with id 101 and srcentryid 0 maps
            // to 101, and a derived row with srcentryid 101 also maps to 101, so both get the same
            // change row.
            long entryId = docObj.getLong("srcentryid")>0 ? docObj.getLong("srcentryid") : SrmCommonUtil.getPkValue(docObj);
            DynamicObject chgDocObj = chgDocMap.get(entryId);
            if (null == chgDocObj) {
                continue;
            }
            // All change rows come from one entry collection, so the property list is read once
            // from the first matched row and reused.
            if (null == properties) {
                properties = DynamicObjectUtil.getDynamicAllProperties(chgDocObj);
            }
            this.setEntryValue(docObj, chgDocObj, properties);
            docObjList.add(docObj);
        }
        PdsCommonUtils.saveDynamicObjects(docObjList);
    }

    public void bidDocReplenish(DynamicObject bidChangeObj, DynamicObjectCollection chgRows, long projectId) {
        // A srcentryid of 0 marks a document row added by the change rather than an edit of an
        // existing one.
        List<DynamicObject> chgDocRows = chgRows.stream().filter(e -> e.getBoolean("isnew") && e.getLong("srcentryid") == 0).collect(Collectors.toList());
        if (chgDocRows.size() == 0) {
            return;
        }

        QFilter purDocFilters = new QFilter("parentid", "=", String.valueOf(projectId));
        purDocFilters.and("entitykey", "=", "src_biddoc_src");
        purDocFilters.and("origin", "=", "1");
        // The purchaser's component is found by project id with origin "1"; only the first loaded
        // object receives the new rows.
        DynamicObject[] purSrcCompObjs = PdsCommonUtils.loadBillObjsByQFilter("src_biddoc_src", purDocFilters);
        if (purSrcCompObjs.length == 0) {
            return;
        }

        QFilter billFilters = new QFilter("project", "=", projectId);
        // The supplier > 0 condition leaves out tender bills with no supplier, so they get no
        // copied rows.
        billFilters.and("supplier", ">", 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_tenderbill", "id,suppliertype,supplier,billstatus", billFilters.toArray());
        // Keyed by bill id as a string because component parentid is compared and looked up as a
        // string; a repeated id keeps its first row.
        Map<String, DynamicObject> billMap = rows.stream().collect(Collectors.groupingBy(e -> e.getString("id")
                , Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        DynamicObject[] supSrcCompObjs = this.getOrCreateCompObjs("tnd_tenderbill", "src_biddoc_src", billMap.keySet());
        DynamicObject[] supTndCompObjs = this.getOrCreateCompObjs("tnd_tenderbill", "src_biddoc_tnd", billMap.keySet());

        List<String> properties = null;
        Set<String> excludedFields = new HashSet<String>(8);
        DynamicObjectCollection docRows = purSrcCompObjs[0].getDynamicObjectCollection("entryentity");
        for (DynamicObject chgDocRow : chgDocRows) {
            DynamicObject newDocRow = docRows.addNew();
            if (null == properties) {
                properties = DynamicObjectUtil.getDynamicAllProperties(chgDocRow);
            }
            PdsCommonUtils.setPrimaryKey(newDocRow);
            // setEntryValue branches on compkey, so it has to be set before the copy.
            newDocRow.set("compkey", purSrcCompObjs[0].getString("entitykey"));
            this.setEntryValue(newDocRow, chgDocRow, properties);
            // The fields set from here on are written after the copy, so copied "_new" values
            // cannot override them; seq equals the size after addNew, e.g. 3 existing rows give
            // seq 4.
            newDocRow.set("seq", docRows.size());
            newDocRow.set("project_id", projectId);
            newDocRow.set("billtype", "1");
            newDocRow.set("entrystatus", "A");
            // A null srcentryid marks this row as the source row that supplier copies point to.
            newDocRow.set("srcentryid", null);
            newDocRow.set("entryparentid", projectId);//将项目ID记录行的外键
            newDocRow.set("package", chgDocRow.get("package"));
            newDocRow.set("isneedbiddoc", chgDocRow.get("isneedbiddoc"));

            this.setCompEntryValue(supSrcCompObjs, chgDocRow, properties, excludedFields, projectId, newDocRow.getLong("id"),billMap);
            this.setCompEntryValue(supTndCompObjs, chgDocRow, properties, excludedFields, projectId, newDocRow.getLong("id"),billMap);
        }
        // The purchaser component is saved first, then the supplier-side source and tender
        // components.
        PdsCommonUtils.saveDynamicObjects(purSrcCompObjs);
        PdsCommonUtils.saveDynamicObjects(supSrcCompObjs);
        PdsCommonUtils.saveDynamicObjects(supTndCompObjs);
    }

    /**
     * Adds one row to each given component per change row, typed "2" and linked to the purchaser's
     * new row through srcentryid, which later lets bidDocChange find these copies.
     */
    public void setCompEntryValue(DynamicObject[] compObjs, DynamicObject chgDocRow, List<String> properties, Set<String> excludedFields, long projectId, long srcentryId,Map<String, DynamicObject> billMap) {
        for (DynamicObject compObj : compObjs) {
            DynamicObjectCollection docRows = compObj.getDynamicObjectCollection("entryentity");
            DynamicObject newDocRow = docRows.addNew();
            newDocRow.set("compkey", compObj.getString("entitykey"));
            this.setEntryValue(newDocRow, chgDocRow, properties);
            newDocRow.set("seq", docRows.size());
            newDocRow.set("project_id", projectId);
            newDocRow.set("billtype", "2");
            newDocRow.set("srcentryid", srcentryId);//源行为采购方新增的文件行
            newDocRow.set("entryparentid", projectId);//将项目ID记录行的外键
            newDocRow.set("package", chgDocRow.get("package"));
            newDocRow.set("isneedbiddoc", chgDocRow.get("isneedbiddoc"));
            // The bill is looked up by the component's parentid; when none matches, supplier type,
            // supplier and entry status stay unset.
            DynamicObject billObj = billMap.get(compObj.getString("parentid"));
            if (null != billObj) {
                newDocRow.set("suppliertype", billObj.getString("suppliertype"));
                newDocRow.set("supplier", billObj.get("supplier"));
                // Only a bill status of "A" gives row status "A"; any other status, including
                // null, gives "B".
                newDocRow.set("entrystatus","A".equals(billObj.getString("billstatus"))?"A":"B");//按投标单状态设置行状态
            }
        }
    }

    /**
     * Rows of "src_biddoc_tnd" receive only the three file-type fields; any other row receives
     * every property whose name contains "_new", written to the field named by
     * getFieldNameBySubfix. The check is contains, not endsWith, so "_new" anywhere in a name
     * qualifies.
     */
    public void setEntryValue(DynamicObject targetObj, DynamicObject sourceDocObj, List<String> properties) {
        // compkey must already be set on targetObj, which both callers do before calling this.
        if (targetObj.getString("compkey").equals("src_biddoc_tnd")) {
            targetObj.set("packfiletype", sourceDocObj.get("packfiletype_new"));
            targetObj.set("fileclassid", sourceDocObj.get("fileclassid_new"));
            targetObj.set("fileclass", sourceDocObj.get("fileclass_new"));
        } else {
            for (String sourceField : properties) {
                if (sourceField.contains("_new")) {// 赋值新的数据
                    String targetField = PdsCommonUtils.getFieldNameBySubfix(sourceField, "_");
                    PdsCommonUtils.copyObjectValue(sourceDocObj, sourceField, targetObj, targetField);
                }
            }
        }
    }

    public DynamicObject[] getOrCreateCompObjs(String pentitykey, String entitykey, Set<String> billIds) {
        QFilter qfilters = new QFilter("parentid", "in", billIds);
        qfilters.and("pentitykey", "=", pentitykey);
        qfilters.and("entitykey", "=", entitykey);

        // Creation below happens only when nothing is found; if some bills already have
        // components, only those loaded are returned and the other bills get none.
        DynamicObject[] compObjs = PdsCommonUtils.loadBillObjsByQFilter(entitykey, qfilters);
        // When the load returns null or nothing, one component is created per bill with origin "2",
        // filled in the iteration order of billIds.
        if (null == compObjs || compObjs.length == 0) {
            compObjs = new DynamicObject[billIds.size()];
            int index = 0;
            for (String billId : billIds) {
                // The string bill id is turned back into a long to serve as the new component's
                // parent.
                DynamicObject compObj = TemplateUtil.createCompData(pentitykey, PdsCommonUtils.object2Long(billId), entitykey);
                compObj.set("origin", "2");
                compObjs[index++] = compObj;
            }
        }
        return compObjs;
    }

}
