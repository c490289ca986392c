/*
 * Default copy handler that keeps the excluded fields and entry keys as the plugins produce them.
 * After entry copy it clears the exchange-rate fields on every target entry row, and for the two
 * component keys listed it sets each row's entrystatus to C.
 */
package kd.scm.src.common.copycompdata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class SrcCopyCompCommonHandler implements ISrcCopyCompData {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("static-method")
    @Override
    public void addOrRemoveExcludedFields(Set<String> excludedFields) {

    }

    @SuppressWarnings("static-method")
    @Override
    public void addOrRemoveEntryKeys(List<String> entryKeys) {

    }

    @SuppressWarnings("static-method")
    @Override
    public void afterCopyProcessHead(ExtPluginContext context) {
    }

    @SuppressWarnings("static-method")
	@Override
    public void afterCopyProcessEntry(ExtPluginContext context) {
    	SrcCopyCompDataUtils.afterCopyEntryClearExrate(context);
    	// If the current component key is neither src_list_compare_net nor src_list_sell, the rows
    	// keep the entrystatus they were copied with.
    	Set<String> compKeys = new HashSet<String>(8);
    	compKeys.add("src_list_compare_net");
    	compKeys.add("src_list_sell");
    	if (compKeys.contains(context.getCurrentCompKey())) {
            DynamicObjectCollection rows = context.getTargetCompObj().getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                row.set("entrystatus", "C");
            }
        }

    }

}
