/*
 * Builds and inspects the rounds of a sourcing negotiation: it creates a negotiation bill for a
 * project, fills its component records with the supplier rows picked in a grid, and later turns
 * each supplier's rows into a quote bill. The latest round is always found by parsing "turns" as
 * an integer and taking the highest, so most queries load every negotiation bill of a project and
 * pass them to getLastTurnsNegBill. Creation must save the negotiation bill before its component
 * records, because setvalueToOnlinecom reloads the bill by id. Status checks compare the last
 * round's open flag, deadline, bill status and detail rows to decide whether a round is still
 * running.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TndQuoteUtil;
import kd.scm.src.common.extplugin.purlist.SrcPurlistEntryFilter;
import kd.scm.src.common.negopen.SrcNegOpenContext;

/**
 * @description 谈判工具类
 *
 */
public class SrcNegotiateUtil {
	
	private static Log log = LogFactory.getLog(SrcNegotiateUtil.class);

    /**
     * Property path that reads the component number from a purchase-list or component row; it is
     * both the grouping key for selected rows and the value written to the "compkey" field of new
     * entries.
     */
    private static final String COMPKEY = "compkey.number";
	
	/**
	 * @description 根据条件获取最后一轮谈判单据
	 * @param formId
	 * @param qfilter
	 * @return
	 */
	public static DynamicObject getQuoteBill(String formId,QFilter qfilter) {
		// 只取未关联商务伙伴的单据
		qfilter.and("bizpartner.id", "=", 0);
		String selectFields = DynamicObjectUtil.getSelectfields(formId,true);
        DynamicObject[] negObjs = BusinessDataServiceHelper.load(formId,selectFields,qfilter.toArray());
        DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
        return lastTurnsNegBill;
    }
	
	/**
	 * Looks up the last negotiation round of the project shown in the parent view, using the
	 * parent's data entity primary key as the project id; without a parent view there is no
	 * project and null is returned.
	 */
	public static DynamicObject getLastTurnsNegBill(IFormView view){
        // 获取上轮谈判
        IFormView parentView = view.getParentView();
        if (parentView == null){
        	return null;
        }
        // 获取上轮单据查询条件
        QFilter qfilter = new QFilter("project.id", "=",SrmCommonUtil.getPkValue(parentView.getModel().getDataEntity()));
        DynamicObject qtObj = SrcNegotiateUtil.getQuoteBill("src_negotiatebill", qfilter);
        return qtObj;
    }
	
	/**
	 * Sorts a copy of the bills ascending by turns parsed as an integer and returns the last one,
	 * so turns "1", "3", "2" yields the "3" bill; equal rounds keep array order, so the later
	 * duplicate is returned. A non-numeric turns value throws NumberFormatException.
	 */
	public static DynamicObject getLastTurnsNegBill(DynamicObject[] negObjs){
		if (negObjs.length ==0){
			return null;
		}
		Function<DynamicObject,Integer>function = row -> Integer.parseInt(row.getString("turns"));
		List<DynamicObject> sortList = Arrays.asList(negObjs).stream().sorted(Comparator.comparing(function)).collect(Collectors.toList());
		
		return sortList.get(sortList.size() -1);
	}
	/**
	 * 创建联动竞价单
	 * @param negBillObj净的谈判对象
	 * @param selectData选中供应商
	 * @return void
	 */
	public static void setMultiquotecomdata(DynamicObject negBillObj, Map<String, List<DynamicObject>> selectData) {
		// Same as the three-argument form with isreplenish false.
		setMultiquotecomdata(negBillObj,selectData,false);
	}
	
	/**
	 * 创建联动竞价单
	 * @param negBillObj净的谈判对象
	 * @param selectData选中供应商
	 * @param isreplenish是否新增供应商
	 * @return void
	 */
	public static void setMultiquotecomdata(DynamicObject negBillObj, Map<String, List<DynamicObject>> selectData,boolean isreplenish) {
		// Each entry of selectData maps a component form id to the rows chosen for it; for every
		// key the method either appends rows to the component record already attached to this
		// negotiation bill or creates a new one, then syncs template entries from the project's
		// purchase list.
		String negBillObjId = negBillObj.getString("id");
		String turns = negBillObj.getString("turns");
		QFilter filter = new QFilter("parentid", "=", negBillObjId);
		String comFormId = "";
		DynamicObject compData = null;
		OperateOption option= OperateOption.create();
		for (Map.Entry<String, List<DynamicObject>> entry : selectData.entrySet()) {
			comFormId = entry.getKey();
			// Null and whitespace-only keys are skipped because they cannot name a component form.
			Boolean flag = comFormId == null || (comFormId != null && comFormId.trim().length() <= 0);
			if (flag){
				continue;
			}
			QFilter comFilter = new QFilter("entitykey", "=", comFormId);
			// The lookup uses parentid = negotiation bill id plus entitykey = component form id,
			// so at most one existing component record of that form is expected per bill; it is
			// then reloaded in full by id because only id and taxtype were selected.
			compData = BusinessDataServiceHelper.loadSingle( comFormId, "id,taxtype", new QFilter[] {filter, comFilter});
			if(compData!=null) {
				compData = BusinessDataServiceHelper.loadSingle(Long.valueOf(compData.getLong("id")), comFormId);
			    DynamicObjectCollection entryentity = compData.getDynamicObjectCollection("entryentity");
				List<DynamicObject> list = entry.getValue();
				DynamicObjectType type = entryentity.getDynamicObjectType();
				// Fields configured as "clear up" plus ranking and result fields are left empty in
				// the new rows so a new round starts without the previous round's outcome.
				List<String> noValueFieldSet = getClearFieldList(negBillObj,compData);//获取需要清空的供应商属性值
				for (int i = 0; i < list.size(); i++) {
					DynamicObject entryrolldata = list.get(i);
					setEntry(entryentity, type, entryrolldata, turns,noValueFieldSet,negBillObjId);
				}
				compData.set("entryentity", entryentity);
				// A blank tax type is defaulted to "1" before saving, matching the default used in
				// setvalueToOnlinecom.
				if(StringUtils.isBlank(compData.get("taxtype"))) {
					compData.set("taxtype", "1");
				}
				OperationServiceHelper.executeOperate("save", comFormId, new DynamicObject[] { compData}, option);
				continue;	
			}
			// With no existing component record and no rows there is nothing to create for this
			// key.
			if (entry.getValue().isEmpty()) {
				continue;
			}
			 compData = BusinessDataServiceHelper.newDynamicObject(comFormId);
			 compData  = setvalueToOnlinecom(compData, entry.getValue(), Long.parseLong(negBillObjId),turns,isreplenish);
			if(compData!=null) {
				OperationServiceHelper.executeOperate("save", comFormId, new DynamicObject[] {compData},option);
			}
			
		}
		// 将采购清单的模板分录同步到谈判单
		DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(
				Long.valueOf(negBillObj.getLong("project.id")),
				"src_purlist");
		// The bill is reloaded from the database so the template rows are merged into its stored
		// state, and it is saved only when createNegTplEntryData reports a change.
		DynamicObject targetObj = BusinessDataServiceHelper.loadSingle(
				negBillObjId,
				"src_negotiatebill");
		boolean isChanged = TemplateUtil.createNegTplEntryData(sourceObj, targetObj,selectData.keySet(),false);
		if (isChanged){
			PdsCommonUtils.saveDynamicObjects(targetObj);
		}

	}
	
