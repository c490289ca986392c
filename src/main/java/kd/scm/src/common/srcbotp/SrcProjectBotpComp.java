/*
 * Fills a sourcing project pushed from a demand bill. It loads the demand named by the project's
 * source.id into the context, maps demand and project values onto the project through the
 * configured field mappings, then applies defaults from the project's sourcing-type flow and
 * saves. Source and target maps are keyed by id, an underscore and the entity name, and the
 * project sits in both maps, so mapped values may read from the project itself. Field mapping for
 * the src_project entity runs first, then mapping for each template component key that has one,
 * and flow defaults come last.
 */
package kd.scm.src.common.srcbotp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 *单据下推时字段赋值的处理类
 *
 */
public class SrcProjectBotpComp implements IExtPluginHandler{
	
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		Map<String, DynamicObject> sourceMap = new HashMap<String,DynamicObject>(4);
		Map<String, DynamicObject> targetMap = new HashMap<String,DynamicObject>(4);
		DynamicObject projectObj = context.getProjectObj();
		long projectId = projectObj.getLong("id");
		long billId = projectObj.getLong("source.id");
		long flowId = projectObj.getLong("srctype.id");
		context.setBillObj(BusinessDataServiceHelper.loadSingle(billId, "src_demand"));
		sourceMap.put(PdsCommonUtils.buildString(billId,"_",context.getBillObj().getDataEntityType().getName()),context.getBillObj());
		sourceMap.put(PdsCommonUtils.buildString(projectId,"_",projectObj.getDataEntityType().getName()),projectObj);
		targetMap.put(PdsCommonUtils.buildString(projectId,"_",context.getProjectObj().getDataEntityType().getName()), context.getProjectObj());
		PdsCommonUtils.copyDynamicObjectValueByFieldMap(context.getEntityId(), billId, sourceMap, "src_project", projectId, targetMap);
		List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(projectObj);
		Set<String> compKeySet = PdsCommonUtils.getFieldMapperCompKeys(context.getEntityId(),compKeys);
		if(compKeySet.size() > 0) {
			for(String compkey:compKeySet) {
				PdsCommonUtils.copyDynamicObjectValueByFieldMap(context.getEntityId(), billId, sourceMap,compkey, projectId, targetMap);
			}
		}
		
		SrcBotpUtils.SetDefaultValueFromFlow(flowId, sourceMap, projectId, targetMap);
		// Saving happens once at the end, so each object in targetMap is written only after all
		// mappings and flow defaults have been applied to it.
		for(Entry<String, DynamicObject> entry : targetMap.entrySet()) {
			PdsCommonUtils.saveDynamicObjects(entry.getValue());
		}
	}

}
