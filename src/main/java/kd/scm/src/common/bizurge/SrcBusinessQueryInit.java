/*
 * Prepares the query settings for a business query on a sourcing bill. It may first swap the
 * entity id, then builds the filter for that entity, and last replaces the template component
 * keys. process runs the three steps in a fixed order over one shared ExtPluginContext. The order
 * matters because getQFilter switches on whatever entity id getSpecialEntityName left behind. Most
 * entities are filtered by one key field equal to the bill's primary key, while a few get their
 * own compound filter.
 */
package kd.scm.src.common.bizurge;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 业务查询初始化数据
 */
public class SrcBusinessQueryInit implements IExtPluginHandler{
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// Must run before getQFilter: src_costdetailanaly is renamed to src_costdetailentryanaly
		// here, which then falls into the default branch and gets a project = bill id filter.
		getSpecialEntityName(context);
		getQFilter(context);
		getNoFilterEntitySet(context);
	}
	
	 /**
     * 设置查询过滤条件
     *
     * @param context
     */
	public void getQFilter(ExtPluginContext context){
		
		 String entityName = context.getEntityId();
		 // Primary key of the bill in the context; most branches use it as the filter value,
		 // though src_project uses the id of its source reference instead.
		 long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		 String keyField = null;
		 long billId = 0; 
		 switch (entityName) {
			case "src_project":
				keyField = "source";
				 billId = context.getBillObj().getLong("source.id");
				break;
			case "src_expertattend":
			case "src_expertaward":
			case "src_expertpunish":
			case "src_experttrain":
			case "src_expertwork":
			case "src_expertchgquery":
			case "src_expertleave":
				keyField = "expert";
				billId = projectId;
				break;
			case "src_scoretask":
			case "src_aptitudetask":
				 QFilter scorefilter = new QFilter("project", "=", projectId);
				 //评审任务
				 if("src_aptitudetask".equals(entityName)) {
					 scorefilter.and("isaptitude", "=", "1");
				 //比选任务
				 } else{
					 scorefilter.and("bizstatus", "in",
					 PdsCommonUtils.buildSet(new String[]{"D", "E"})); 
				 }
				// The bill's own entity type picks the basetype condition: 4 for
				// src_aptitudeaudit, 7 for src_aptitudeaudit2, and neither 4 nor 7 for any other
				// bill.
				switch (context.getBillObj().getDataEntityType().getName()) {
					// 单资格文件评审
					case "src_aptitudeaudit":
						scorefilter.and("basetype", "=", "4");
						break;
					// 双资格文件评审
					case "src_aptitudeaudit2":
						scorefilter.and("basetype", "=", "7");
						break;
					// 技术评审单
					default:
						scorefilter.and("basetype", "!=", "4");
						scorefilter.and("basetype", "!=", "7");
						break;
				}
				 context.setQfilters(scorefilter);
				 return;
			case "src_evaluatetask":
				 context.setQfilters(new QFilter("supplier", "=", projectId).and("bizstatus", "in",
						 PdsCommonUtils.buildSet(new String[]{"D", "E"})));
				return;
			//模板特殊处理	
			case "src_supplierpurlist":
				context.setQfilters(new QFilter("project", "=", projectId).and("supplier",">",0));
				return;
			
			case "src_vieanalyze":
				context.setQfilters(new QFilter("project", "=", projectId).and("entrystatus", "!=", "B"));
				return;	
			case "src_bidassess_log":
				keyField = "projectf7";
				billId = projectId;
				break;	
			case "sou_notice":
				keyField = "srcbillid";
				billId = projectId;
				break;	
			case "pds_referencequery":
				QFilter qfilter = new QFilter("status", "=", "C").and("enable", "=", "1");
				qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("biznode",ExtFilterUtils.getBizNodeId(context.getBillObj().getDataEntityType().getName())));
                qfilter.and(ExtFilterUtils.getMultiBaseDataFilter("bizuser",RequestContext.get().getCurrUserId()));
				context.setQfilters(qfilter);
				return;
				
			default:
				keyField = "project";
				 billId = projectId;
				break;
		 }
		 // A zero id yields a null filter rather than one matching id 0; for example, a
		 // src_project bill whose source reference id reads as 0 gets no filter at all.
		 if ((null != keyField) && (billId != 0)) {
			 context.setQfilters(new QFilter(keyField, "=", billId));
		 }else{
			 context.setQfilters(null);
		 }
		
	}
	
	/**
	 * 设置特殊实体名称
	 * @param context
	 */
	public void getSpecialEntityName(ExtPluginContext context){
		String entityName = context.getEntityId();
		switch (entityName) {
			case "src_costdetailanaly":
					context.setEntityId("src_costdetailentryanaly");
				break;
			//项目F7特殊处理
			case "src_bizitemf7":
				// The F7 entity is redirected only when the template's component keys include
				// src_purlistbizitem; otherwise the id stays src_bizitemf7.
				List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(context.getBillObj());
				if(compKeyList.contains("src_purlistbizitem")) {
					context.setEntityId("src_purlistbizitemf7");
				}
				break;
			default:
				break;
		}
	}
	/**
	 * 设置不启用模板的实体名称
	 *
	 * @param context
	 */
	public void getNoFilterEntitySet(ExtPluginContext context) {
		 // Stores an empty set as the component keys, replacing whatever the context held before.
		 Set<String> entitySet = new HashSet<>(1);
		 context.setCompKeys(entitySet);
	}
	
}
