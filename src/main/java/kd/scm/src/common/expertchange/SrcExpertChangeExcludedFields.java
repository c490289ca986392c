/*
 * Builds the set of field keys that the expert-change comparison leaves out, such as ids, sequence
 * numbers, bill number, the expert link, and the status, audit and timestamp fields. The set is
 * stored in the context as its comparison keys, not returned.
 */
package kd.scm.src.common.expertchange;

import java.util.HashSet;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 专家信息变更——字段不比较列表
 */
public class SrcExpertChangeExcludedFields implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		getExcludedFields(context);
	}

	public void getExcludedFields(ExtPluginContext context) {
		// The initial capacity of 32 leaves room for the 18 keys added here.
		Set<String> excludedFields = new HashSet<>(32);
		excludedFields.add("id");
		excludedFields.add("fid");
		excludedFields.add("fseq");
		excludedFields.add("seq");
		excludedFields.add("billno");
		excludedFields.add("number");
		excludedFields.add("description");
		excludedFields.add("expert"); //change 单
		excludedFields.add("status");
		excludedFields.add("enable");
		excludedFields.add("creator");
		excludedFields.add("createtime");
		excludedFields.add("modifier");
		excludedFields.add("modifytime");
		excludedFields.add("auditor");
		excludedFields.add("auditdate");
		excludedFields.add("lastupdateuser");
		excludedFields.add("lastupdatetime");
		// Each run replaces the context's keys with a new set, so any earlier keys are not merged
		// in.
		context.setCompKeys(excludedFields);
	}

}
