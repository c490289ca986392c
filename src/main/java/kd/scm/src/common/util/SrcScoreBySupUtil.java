/*
 * Builds form field keys for per-supplier scoring by joining a prefix, "_" and a supplier key,
 * e.g. "prefixtext_55". Score rows are grouped by index, package, scorer and, optionally,
 * supplier. getSupKeySet reads the supplier map from the view's custom parameter, and
 * getParentEntryMap indexes the parent view's score_entry rows by their group key including the
 * supplier id.
 */
package kd.scm.src.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

public final class SrcScoreBySupUtil {

    /**
     * The three prefixes name the score, checkbox and note field families; the key helpers below
     * join them with "_".
     */
    public static final String PREFIXTEXT = "prefixtext";

    public static final String PREFIXCHECKBOX = "prefixcheckbox";

    public static final String PREFIXTEXTNOTE = "prefixtextnote";

    /**
     * 选择框标识
     * @param key
     * @return
     */
    public static String getCheckBoxKey(final String key) {
        // Key "123" gives "prefixcheckbox_123".
        return PREFIXCHECKBOX + "_" + key;
    }

    /**
     * 供应商分数
     * @param key
     * @return
     */
    public static String getTextKey(final String key) {
        return PREFIXTEXT + "_" + key;
    }

    /**
     * 供应商说明
     * @param key
     * @return
     */
    public static String getTextNoteKey(final String key) {
        return PREFIXTEXTNOTE + "_" + key;
    }

    /**
     * Keys follow the map's iteration order, so the order is only as stable as that map's. An
     * empty map gives an empty array.
     */
    public static String[] getSupFieldKey(Map<String, String> supMap, final String prefix) {
        String[] fildKeys = new String[supMap.size()];
        int i = 0;
        for (Map.Entry<String, String> supEntry : supMap.entrySet()) {
            fildKeys[i] = prefix + "_" + supEntry.getKey();
            i++;
        }
        return fildKeys;
    }

    /**
     * 执行输出显示单据体属性的扩展插件 
     * @param context
     * @param interfaceName
     */
    public static void excuteExtPlugin(ExtPluginContext context, final String interfaceName) {
        // The plugin is run under the given interface name with false passed as the third
        // argument.
        ExtPluginFactory.executeExtplugin(interfaceName, context, false);
    }

    /**
     * 获取供应商key Set
     * @param view
     */
    public static Set<String> getSupKeySet(IFormView view) {
        // A custom parameter that is not a Map, null included, gives an empty set. Each supplier
        // key becomes a score field key, e.g. "55" becomes "prefixtext_55".
        Set<String> supKeySet = new HashSet<>(8);
        Object supObject = PdsCommonUtils.getCustomParamValue(view, "supplier");
        if (supObject instanceof Map) {
            for (final String key : ((Map<String, String>)supObject).keySet()) {
                supKeySet.add(getTextKey(key));
            }
        }
        return supKeySet;
    }

    /**
     * 分组key 获取规则
     * 
     * @param scoreEntry
     * @return
     */
    public static String getRowGroupKey(final DynamicObject scoreEntry, final Object supId) {
        // 分组key包含 评审因素 包 评委
        Long indexId = scoreEntry.getLong("indexid");
        // A row without a package uses 0. Index 10, package 20, scorer 30 and supplier 40 give
        // "10_20_30_40"; with a null supplier the key is "10_20_30".
        Object packageId = 0;
        DynamicObject pacObj = scoreEntry.getDynamicObject("package");
        if (null != pacObj) {
            packageId = pacObj.getPkValue();
        }
        Long scorerId = scoreEntry.getLong("scorer.id");
        StringBuilder keySb = new StringBuilder();
        keySb.append(indexId).append("_").append(packageId).append("_").append(scorerId);
        if (null != supId) {
            keySb.append("_").append(supId);
        }
        return keySb.toString();
    }

    /**
     * 获取选中行寻源单
     * @param model
     * @return
     */
    public static DynamicObject getSelectProjectObj(IDataModel model) {
        // With no current row the first row is used, so the score_entry entity must hold at least
        // one row.
        int index = model.getEntryCurrentRowIndex("score_entry");
        if (index < 0) {
            index = 0;
        }
        DynamicObject scoreAssitObj = (DynamicObject)model.getEntryRowEntity("score_entry", index);
        return scoreAssitObj.getDynamicObject("project");
    }

    public static Map<String, DynamicObject> getParentEntryMap(IFormView parentView) {
        // A null parent view returns an immutable empty map.
        if (null == parentView) {
            return Collections.emptyMap();
        }
        IDataModel pModel = parentView.getModel();
        DynamicObjectCollection pScoreEntryCols = pModel.getEntryEntity("score_entry");
        Map<String, DynamicObject> entry_objMap = new HashMap<String, DynamicObject>(pScoreEntryCols.size());
        for (int i = 0; i < pScoreEntryCols.size(); i++) {
            final DynamicObject supplier = ((DynamicObject)pScoreEntryCols.get(i)).getDynamicObject("supplier");
            // Every row must carry a supplier to build its key; rows sharing a key overwrite each
            // other, and the last one wins.
            String uniqueKey = getRowGroupKey(pScoreEntryCols.get(i), supplier.getPkValue());
            entry_objMap.put(uniqueKey, pScoreEntryCols.get(i));
        }
        return entry_objMap;
    }
}
