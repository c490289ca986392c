/*
 * Drives the copy of a whole project. It works out which component keys apply to the source
 * project, copies the package component once, then copies each other component the source template
 * lists, and runs the head-copy plugin only if every component copy succeeded. Valid keys come
 * from enabled plugin records whose number has a part after '|', the same form copyCompData builds
 * to look up handlers. Every component copy reuses one ExtPluginContext, resetting the current key
 * and source component first.
 */
package kd.scm.src.common.copycompdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.comm.SrcCopyProjectHeadData;

public class SrcCopyCompDataUtils {

	public static List<String> getValidCompKeyList() {
		// Only enabled records in group SYS41 count, read sorted by their order field so the list
		// keeps that order.
		QFilter qfilter = new QFilter("group.number", "=", "SYS41");
		qfilter.and("enable", "=", Boolean.valueOf(true));
		DynamicObjectCollection rows = QueryServiceHelper.query("pds_extplugin", "number", qfilter.toArray(), "order");
		List<String> compKeyList = new ArrayList<String>(rows.size());
		Set<String> compKeySet = new HashSet<String>(rows.size());
		for (DynamicObject row : rows) {
			// A number such as 'ISrcCopyCompData|src_list_sell' yields src_list_sell. Numbers
			// without '|' are skipped, and a repeated key keeps only its first position.
			String[] compKeys = row.getString("number").split("\\|");
			if (compKeys.length > 1) {
				if (compKeySet.add(compKeys[1])) {
					compKeyList.add(compKeys[1]);
				}
			}
		}
		return compKeyList;
	}

	public static List<String> getValidCompKeyList(DynamicObject projectObj) {
		List<String> compKeyList = getValidCompKeyList();
		// src_itemsupplier stays only when managetype is 3. Of the two supplier keys, select is
		// kept when tendertype is 2 and invite otherwise, and the other key is removed only if the
		// kept key is listed.
		if (!"3".equals(projectObj.getString("managetype"))) {
			compKeyList.remove("src_itemsupplier");
		}
		if ("2".equals(projectObj.getString("tendertype"))) {
			if (compKeyList.contains("src_supplier_select")) {
				compKeyList.remove("src_supplier_invite");
			}
		} else {
			if (compKeyList.contains("src_supplier_invite")) {
				compKeyList.remove("src_supplier_select");
			}
		}
		return compKeyList;
	}

	public static void copyProjetCompAndHead(ExtPluginContext context) {
		Set<String> purlistCompKeys = TemplateUtil.getPurListCompKeySet();
		context.setCompKeys(purlistCompKeys);
		List<String> compKeysPlugin = getValidCompKeyList(context.getSourceObj());
		List<String> compKeysNew = ComponentUtils.getAllCompKeyListByTplEntry(context.getTargetObj());
		DynamicObjectCollection compRows = context.getSourceObj().getDynamicObjectCollection("tplentry");
		// Maps each non-blank tmp_bizobject to its first template row. A component whose key has
		// no row is never copied, but it is still added to entitykeys.
		Map<String, DynamicObject> compKeyMap = compRows.stream()
				.filter(e -> !StringUtils.isBlank(e.getString("tmp_bizobject"))).collect(Collectors
						.groupingBy(e -> e.getString("tmp_bizobject"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
		Set<Long> endPurlistIds = PdsPurlistUtils.getPurilstEndIds(context.getSourceObj().getLong("id"));
		context.setHandleIds(endPurlistIds);

		boolean isSucced = true;
		boolean isCopyPacakge = false;
		context.getSourceId_targetIdMap().put(SrmCommonUtil.getPkValue(context.getSourceObj()), SrmCommonUtil.getPkValue(context.getTargetObj()));
		Set<String> compKeysHandle = new HashSet<String>(32);
        for (String compKey : compKeysPlugin) {
            if (!compKeysHandle.add(compKey)) {
                continue;
            }
            // An empty target template list means no filtering; otherwise only keys the target
            // template also holds are handled.
            if (compKeysNew.size() <= 0 || compKeysNew.contains(compKey)) {
                DynamicObject compRow = compKeyMap.get(compKey);
                if (null != compRow) {
                    // The package is copied before the first component that has a source row, and
                    // is not copied a second time when its own key comes up.
                    if (!isCopyPacakge) {
                        isSucced &= copyCompData(context, "src_projectpackage");
                        isCopyPacakge = true;
                    }
                    if (!compRow.getString("tmp_bizobject").equals("src_projectpackage")) {
                        isSucced &= copyCompData(context, compRow.getString("tmp_bizobject"));
                    }
                }
                context.getEntitykeys().add(compKey);
            }

        }
		// isSucced is true only if every copyCompData call succeeded.
		if (isSucced) {
			ExtPluginFactory.executeExtplugin(SrcCopyProjectHeadData.class.getSimpleName(), context, true);
		}

	}

	public static boolean copyCompData(ExtPluginContext context, String currentCompKey) {
		if (!StringUtils.isEmpty(currentCompKey)) {
			context.setCurrentCompKey(currentCompKey);
			// Cleared so that isNeedCopyComp's null test cannot see the previous component's
			// object.
			context.setSourceCompObj(null);
			Map<String, List<String>> fieldsMap = PdsCommonUtils.getPropertiesMapFromFieldMapper(null, currentCompKey, currentCompKey, "1");
			context.setSceneEntitykeys(fieldsMap);
			// For src_list_sell, this gives the plugin number ISrcCopyCompData|src_list_sell.
			// Returns false for an empty key; otherwise returns the context's success flag after
			// all matching handlers have run.
			String pluginNumber = ISrcCopyCompData.class.getSimpleName() + '|' + currentCompKey;
			if (ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, null, pluginNumber)) {
				List<ISrcCopyCompData> copyHanders = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(pluginNumber, null);
				for (ISrcCopyCompData copyHander : copyHanders) {
					copyHander.process(context);
				}
			}
			if (context.isSucced()) {
				return true;
			}
		}
		return false;
	}
	
    public static void afterCopyEntryClearExrate(ExtPluginContext context) {
        // Without a target component there is nothing to clear; otherwise all three exchange-rate
        // fields are nulled on every entryentity row.
        if (null == context.getTargetCompObj()) {
            return;
        }
        DynamicObjectCollection rows = context.getTargetCompObj().getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            row.set("exratetable", null);
            row.set("exratedate", null);
            row.set("exrate", null);
        }
    }

}
