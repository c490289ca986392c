/*
 * Copy handler for a component that is copied only when the source project's tendertype is 1. It
 * adds twelve status, reason and publication fields to the excluded set and makes no change to
 * entry keys or post-processing.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

public class SrcCopyCompSupplierInvite implements ISrcCopyCompData {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("static-method")
	@Override
    public void addOrRemoveExcludedFields(Set<String> excludedFields) {
        excludedFields.add("ispayfee");
        excludedFields.add("isconfirm");
        excludedFields.add("isabandon");
        excludedFields.add("istender");
        excludedFields.add("isdiscard");
        excludedFields.add("reason");
        excludedFields.add("isaptitude");
        excludedFields.add("aptitudenote");
        excludedFields.add("publisher");
        excludedFields.add("publishdate");
        excludedFields.add("publishstatus");
        excludedFields.add("abandonreason");
    }

    @Override
    public void isNeedCopyComp(ExtPluginContext context) {
        // This decision rests only on tendertype and does not test whether a source component
        // object was found. When tendertype is 2, getValidCompKeyList also drops this component's
        // key whenever src_supplier_select is listed.
        if ("1".equals(context.getSourceObj().getString("tendertype"))) {
            context.setNeedCopyComp(true);
        } else {
            context.setNeedCopyComp(false);
        }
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
    }

}
