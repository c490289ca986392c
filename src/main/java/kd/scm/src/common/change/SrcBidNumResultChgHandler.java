/*
 * Applies a decision change to the purchase list. It reads the src_decisionchg component of the
 * change bill and keeps its new rows, keyed by the purchase list row each one points to. It then
 * loads those purchase list rows, overwrites their fields with the "_new" values, saves them in
 * one call, and returns a success message.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 
 * @Description 定标结果、份额、价格变更--将变更行的新值写回采购清单
 */
public class SrcBidNumResultChgHandler implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    /**
     * Each changed row (isnew) names its purchase list row in srcentryid; every "_new" field of
     * the row is copied onto that purchase list row's field of the same name without the suffix.
     */
    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject compObj = TemplateUtil.getCompData(handleEvent.getObj(), "src_decisionchg");
        // Collectors.toMap throws IllegalStateException when two new rows share a srcentryid, so
        // each purchase list row can be changed by at most one row.
        Map<Long, DynamicObject> chgMap = compObj.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getBoolean("isnew"))
                .collect(Collectors.toMap(e -> e.getLong("srcentryid"), e -> e));
        // With no new rows, nothing is loaded or saved, and the returned result carries no
        // message.
        if (chgMap.size() == 0) {
            return result;
        }
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
        QFilter qfilter = new QFilter("id", "in", chgMap.keySet());
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
        // Property names are read from the first change row only. All rows come from the same
        // entry collection, so they share one property list.
        List<String> properties = null;
        for (DynamicObject purlistObj : purlistObjs) {
            // The load filter used the map's keys, so every loaded purchase list row finds its
            // change row here.
            DynamicObject chgRow = chgMap.get(SrmCommonUtil.getPkValue(purlistObj));
            if (null == properties) {
                properties = DynamicObjectUtil.getDynamicAllProperties(chgRow);
            }
            for (String sourceField : properties) {
                // Matches any property whose name contains "_new" anywhere, not only as a suffix.
                if (sourceField.contains("_new")) {
                    String targetField = PdsCommonUtils.getFieldNameBySubfix(sourceField, "_");
                    PdsCommonUtils.copyObjectValue(chgRow, sourceField, purlistObj, targetField);
                }
            }
        }
        // Runs after every loaded row has been updated, as one save of the whole array.
        PdsCommonUtils.saveDynamicObjects(purlistObjs);
        result.setMessage(ResManager.loadKDString("变更成功", "SrcBidNumResultChgHandler_0", "scm-src-common"));
        return result;
    }

}
