/*
 * Hides the quote-value fields that do not match the project's tax type, for inquiry and
 * electronic-auction projects only. getQFilter first checks the sourcing type, then needs a rule
 * object, then resolves the tax type, and each failed step returns null. The resolved type picks a
 * set of field names, and the resulting filter keeps only valuefield entries outside that set.
 */
package kd.scm.src.common.patternfilter;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;

/**
 * @描述 按含税类型排除对应的报价字段进行过滤
 */
public class PatternFilterTaxType implements IPatternFilter {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(PatternFilterTaxType.class);

	@Override
	public Map<String, Object> getQFilter(PatternFilterContext context) {
		
		if(!isVieOrE_Auction(context)) {
			// 非询价或电子竞价采购项目单据 ，直接返回
			return null;
		}
		// 评审规则
		DynamicObject ruleObj = context.getRuleObj();
		if (Objects.isNull(ruleObj)){
			return null;
		}
		String taxType = getTaxType(context);
		if (null == taxType) {
			return null;
		}
		Set<String> excludeTypeSet = getExcludeTypeSet(taxType);
		QFilter qfilter = new QFilter("valuefield", "not in", excludeTypeSet);
		return getQFilterMap(qfilter, null);
	}
	
	/**
	 * 获取含税类型
	 */
	public String getTaxType(PatternFilterContext context){		
		String taxType = null;
		// The cached base-info component of the view takes priority. The parent view's own entity
		// is read only when that lookup yields nothing.
		DynamicObject baseObj = SrcAppCache.getOtherCompObjByCache(context.getView(), null, "src_project_base");
		if(null!=baseObj) {
			taxType = baseObj.getString("taxtype");
		}else {
			// 含税类型
			try {
				// Any failure in this chain, such as a missing parent view, is logged and leaves
				// taxType null, so the whole filter is skipped.
				taxType = context.getView().getParentView().getModel().getDataEntity().getString("taxtype");
			}catch(Exception e) {
				log.error("###get pro exception:"+e.getMessage());
			}		
		}
		if(StringUtils.isBlank(taxType)) {
			return null;
		}
		return taxType;		
	}
	
	/**
	 * 获取排除项目金额字段名
	 */
	public Set<String> getExcludeTypeSet(String taxType){
		//按含税类型排除对应的金额字段
		Set<String> excludeTypeSet = null;
		// Tax type "2" excludes the tax-inclusive price and amount fields. Every other non-blank
		// value excludes the tax-exclusive ones.
		if ("2".equals(taxType)) {
			excludeTypeSet = PdsCommonUtils.buildSet(new String[]{"taxprice", "taxamount", "pkgtaxamount", "loctaxprice","loctaxamount"});
		} else {
			excludeTypeSet = PdsCommonUtils.buildSet(new String[]{"price", "amount", "pkgamount", "locprice", "locamount"});
		}
		return excludeTypeSet;
	}
	
	private boolean isVieOrE_Auction(PatternFilterContext context) {
		if(context.getProjectObj() == null){
			return false;
		}
		DynamicObject sourceTypeObj = context.getProjectObj().getDynamicObject("sourcetype");
		if(sourceTypeObj == null){
			// 无寻源类型，直接返回
			return false;
		}
		
		// 电子竞价，询价
		String sourceType = sourceTypeObj.getString("number");
		// Matches the source type number against the inquiry and electronic-auction enum values.
		if(SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(),SourceTypeEnums.ELECTRONIC_AUCTION.getValue()}).contains(sourceType)) {
			return true;
		}
		return false; 		
	}
	
}
