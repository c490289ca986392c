/*
 * After a save or submit on the per-supplier scoring form, the plugin gathers each supplier's
 * pass/fail flag, score and note from this form's score_entry rows into maps keyed by row-group
 * key. It then writes those values into the matching rows of the parent view's score_entry and
 * refreshes the parent. Next it runs save or submit on the parent and closes this form. Suppliers
 * come from the "supplier" show parameter, and indexes judged by pass/fail come from the
 * "isfitted" show parameter.
 */
package kd.scm.src.common.extplugin.srcoreassist;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.src.common.util.SrcScoreBySupUtil;

/**
 * 标准评分-根据供应商维度调整评分，aftoperation操作
 */
public class SrcScoreBySupOpPlugin implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		// Only "save" and "submit" do any work; every other operation key reaches the default
		// branch and returns without changes.
		String opKey = context.getAfterDoOperationEventArgs().getOperateKey();
		switch (opKey) {
            case "save":
            case "submit": {
                // Suppliers are keyed by the map key, which also names this form's per-supplier
                // fields; an empty map makes the inner loops do nothing.
                Map<String, String> supMap = this.getSupMap(context);
                if(null == supMap) {
                	return;
                }
                DynamicObject scoreAssitObj = context.getView().getModel().getDataEntity(true);
                DynamicObjectCollection scoreEntryCols = scoreAssitObj.getDynamicObjectCollection("score_entry");
                if(scoreEntryCols.size() == 0) {
                	return;
                }
                @SuppressWarnings("unchecked")
				Map<String, Object> fitIndexMap = (Map<String, Object>) context.getView().getFormShowParameter().getCustomParam("isfitted");

                // supFitDataMap holds Boolean flags per row-group key, while supValDataMap holds
                // score text under the key and note text under key + "_note".
                Map<String, Object> supFitDataMap = new HashMap<>(8);
                Map<String, Object> supValDataMap = new HashMap<>(8);

                for(DynamicObject scoreEntry : scoreEntryCols) {
                    Long indexId = scoreEntry.getLong("indexid");
                    boolean isfitted = false;
	                // Example: indexId 1001 with fitIndexMap containing "1001" gives isfitted
	                // true, so the supplier checkbox is read instead of the score text.
	                if(Objects.nonNull(fitIndexMap)) {
		                Object supObj = fitIndexMap.get(String.valueOf(indexId));
		                if(Objects.nonNull(supObj)) {
			                isfitted = true;
		                }
	                }
                    for(Map.Entry<String, String> supEntry : supMap.entrySet()) {
                        String uniqueKey = SrcScoreBySupUtil.getRowGroupKey(scoreEntry, supEntry.getKey());
                        String noteVal = scoreEntry.getString(SrcScoreBySupUtil.getTextNoteKey(supEntry.getKey()));
                        // The note is recorded in both modes, even when it is null.
                        supValDataMap.put(uniqueKey + "_note", noteVal);
                        if(isfitted){
                            boolean isfit = scoreEntry.getBoolean(SrcScoreBySupUtil.getCheckBoxKey(supEntry.getKey()));
                            supFitDataMap.put(uniqueKey, isfit);
                        }else {
                            String inputVal = scoreEntry.getString(SrcScoreBySupUtil.getTextKey(supEntry.getKey()));
                            // Empty scores are not stored, so the matching parent row takes the
                            // no-value branch below.
                            if(StringUtils.isEmpty(inputVal)) continue;
                            supValDataMap.put(uniqueKey, inputVal);
                        }
                    }
                }

                final IFormView parentView = context.getView().getParentView();
                if(null == parentView) {
                	return;
                }
                IDataModel pModel = parentView.getModel();
                DynamicObjectCollection pScoreEntryCols = pModel.getEntryEntity("score_entry");
                // Each parent row is looked up by a key built from the row and its supplier's
                // primary key. That key must equal the one built above from the supplier-map key
                // for values to carry over.
                for(int i = 0; i < pScoreEntryCols.size();i++) {
                    String bizStatus = ((DynamicObject)pScoreEntryCols.get(i)).getString("bizstatus");
                    // Only rows whose status sorts lexically before "D" are written; rows at "D"
                    // or later keep their values.
                    if(bizStatus.compareTo("D") < 0) {
                        DynamicObject supplier = ((DynamicObject)pScoreEntryCols.get(i)).getDynamicObject("supplier");
                        String uniqueKey = SrcScoreBySupUtil.getRowGroupKey(((DynamicObject)pScoreEntryCols.get(i)), supplier.getPkValue());
                        final Object inputVal = supValDataMap.get(uniqueKey);
                        // With no score stored, the row is handled as pass/fail. A stored false
                        // sets score "0", the localized failure note and scorerscored "1".
                        // isfitted is then copied, which is null when no flag was stored.
                        if(Objects.isNull(inputVal)) {
                            final Object fitObj = supFitDataMap.get(uniqueKey);
                            if(null != fitObj && !(boolean) fitObj) {
                                pModel.setValue("value", "0", i);
                                pModel.setValue("note", ResManager.loadKDString("不合格","SrcScoreBySupOpPlugin_0", "scm-src-common", new Object[0]), i);
                                pModel.setValue("scorerscored", "1", i);
                            }
                            pModel.setValue("isfitted", supFitDataMap.get(uniqueKey) , i);
                        }else {
                            pModel.setValue("value", inputVal, i);
                        }
                        // A non-empty supplier note replaces the parent note, including the
                        // default failure note set just above.
                        final Object noteVal = supValDataMap.get(uniqueKey+"_note");
                        if(null != noteVal && StringUtils.isNotEmpty(noteVal.toString())) {
                            pModel.setValue("note", noteVal, i);
                        }
                    }
                }

                // The parent is refreshed and its changes sent to the client before its own save
                // or submit runs and before this form closes.
                parentView.updateView("score_entry");
				context.getView().sendFormAction(parentView);
                doSaveOrSubmit(context);
				context.getView().close();
				break;
			}
        default:
            break;
		}
	}

    public void doSaveOrSubmit(ExtPluginContext context){
        IFormView parentView = context.getView().getParentView();
        String opKey = context.getAfterDoOperationEventArgs().getOperateKey();
        // On submit, the parent is submitted and pushed to the client. Then the src_memberclarify
        // list, filtered by this form's project id, opens in a new main tab; any other key only
        // saves the parent.
        if ("submit".equals(opKey)){
            // The grandparent's page id becomes the list's parent page, except when the
            // grandparent is src_apphome, where null is passed instead.
            String parentPageId = context.getView().getParentView().getParentView().getPageId();
            if ("src_apphome".equals(context.getView().getParentView().getParentView().getEntityId())){
                parentPageId = null;
            }
            parentView.invokeOperation("submit");
            context.getView().sendFormAction(parentView);
            QFilter qfilter =new QFilter("project","=",context.getView().getModel().getDataEntity().getLong("project.id"));//MainNewTabPage
            OpenFormUtils.openListPage(context.getView(), "src_memberclarify",ShowType.MainNewTabPage,null,qfilter,null,parentPageId);
        }else {
            parentView.invokeOperation("save");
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
		// A missing or non-Map parameter yields an empty map; the cast is unchecked, so keys and
		// values are taken as strings.
		if(supObject instanceof Map) {
			supMap = (Map<String, String>) supObject;
		}
		return supMap;
	}
}
