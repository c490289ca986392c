/*
 * Restricts patterns to those whose multi-valued sourcetype field includes the project's sourcing
 * type, which is read from the project object through ExtFilterUtils. A missing project or
 * sourcing type adds no condition.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 过滤寻源类型
 */
public class PatternFilterSourceType implements IPatternFilter {
	private static final long serialVersionUID = 1L;
	
	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		DynamicObject projectObj = context.getProjectObj();
		if(projectObj == null){
			return null;
		}
		// Returns null when the project has no sourcetype value, which ends the filter early.
		DynamicObject sourceTypeObj = ExtFilterUtils.getBaseObjFromBillObj(projectObj, "sourcetype");
		if(sourceTypeObj == null){
			return null;
		}
		//获取多选字段sourcetype的QFilter
		QFilter qfilter = ExtFilterUtils.getMultiBaseDataFilter("sourcetype",SrmCommonUtil.getPkValue(sourceTypeObj));
		return this.getQFilterMap(qfilter,null);
	}
}
