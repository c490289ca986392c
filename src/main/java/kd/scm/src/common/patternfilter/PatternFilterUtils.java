/*
 * Builds the query that selects which pattern templates fit a project and its rule, and uses it to
 * set the form's default scheme. Callers start either from a form view, whose parent view supplies
 * the project, or from a project id that loads both records. Both paths fill a
 * PatternFilterContext and pass it to getQFilter. getQFilter seeds the context from the
 * pds_extfilter configuration and then hands it to every registered IPatternFilter plugin.
 */
package kd.scm.src.common.patternfilter;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.FilterGridUtils;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PatternFilterUtils {
	/**
	 * 根据传入view添加模板过滤条件
	 * @param view
	 * @return
	 */
	public static QFilter getSchemeFilter(IFormView view){
		PatternFilterContext context = new PatternFilterContext();
		context.setView(view);
		// Must run before getQFilter so the plugins see the project and the rule. Without a parent
		// view both stay null, and most plugins then return no condition.
		getFilterParameter(context);
		return getQFilter(context);
	}
	
	/**
	 * 根据传入项目ID添加模板过滤条件
	 * @param projectId
	 * @return
	 */
	public static QFilter getSchemeFilter(long projectId){
		PatternFilterContext context = new PatternFilterContext();
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
		context.setProjectObj(projectObj);
		// The rule record is loaded with the same id as the project, but from the src_project_rule
		// entity.
		DynamicObject winruleObj = BusinessDataServiceHelper.loadSingle(projectId,"src_project_rule");
		context.setRuleObj(winruleObj);
		return getQFilter(context);
	}

	private static QFilter getQFilter(PatternFilterContext context) {
		// The configured base filter and its settings come back as a map keyed by name, from the
		// grid setup registered for this plugin interface.
		Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter",IPatternFilter.class.getSimpleName());
		context.setQfilter((QFilter)qfilterMap.get("qfilter"));
		//上下文描述
		if(!StringUtils.isBlank(qfilterMap.get("description"))){
			context.setDescription(new StringBuilder(qfilterMap.get("description").toString()));
		}
		//上下文描述
		if(!StringUtils.isBlank(qfilterMap.get("description"))){
			context.setDescription(new StringBuilder(qfilterMap.get("description").toString()));
		}
		//排序
		context.setOrderBy(PdsCommonUtils.object2String(qfilterMap.get("orderby"),""));
		//基础资料
		if(null != qfilterMap.get("entitykey")){
			context.setBaseDataType(qfilterMap.get("entitykey").toString());
		}
		//过滤字段
		if(null != qfilterMap.get("filterfield")){
			context.getParamMap().put("filterfield", qfilterMap.get("filterfield"));
		}
		//业务对象类型
		if(null != qfilterMap.get("bizobject") && null != context.getProjectObj()){
			DynamicObject extFilterObj = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(qfilterMap.get("billid")),"pds_extfilter");
			ExtFilterUtils.getFieldMatchQFilter(context,extFilterObj,context.getProjectObj());
		}
		//获取模板扩展过滤接口实例
		List<IExtFilterPlugin> extFilters = ExtFilterFactory.getInstance().getExtFilterInstance("pds_extfilter",IPatternFilter.class.getSimpleName());
		//模板扩展过滤接口调用
		if(null != extFilters && extFilters.size() > 0){
			for(IExtFilterPlugin extFilter : extFilters){	
				// Every plugin gets the same context, and the context's filter is returned only
				// after all of them have run.
				extFilter.buildQFilter(context);
			}
		}	
		return context.getQfilter();
	}
	/**
	 * 按模板过滤条件设置默认模板
	 * @param view
	 */
	public static void setSchemeDefaultValue(IFormView view){
		QFilter qfilter = getSchemeFilter(view);
		// A null filter leaves the current scheme untouched.
		if(qfilter == null){
			return;
		}
        //字段匹配排序，优先级排序，更新日期排序
        String orderBy = "matchfield desc,priority,modifytime desc";
        //根据过滤条件查询数据，无数据时清空模板。
        DynamicObjectCollection rows = QueryServiceHelper.query("src_pattern", "id,number,matchfield,priority,modifytime", qfilter.toArray(), orderBy);
        
        // Rows are ordered by best field match first, then priority, then newest change, so row 0
        // is the preferred template.
        if(null != rows && rows.size() != 0){
        	long schemeId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("scheme"));
        	// A current scheme is kept only if it appears in the results. For example, if scheme
        	// 12 is set and the rows hold ids 5 and 12, nothing changes; if they hold only 5 and
        	// 7, it becomes 5.
        	if(schemeId == 0){//原模板为空时取第一条
        		view.getModel().setValue("scheme", rows.get(0).getLong("id"));
        		return;
        	}
			//原模板不在查询结果中时取第一条
			if (rows.stream().noneMatch(row -> schemeId == row.getLong("id"))) {
				view.getModel().setValue("scheme", rows.get(0).getLong("id"));
			}      		
        }else{
        	// When no template matches, the scheme field is cleared.
        	view.getModel().setValue("scheme", null);
        }
	}
	
	public static void getFilterParameter(PatternFilterContext context){
		IFormView parentView = context.getView().getParentView();
		if(Objects.isNull(parentView)){
			return;
		}
		//设置项目
		if(PdsCommonUtils.getNotProjectBill().contains(parentView.getEntityId())){
			context.setProjectObj(parentView.getModel().getDataEntity().getDynamicObject("project"));
		}else{
			context.setProjectObj(parentView.getModel().getDataEntity());
		}
		//设置评审规则
		context.setRuleObj(context.getView().getModel().getDataEntity());
	}
}
