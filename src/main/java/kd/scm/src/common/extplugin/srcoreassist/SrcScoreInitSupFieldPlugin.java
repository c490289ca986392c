/*
 * The plugin prepares the per-supplier columns of the scoring form, with three field sets per
 * supplier (pass/fail checkbox, score text and note text) whose keys come from the supplier-map
 * keys. It sets which sets are visible from scoretype and which are editable per row from the
 * "isfitted" show parameter. It also registers the score keys on the context. When not driven by a
 * property change, it copies each supplier's values from the parent view's score rows, locks cells
 * with no source row or status "D", and stamps each row's groupkey.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * 标准评分-根据供应商评分，动态加载供应商评级字段
 */
public class SrcScoreInitSupFieldPlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	@Override
	public void process(ExtPluginContext context) {
		IFormView view = context.getView();
		DynamicObject scoreAssitObj = context.getView().getModel().getDataEntity(true);
		// When the parameter is not a Map, isFitMap stays null and every indexed row is treated as
		// score-based.
		Object isFittedObj = context.getView().getFormShowParameter().getCustomParam("isfitted");
		Map<String, Object> isFitMap = null;
		if(isFittedObj instanceof Map) {
			isFitMap = (Map<String, Object>) isFittedObj;
		}
		Map<String, String> supMap = this.getSupMap(context);
		if(null == supMap) {
        	return;
		}
		//评分明细分录数据
		DynamicObjectCollection scoreEntryCols = scoreAssitObj.getDynamicObjectCollection("score_entry");
		if(scoreEntryCols.size() == 0) {
        	return;
		}
		// Each array holds one key per supplier for its prefix and is passed whole to setVisible
		// and setEnable.
		String[] fitFieldKeys = SrcScoreBySupUtil.getSupFieldKey(supMap, SrcScoreBySupUtil.PREFIXCHECKBOX);
		String[] valFieldKeys = SrcScoreBySupUtil.getSupFieldKey(supMap, SrcScoreBySupUtil.PREFIXTEXT);
		String[] noteFieldKeys = SrcScoreBySupUtil.getSupFieldKey(supMap, SrcScoreBySupUtil.PREFIXTEXTNOTE);
		// 根据评分依据显示隐藏字段
		this.visiableSupFiled(context, fitFieldKeys, valFieldKeys, noteFieldKeys, scoreEntryCols, isFitMap);
		context.setEntryKeys(Arrays.asList(valFieldKeys));
		
		// 设置是否合格、分数、佐证文本传递
		if(null == context.getPropertyChangeArgs()) {
			Map<String, DynamicObject> entryMap = this.getParentEntryMap(context);
			// 初始化供应商数据
			int i = 0;
			for(DynamicObject scoreEntry : scoreEntryCols) {
				for(Map.Entry<String, String> supEntry : supMap.entrySet()) {
					String groupKey = SrcScoreBySupUtil.getRowGroupKey(scoreEntry, supEntry.getKey());
					DynamicObject entry = entryMap.get(groupKey);
					final String fittedKey = SrcScoreBySupUtil.getCheckBoxKey(supEntry.getKey());
					final String textKey = SrcScoreBySupUtil.getTextKey(supEntry.getKey());
					final String noteKey = SrcScoreBySupUtil.getTextNoteKey(supEntry.getKey());
					// With no parent row for this row and supplier, the three cells are locked and
					// left without values.
					if(null == entry) {
						// 如果数据为空，供应商字段名、不合格佐证等字段设置为不可编辑
						view.setEnable(false, i, new String[] {fittedKey});
						view.setEnable(false, i, new String[] {textKey});
						view.setEnable(false, i, new String[] {noteKey});
						continue;
					}
					// 评分状态为D时，字段设置为不可编辑
					final String bizStatus = entry.getString("bizstatus");
					// Rows in status "D" are locked but their values are still copied, so finished
					// scores remain visible.
					if("D".equals(bizStatus)) {
						view.setEnable(false, i, new String[] {fittedKey});
						view.setEnable(false, i, new String[] {textKey});
						view.setEnable(false, i, new String[] {noteKey});
					}
					// 合格性字段赋值
					view.getModel().setValue(fittedKey, entry.getBoolean("isfitted"), i);
					// 分数赋值
					view.getModel().setValue(textKey, entry.getString("value"), i);
					// 供应商不合格佐证文本赋值
					view.getModel().setValue(noteKey, entry.getString("note"), i);
				}
				// 评分明细：分组标识赋值
				String groupKey = SrcScoreBySupUtil.getRowGroupKey(scoreEntry, null);
				view.getModel().setValue("groupkey", groupKey, i);
				i++;
			}
		}
	}

	/**
	 * 根据指标的评分依据显示相应供应商合格性字段或者文本字段
	 * @param context
	 * @param fitFieldKeys
	 * @param valFieldKeys
	 * @param noteFieldKeys
	 * @param scoreEntryCols
	 * @param isFitMap
	 */
	private void visiableSupFiled(ExtPluginContext context, String[] fitFieldKeys,
			String[] valFieldKeys, String[] noteFieldKeys, DynamicObjectCollection scoreEntryCols,
			Map<String, Object> isFitMap) {
		IFormView view = context.getView();
		Object scoretype = view.getModel().getValue("scoretype");
	     //打分类型（1为定性-通过，2为定量-值，3为定性- 通过+佐证文本，4为定量- 值+佐证文本）  
	     if (String.valueOf(scoretype).equals("1")) {  
	         view.setVisible(true, fitFieldKeys);  
	         view.setVisible(false, valFieldKeys);  
	         view.setVisible(false, noteFieldKeys);  
	     } else if (String.valueOf(scoretype).equals("2")) {  
	         view.setVisible(false, fitFieldKeys);  
	         view.setVisible(true, valFieldKeys);  
	         view.setVisible(false, noteFieldKeys);  
	     }else if (String.valueOf(scoretype).equals("3")) {  
		  	 view.setVisible(true, fitFieldKeys);  
		  	 view.setVisible(false, valFieldKeys);  
		  	 view.setVisible(true, noteFieldKeys);  
	     }else if (String.valueOf(scoretype).equals("4")) {  
		  	 view.setVisible(false, fitFieldKeys);  
		  	 view.setVisible(true, valFieldKeys);  
		  	 view.setVisible(true, noteFieldKeys);  
	     }  
	     // index mirrors the row position; rows with indexid 0 still advance it but keep their
	     // current enable state.
	     int index = 0;
		for(DynamicObject scoreEntry : scoreEntryCols) {
            Long indexId = scoreEntry.getLong("indexid");
            if(indexId.longValue() == 0L) {
            	// 保持行号与分录行一致
            	index++;
            	continue;
            }
            // Pass/fail rows enable the checkbox and lock the score, with the note editable only
            // for scoretype "3". Other rows do the reverse, with the note editable only for "4".
            // Example: scoretype "4" and an index absent from isFitMap locks the checkbox and
            // enables score and note.
            if(null != isFitMap && null != isFitMap.get(String.valueOf(indexId))) {
            	// 定性 - 通过 ： 合格性可填
            	view.setEnable(true, index, fitFieldKeys);
            	// 定量 - 值： 设置供应商分数等字段不可编辑 
            	view.setEnable(false, index, valFieldKeys);
            	if(String.valueOf(scoretype).equals("3")) {
            		view.setEnable(true, index, noteFieldKeys);
            	}else {
            		view.setEnable(false, index, noteFieldKeys);
            	}
            }else {
            	view.setEnable(false, index, fitFieldKeys);
            	view.setEnable(true, index, valFieldKeys);
            	if(String.valueOf(scoretype).equals("4")) {
            		view.setEnable(true, index, noteFieldKeys);
            	}else {
            		view.setEnable(false, index, noteFieldKeys);
            	}
            }

            index++;
		}
	 
	}

	/**
	 *  获取指定的供应商
	 * @param context
	 * @return
	 */
	private Map<String, String> getSupMap(ExtPluginContext context) {
		Map<String, String> supMap = new HashMap<>(8);
		IFormView view = context.getView();
		Object supObject = view.getFormShowParameter().getCustomParam("supplier");
		// A missing or non-Map parameter yields an empty map, and the unchecked cast assumes
		// string keys and values.
		if(supObject instanceof Map) {
			supMap = (Map<String, String>) supObject;
		}
		return supMap;
	}
	
	/**
	 * The parent view's score rows are returned keyed by row-group key; process uses them to find
	 * each supplier's source row.
	 */
	public Map<String, DynamicObject> getParentEntryMap(ExtPluginContext context){
		IFormView parentView = context.getView().getParentView();
		return SrcScoreBySupUtil.getParentEntryMap(parentView);
	}

}
