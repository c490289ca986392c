/*
 * After a material-end change is audited, re-sources the selected materials in new projects.
 * Entries flagged issource are grouped by sourcing flow id. Each group becomes one new project,
 * created by running the SrcProjectCopyHandler plugin. The new project id is written back onto the
 * group's change entries. createPurlist then clones each original purchase-list bill under the new
 * project, keeping only the selected entries. The change component is saved once, after all groups
 * are processed, so the written-back project ids persist.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 审核后处理：
 * 1、创建新项目
 * 2、标的流标分录的project设为新项目
 * 3、根据标的流标产生的新项目，生成标的
 */
public class SrcMaterialEndProjectCreator implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent){

        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();

        // 根据标的流标获取分录
        DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_materialend");
        DynamicObjectCollection chgEntryRows = endChgObj.getDynamicObjectCollection("entryentity");
        // A map that is empty because no entry is flagged for re-sourcing ends the handler with no
        // success flag and no save.
        Map<Long, List<DynamicObject>> srcFlowEntryMap = getSrcFlowEntryMap(chgEntryRows);
        if(null == srcFlowEntryMap || srcFlowEntryMap.size() == 0){
            return result;
        }

        // 根据标的流标单变更信息，生成项目
        for(Map.Entry<Long, List<DynamicObject>> entry : srcFlowEntryMap.entrySet()){
            // A group whose plugin run yields no project is skipped entirely, with no write-back
            // and no copy. The remaining groups still run.
            DynamicObject projectObj = createProject(bidChangeObj, entry.getKey(), entry.getValue());
            if(null == projectObj){
                continue;
            }
            // 将新项目分录，写到标的流标分录
            writeBackProject(chgEntryRows, entry.getValue(), SrmCommonUtil.getPkValue(projectObj));
            // 拷贝标的分录
            createPurlist(projectObj, entry.getValue());
        }

        PdsCommonUtils.saveDynamicObjects(endChgObj);
        String message = ResManager.loadKDString("变更成功", "SrcMaterialEndProjectCreator_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);

        return result;

    }

    /**
     * 根据标的信息，创建“采购项目”单据
     * @param bidChangeObj 采购变更单
     * @param srctypeId  寻源流程id
     * @param rows 标的流程分录
     * @return 新建的项目
     */
    protected DynamicObject createProject(DynamicObject bidChangeObj, long srctypeId, List<DynamicObject> rows){

        // Grouping guarantees that every row shares the same srctype id. The source type and the
        // bid name are taken from the first row only.
        String sourceType = rows.get(0).getString("srctype.sourcetype.number");

        // 设置执行变更单单类上下文信息
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bidChangeObj);
        context.getParamMap().put("sourcetype", sourceType);
        context.getParamMap().put("srctype", srctypeId);
        context.getParamMap().put("bidname", rows.get(0).getString("bidname"));
        context.getParamMap().put("billno", "");
        context.getParamMap().put("issource", "2");
        context.getParamMap().put("version", "");
        // The plugin is expected to put the new project on the context. Whatever getProjectObj
        // holds afterwards is returned, including null.
        ExtPluginFactory.executeExtplugin(SrcProjectCopyHandler.class.getSimpleName(), context, true, SrcProjectCopyHandler.class.getName());

