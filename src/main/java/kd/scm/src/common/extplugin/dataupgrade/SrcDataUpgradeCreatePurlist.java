/*
 * Rebuilds the original purchase-list rows (billtype 1) of a sourcing project from its later-round
 * rows. The project comes from the view's model, or from the context when there is no view, and in
 * that case no notifications are shown. getNewPurlistMap picks one source row per purlistid, and
 * delOldPurlistIds removes billtype-1 rows whose id is not among those keys. The surviving ids
 * decide which rows are skipped and where seq numbering continues. Each new row goes into the
 * entryentity of a component object resolved per component key, and all resolved components are
 * saved at the end.
 */
package kd.scm.src.common.extplugin.dataupgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 * 重新生成寻源项目的原始标的
 * </pre>
 */
public class SrcDataUpgradeCreatePurlist implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        //重新生成原始标的
        DynamicObject projectObj = null == context.getView() ? context.getProjectObj()
            : context.getView().getModel().getDataEntity().getDynamicObject("project");
        //获取寻源项目
        if (null == projectObj) {
            if (null != context.getView()) {
                context.getView().showTipNotification(ResManager
                    .loadKDString("寻源项目不能为空，请选择寻源项目。", "SrcDataUpgradeCreatePurlist_0", "scm-src-common"));
            }
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(projectObj);

        // An empty map means there is nothing to rebuild, so nothing is deleted or saved.
        Map<Long, DynamicObject> newPurlistMap = getNewPurlistMap(projectId);
        if (null == newPurlistMap || newPurlistMap.size() == 0) {
            if (null != context.getView()) {
                context.getView()
                    .showTipNotification("not find fix data.");
            }
            return;
        }

        // 删除不在本次原始标的范围内的旧数据
        delOldPurlistIds(projectId, newPurlistMap.keySet());

        Set<Long> oldPurlistIds = getOldPurlistIds(projectId);

        // Numbering continues after the rows that survived deletion: with 3 remaining old rows,
        // the first new row gets seq 4 and the next gets 5.
        int index = oldPurlistIds.size() + 1;
        List<String> properties = null;
        Set<String> excludedFields = null;

        // 获取要生成组件的编码
        Set<String> compKeySet = new HashSet<>(2);
        for (Map.Entry<Long, DynamicObject> entry : newPurlistMap.entrySet()) {
            DynamicObject purlistObj = entry.getValue();
            // 获取组件编码，默认src_purlist_stand
            String compKey = purlistObj.getString("compkey.number");
            // Rows with no component number are grouped under src_purlist_stand; the copy loop
            // applies the same default, so both loops resolve the same key.
            if (StringUtils.isBlank(compKey)) {
                compKey = "src_purlist_stand";
            }
            compKeySet.add(compKey);
        }

        int count = 0;
        Map<String, DynamicObject> compObjMap = new HashMap<>(4);

        for (String compKey : compKeySet) {
            // 查询组件，已查询到直接使用，没有查询到新增
            DynamicObject compObj = compObjMap.get(compKey);
            // A component is looked up first on src_project and src_purlist, then on
            // src_scorertask, src_bidassess, src_compare and src_decision. Only when neither
            // search finds one is a new component created against src_project.
            if (null == compObj) {
                // 先查询项目、原始标的上的组件
                compObj = ComponentUtils.getCompDataFromDB(projectId,
                    PdsCommonUtils.buildSet(new String[] {"src_project", "src_purlist"}), compKey);
                if (null == compObj) {
                    // 再查询评审、比价、定标单据上的组件
                    compObj = ComponentUtils.getCompDataFromDB(projectId,
                        PdsCommonUtils.buildSet(new String[] {"src_scorertask", "src_bidassess",
                            "src_compare", "src_decision"}),
                        compKey);

                    if (null == compObj) {
                        // 组件不存在，直接新增组件
                        compObj = ComponentUtils.createCompData("src_project", projectId, compKey);
                    }
                }
                compObjMap.put(compKey, compObj);
            }
        }

        for (Map.Entry<Long, DynamicObject> entry : newPurlistMap.entrySet()) {

            // 跳过id为0或已存在的原始标的
            long newPurlistId = entry.getKey();
            // Set.add returns false for an id already present, so ids kept from before are
            // skipped, and each accepted id is added to the set as it is used.
            if (newPurlistId == 0 || !oldPurlistIds.add(newPurlistId)) {
                continue;
            }

            DynamicObject purlistObj = entry.getValue();

            // The property list and the excluded fields are built once, from the first row copied,
            // and reused for every later row.
            if (null == properties) {
                // 原始标的的属性集合
                properties = DynamicObjectUtil.getDynamicAllProperties(purlistObj);
                // 排除不必复制字段
                excludedFields = getExcludedFields();
            }

            // 获取组件编码，默认src_purlist_stand
            String compKey = purlistObj.getString("compkey.number");
            if (StringUtils.isBlank(compKey)) {
                compKey = "src_purlist_stand";
            }

            DynamicObject compObj = compObjMap.get(compKey);
            // A key with no component object in the map is skipped and not counted.
            if (null == compObj) {
                // 组件不存在,跳过
                continue;
            }

            // The new row keeps the source purlistid as both its id and purlist_id. After copying,
            // billtype 1, turns 1, entrystatus A and the project id as entryparentid are set
            // directly, and count tracks these rows for the final notification.
            DynamicObject newPurlistObj = compObj.getDynamicObjectCollection("entryentity").addNew();
            newPurlistObj.set("id", newPurlistId);
            PdsCommonUtils.copyDynamicObjectValue(purlistObj, newPurlistObj, properties, excludedFields, -1);
            // 特殊属性赋值
            newPurlistObj.set("purlist_id", newPurlistId);
            // 行项目seq
            newPurlistObj.set("seq", index++);
            // 补充一些默认属性值
            newPurlistObj.set("billtype", "1");
            newPurlistObj.set("turns", "1");
            newPurlistObj.set("entrystatus", "A");
            newPurlistObj.set("entryparentid", projectId);
            count++;
        }

        // 保存
        for (Map.Entry<String, DynamicObject> entry : compObjMap.entrySet()) {
            // Each resolved component is saved, including any that received no new rows.
            PdsCommonUtils.saveDynamicObjects(entry.getValue());
        }

        if (null != context.getView()) {
            context.getView().showSuccessNotification(String
                .format(ResManager.loadKDString("重新生成%1$s个原始标的。", "SrcDataUpgradeCreatePurlist_2", "scm-src-common"), count));
        }
    }

    /**
     * Deletes from src_purlistf7 the project's billtype-1 rows whose id is not in newPurlistIds.
     * process only calls this with a non-empty set, because it returns earlier on an empty map.
     */
    public void delOldPurlistIds(long projectId, Set<Long> newPurlistIds) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("billtype", "=", "1");
        qfilters.and("id", "not in", newPurlistIds);
        DeleteServiceHelper.delete("src_purlistf7", qfilters.toArray());
    }

    /**
     * Returns the ids of the project's billtype-1 rows in src_purlistf7 as a set.
     */
    public Set<Long> getOldPurlistIds(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("billtype", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id",
            qfilters.toArray());
        Set<Long> oldPurlistIds = rows.stream()
            .map(e -> e.getLong("id"))
            .collect(Collectors.toSet());
        return oldPurlistIds;
    }

    /**
     * Loads the project's src_purlistf7_tool2 rows with billtype other than 1 and isnew 0, and
     * keeps one row per purlistid. Rows are ordered by purlistid then turns, and the list
     * collector keeps that order within each group, so get(0) is the lowest turn. For example,
     * rows for purlistid 5 in turns 2 and 1 arrive as 1, 2, so the turn-1 row is kept. The map has
     * no order across keys.
     */
    public Map<Long, DynamicObject> getNewPurlistMap(long projectId) {
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("billtype", "!=", "1");
        qfilters.and("isnew", "=", "0");
        String selectFields = DynamicObjectUtil
            .getSelectfields("src_purlistf7_tool2", false);
        // 按照原始标的Id正序排列，相同id，按照轮次由小到大排列
        String orderBy = "purlistid,turns";

        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7_tool2", selectFields,
            qfilters.toArray(), orderBy);

        // 按照原始标的id分组，取轮次最小的第一个元素
        return Arrays.asList(rows).stream().collect(
            Collectors.groupingBy(e -> e.getLong("purlistid"),
                Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

    }

    /**
     * 复制原始标的时不复制的字段
     * 
     * @return
     */
    protected Set<String> getExcludedFields() {

        // Subclasses may override this list. billtype, turns and entrystatus are excluded because
        // process sets them directly after copying; the other fields are not taken from the source
        // row.
        Set<String> excludedFields = new HashSet<>(32);
        // 标的编号
        excludedFields.add("purlistseq");
        // 项目
        excludedFields.add("billid");
        // 单据类型：新增后直接赋值1
        excludedFields.add("billtype");
        // 供应商类型、供应商、供应商名称
        excludedFields.add("suppliertype");
        excludedFields.add("supplier");
        excludedFields.add("suppliername");
        // 报价单价、含税单价、金额、价税合计、税额
        excludedFields.add("price");
        excludedFields.add("taxprice");
        excludedFields.add("amount");
        excludedFields.add("taxamount");
        excludedFields.add("tax");
        // 税率
        excludedFields.add("taxrate");
        // 实际单价、实际含税单价、报价日期
        excludedFields.add("actprice");
        excludedFields.add("acttaxprice");
        excludedFields.add("quotedate");
        // 轮次：新增后直接赋值1
        excludedFields.add("turns");
        // 标的状态：新增后直接赋值A
        excludedFields.add("entrystatus");
        excludedFields.add("entrystatus2");
        // 父级标的所属项目
        excludedFields.add("parentid");
        // 是否最新记录
        excludedFields.add("isnew");
        // 成本分析
        excludedFields.add("costdetail");

        return excludedFields;
    }
}
