/*
 * Mutable holder shared by one push: the stand classes pass the same instance to every
 * SrcBotpUtils step, so each step sees what the caller and earlier steps stored. Every setter
 * keeps its argument as given and every getter returns that same reference. Lists and maps are
 * therefore shared rather than copied, and changes made through a getter are seen by later steps.
 * Nothing is checked or defaulted: unset object fields stay null and the two flags stay false.
 */
package kd.scm.src.common.srcbotp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.PushArgs;

/**
 * 下推项目上下文：what the caller sets for a push into projects (or a project's purchase list), and
 * what the push hands on and returns. succed starts false: only a push that saved something
 * succeeded.
 */
public class SrcBotpContext {

	/** 源单 */
	private String sourceBill;

	/** 目标单 */
	private String targetBill;

	/** 采购清单源单 */
	private String purlistSourceBill;

	/** 采购清单目标单 */
	private String purlistTargetBill;

	/** 采购清单的父单据 */
	private String pentitykey;

	/** 寻源方式编码，下推结果按其过滤 */
	private String sourceType;

	/** 采购清单分录状态 */
	private String entryStatus;

	/** 提示信息 */
	private String message;

	/** 采购清单模板 */
	private List<String> entitykeys;

	/** 按场景的采购清单模板 */
	private Map<String, List<String>> sceneEntitykeys;

	/** 按场景标的生成采购清单 */
	private boolean bySceneItem;

	/** 源单数据 */
	private List<DynamicObject> sourceObjs;

	/** 目标单数据 */
	private List<DynamicObject> targetObjs;

	/** 转换规则 */
	private List<ConvertRuleElement> rules;

	/** 下推参数 */
	private PushArgs pushArgs;

	/** 下推结果 */
	private Map<String, String> resultMap;

	/** 是否成功 */
	private boolean succed;

	public String getSourceBill() {
		return sourceBill;
	}

	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	public String getTargetBill() {
		return targetBill;
	}

	public void setTargetBill(String targetBill) {
		this.targetBill = targetBill;
	}

	public String getPurlistSourceBill() {
		return purlistSourceBill;
	}

	public void setPurlistSourceBill(String purlistSourceBill) {
		this.purlistSourceBill = purlistSourceBill;
	}

	public String getPurlistTargetBill() {
		return purlistTargetBill;
	}

	public void setPurlistTargetBill(String purlistTargetBill) {
		this.purlistTargetBill = purlistTargetBill;
	}

	public String getPentitykey() {
		return pentitykey;
	}

	public void setPentitykey(String pentitykey) {
		this.pentitykey = pentitykey;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getEntryStatus() {
		return entryStatus;
	}

	public void setEntryStatus(String entryStatus) {
		this.entryStatus = entryStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getEntitykeys() {
		return entitykeys;
	}

	public void setEntitykeys(List<String> entitykeys) {
		this.entitykeys = entitykeys;
	}

	public Map<String, List<String>> getSceneEntitykeys() {
		return sceneEntitykeys;
	}

	public void setSceneEntitykeys(Map<String, List<String>> sceneEntitykeys) {
		this.sceneEntitykeys = sceneEntitykeys;
	}

	public boolean isBySceneItem() {
		return bySceneItem;
	}

	public void setBySceneItem(boolean bySceneItem) {
		this.bySceneItem = bySceneItem;
	}

	/**
	 * Returned as stored and null when never set, so a caller that iterates it must have set it
	 * first.
	 */
	public List<DynamicObject> getSourceObjs() {
		return sourceObjs;
	}

	public void setSourceObjs(List<DynamicObject> sourceObjs) {
		this.sourceObjs = sourceObjs;
	}

	public List<DynamicObject> getTargetObjs() {
		return targetObjs;
	}

	public void setTargetObjs(List<DynamicObject> targetObjs) {
		this.targetObjs = targetObjs;
	}

	public List<ConvertRuleElement> getRules() {
		return rules;
	}

	public void setRules(List<ConvertRuleElement> rules) {
		this.rules = rules;
	}

	/**
	 * SrcPurlistBotpStand calls getSelectedRows on this right after purlistPushArgs, so that step
	 * must leave non-null push args. An empty selection ends the push before conversion.
	 */
	public PushArgs getPushArgs() {
		return pushArgs;
	}

	public void setPushArgs(PushArgs pushArgs) {
		this.pushArgs = pushArgs;
	}

	public Map<String, String> getResultMap() {
		return resultMap;
	}

	/**
	 * Stored as given, so a step that adds entries to the map it got from getResultMap changes
	 * this same map.
	 */
	public void setResultMap(Map<String, String> resultMap) {
		this.resultMap = resultMap;
	}

	public boolean isSucced() {
		return succed;
	}

	/**
	 * Only an explicit call changes the flag. SrcPurlistBotpStand's early return leaves it as the
	 * caller set it, which is false for a fresh context.
	 */
	public void setSucced(boolean succed) {
		this.succed = succed;
	}
}
