/*
 * Extends the shared filter context with one extra slot, the rule object, which rule-based filters
 * read beside the project object.
 */
package kd.scm.src.common.patternfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PatternFilterContext extends ExtFilterContext{
	private DynamicObject ruleObj;

	public DynamicObject getRuleObj() {
		return ruleObj;
	}

	public void setRuleObj(DynamicObject ruleObj) {
		this.ruleObj = ruleObj;
	}
	
	
}
