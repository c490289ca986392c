/*
 * Filters patterns by the rule's inquiry method, but only when the project's sourcing type is
 * inquiry or electronic auction. A missing rule, a blank vietype or a missing sourcing type each
 * yield no condition.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * 询价方式
 */
public class PatternFilterVieType implements IPatternFilter {
	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		DynamicObject ruleObj = context.getRuleObj();
		if(Objects.isNull(ruleObj)){
			return null;
		}
		String vietype = ruleObj.getString("vietype");
		// A blank method returns before the project is looked up at all.
		if (StringUtils.isBlank(vietype)) {
			return null;
		}
		// 获取单据寻源类型
		DynamicObject sourceTypeObj = ExtFilterUtils.getBaseObjFromBillObj(context.getProjectObj(), "sourcetype");
		if(sourceTypeObj == null){
			return null;
		}
		String sourceType = sourceTypeObj.getString("number");
		if(!SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(),SourceTypeEnums.ELECTRONIC_AUCTION.getValue()}).contains(sourceType)){
			//非询价，电子竞价采购项目单据
			return null;
		}
		// The rule's vietype value becomes a string condition on the pattern's vietype field.
		QFilter qfilter = ExtFilterUtils.getStringFilter("vietype",vietype);
		return this.getQFilterMap(qfilter,null);
	}
}
