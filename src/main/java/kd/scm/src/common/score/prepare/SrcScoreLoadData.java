/*
 * Fills the score_entry grid of the current view from the score objects held on the context:
 * existing rows are deleted, one row per score object is built in a TableValueSetter and created
 * in one batch, then the first row is selected. Each row copies the entry properties, except
 * excluded ones, from its score object and is then normalised: score value, scored flag, veto code
 * and supplier name. Aptitude reply attachments are loaded when the first row's project calls for
 * them.
 */
package kd.scm.src.common.score.prepare;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 根据打分数据生成明细行
 *
 */
public class SrcScoreLoadData implements ISrcScoreLoadData {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        clearAllData(context);
        createScoreEntry(context);
        // The first row's project decides for the whole grid whether aptitude reply attachments
        // are loaded.
        DynamicObject row = context.getView().getModel().getEntryRowEntity("score_entry", 0);
        if (null != row && SrcAptitudeUtils.isSupplierReplyAptitude(row.getDynamicObject("project"))) {
            SrcAptitudeUtils.loadAptitudeReplyAttach(context.getView(), "score_entry", "entryid");
        }

        // 选中第一行
        EntryGrid grid = (EntryGrid) context.getView().getControl("score_entry");
        grid.selectRows(0);
    }

    protected void clearAllData(SrcScoreContext context) {
        IDataModel model = context.getView().getModel();
        // Clearing first makes a reload replace the rows instead of appending to them.
        model.deleteEntryData("score_entry");
    }

    protected void createScoreEntry(SrcScoreContext context) {
        DynamicObjectCollection scoreObjs = context.getScoreObjs();
        // Null or empty input leaves the grid empty after clearAllData.
        if (scoreObjs == null || scoreObjs.size() == 0) {
            return;
        }
        // Evaluation views resolve a bare supplier id against src_expert instead of bd_supplier;
        // the entity is used only to look up a supplier name.
        String entityName = context.isEvaluate() ? "src_expert" : "bd_supplier";
        AbstractFormDataModel model =(AbstractFormDataModel) context.getView().getModel();
        // Property names of the score_entry type; each is read from the score objects under the
        // same name.
        List<String> properties = DynamicObjectUtil
            .getEntryentityProperties(model.getEntityEntity("score_entry").getDynamicObjectType());
        // Values are collected per row index and written in the single batchCreateNewEntryRow call
        // at the end.
        TableValueSetter ts = new TableValueSetter();
        int rowIndex = 0;
        Set<String> excludedFields = getExcludedFields();
        for (DynamicObject scoreObj : scoreObjs) {
            // Row n of the grid comes from the n-th score object in iteration order.
            setRowValue(ts, rowIndex, properties, excludedFields, scoreObj);
            resetOherValue(ts, rowIndex, entityName);
            rowIndex++;
        }
        model.batchCreateNewEntryRow("score_entry", ts);
    }

    /**
     * Copies one score object into row rowIndex. A property containing _id is read under the name
     * with _id removed, e.g. supplier_id from supplier; a property whose value is a DynamicObject
     * is stored as that object's id; any other value is copied as is. A property whose lookup
     * throws is skipped and its cell stays unset.
     */
    protected void setRowValue(TableValueSetter ts, int rowIndex, List<String> properties, Set<String> excludedFields,
        DynamicObject scoreObj) {
        for (String property : properties) {
            if (excludedFields.contains(property)) {
                continue;
            }
            try {

                if (property.contains("_id")) {
                    ts.set(property, scoreObj.get(property.replace("_id", "")), rowIndex);
                } else {
                    if (scoreObj.get(property) instanceof DynamicObject) {
                        ts.set(property, scoreObj.get(property + "." + "id"), rowIndex);
                    } else {
                        ts.set(property, scoreObj.get(property), rowIndex);
                    }
                }

            } catch (Exception ex) {
                continue;
            }
        }
    }

    /**
     * 初始化一些值
     *
     * @param ts
     * @param rowIndex
     * @param entityName
     */
    protected void resetOherValue(TableValueSetter ts, int rowIndex, String entityName) {
        // value=0且 note 有备注内容时，需要置成可打分状态
        Object value = ts.get("value", rowIndex);
        // Example: an unscored row with value 0 and a note becomes scored with value 0; without a
        // note its value becomes null; an unscored row with value 5 is marked scored.
        String newValue = SrcScoreHelper.formatNumberValue(value);
        boolean scorerScored = (boolean) ts.get("scorerscored", rowIndex);
        if (!scorerScored) {
            if (BigDecimal.ZERO.compareTo(new BigDecimal(newValue)) == 0) {
                // 如果没有评分，值为 0，且有备注。则设置成可打分状态
                String note = (String) ts.get("note", rowIndex);
                if (!StringUtils.isEmpty(note)) {
                    ts.set("scorerscored", true, rowIndex);
                } else {
                    newValue = null;
                }
            } else {
                // Any nonzero value means the row was scored even when the flag was not set.
                ts.set("scorerscored", true, rowIndex);
            }
        }

        ts.set("value", newValue, rowIndex);

        // A veto code of 0 is rewritten to 9, the code SrcScoreCalcPrepare also uses as its
        // default.
        if (String.valueOf(ts.get("scorerveto", rowIndex)).equals("0")) {
            ts.set("scorerveto", "9", rowIndex);
        }

        // suppliername shows the supplier code when present; otherwise the supplier's name, taken
        // from the loaded object or, for a bare id, from the cached entityName record, with an
        // empty string when none is found.
        Object supplierCode = ts.get("suppliercode", rowIndex);
        if (StringUtils.isEmpty(supplierCode)) {
            Object supplier = ts.get("supplier", rowIndex);
            if (supplier instanceof DynamicObject) {
                ts.set("suppliername", ((DynamicObject) supplier).getString("name"), rowIndex);
            } else if (supplier instanceof Long) {
                DynamicObject supObj = BusinessDataServiceHelper.loadSingleFromCache(supplier, entityName);
                ts.set("suppliername", null == supObj ? "" : supObj.getString("name"), rowIndex);
            }
        } else {
            ts.set("suppliername", supplierCode, rowIndex);
        }

    }

    /**
     * id and seq are never copied from score objects; overrides can extend the set.
     */
    protected Set<String> getExcludedFields() {
        Set<String> excludedFields = new HashSet<String>(8);
        excludedFields.add("id");
        excludedFields.add("seq");
        return excludedFields;
    }

}
