/*
 * Narrows the pattern query to the project that the context holds, but only when that project
 * object's entity type passes the valid-bill check; otherwise it adds no condition.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 按项目过滤
 */
public class PatternFilterProject implements IPatternFilter{
	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		// A null map from getQFilter means this filter adds no condition.
		if(context.getProjectObj() != null && PdsCommonUtils.isValidBillType(context.getProjectObj().getDataEntityType().getName())){
			//获取project字段的QFilter
			QFilter qfilter = ExtFilterUtils.getBaseDataFilter("project",SrmCommonUtil.getPkValue(context.getProjectObj()));
			return this.getQFilterMap(qfilter,null);
		}
		return null;
	}
	
}
