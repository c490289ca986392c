/*
 * Maps the project's management type to the set of section categories a pattern may have, and
 * filters sumtype against that set. Only valid project bills with a non-blank managetype take
 * part.
 */
package kd.scm.src.common.patternfilter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @描述 对标段分类进行过滤
 */
public class PatternFilterSumType implements IPatternFilter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		DynamicObject projectObj = context.getProjectObj();
		if(projectObj == null || !PdsCommonUtils.isValidBillType(projectObj.getDataEntityType().getName())){
			//非有效项目单据不参与过滤
			return null;
		}
		String managetype = projectObj.getString("managetype");
		if (StringUtils.isBlank(managetype)) {
			return null;
		}
		Set<String> sumtypeSet = new HashSet<String>(3);
		// Each lower managetype admits a wider range: "1" allows 1 to 4, "2" allows 2 to 4, and
		// "3" allows 3 and 4. Any other value leaves the set empty, and the empty set is still
		// passed to the filter.
		switch (managetype) {
		case "1":
			sumtypeSet.add("1");
			sumtypeSet.add("2");
			sumtypeSet.add("3");
			sumtypeSet.add("4");
			break;
		case "2":
			sumtypeSet.add("2");
			sumtypeSet.add("3");
			sumtypeSet.add("4");
			break;
		case "3":
			sumtypeSet.add("3");
			sumtypeSet.add("4");
			break;
		default:
			break;
		}
		//获取sumtype字段的QFilter
		QFilter qfilter = ExtFilterUtils.getStringFilter("sumtype",sumtypeSet);
		return this.getQFilterMap(qfilter,null);
	}

}
