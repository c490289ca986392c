/*
 * Copies one component's data from a source project to a target project as a fixed run of steps,
 * each of which either calls an extension plugin looked up by name or calls a hook the implementer
 * supplies. All steps read and write one shared ExtPluginContext. Plugins load the source and
 * target component objects, then isNeedCopyComp decides whether to continue. After that, excluded
 * fields, head data and entry data are copied in that order. The target component is saved only if
 * the context still reports success after the entry step.
 */
package kd.scm.src.common.copycompdata;

import java.util.List;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public interface ISrcCopyCompData extends IExtPluginHandler {

	@Override
	default void process(ExtPluginContext context) {
		// Success is reset before any step so a false left by an earlier component in the same
		// context does not block this one.
		context.setSucced(true);
		getSourceCompObj(context);
		getTargetCompObj(context);
		isNeedCopyComp(context);
		// A skipped component still counts as a success, so copyCompData returns true for it.
		if (!context.isNeedCopyComp()) {
			context.setSucced(true);
			return;
		}
		getExcludedFields(context);
		copyCompHeadData(context);
		copyCompEntryData(context);
		if (context.isSucced()) {
			PdsCommonUtils.saveDynamicObjects(context.getTargetCompObj());
		}
	}

	@SuppressWarnings("static-method")
	default void getSourceCompObj(ExtPluginContext context) {
		ExtPluginFactory.executeExtplugin("SrcCopyCompGetSourceCompObj", context, false);
	}

	@SuppressWarnings("static-method")
	default void getTargetCompObj(ExtPluginContext context) {
		ExtPluginFactory.executeExtplugin("SrcCopyCompGetTargetCompObj", context, false);
	}

	@SuppressWarnings("static-method")
	default void isNeedCopyComp(ExtPluginContext context) {
		if (null == context.getSourceCompObj()) {
			context.setNeedCopyComp(false);
		} else {
			context.setNeedCopyComp(true);
		}
	}

	@SuppressWarnings("static-method")
	default void getExcludedFields(ExtPluginContext context) {
		ExtPluginFactory.executeExtplugin("SrcCopyCompGetExcludedFields", context, false);
		// The hook works on the same set the context holds, after the plugin step, so an
		// implementer can both add and remove names.
		addOrRemoveExcludedFields(context.getExcludedFields());
	}

	void addOrRemoveExcludedFields(Set<String> excludedFields);

	default void copyCompHeadData(ExtPluginContext context) {
		ExtPluginFactory.executeExtplugin("SrcCopyCompCopyHeadData", context, false);
		processSpecialDataHead(context);
	}

	@SuppressWarnings("static-method")
	default void processSpecialDataHead(ExtPluginContext context) {
		// Requires a non-null target component from getTargetCompObj; parentid is set to the
		// target project's primary key.
		context.getTargetCompObj().set("parentid", context.getTargetObj().getPkValue());
		afterCopyProcessHead(context);
	}

	void afterCopyProcessHead(ExtPluginContext context);

	default void copyCompEntryData(ExtPluginContext context) {
		getEntryKeys(context);
		ExtPluginFactory.executeExtplugin("SrcCopyCompCopyEntryData", context, false);
		processSpecialDataEntry(context);
	}

	@SuppressWarnings("static-method")
	default void getEntryKeys(ExtPluginContext context) {
		List<String> entryKeys = PdsMetadataUtil.getEntryKey(context.getCurrentCompKey());
		// subentryentity is dropped before the implementer adjusts the list, and the final list is
		// stored in the context before the entry-copy plugin runs.
		entryKeys.remove("subentryentity");
		addOrRemoveEntryKeys(entryKeys);
		context.setEntryKeys(entryKeys);
	}

	void addOrRemoveEntryKeys(List<String> entryKeys);

	@SuppressWarnings("static-method")
	default void processSpecialDataEntry(ExtPluginContext context) {
		afterCopyProcessEntry(context);
	}

	void afterCopyProcessEntry(ExtPluginContext context);

}
