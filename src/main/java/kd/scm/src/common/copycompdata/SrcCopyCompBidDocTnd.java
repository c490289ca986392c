/*
 * Copy handler for a component that is copied only when the source project's issplitdoc flag is
 * true. It also adds bidattach and packfilename to the excluded fields and leaves entry keys and
 * post-processing unchanged.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;

public class SrcCopyCompBidDocTnd implements ISrcCopyCompData {

	private static final long serialVersionUID = 1L;

	@Override
	public void isNeedCopyComp(ExtPluginContext context) {
		// Copied only when documents are split and the source has the component.
		context.setNeedCopyComp(null != context.getSourceCompObj() && context.getSourceObj().getBoolean("issplitdoc"));
	}

	@Override
	public void addOrRemoveExcludedFields(Set<String> excludedFields) {
		excludedFields.add("bidattach");
		excludedFields.add("packfilename");
	}

	@Override
	public void addOrRemoveEntryKeys(List<String> entryKeys) {
	}

	@Override
	public void afterCopyProcessHead(ExtPluginContext context) {
	}

	@Override
	public void afterCopyProcessEntry(ExtPluginContext context) {
	}



}
