/*
 * Copy handler whose only change to the default flow is clearing the exchange-rate fields on every
 * copied entry row through SrcCopyCompDataUtils.afterCopyEntryClearExrate. Excluded fields, entry
 * keys and head data stay as the plugins leave them.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

public class SrcCopyCompPurlistPriceCfm implements ISrcCopyCompData {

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
    }

}
