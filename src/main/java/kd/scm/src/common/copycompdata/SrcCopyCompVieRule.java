/*
 * Copy handler that adds eighteen date, pause, quote and round-2 fields to the excluded set and
 * removes two entries from the entry-key list. After entry copy it sets turnsbidstatus2 to A on
 * each entryentity2 row of the target component.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class SrcCopyCompVieRule implements ISrcCopyCompData {

    private static final long serialVersionUID = 1L;

    @Override
    public void addOrRemoveExcludedFields(Set<String> excludedFields) {
        excludedFields.add("planopendate");
        excludedFields.add("opendate");
        excludedFields.add("stopbiddate");
        excludedFields.add("resultdate");
        excludedFields.add("enrolldate");
        excludedFields.add("pausetime");
        excludedFields.add("bidrestoftime");
        excludedFields.add("pauseamt");
        excludedFields.add("pausestarttime");
        excludedFields.add("lastquotedate");
        excludedFields.add("addtime");
        excludedFields.add("addtimecount");
        excludedFields.add("opinion");
        excludedFields.add("turnsbidstatus2");
        excludedFields.add("turns2");
        excludedFields.add("vieturns2");
        excludedFields.add("turnsopendate2");
        excludedFields.add("srcbillid2");
    }

    @Override
    public void addOrRemoveEntryKeys(List<String> entryKeys) {
        // The trimmed list is what getEntryKeys stores in the context before the entry-copy plugin
        // runs.
        entryKeys.remove("entryentityturns");
        entryKeys.remove("entryentity2");
    }

    @SuppressWarnings("static-method")
	@Override
    public void afterCopyProcessHead(ExtPluginContext context) {

    }

    @Override
    public void afterCopyProcessEntry(ExtPluginContext context) {
        // entryentity2 is no longer in the entry-key list, so this loop covers only the rows the
        // target already holds there; an empty collection leaves nothing to change.
        DynamicObjectCollection rows = context.getTargetCompObj().getDynamicObjectCollection("entryentity2");
        for (DynamicObject row : rows) {
            row.set("turnsbidstatus2", "A");
        }
    }

}
