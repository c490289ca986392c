/*
 * Loads the purchase list entries matched by the context's purlist filter and sets each one to
 * opened, or to discarded if it is flagged as discarded. It saves them, records the project ID and
 * stores the save result in the context.
 */
package kd.scm.src.common.bidopen.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 功能描述：处理采购清单开标状态
 * 
 */
public class SrcPurlistOpenHandler implements ISrcBidOpenHandler {
    private static final long serialVersionUID = 1L;
    @Override
    public void process(SrcBidOpenContext context) {
        openPurlist(context);
    }

    protected void openPurlist(SrcBidOpenContext context) {
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", 
            "project,isdiscarded,entrystatus", context.getPurlistFilter().toArray());
        // When nothing matches, neither the project ID nor the result map is set.
        if (null == purlistObjs || purlistObjs.length == 0) {
            return;
        }
        // 记录项目ID，供后续处理使用
        context.setProjectId(purlistObjs[0].getLong("project.id"));
        for (DynamicObject purlistObj : purlistObjs) {
            // Discarded entries are given the discarded status rather than being skipped, so every
            // loaded entry is saved with a status.
            if (!purlistObj.getBoolean("isdiscarded")) {
                purlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
            } else {
                purlistObj.set("entrystatus", ProjectStatusEnums.DISCARDED.getValue());
            }
        }
        Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject("src_purlistf7", purlistObjs);
        // 保存返回结果
        context.setResultMap(resultMap);
    }
}