        return context.getProjectObj();

    }

    /**
     * 将新项目分录，写到标的流标分录
     * @param endChgRows  标的流标分录
     * @param rows   需要修改的标的流标分录
     * @param projectId 项目id
     */
    protected void writeBackProject(DynamicObjectCollection endChgRows, List<DynamicObject> rows, long projectId){

        // Entries are matched by id, so only change entries of this group receive the new project.
        // The cost grows with the number of all entries times the number of group rows.
        for(DynamicObject endChgRow : endChgRows){

            for(DynamicObject row : rows){

                if(endChgRow.getLong("id") == row.getLong("id")){
                    endChgRow.set("project", projectId);
                }

            }
        }

    }

    /**
     * 根据新项目，从源单复制标的分录
     * @param projectObj 新项目
     * @param srcflowRows 需要重新寻源的标的流标分录
     */
    protected void createPurlist(DynamicObject projectObj, List<DynamicObject> srcflowRows){

        // 不需要拷贝的字段
        Set<String> excludedFields = new HashSet<>(8);
        // These fields are not copied from the source entry. Project, purlist and entrystatus are
        // set explicitly below.
        excludedFields.add("project");
        excludedFields.add("package");
        excludedFields.add("purlist");
        excludedFields.add("entrystatus");
        excludedFields.add("parentid");
        excludedFields.add("purlistentry_supfj");

        List<DynamicObject> newBillList = new ArrayList<>(4);
        // Rows are grouped by source bill id, so each source bill yields at most one cloned bill.
        // The clone holds only that bill's selected entries.
        Map<Long, List<DynamicObject>> purlistMap = srcflowRows.stream().collect(Collectors.groupingBy(e -> e.getLong("purlist.billid")));
        for(Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()){
            // The compkey number of the first row is used as the entity name for loading the
            // source bill. A blank value skips that bill.
            String compkey = entry.getValue().get(0).getString("purlist.compkey.number");
            if(StringUtils.isBlank(compkey)){
              continue;
            }

            DynamicObject previousBillObj = getPreviousBillObj(entry.getKey(), compkey);
            if(null == previousBillObj){
                continue;
            }

            // A deep clone is given new primary keys and a parentid pointing at the new project,
            // so saving it inserts a new bill instead of overwriting the source.
            DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(previousBillObj, true, true);
            PdsCommonUtils.setPrimaryKey(newBillObj);
            newBillObj.set("parentid", projectObj.getLong("id"));
            DynamicObjectCollection newEntryObjs = newBillObj.getDynamicObjectCollection("entryentity");
            if(newEntryObjs.size() == 0){
                continue;
            }
            // The property list is read from the first cloned entry before the entries are
            // cleared. Afterwards no entry would be left to read it from.
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties((DynamicObject)newEntryObjs.get(0));
            newEntryObjs.clear();

            // 先将清空分录后的新单据加入待保存列表，再逐行补充分录
            newBillList.add(newBillObj);

            // Because the bill is already queued, a bill whose source entries are empty or
            // unmatched is still saved, with no entries.
            Map<Long, DynamicObject> previousEntryMap = getPreviousEntryMap(previousBillObj);
            if(null == previousEntryMap || previousEntryMap.size() == 0){
               continue;
            }

            // seq restarts at 1 for each bill and advances only for entries actually copied. For
            // example, ids 11, 12 (missing) and 13 get seq 1 and 2.
            int seq = 1;
            for(DynamicObject row : entry.getValue()){
                long entryId = row.getLong("purlist.id");
                DynamicObject previousEntryObj = previousEntryMap.get(entryId);
                if(null == previousEntryObj){
                   continue;
                }
                DynamicObject newEntryObj = newEntryObjs.addNew();
                PdsCommonUtils.setPrimaryKey(newEntryObj);
                PdsCommonUtils.copyDynamicObjectValue(previousEntryObj, newEntryObj, properties, excludedFields, seq++);
                // Each new entry points purlist at its own new key and belongs to the new project.
                // It is set to TOQUOTE, takes qty from the change row rather than the source, and
                // gets a cloned copy of its attachments.
                newEntryObj.set("purlist", newEntryObj.getPkValue());        // 设置新的源单标识
                newEntryObj.set("project", projectObj.getPkValue());         // 设置所属项目 ID
                newEntryObj.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());     // 设置标的状态
                newEntryObj.set("qty", row.get("qty"));
                newEntryObj.set("purlistentry_fj", PdsCommonUtils.cloneAttachment(previousEntryObj, "purlistentry_fj"));

            }
        }

        PdsCommonUtils.saveDynamicObjects(newBillList);

    }

    /**
     * 按寻源流程分组需要重新寻源的分录
     */
    private Map<Long, List<DynamicObject>> getSrcFlowEntryMap(DynamicObjectCollection chgEntryRows){

        // Only issource rows are kept, and they are grouped by the sourcing flow id, one group per
        // new project.
        Map<Long, List<DynamicObject>> chgEntryMap = chgEntryRows.stream()
                .filter(e -> e.getBoolean("issource"))
                .collect(Collectors.groupingBy(e -> e.getLong("srctype.id")));

        return chgEntryMap;

    }

    // 获取源单
    private DynamicObject getPreviousBillObj(long billId, String compkey) {

        // An existence check runs before the load, so a deleted source bill yields null and that
        // bill is skipped.
        if(QueryServiceHelper.exists(compkey, billId)){
            return BusinessDataServiceHelper.loadSingle(billId, compkey);
        }

        return null;

    }

    // 获取源单明细分录
    private Map<Long, DynamicObject> getPreviousEntryMap(DynamicObject previousBillObj){

        DynamicObjectCollection rows = previousBillObj.getDynamicObjectCollection("entryentity");
        if(rows.size() == 0){
            return Collections.emptyMap();
        }

        // 分录id，分录
        Map<Long, DynamicObject> previousEntryMap = rows.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id"), Collectors.collectingAndThen(Collectors.toList(), value ->value.get(0))));

        return previousEntryMap;

    }

}
