/*
 * Carries the state of one negotiation bill through a chain of handlers. It holds the bill,
 * project, project id, round and type values set up front, plus id sets, entry rows and keyed maps
 * that handlers fill and read. The collection fields start as empty, mutable instances, and their
 * getters return those same instances, so handlers can add to them directly without calling
 * setters. Messages are joined rather than overwritten. The success flag starts true and stays
 * true until some code sets it false.
 */
package kd.scm.src.common.negopen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

/**
 * 谈判打开上下文
 */
@SdkPublic
public class SrcNegOpenContext {
	
	/**
	 * The bill object that handlers read and may change; whoever later saves this object saves
	 * those changes too.
	 */
	private DynamicObject negBillObj;  //谈判公告单据对象(出参)
	private DynamicObject projectObj;  //项目对象
	private long projectId;
	private String turns;  //轮次
	private String negotiateType;//谈判类型
	/**
	 * Defaults to false and is turned on only when the negotiation type matches an offline value.
	 */
	private boolean isOffline = false; //是否线下
	
	/**
	 * Null until set; unlike the collections below it has no empty default, so readers must check
	 * for null.
	 */
	private DynamicObject[] quotebillObjs;
	/**
	 * Starts empty and non-null, but a setter call can replace it with any set, including null.
	 */
	private Set<Long> supplierIds = new HashSet<Long>();
	private Set<Long> purlistIds = new HashSet<Long>();
	private Set<Long> negEntryIds = new HashSet<Long>();
	private Set<String> supplier_purlistSet = new HashSet<String>(); 
	private DynamicObjectCollection negEntryRows = new DynamicObjectCollection();
	private Map<String,DynamicObject> compKey_compObjMap = new HashMap<String,DynamicObject>();
	private String compKey;
	private Map<String,DynamicObject> negId_quoteEntryMap = new HashMap<String,DynamicObject>();
	/**
	 * Each key maps to a list of strings; a key that was never put gives null from get, not an
	 * empty list.
	 */
	private Map<String,List<String>> compKey_compConfigMap = new HashMap<String,List<String>>();
	
	//返回信息
	private StringBuilder message;
	/**
	 * Starts true; nothing in this class sets it back to true after a handler sets it false.
	 */
	private boolean isSucced = true;
	
	
	public DynamicObject getNegBillObj() {
		return negBillObj;
	}

	public void setNegBillObj(DynamicObject negBillObj) {
		this.negBillObj = negBillObj;
	}

	public DynamicObject getProjectObj() {
		return projectObj;
	}

	public void setProjectObj(DynamicObject projectObj) {
		this.projectObj = projectObj;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public String getTurns() {
		return turns;
	}

	public void setTurns(String turns) {
		this.turns = turns;
	}

	public String getNegotiateType() {
		return negotiateType;
	}

	public void setNegotiateType(String negotiateType) {
		this.negotiateType = negotiateType;
	}
	
	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public DynamicObject[] getQuotebillObjs() {
		return quotebillObjs;
	}

	public void setQuotebillObjs(DynamicObject[] quotebillObjs) {
		this.quotebillObjs = quotebillObjs;
	}

	public Set<Long> getSupplierIds() {
		return supplierIds;
	}

	public void setSupplierIds(Set<Long> supplierIds) {
		this.supplierIds = supplierIds;
	}

	public Set<Long> getPurlistIds() {
		return purlistIds;
	}

	public void setPurlistIds(Set<Long> purlistIds) {
		this.purlistIds = purlistIds;
	}

	public Set<Long> getNegEntryIds() {
		return negEntryIds;
	}

	public void setNegEntryIds(Set<Long> negEntryIds) {
		this.negEntryIds = negEntryIds;
	}
	
	public Set<String> getSupplier_purlistSet() {
		return supplier_purlistSet;
	}

	public void setSupplier_purlistSet(Set<String> supplier_purlistSet) {
		this.supplier_purlistSet = supplier_purlistSet;
	}

	public DynamicObjectCollection getNegEntryRows() {
		return negEntryRows;
	}

	public void setNegEntryRows(DynamicObjectCollection negEntryRows) {
		this.negEntryRows = negEntryRows;
	}

	public Map<String, DynamicObject> getCompKey_compObjMap() {
		return compKey_compObjMap;
	}

	public void setCompKey_compObjMap(Map<String, DynamicObject> compKey_compObjMap) {
		this.compKey_compObjMap = compKey_compObjMap;
	}

	public String getCompKey() {
		return compKey;
	}

	public void setCompKey(String compKey) {
		this.compKey = compKey;
	}

	public Map<String, DynamicObject> getNegId_quoteEntryMap() {
		return negId_quoteEntryMap;
	}

	public void setNegId_quoteEntryMap(Map<String, DynamicObject> negId_quoteEntryMap) {
		this.negId_quoteEntryMap = negId_quoteEntryMap;
	}

	public Map<String,List<String>> getCompKey_compConfigMap() {
		return compKey_compConfigMap;
	}

	public void setCompKey_compConfigMap(Map<String, List<String>> compKey_compConfigMap) {
		this.compKey_compConfigMap = compKey_compConfigMap;
	}

	public StringBuilder getMessage() {
		return message;
	}

	/**
	 * Appends after a newline once some text exists, so setMessage("a") then setMessage("b")
	 * leaves "a\nb". A null or empty builder is replaced by a new one, so the first real message
	 * gets no leading newline.
	 */
	public void setMessage(String message) {
		if(this.message==null || this.message.length()==0) {
			this.message = new StringBuilder(message);
		}else {
			this.message.append('\n').append(message);
		}
	}
	
	/**
	 * When nothing is stored yet, this keeps the caller's builder instance itself, so later
	 * messages are appended into that same object and the caller sees them. Otherwise it appends
	 * the builder's text after a newline.
	 */
	public void setMessage(StringBuilder message) {
		if(this.message==null || this.message.length()==0) {
			this.message = message;
		}else {
			this.message.append('\n').append(message);
		}
	}

	public boolean isSucced() {
		return isSucced;
	}

	public void setSucced(boolean isSucced) {
		this.isSucced = isSucced;
	}
	
}