	/**
	 * Convenience overload: not a replenishment round and errors are collected into a throwaway
	 * builder.
	 */
	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData,
			String formId, String pkValue, String turns){
		return createNegotiateBill(negBill,selectData,formId,pkValue,turns,false,new StringBuilder());
	}

	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData,
			String formId, String pkValue, String turns, StringBuilder errorMessage){
		return createNegotiateBill(negBill,selectData,formId,pkValue,turns,false,errorMessage);
	}
	/**
	 * 根据选中的供应商新增谈判单据和组件
	 *
	 * @param negBill 谈判
	 * @param selectData 选中的供应商数据对象
	 * @param formId 组件标志
	 * @param pkValue 项目表主键
	 * @return
	 */
	public static String createNegotiateBill(DynamicObject negBill, Map<String, List<DynamicObject>> selectData,
			String formId, String pkValue, String turns, boolean isreplenish, StringBuilder errorMessage) {
		// Runs the full creation with an empty plugin context, so no values are copied from a
		// context bill and no project negotiation scheme is applied.
		return createNegotiateBill(new ExtPluginContext(),negBill,selectData,formId,pkValue,turns,isreplenish,errorMessage);
	}

	/**
	 * 根据选中的供应商新增谈判单据和组件
	 *
	 * @param context 扩展插件上下文属性
	 * @param negBill 谈判
	 * @param selectData 选中的供应商数据对象
	 * @param formId 组件标志
	 * @param pkValue 项目表主键
	 * @return 谈判单据id
	 */
	public static String createNegotiateBill(ExtPluginContext context, DynamicObject negBill, Map<String, List<DynamicObject>> selectData,
			String formId, String pkValue, String turns, boolean isreplenish, StringBuilder errorMessage) {
		// Creates a new round: builds and saves the negotiation bill header, then one component
		// record per template component. Returns the new bill id as a string, or "0" with the save
		// errors appended to errorMessage; if a component save fails, the already saved bill and
		// its components are deleted first.
		OperateOption option = OperateOption.create();
		negBill = BusinessDataServiceHelper.newDynamicObject(formId);
		ORM orm = ORM.create();
		// The id is generated up front so the header and every component's parentid share it
		// before anything is saved.
		long genLongId = orm.genLongId(formId);
		String billId = String.valueOf(genLongId);
		DynamicObject purListObj = getPurListObj(pkValue);

		// setQuoteBillHeader increments the round, so passing turns "2" gives the new bill turns
		// "3"; blank turns starts at the first negotiation round.
		negBill=setQuoteBillHeader(negBill,formId,pkValue,turns,genLongId);
		negBill.set("isreplenish", isreplenish);
		negBill.set("turns", negBill.getString("turns"));
		// A replenishment round gets the current time as its deadline.
		if (isreplenish) {
			negBill.set("deadline", new Date());
		}

		// 从上下文单据中复制默认内容
		TndQuoteUtil.copyDynamicObjectValueByTarget(context.getBillObj(), negBill);
		// 根据项目的谈判方案设置默认内容
		setNegBillDefaultValue(context.getProjectObj(), negBill);
		if (null != purListObj) {
			DynamicObject template = purListObj.getDynamicObject("template");
			if (null != template) {
				negBill.set("template", template.getPkValue());
			}
			// 将采购清单中的模板复制到谈判单据中
			TemplateUtil.createNegTplEntryData(purListObj, negBill, selectData.keySet(), false);
		}
		//保存谈判单
		OperationResult saveResult = OperationServiceHelper.executeOperate("save",
				formId, new DynamicObject[] { negBill }, option);
		if(!saveResult.isSuccess()){
            PdsCommonUtils.buildOpErrorMessage(saveResult,errorMessage);
			// Nothing else has been saved yet at this point, so no cleanup is needed before
			// returning "0".
			return "0";
		}

		// 为未选择供应商的组件初始化数据
		List<String> compKeyList = TemplateUtil.getCompKeyList(purListObj);
		for (String compKey : compKeyList) {
			if (null != selectData.get(compKey)){
				continue;
			}
			DynamicObject compData = TemplateUtil.getCompData(purListObj, compKey);
			if (compData == null){
				continue;
			}
			DynamicObject newCompData = (DynamicObject) OrmUtils.clone(compData,false,true);
			newCompData.set("parentid", negBill.getPkValue());
			newCompData.set("entitykey",compKey);
			DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
			newCols.clear();
			saveResult = OperationServiceHelper.executeOperate("save", compKey,
					new DynamicObject[] { newCompData }, option);
			if(!saveResult.isSuccess()){
                PdsCommonUtils.deleteBillAndComp(negBill);
                PdsCommonUtils.buildOpErrorMessage(saveResult,errorMessage);
				return "0";
			}
			PdsCostDetailUtils.copyPreCostModel(negBill,newCompData);
		}

		// 为选中供应商的组件初始化数据
		turns = negBill.getString("turns");
		for (String key : selectData.keySet()) {
			String comFormId = key;
			// Empty selections are skipped here because setvalueToOnlinecom reads the first row of
			// the list.
			if (selectData.get(comFormId).size() == 0) {
				continue;
			}
			DynamicObject multiquotecomdata = BusinessDataServiceHelper.newDynamicObject(comFormId);
			List<DynamicObject> list = selectData.get(comFormId);
			multiquotecomdata = setvalueToOnlinecom(multiquotecomdata,list,
					genLongId,turns,isreplenish);
			if (multiquotecomdata!=null) {
				saveResult = OperationServiceHelper.executeOperate("save", comFormId,
						new DynamicObject[] { multiquotecomdata }, option);
				if(!saveResult.isSuccess()){
                    PdsCommonUtils.deleteBillAndComp(negBill);
                    PdsCommonUtils.buildOpErrorMessage(saveResult,errorMessage);
					return "0";
				}
				PdsCostDetailUtils.copyPreCostModel(negBill,multiquotecomdata);
			}
		}
		return billId;
	}
	
	/**
	 * Loads the purchase list whose primary key equals the project id; pkVal must be a numeric
	 * string or Long.parseLong throws.
	 */
	private static DynamicObject getPurListObj(String pkVal) {
		//加载项目对应的采购清单
		DynamicObject purListObj = BusinessDataServiceHelper.loadSingle( Long.valueOf(Long.parseLong(pkVal)),"src_purlist");
		return purListObj;
	}

	
	/**
	 * 填充分录被选中供应商信息
	 * @param entryentity
	 * @param type类
	 * @param entryrolldata
	 * @param turns
	 * @param noValueFieldSet字段
	 * @param negBillId
	 */
	public static void setEntry(DynamicObjectCollection entryentity, DynamicObjectType type,
			DynamicObject entryrolldata, String turns, List<String> noValueFieldSet,Object negBillId) {
		// Builds one new entry of the given type from a selected row and appends it. Every
		// property of the entry type is visited: cleared fields are skipped, properties the source
		// row cannot supply are skipped, and a handful are mapped rather than copied.
		List<String> entryentityProperties = DynamicObjectUtil.getEntryentityProperties( type);
		DynamicObject entry = new DynamicObject(type);
		StringBuilder logMsg = new StringBuilder();
		 for (int i = 0; i < entryentityProperties.size(); i++) {
			 String pro = entryentityProperties.get(i);
			 if (noValueFieldSet.contains(pro)){
				 continue;
			 }
			 Object val = null;
			 // Reading a property the source row does not have throws; such properties are simply
			 // left unset.
			 try {
				 val=entryrolldata.get(pro);
			     } catch (Exception e) {
			    	 continue;
			     }
				 DynamicProperty property = entry.getDynamicObjectType().getProperty(pro);
				 if ("entrystatus".equals(pro)){
					 property.setValueFast(entry,"A");
					 continue;  
				 }
				 // The previous round's price, tax price, amount and tax amount are moved into the
				 // history and "pre" fields of the new row, so the last quote remains visible
				 // beside the new one.
				 if ("historyprice".equals(pro)){//历史单价
					 property.setValueFast(entry,entryrolldata.get("price"));
					 continue;
				 } 
				 if ("historytaxprice".equals(pro)){//历史单价(含税)
					 property.setValueFast(entry,entryrolldata.get("taxprice"));
					 continue;
				 } 
				 if ("preamount".equals(pro)){//前轮金额
					 property.setValueFast(entry,entryrolldata.get("amount"));
					 continue;
				 }
				 if ("pretaxamount".equals(pro)){//前轮含税金额
					 property.setValueFast(entry,entryrolldata.get("taxamount"));
					 continue;
				 }
				 // The round is always the new round passed in, never the source row's.
				 if ("turns".equals(pro)){
					 property.setValueFast(entry,turns);
					 continue;
				 }
				 if ("costdetail".equals(pro)){
					 // Cost detail flag is reset to "0" for every new row.
					 property.setValueFast(entry,"0");
				 } else if("srcentryid".equals(pro)){
				     // srcentryid keeps the source row's entry id; isExistEntryId matches on this
				     // value to find rows already in a round.
				     property.setValueFast(entry,entryrolldata.getString("entryid"));
				 } else if("compkey".equals(pro)){
				     property.setValueFast(entry,entryrolldata.getString(COMPKEY));
				 } else if("entryparentid".equals(pro)) {
					 property.setValueFast(entry,negBillId);
				 } else if ("purlistentry_fj".equals(pro)){
				     setFJVal(entry,entryrolldata,pro);
				 } else if ("purlistentry_supfj".equals(pro)){
				     setFJVal(entry,entryrolldata,pro);
				 } else if (val instanceof DynamicObjectCollection){
				     property.setValueFast( entry, PdsCommonUtils.cloneCols(entryrolldata,pro));
				 }else{
				     // A failing assignment is recorded in the log message and the loop continues,
				     // so one bad field does not stop the row from being added.
				     try {
				     	 if ( null!= property){
                              property.setValueFast( entry,val);
                         }
				     }catch (Exception e){
                         logMsg.append("###SrcNegotiateUtil.setEntry exception:").append(e.getMessage()).append(';');
					 }
                }
	 	 }
		 log.info(logMsg.length() == 0 ? "###SrcNegotiateUtil.setEntry" :  logMsg.toString());

		 // Rows created for a negotiation component are marked billtype "3"; rows copied into
		 // quote bills by createCompData use "2".
		 entry.set("billtype", "3");
		 entryentity.add(entry);
	}
	
	/**
	 * 获取清空字段集合
	 * @param negBillObj
	 * @param compData
	 * @return
	 */
	public static List<String> getClearFieldList(DynamicObject negBillObj,DynamicObject compData){
		// The component key is the entity name of the component object, which is how the component
		// configuration is looked up on the negotiation bill.
		String compKey = compData.getDynamicObjectType().getName();
		List<String>proList=PdsCompConfigUtil.getPros(negBillObj,compKey,"entryentity","isclearup",true);
		// Fixed fields appended to the configured list: the primary key and sequence so the row
		// gets new ones, and rank, result, ratio, confirmed quantity and their "pre" variants plus
		// isnew so no decision from the previous round carries over.
		proList.add("id");//主键
		proList.add("seq");//序号
		proList.add("rank");//排名
		proList.add("result");//结果
		proList.add("orderratio");//本次比例
		proList.add("cfmqty");//定标数量
		proList.add("preresult");
		proList.add("preorderratio");
		proList.add("precfmqty");
		proList.add("isnew");
		return proList;
	}
	
	/**
	 * 往谈判组件单据插入供应商信息
	 * @param compData
	 * @param selectData
	 * @param genLongId
	 * @param turns
	 */
	public static DynamicObject setvalueToOnlinecom(DynamicObject compData, List<DynamicObject> selectData,
			long genLongId,String turns) {
		// Same as the five-argument form with isreplenish false.
		return setvalueToOnlinecom(compData, selectData, genLongId, turns, false);
	}
	

	/**
	 * 往谈判组件单据插入供应商信息
	 *
	 * @param compData 谈判组件数据对象
	 * @param selectData 供应商数据集合
	 * @param negBillId 谈判id
	 * @param turns 轮次
	 * @param isreplenish 是否新增供应商
	 * @return
	 */
	public static DynamicObject setvalueToOnlinecom(DynamicObject compData, List<DynamicObject> selectData,
													long negBillId, String turns, boolean isreplenish) {

		// Links the component to the negotiation bill: parentid is the bill id, entitykey is the
		// component's own entity name and pentitykey names the negotiation bill entity.
		compData.set("parentid", String.valueOf(negBillId));
		compData.set("entitykey", compData.getDynamicObjectType().getName());
		compData.set("pentitykey", "src_negotiatebill");

		// 获取分录
		DynamicObjectCollection entryentity = compData.getDynamicObjectCollection("entryentity");
		DynamicObjectType type = entryentity.getDynamicObjectType();
		//获取谈判单数据对象
		DynamicObject negBillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(negBillId),"src_negotiatebill");

		List<String> noValueFieldSet = getClearFieldList(negBillObj,compData);//获取需要清空的供应商属性值

		for (int i = 0; i < selectData.size(); i++) {
			DynamicObject entryrolldata = selectData.get(i);
			setEntry(entryentity, type, entryrolldata, turns,noValueFieldSet,negBillId);
		}
		compData.set("entryentity", entryentity);

		// 获取供应商选择单据

		DynamicObject selectDataInfo = selectData.get(0);
		DynamicObject compInfo = (DynamicObject) selectDataInfo.getParent();
		if (compInfo == null) {
			// Rows that are not attached to a parent object are traced back to their component
			// record through billid.
			compInfo = QueryServiceHelper.queryOne(compData.getDynamicObjectType().getName(),
					"id,taxtype,curr,decisiontype",
					new QFilter[] { new QFilter("id", "=", selectDataInfo.getLong("billid")) });
		}
		if (compInfo == null) {
			// When no source record is found, the component is returned with its entries filled
			// but without tax type, currency or decision type.
			return compData;
		}
		// Blank tax type falls back to "1"; currency and decision type are copied as they are.
		compData.set("taxtype", StringUtils.isBlank(compInfo.get("taxtype")) ? "1" : compInfo.get("taxtype"));
		compData.set("curr", compInfo.get("curr"));
		compData.set("decisiontype", compInfo.get("decisiontype"));
		return compData;
	}
	
	/**
	 * 设置轮次
	 * 
	 * @param negBillObj谈判单据类型
	 * @param formId单据标志
	 * @param pkValue
	 * @param turns
	 * @param genLongId
	 * @return
	 */
	public static DynamicObject setQuoteBillHeader(DynamicObject negBillObj,String formId,String pkValue,String turns,long genLongId) {
		//设置字段值
        DynamicObject obj=BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(pkValue)),"src_project");
        if(Objects.nonNull(obj)) {
        	negBillObj.set("org",obj.getLong("org.id")); 
        	negBillObj.set("currentnode",obj.get("currentnode")); 
        	negBillObj.set("project", obj);
        }
		negBillObj.set("id", genLongId);
		negBillObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		negBillObj.set("opentype", "1");
		// Turns is a numeric string: blank starts at the first negotiation round, otherwise the
		// value is incremented, e.g. "1" becomes "2".
		if (StringUtils.isBlank(turns)) {
			turns = QuoteTurnsEnums.NEGOTIATE01.getValue();
			negBillObj.set("turns", turns);// 设置轮次
		} else {
			int parseInt = Integer.parseInt(turns) + 1;
			turns = String.valueOf(parseInt);
			negBillObj.set("turns", turns);
		}
		Date date = new Date();
		negBillObj.set("billdate", date);
		negBillObj.set("createtime",date);
		// The creator is the user of the current request.
		negBillObj.set("creator", RequestContext.get().getCurrUserId());// 设置创建人
		return negBillObj;
	}

	/**
	 * 获取报价数据
	 * @param view
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getQuoteData(IFormView view) {
		// Groups the rows selected in the entryentity grid by component key, producing the
		// selectData map used to create or extend a round. If the last round of the project is not
		// yet opened, rows already present in that round are left out.
		IDataModel model = view.getModel();
		EntryGrid entryGrid =  view.getControl("entryentity");
		Map<String,List<DynamicObject>> compEntryMap = new HashMap<>(16);
		int[] selectRows = entryGrid.getSelectRows();
		List<String> compKeyList = new ArrayList<>();
		String compKey = null;
		List<Integer> selectRowList = new ArrayList<>();
		DynamicObject negBillObj = null;
		Map<String,DynamicObjectCollection> negEntryMap = new HashMap<>();
		String isNeedCheck = null;

		DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (int i = 0; i < selectRows.length; i++) {
			int index = selectRows[i];
			DynamicObject row = rows.get(index);
			if (row == null) {
				continue;
			}
			// The component key is recorded even when the row is later skipped for lacking a
			// project, so such a key can map to an empty list.
			compKey = row.getString(COMPKEY);
			if (!compKeyList.contains(compKey)) {
				compKeyList.add(compKey);
			}

			String entryId = row.getString("entryid");
			DynamicObject projectObj = row.getDynamicObject("project");
			if (null == projectObj) {
				continue;
			}

			//上轮谈判未开标时，过滤掉已经参与谈判的数据
			if (null == isNeedCheck) {
				negBillObj = getNegBillObj(projectObj.getLong("id"));
				if (isUnOpen(negBillObj)) {
					isNeedCheck = "1";
				} else {
					isNeedCheck = "0";
				}
			}
			if ("1".equals(isNeedCheck)) {
				// negEntryMap caches each component's entries of the last round, so each component
				// is loaded at most once across the selected rows.
				if (!isExistEntryId(entryId,negBillObj ,compKey,negEntryMap)) {
					selectRowList.add(index);
                }
			} else {
				selectRowList.add(index);
			}
		}

		Integer[] afterSelectRows = selectRowList.toArray(new Integer[selectRowList.size()]);
		// Keys stay in the order they were first seen; every selected row that passed the filter
		// is put under the key matching its compkey.number.
		for (int j = 0; j < compKeyList.size(); j++) {
			List<DynamicObject> entryList = new ArrayList<>();
			for (int i = 0; i < afterSelectRows.length; i++) {
				int index = afterSelectRows[i];
				DynamicObject entryrollData = rows.get(index);
				if (entryrollData == null){
					continue;
				}
				compKey = entryrollData.getString(COMPKEY);
				if (compKey.equals(compKeyList.get(j))){
					entryList.add(entryrollData);
				} 
			}
			compEntryMap.put(compKeyList.get(j), entryList);
		}
		return compEntryMap;
	}

	/**
	 * Unlike getQuoteBill, this lookup does not exclude bills linked to a business partner, and
	 * loads only the fields isUnOpen needs.
	 */
	public static DynamicObject getNegBillObj(long projectId) {
		QFilter qfilter = new QFilter("project", "=",projectId);
		String selectFields = "turns,isquotebidopen,deadline,billstatus";
		DynamicObject[] negBillObjs = BusinessDataServiceHelper.load("src_negotiatebill",selectFields,qfilter.toArray());
		return getLastTurnsNegBill(negBillObjs);
	}

	/**
	 * A round counts as unopened unless it is missing, flagged as opened, or past its deadline
	 * while no longer in saved status. A saved bill with a passed deadline is still unopened, as
	 * is any bill without a deadline that is not flagged opened.
	 */
	public static boolean isUnOpen(DynamicObject negBillObj) {
		if (null == negBillObj){
			return false;
		}
		// 是否谈判开标
		if (negBillObj.getBoolean("isquotebidopen")) {
			return false;
		}
		Date deadline = negBillObj.getDate("deadline");
		if (deadline != null
				&& !BillStatusEnum.SAVE.getVal().equals(negBillObj.getString("billstatus"))
				&& TimeServiceHelper.now().after(deadline)) {
			return false;
		}
		return true;
	}

    /**
	 * 校验供应商信息是否存在在上一轮
	 * @param entryId
	 * @param negBillObj
	 * @param compKey
	 * @param negEntryMap
	 * @return
	 */
	public static boolean isExistEntryId(String entryId, DynamicObject negBillObj, String compKey,
                                          Map<String,DynamicObjectCollection> negEntryMap) {
		// Returns whether the component of negBillObj already has a row whose srcentryid equals
		// entryId. A missing component is cached as an empty collection so it is not looked up
		// again for later rows.
		DynamicObjectCollection rows = negEntryMap.get(compKey);
		if (null == rows) {
			DynamicObject compObj = TemplateUtil.getCompData(negBillObj, compKey);
			if (compObj != null){
				rows = compObj.getDynamicObjectCollection("entryentity");
			} else {
				rows = new DynamicObjectCollection();
			}
			negEntryMap.put(compKey, rows);
		}
		if (null == rows || rows.size() == 0) {
			return false;
		}
		// The comparison calls equals on each row's srcentryid, so every row of the cached
		// component must have one.
		return rows.stream().anyMatch(e -> e.getString("srcentryid").equals(entryId));
	}

	/**
	 * 按谈判组件中的供应商创建报价单
	 */
	public static void createSupQuoBill(DynamicObject srcNegotiateObj){
		// Creates one quote bill per distinct supplier found in the negotiation bill's template
		// components, then marks the touched bid-opening packages as negotiated. Nothing happens
		// for a null bill or when no component row has a supplier.
		if (null == srcNegotiateObj){
			return;
		}
		List<Object> packageIdList = new ArrayList<>();
		Set<String> supIdSet = new HashSet<>();
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(srcNegotiateObj);
		Map<String,DynamicObject> compKey_objMap = new HashMap<>(4);
		Map<String,Set<String>> supId_compKeysMap = new HashMap<>(32);
		for (String compKey : compKeyList){
			DynamicObject compObj = TemplateUtil.getCompData(srcNegotiateObj,compKey);
			if (null == compObj){
				continue;
			}
			DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entryentity");
			for (DynamicObject col : cols){
				DynamicObject supplier = col.getDynamicObject("supplier");
				if (null == supplier){
					continue;
				}
				String supId = supplier.getPkValue().toString();
				supIdSet.add(supId);

				// For each supplier the set of component keys it appears in is built up;
				// createQuoteBill uses it so the quote bill's template rows cover only those
				// components.
				Set<String> supCompKeys = supId_compKeysMap.get(supId);
				if (null == supCompKeys){
					supCompKeys = new HashSet<>(4);
				}
				supCompKeys.add(compKey);
				supId_compKeysMap.put(supId,supCompKeys);

				// Package ids are collected from every row, including repeats, for the later
				// bid-opening update.
				DynamicObject packageObj = col.getDynamicObject("package");
				if (null != packageObj) {
					packageIdList.add(packageObj.getPkValue());
				}
			}
			compKey_objMap.put(compKey, compObj);
		}
		if (supIdSet.size() == 0){
			return;
		}
		for (String supId : supIdSet){
			createQuoteBill(supId,srcNegotiateObj,compKey_objMap,supId_compKeysMap);
		}
		writeBidOpenPackage(srcNegotiateObj,packageIdList);
	}

	/**
	 * 为供应商创建报价单
	 */
	private static DynamicObject createQuoteBill(String supId, DynamicObject srcNegotiateObj,
			Map<String,DynamicObject> compKey_objMap, Map<String,Set<String>> supId_compKeysMap){
		// The quote bill is given its primary key before the code rule is asked for a number; when
		// the rule returns null a date-based number is used instead.
		DynamicObject quoteObj = BusinessDataServiceHelper.newDynamicObject("tnd_quotebill");
        ORMUtil.setPrimaryKey(quoteObj);
		String billNo = CodeRuleServiceHelper.getNumber("tnd_quotebill",quoteObj,
				String.valueOf(RequestContext.get().getOrgId()));
		quoteObj.set("billno", billNo == null ? CommonUtil.getBillnoByDate(quoteObj) : billNo);
		DynamicObject template = srcNegotiateObj.getDynamicObject("template");
		if (null != template){
			quoteObj.set("template",template.getPkValue());
		}
		quoteObj.set("supplier", supId);
		// The supplier type is derived from the quote bill after the supplier is set, and the
		// business partner is looked up with that type.
		String supType = SupplierUtil.getSupType(quoteObj);
		quoteObj.set("suppliertype", supType);
		DynamicObject bizPartner = SupplierUtil.getBizPartner(supId,supType);
		if (null != bizPartner){
			quoteObj.set("bizpartner",bizPartner.getPkValue());
		}
		DynamicObject projectObj = srcNegotiateObj.getDynamicObject("project");
		if(null != projectObj) {
			quoteObj.set("project", projectObj);
			DynamicObject org = projectObj.getDynamicObject("org");
			// Org and isadd come from the project; the org object is read without a null check, so
			// a project without org throws here.
			quoteObj.set("org", org.getPkValue());
			quoteObj.set("isadd", projectObj.getBoolean("isadd"));
		}
		quoteObj.set("turns", srcNegotiateObj.getString("turns"));
		quoteObj.set("opentype", srcNegotiateObj.getString("opentype"));
		quoteObj.set("negotiatetype",srcNegotiateObj.getString("negotiatetype"));
		quoteObj.set("replenishtype",srcNegotiateObj.getString("replenishtype"));
		// A negotiation bill without deadline gives the quote bill the maximum date from
		// SrcDateUtils.
		Date deadLine = srcNegotiateObj.getDate("deadline") == null ? SrcDateUtils.getMaxDate()
				: srcNegotiateObj.getDate("deadline");
		quoteObj.set("deadline", deadLine);
		quoteObj.set("creator", RequestContext.get().getCurrUserId());
		Date now = TimeServiceHelper.now();
		quoteObj.set("createtime", now);
		quoteObj.set("billstatus",BillStatusEnum.SAVE.getVal());
		quoteObj.set("bizstatus",ProcessStatusEnums.PROCESSING.getValue());

		TemplateUtil.createTplEntryData(srcNegotiateObj, quoteObj,false,supId_compKeysMap.get(supId));
		// For the online-vie negotiation type the quote bill is flagged as competing and saved
		// directly in submitted status instead of saved.
		if(SrcNegotiatetypeEnums.ONLINE_VIE.getValue().equals(srcNegotiateObj.getString("negotiatetype"))){
		    quoteObj.set("iscompete",Boolean.TRUE);
		    quoteObj.set("billstatus",BillStatusEnum.SUBMIT.getVal());
        }
		SupplierUtil.setIsPurAgent(quoteObj, SrmCommonUtil.getPkValue(projectObj),Long.parseLong(supId));
		SupplierUtil.setSupplierUser(quoteObj, SrmCommonUtil.getPkValue(projectObj),Long.parseLong(supId));

		// 从谈判单中复制默认内容
		TndQuoteUtil.copyDynamicObjectValue(srcNegotiateObj, quoteObj);

		// Component data is created only when save returned at least one object.
		Object[] objs = SaveServiceHelper.save(new DynamicObject[] {quoteObj});
		if(objs.length>0) {
			createCompData(quoteObj,compKey_objMap);
		}
		return quoteObj;
	}

	/**
	 * 创建组件数据
	 */
	private static void createCompData(DynamicObject negotiateObj, Map<String,DynamicObject> compKey_objMap){
		// Copies each negotiation component into a component record owned by the given quote bill,
		// keeping only the rows of that bill's supplier. Every component in the map gets a record,
		// even when the supplier has no rows in it.
		Object supplierId = negotiateObj.get("supplier");
		if (null == supplierId){
			return;
		}

		for (Map.Entry<String,DynamicObject> compKey_obj : compKey_objMap.entrySet()){
			DynamicObject compData = compKey_obj.getValue();
			String compKey = compKey_obj.getKey();

			// The copy starts from the negotiation component with its entries cleared; origin "1"
			// and pentitykey mark it as belonging to the quote bill's entity.
			DynamicObject newCompData = (DynamicObject) OrmUtils.clone(compData,false,true);
			newCompData.set("parentid", negotiateObj.getPkValue());
			newCompData.set("entitykey",compKey);
			newCompData.set("origin","1");
			newCompData.set("pentitykey",negotiateObj.getDynamicObjectType().getName());
			// 清除里面的供应商信息
			DynamicObjectCollection newCols = newCompData.getDynamicObjectCollection("entryentity");
			newCols.clear();
			DynamicObjectCollection cols = compData.getDynamicObjectCollection("entryentity");
			for (DynamicObject col : cols){
				DynamicObject supplier = col.getDynamicObject("supplier");
				if (null == supplier || !String.valueOf(supplierId).equals(supplier.getPkValue().toString())){
					continue;
				}
				DynamicObject newCol = (DynamicObject) OrmUtils.clone( col,true,true);
				// srcentryid points back to the negotiation row the quote row came from.
				newCol.set("srcentryid",col.getPkValue());

				// 税率取自税项
				DynamicObject taxItem = col.getDynamicObject("taxitem");
				// The tax rate is refreshed from the row's tax item when one is set; otherwise the
				// cloned rate stays.
				if (null != taxItem){
					BigDecimal taxRate = taxItem.getBigDecimal("taxrate");
					newCol.set("taxrate", taxRate);
				}

				// Quote date is cleared and the row is marked billtype "2", cost detail "0" and
				// not a new supplier, so the supplier starts quoting from an empty date.
				newCol.set("quotedate",null);
				newCol.set("billtype", "2");
				newCol.set("costdetail","0");//成本流水标识
				newCol.set("isnew","0");//是否新增供应商

				newCol.set("entryparentid",negotiateObj.getPkValue());// 隐藏父主键
				newCols.add(newCol);
			}
			SaveServiceHelper.save(new DynamicObject[] {newCompData});
			// 更新成本流水
			PdsCostDetailUtils.handleCostDetail("src_costdetail", cols,true);
			String projectId = negotiateObj.getString("project.id");
			DynamicObjectCollection rows = newCompData.getDynamicObjectCollection("entryentity");
			PdsCostDetailUtils.copyCostData(projectId,rows);
		}

	}

	/**
	 * 更新投标开标一览表为已谈判
	 * @param srcObj
	 * @param packageIdList
	 */
	private static void writeBidOpenPackage(DynamicObject srcObj, List<Object> packageIdList){
		// Selects bid-opening packages whose package is in the list and, when the bill has a
		// project, whose billid is that project.
		QFilter filter = new QFilter("package","in",packageIdList);
		DynamicObject project = srcObj.getDynamicObject("project");
		if (null != project){
			filter.and("billid","=",project.getPkValue());
		}
		DynamicObject[] objs = BusinessDataServiceHelper.load("src_bidopenpackage",
				"isnegotiate,turns,isnegopen,negopendate,negopenuser", new QFilter[] {filter});
		for (DynamicObject obj : objs){
			// Marks each package as negotiated and clears the negotiation-open flag, date and
			// user, so the new round has to be opened again.
			obj.set("isnegotiate",Boolean.TRUE);
            obj.set("isnegopen",null);
            obj.set("negopendate",null);
            obj.set("negopenuser",null);
			String turns = obj.getString("turns");
			// Blank turns get the initial round value NEGOTIATE00; any other value is written back
			// unchanged.
			if (null == turns || turns.trim().length() == 0 ){
				obj.set("turns",QuoteTurnsEnums.NEGOTIATE00.getValue());
			} else {
				obj.set("turns", turns);
			}
		}
		SaveServiceHelper.save(objs);
	}

    /**
     * 检查谈判是否结束
     *
     * @param projectId 项目id
     * @param isAdd     是否新增供应商
     * @return boolean
     */
    public static boolean checkNegIsEnd(long projectId, boolean isAdd) {
        // Looks at the last negotiation round of the project and returns true only in the cases
        // below; a project with no round, or whose last round is flagged opened, gives false.
        QFilter filter = new QFilter("project", "=", projectId);
        //状态 开标 截止时间
		DynamicObjectCollection negObjs = QueryServiceHelper.query("src_negotiatebill",
                "id,turns,isquotebidopen,deadline,billstatus,opentype,negotiatetype", filter.toArray());
        DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs.toArray(new DynamicObject[0]));
        if (null == lastTurnsNegBill) {
            return false;
        }
		boolean isquotebidopen = lastTurnsNegBill.getBoolean("isquotebidopen");
		if (isquotebidopen){
			return false;
		}
        Date deadline = lastTurnsNegBill.getDate("deadline");
        Date nowData = TimeServiceHelper.now();
        String entryStatus = lastTurnsNegBill.getString("billstatus");
        String negotiatetype = lastTurnsNegBill.getString("negotiatetype");
        String opentype = lastTurnsNegBill.getString("opentype");
        String turns = lastTurnsNegBill.getString("turns");

		boolean isPass = true;
		// Because an opened bill already returned false above, this branch always leaves isPass
		// false for online and online-vie rounds with open type "1".
		if ((StringUtils.equals(SrcNegotiatetypeEnums.ONLINE.getValue(), negotiatetype)
			|| StringUtils.equals(SrcNegotiatetypeEnums.ONLINE_VIE.getValue(), negotiatetype))
			&& StringUtils.equals("1", opentype)) {
			
			 isPass = isquotebidopen;
		}else {
			 // For other rounds isPass is true when no negotiation detail row of this round and
			 // project is still in entry status "A", i.e. no supplier is left in the state
			 // createNegDetails gives online suppliers.
			 QFilter qfilter = new QFilter("turns", "=", turns).and("entrystatus", "=", "A");
			  qfilter.and("billid", "=", projectId);
			 isPass = !QueryServiceHelper.exists("src_quote_detailsf7", qfilter.toArray());
		}
        // Without a deadline the result is simply the inverse of isAdd.
        if (deadline == null) {
            return !isAdd;
        }
        // Both times are formatted and parsed back at second precision, so milliseconds play no
        // part in the before-check.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowDataStr = formatter.format(TimeServiceHelper.now());
        String deadlineStr = formatter.format(deadline);
        try {
            nowData = formatter.parse(nowDataStr);
            deadline = formatter.parse(deadlineStr);
        } catch (ParseException e) {

        }
        if (isAdd) {
            // When adding suppliers, true requires an audited ("C") round with at least one
            // supplier still in status "A".
            if (!isPass && "C".equals(entryStatus)) {
                return true;
            }
        } else if (StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiatetype) 
        		|| StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiatetype)) {
        	//线下按清单或按包谈判时不校验截止时间
        	if (entryStatus.compareTo("C") < 0 || !isPass) {
        		return true;
        	}
        } else {
            // Online and other types also require the current time to be before the deadline, e.g.
            // a deadline one hour ago gives false whatever the status.
            boolean flag = nowData.before(deadline) && (entryStatus.compareTo("C") < 0 || !isPass);
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查线上竞价是否结束
     *
     * @param projectId 项目id
     * @return boolean
     */
    public static boolean checkCompeteIsEnd(long projectId) {
        // True when a competition record with the project's id exists in bidding or paused state.
        QFilter qfilter = new QFilter("id", "=", projectId);
        qfilter.and("bidstatus","in",Arrays.asList(SrcVieStatusEnums.BIDDING.getValue(),SrcVieStatusEnums.PAUSED.getValue()));
        return QueryServiceHelper.exists("src_compete", qfilter.toArray());
    }

	/**
     * 检查当前项目的单据是否已审核
     * @param projectId
     * @param entityName
     * @return
     */
	public static boolean isAudit(long projectId,String entityName){
        // True when a record of entityName with the project id has bill status "C".
        QFilter qFilter = new QFilter("id","=",projectId).or("id","=",projectId);
        qFilter =  qFilter.and("billstatus","=","C");
        boolean exists = QueryServiceHelper.exists(entityName,new QFilter[]{qFilter});
        return exists;
    }

	/**
	 * True only when a decision record exists for the project, its sourcing type is not
	 * negotiable, and its confirm status is "B"; a missing decision gives false.
	 */
	public static boolean checkCfmStatus(long projectId) {
		boolean flag = false;
		DynamicObject decision = QueryServiceHelper.queryOne("src_decision", "cfmstatus,srctype.isnegotiable", new QFilter[] { new QFilter("id", "=", projectId) });
		if (decision != null) {
			if (decision.getBoolean("srctype.isnegotiable")) {
				return flag;
			}
			String cfmstatus = decision.getString("cfmstatus");
			if (StringUtils.equals("B", cfmstatus)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 检查供应商是否满足要求
	 * @param iFormView
	 * @param objs
	 * @param parentId
	 * @param isCompare
	 * @return
	 */
	public static boolean checkSupplierAccuracy(IFormView iFormView,DynamicObject[] objs, long parentId,boolean isCompare) {
		// Checks rows against the project's compare configuration; with no configuration every row
		// passes. When isCompare is set, the passed rows are replaced by the rows selected in the
		// view's entry grid.
		QFilter filter = new QFilter("id","=",parentId);
		DynamicObject compareConfig = QueryServiceHelper.queryOne("src_compare_config",
				"negotiaterule,topsupplier", filter.toArray());
		if (compareConfig != null){
		    if(isCompare){
                objs = getEntryDate(iFormView);
            }
			return checkDataIsPass(objs,compareConfig,isCompare);
		}
		return true;
	}

	private static boolean checkDataIsPass(DynamicObject[] objs,
                                 DynamicObject compareConfig,boolean isCompare) {
		boolean isPass = true;
		// Rule "1" requires each row's result to be in the configured result set, reading
		// sysresult on the compare form and result otherwise; rule "2" requires rank to be at most
		// topsupplier, e.g. topsupplier 3 fails a row ranked 4. Any other rule lets every row
		// pass, and the first failing row ends the check.
		String negotiaterule = compareConfig.getString("negotiaterule");
		int topsupplier = compareConfig.getInt("topsupplier");
        Set<String> resultSet=PdsParameterUtils.getResultValueSet();
		for(int i = 0; i < objs.length; i++) {
			DynamicObject entryrollData = objs[i];
			if(entryrollData==null) {
				continue;
			}
			if (StringUtils.equals("1", negotiaterule)){
			    String resultField = "sysresult";
			    if (!isCompare){
                    resultField="result";
                }
				String result = entryrollData.getString(resultField);
				if (!resultSet.contains(result)) {
					isPass = false;
					return isPass;
				}
			} else if (StringUtils.equals("2", negotiaterule)) {
				int rank = entryrollData.getInt("rank");
				if (rank > topsupplier) {
					isPass = false;
					return isPass;
				}
			}
		}
		return isPass;
	}

	/**
	 * 获取选中行的分录数据
	 *
	 */
	private static DynamicObject[] getEntryDate(IFormView iFormView) {
		// Returns the rows selected in the entry grid in selection order, or an empty array when
		// the view has no such grid.
		EntryGrid entryGrid = iFormView.getControl("entryentity");
		if(null==entryGrid){
			return new DynamicObject[]{};
		}
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entryentity = iFormView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DynamicObject[] objs = new DynamicObject[selectRows.length];
		for (int i = 0; i < selectRows.length; i++) {
			int index = selectRows[i];
			DynamicObject entryrollData = (DynamicObject) entryentity.get(index);
			objs[i] = entryrollData;
		}
		return objs;
	}

	/**
	 * 设置分录中的附件等字段
	 * @param entryInfo
	 * @param compEntryinfo
	 * @param pro
	 */
	public static void setFJVal(DynamicObject entryInfo,DynamicObject compEntryinfo, String pro) {
	    // Replaces the target's collection named pro with clones of the source's rows, so the new
	    // entry never shares attachment rows with the source.
	    DynamicObjectCollection newFjCol = entryInfo.getDynamicObjectCollection(pro);
        newFjCol.clear();
        DynamicObjectCollection fjCols = compEntryinfo.getDynamicObjectCollection(pro);
        for (DynamicObject fjCol : fjCols){
            DynamicObject newCol = (DynamicObject) OrmUtils.clone(fjCol,true,true);
            newFjCol.add(newCol);
        }
        entryInfo.set(pro,newFjCol);
    }

	/**
	 * 获取报价（数据来源于组件业务人员报价）
	 *
	 * @param iFormView
	 * @return
	 */
	public static Map<String, DynamicObject> queryQuote(IFormView iFormView) {
		// Returns an empty map when there is no parent view; otherwise the parent's primary key is
		// used as the single project id and the current view's entity id as the component key.
		Map<String, DynamicObject> entryId_entryMap = new HashMap<>(16);

		 IFormView parentView = iFormView.getParentView();

		if (null == parentView) {
			return entryId_entryMap;
		}
		Object[] projectIds = getProjectIds(parentView);

		String compKey = iFormView.getEntityId();
		
		entryId_entryMap = getComponetDataMap(compKey,projectIds, iFormView, false);
		return entryId_entryMap;
	}

	/**
	 * Wraps the data entity's primary key in a one-element array so it can be used in an "in"
	 * filter.
	 */
	public static Object[] getProjectIds(IFormView view) {
		Object projectId =view.getModel().getDataEntity().getPkValue();
		return new Object[]{projectId};
	}

	/**
	 * 获取组件数据
	 *
	 * @param compKey
	 * @param parentIds
	 * @param iFormView
	 * @param isQueryAll true 查询所有的清单报价记录; false 当前项目
	 * @return
	 */
	public static Map<String, DynamicObject> getComponetDataMap(String compKey,Object[] parentIds,
																 IFormView iFormView, boolean isQueryAll) {
		// Maps entry id to component row for the component entity compKey, keyed in the order of
		// the purchase-list query; ids whose row is not found in the loaded components stay mapped
		// to null.
		DynamicObjectCollection purListF7Cols = getPurListF7Data(parentIds,iFormView,isQueryAll);
		List<Long> entryIDList = new ArrayList<>();
		List<Long> compIDList = new ArrayList<>();
		entryIDList = purListF7Cols.stream().map(obj -> obj.getLong("entryid")).collect(Collectors.toList());
		compIDList = purListF7Cols.stream().map(obj -> obj.getLong("billid")).collect(Collectors.toList());
		// The map is filled with nulls first so the result keeps the query's order when rows are
		// filled in below.
		Map<String, DynamicObject> entryId_objMap = new LinkedHashMap<>(entryIDList.size());
		for (Long entryId : entryIDList) {
			entryId_objMap.put(String.valueOf(entryId), null);
		}
		DynamicObject[] objs = null;
		if (compIDList.size() > 0) {
			// A new object of compKey is created only to get the entity type needed for loading
			// the component records by id.
			DynamicObject newCompObj = BusinessDataServiceHelper.newDynamicObject(compKey);
			objs = BusinessDataServiceHelper.load(compIDList.toArray(new Object[0]),
					newCompObj.getDynamicObjectType());
			for (DynamicObject obj : objs) {
				DynamicObjectCollection entryCols = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryCol : entryCols) {
					// entryIDList is a list, so each lookup scans it; a row is kept only when its
					// id was returned by the purchase-list query.
					if (entryIDList.contains(entryCol.getLong("id"))) {
						String entryId = String.valueOf(entryCol.getPkValue());
						entryId_objMap.put(entryId, entryCol);
					}
				}
			}

		}
		return entryId_objMap;
	}

	/**
	 * 获取采购清单F7数据
	 *
	 * @param parentIds
	 * @param iFormView
	 * @param isQueryAll  true 查询所有的清单报价记录; false 当前项目
	 * @return
	 */
	private static DynamicObjectCollection getPurListF7Data(Object[] parentIds, IFormView iFormView, boolean isQueryAll) {
		// Only the entry id and owning bill id are read, restricted to the current view's
		// component and sorted by the configured order "orderby001".
		QFilter filter = getFilter(parentIds,iFormView,isQueryAll);
		filter.and("compkey", "=", iFormView.getEntityId());
		StringBuilder selectFieldsSb = new StringBuilder();
		selectFieldsSb.append("entryid").append(',').append("billid");
		String orderBy = PdsOrderByUtils.getOrderByString("orderby001");
		DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7",
				selectFieldsSb.toString(), new QFilter[] { filter }, orderBy);
        return cols;
	}

	/**
	 * 获取查询过滤结果
	 *
	 * @param parentIds
	 * @param iFormView
	 * @param isQueryAll  true 查询所有的清单报价记录; false 当前项目
	 * @return
	 */
	private static QFilter getFilter(Object[] parentIds, IFormView iFormView, boolean isQueryAll) {
		// With no parent view the filter is just project in parentIds; otherwise the extension
		// plugin builds it and this default is discarded.
		QFilter filter = new QFilter("project","in",parentIds);
		IFormView parentView = iFormView.getParentView();
		if(null!=parentView) {
			String parentEntityKey = parentView.getEntityId();
			filter = getFilter(iFormView,parentIds,parentEntityKey,isQueryAll);
		}
		return filter;
	}

	/**
	 * 通过扩展插件获取采购清单分录过滤条件
	 *
	 * @param iFormView
	 * @param parentIds
	 * @param parentEntityKey
	 * @param isQueryAll
	 * @return
	 */
	public static QFilter getFilter(IFormView iFormView,Object[] parentIds, String parentEntityKey, boolean isQueryAll) {
		// The plugin receives the project ids as longs, isQueryAll as the handle flag, the parent
		// entity key and the current data entity, and leaves its filter in the context; the
		// resulting filter is logged before being returned.
		ExtPluginContext context = new ExtPluginContext();
		context.setHandleIds(Arrays.asList(parentIds).stream().map(e -> PdsCommonUtils.object2Long(e)).collect(Collectors.toSet()));
		context.setHandleOk(isQueryAll);
		context.setPentitykey(parentEntityKey);
		context.setCompObj(iFormView.getModel().getDataEntity());

		ExtPluginFactory.executeExtplugin(SrcPurlistEntryFilter.class.getSimpleName(), context, true, SrcPurlistEntryFilter.class.getName());

		QFilter filter = context.getQfilters();
		StringBuilder msg = new StringBuilder();
		msg.append("getFilter filter:").append(filter);
		log.info(msg.toString());
		return filter;
	}

	/**
	 * 根据项目id 获取当前项目下的谈判单据
	 * @param billObj   组件单据数据对象
	 * @param isCompData true 组件单据数据对象, false 父单数据对象
	 * @return
	 */
	public static DynamicObject getNegBillObj(DynamicObject billObj, boolean isCompData) {
		// Resolves the project either from a component's "project" field or from the bill itself,
		// and returns the latest round without a business partner; a missing project id of 0 gives
		// null.
		if (null == billObj){
			return null;
		}
		if (isCompData) {
			billObj = billObj.getDynamicObject("project");
		}
		long projectId = SrmCommonUtil.getPkValue(billObj);
		if (0 == projectId) {
			return null;
		}
		QFilter qfilter = new QFilter("project", "=",projectId);
		return getQuoteBill("src_negotiatebill", qfilter);
	}

	/**
	 * 判断组件是否属于同一个项目
	 * @param objs
	 * @return
	 */
	public static boolean isSameProject( DynamicObject[] objs) {
		// True only when every object has the same project id; an empty array gives an empty set
		// and so false.
		Set<Long> projects = new HashSet<>(16);
		for (DynamicObject obj : objs) {
			projects.add(obj.getLong("project.id"));
		}
		return projects.size()==1;
	}

	/**
	 * True when the last round is audited ("C") and its negotiation type is "4"; no round or any
	 * other status gives false.
	 */
	public static boolean isVie(long projectId){
        QFilter filter = new QFilter("project", "=",projectId);
        DynamicObject[] negObjs = BusinessDataServiceHelper.load("src_negotiatebill", "turns,negotiatetype,billstatus", filter.toArray());
        DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
        if (null == lastTurnsNegBill) {
            return false;
        }
        String entryStatus = lastTurnsNegBill.getString("billstatus");
        if (! Objects.equals(entryStatus,"C")) {
            return false;
        }
        return "4".equals(lastTurnsNegBill.getString("negotiatetype"));
    }

    /**
     * 创建谈判明细
     * @param context
     */
    public static void createNegDetails(SrcNegOpenContext context) {
        // Creates one negotiation detail row per supplier of the context and saves them together;
        // no suppliers means nothing is saved.
        if (null == context.getSupplierIds() || context.getSupplierIds().size() == 0){
            return;
        }
        List<DynamicObject> negDetailList = new ArrayList<>(context.getSupplierIds().size());
        String supType = SupplierUtil.getSupType(context.getNegBillObj());
        for (long supplierId : context.getSupplierIds()){
            DynamicObject negDetail = BusinessDataServiceHelper.newDynamicObject("src_quote_detailsf7");
            negDetail.set("billid",context.getNegBillObj().get("project"));
            negDetail.set("suppliertype",supType);
            negDetail.set("supplier",supplierId);//基础资料
            negDetail.set("turns",context.getNegBillObj().get("turns"));
            negDetail.set("negotiatetype",context.getNegBillObj().get("negotiatetype"));
            negDetail.set("billdate",context.getNegBillObj().getDate("billdate"));
            negDetail.set("deadline",context.getNegBillObj().getDate("deadline"));
			// Offline rounds record the supplier as status "B" with the current time as
			// negotiation date; online rounds start at "A", which checkNegIsEnd treats as not yet
			// quoted.
			if (context.isOffline()) {
				negDetail.set("entrystatus", "B");
				negDetail.set("negotiatedate", TimeServiceHelper.now());
			} else {
				// 线上  默认未报价
				negDetail.set("entrystatus", "A");
			}
            negDetailList.add(negDetail);
        }
		PdsCommonUtils.saveDynamicObjects(negDetailList);

    }

    /**
     * Returns the turns of the project's latest round, or NEGOTIATE00 when the project has no
     * negotiation bill.
     */
    public static String getLastTurns(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        DynamicObject[] negObjs = BusinessDataServiceHelper.load("src_negotiatebill", "turns,negotiatetype,billstatus", qfilter.toArray());
        DynamicObject lastTurnsNegBill = getLastTurnsNegBill(negObjs);
        if(null == lastTurnsNegBill){
            return QuoteTurnsEnums.NEGOTIATE00.getValue();
        }
        return lastTurnsNegBill.getString("turns");
    }

	public static void setNegBillDefaultValue(DynamicObject projectObj, DynamicObject negBillObj) {
		// The project may come from an entity without a negscheme property, so the property is
		// checked before the value is read.
		if (null == projectObj || null == projectObj.getDataEntityType().getProperties().get("negscheme")){
			return;
		}
		if (null == projectObj.getDynamicObject("negscheme")) {
			return;
		}
		DynamicObject negSchemeObj = projectObj.getDynamicObject("negscheme");
		String negtype = negSchemeObj.getString("negtype");
		if (StringUtils.isNotBlank(negtype)){
			negBillObj.set("negotiatetype",negtype);
		}
		String opentype = negSchemeObj.getString("opentype");
		if (StringUtils.isNotBlank(opentype)){
			negBillObj.set("opentype",opentype);
		}
		// Only a positive hour count sets a deadline, counted from now, e.g. 24 gives a deadline
		// one day ahead.
		int hours = negSchemeObj.getInt("hours");
		if (hours > 0){
			Date deadline = SrcDateUtils.addDateByHours(TimeServiceHelper.now(),hours);
			negBillObj.set("deadline",deadline);
		}
	}

	/**
	 * Prepares a plugin context with the project, its projectf7 record and the selected
	 * purchase-list rows grouped by component key, then runs the negotiation creation plugin
	 * inside a required transaction; the filled context is returned.
	 */
	public static ExtPluginContext createNegBill(long projectId, List<DynamicObject> selectPurlist) {
		ExtPluginContext context = new ExtPluginContext();
		context.setProjectId(projectId);
		DynamicObject projectF7 = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectId), "src_projectf7");
		context.setProjectObj(projectF7);

    	if (null != selectPurlist && selectPurlist.size() > 0) {
			// 按组件分组采购清单分录
			Map<String, List<DynamicObject>> purlistMap =  selectPurlist.stream().collect(Collectors.groupingBy(e2 -> e2.getString(COMPKEY)));
			context.setObjsMap(purlistMap);
		}

        try (TXHandle h = TX.required()) {
            try {
                // 生成谈判单
                ExtPluginFactory.executeExtplugin("SrcCreateNegotiateService", context, false, "kd.scm.src.formplugin.negotiate.SrcCreateNegotiateService");
            } catch (Exception e) {
                // Any failure in the plugin marks the transaction for rollback and is rethrown as
                // a business exception carrying the stack trace.
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
		return context;
	}

    
}
