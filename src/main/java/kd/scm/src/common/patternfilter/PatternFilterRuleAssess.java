/*
 * Filters patterns by the rule's review method, and only for bid-style sourcing types. It reads
 * the rule object from the context and returns null at each missing or excluded input. Otherwise
 * it returns a string filter on ruleassess that uses the rule's value.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * @描述 对评审方法进行过滤
 */
public class PatternFilterRuleAssess implements IPatternFilter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		DynamicObject ruleObj = context.getRuleObj();
		if(Objects.isNull(ruleObj)){
			return null;
		}
		String ruleAssess = ruleObj.getString("ruleassess");
		//ruleassess评审方法
		if (StringUtils.isBlank(ruleAssess) || "4".equals(ruleAssess)) {
			//评审方法为空或为4时不参与过滤
			return null;
		}
		// 寻源类型
		DynamicObject sourceTypeObj = ruleObj.getDynamicObject("sourcetype");
		if(sourceTypeObj == null){
			return null;
		}
		//招标类寻源类型
		Set<String> sourceTypeSet = SourceTypeEnums.getValues(new String[]{SourceTypeEnums.BID.getValue(),SourceTypeEnums.BID2.getValue(),SourceTypeEnums.BID3.getValue(),SourceTypeEnums.BID4.getValue()});
		// The type is compared by its number. For example, a rule whose source type number is not
		// one of the four bid values yields no condition, even when a review method is set.
		if(!sourceTypeSet.contains(sourceTypeObj.getString("number"))){
			//非招标类寻源类型不参与过滤
			return null;
		}
		//按评审方法过滤
		QFilter qfilter = ExtFilterUtils.getStringFilter("ruleassess", ruleAssess);
		return this.getQFilterMap(qfilter,null);
	}

}
