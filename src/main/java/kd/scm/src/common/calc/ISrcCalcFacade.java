/*
 * Defines a calculation entry point that runs calculate for one bill, given by entity name and
 * primary key, plus default hooks for four phases: init, prepare, handle and result. Each hook
 * fetches its ISrcCalculate list through ExtPluginFactory, keyed by the project entry status. It
 * then calls process on each step in list order against the same SrcCalcContext, so later steps
 * see what earlier ones wrote.
 */
package kd.scm.src.common.calc;

import java.io.Serializable;
import java.util.List;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 通用的计算入口
 */
@SdkPublic
public interface ISrcCalcFacade extends Serializable{

    /**
     * @param entityName  实体名称
     * @param pkId        单据id
     * @param contextType 计算上下文类型
     * @param isOneTimeOnly 一次性
     * 计算
     */
	void  calculate(String entityName, long pkId, SrcGlobalCalcContext contextType, boolean isOneTimeOnly);

	 /*
     *初始化上下文信息
     */
    default void initContext(SrcCalcContext addnContext, String projectEntryStatus) {
    	List<ISrcCalculate>  initList = getSrcInits(projectEntryStatus);
		for (ISrcCalculate init : initList) {
			init.process(addnContext);
		}
    }

    /*
     *数据准备时，添加自定义过滤条件 
     */
    default void prepareData(SrcCalcContext addnContext, String projectEntryStatus) {
    	List<ISrcCalculate> prepareLilst = getSrcPrepares( projectEntryStatus);
		for (ISrcCalculate init : prepareLilst) {
			init.process(addnContext);
		}
    }

    /**
     * 处理数据，在某个状态下修改过滤结果集
     */
    default void handleData(SrcCalcContext addnContext, String projectEntryStatus) {
    	
    	List<ISrcCalculate>  processList = getSrcProcesss(projectEntryStatus);
    	
		for (ISrcCalculate init : processList) {
			init.process(addnContext);
		}
    }

    /**
     * 处理计算结果
     */
    default void handleResult(SrcCalcContext addnContext, String projectEntryStatus) {
    	List<ISrcCalculate> resultList = getSrcResults(projectEntryStatus);
		for (ISrcCalculate init : resultList) {
			init.process(addnContext);
		}
    }
    default List<ISrcCalculate> getSrcInits(String projectEntryStatus){
    	// All four getters make the same lookup, so by default every phase runs the same plugin
    	// list for a given status; an implementer can override one getter to give that phase its
    	// own list.
    	List<ISrcCalculate>  list =  ExtPluginFactory.getInstance().getExtPluginInstancesSingle(projectEntryStatus,null);
		return list;
    }
    
    default List<ISrcCalculate> getSrcPrepares(String projectEntryStatus){
    	List<ISrcCalculate>  list =  ExtPluginFactory.getInstance().getExtPluginInstancesSingle(projectEntryStatus,null);
		return list;
    }
    
    default List<ISrcCalculate> getSrcProcesss(String projectEntryStatus){
    	List<ISrcCalculate>  list =  ExtPluginFactory.getInstance().getExtPluginInstancesSingle(projectEntryStatus,null);
		return list;
    }
    
    default List<ISrcCalculate> getSrcResults(String projectEntryStatus){
    	List<ISrcCalculate>  list =  ExtPluginFactory.getInstance().getExtPluginInstancesSingle(projectEntryStatus,null);
		return list;
    }
}
