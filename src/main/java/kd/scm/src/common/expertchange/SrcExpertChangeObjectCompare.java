/*
 * Compares the header fields of an expert change bill. For each property name the context lists, a
 * helper returns a difference map or null. The non-null maps are collected and handed back as the
 * context's attach list.
 */
package kd.scm.src.common.expertchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 专家信息变更——单据头字段比较
 */
public class SrcExpertChangeObjectCompare implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        compareObjectDataDiff(context);
    }

    /**
     * One difference for each of the context's bill properties whose value differs between the
     * source and target objects.
     */
    public void compareObjectDataDiff(ExtPluginContext context) {
        // A new list on every run: the diff adds the entry differences to the list returned here.
        List<Map<String, Object>> changeList = new ArrayList<>();
        for (String property : context.getBillProperties()) {
            Map<String, Object> changeMap = SrcExpertChangeUtils.compareFieldValueDiff(context, property);
            // A property for which the helper returns null adds nothing, so no bill properties or
            // no differences leaves an empty list attached.
            if (null != changeMap) {
                changeList.add(changeMap);
            }
        }
        context.setAttachList(changeList);
    }
}
