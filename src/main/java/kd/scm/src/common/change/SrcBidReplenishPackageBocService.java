/*
 * Adds the project's original bid document rows for newly added packages to each supplier bid
 * document set of the project. handle first collects package and supplier ids from the
 * supplier-invitation change component and loads the original rows of those packages. It then
 * loads the suppliers' existing rows, keeps one row per billid and records every existing key.
 * createTenderBidDoc copies each original row into each billid group, skips keys already present,
 * and saves the new rows group by group. The getters fill the id and key sets that later steps
 * read, so the call order in handle is required.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 *供应商补充标段：将项目中补充标段的原始标书文件复制到对应供应商的投标标书文件中，已生成过的不再重复添加。
 *
 */
public class SrcBidReplenishPackageBocService implements IDataHandleService {

    private static final long serialVersionUID = 1L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        DynamicObject bidChangeObj = handleEvent.getObj();
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));

        Set<Long> packageIds = new HashSet<>();
        Set<Long> supplierIds = new HashSet<>();
        Set<String> package_supplierIds = new HashSet<>();

        // 获取原始数据
        DynamicObject[] getOriginalObjs = getOriginalObjs(bidChangeObj, projectId, packageIds, supplierIds);
        // With no original rows for the packages there is nothing to copy, so the fresh result is
        // returned before any message is set.
        if (null == getOriginalObjs || getOriginalObjs.length == 0) {
            return result;
        }

        // 获取供应商标书数据
        Map<Long, DynamicObject> supBidDocMap = getSupBidDocMap(projectId, supplierIds, package_supplierIds);
        // With no existing supplier rows there is no billid to attach copies to, so nothing is
        // created.
        if (null == supBidDocMap || supBidDocMap.size() == 0) {
            return result;
        }

        // 创建投标单 的标书文件和技术文件 根据供应商档案
        createTenderBidDoc(getOriginalObjs, supBidDocMap, package_supplierIds);

        String message = ResManager.loadKDString("供应商补充标段：标书文件添加到投标单成功。",
                "SrcBidReplenishPackageBocService_1", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        return result;
    }

    /**
     * 获取原始数据和供应商档案，创建[投标单位标书和技术文件]附表
     *
     * @param originalObjs   原始数据标书文件
     * @param supBidDocMap   供应商的标书和技术文件
     * @param packageSupIds  供应商标包id
     */
    public void createTenderBidDoc(DynamicObject[] originalObjs, Map<Long, DynamicObject> supBidDocMap, Set<String> packageSupIds) {
        // 排除不需要复制的字段
        Set<String> excludedFields = getExcludedFields();
        for (Map.Entry<Long, DynamicObject> entry : supBidDocMap.entrySet()) {
            // Property names are read lazily from the first new row and reused for every copy
            // within this group.
            List<String> properties = null;

            List<DynamicObject> newBidDocList = new ArrayList<>(32);
            DynamicObject supBidDocObj = entry.getValue();
            // The group's row has the highest purlistseq, so new rows continue after it: a maximum
            // of 5 gives 6, 7 and so on.
            int index = supBidDocObj.getInt("purlistseq") + 1;

            for (DynamicObject originalObj : originalObjs) {
                // pk+分包+供应商+标包类型+标包展示类型

                String package_supplierId = PdsCommonUtils.buildString(
                        supBidDocObj.getString("billid") + "_" + originalObj.getLong("package.id"), "_",
                        supBidDocObj.getLong("supplier.id"), "_",
                        originalObj.getString("packfiletype"), "_",
                        originalObj.getString("fileclass")
                );

                // add returns false for a key seen before, which blocks both already generated
                // rows and duplicates produced within this run.
                if (packageSupIds.add(package_supplierId)) {
                    DynamicObject newBidDocObj = BusinessDataServiceHelper.newDynamicObject("src_biddoctplf7");
                    PdsCommonUtils.setPrimaryKey(newBidDocObj);
                    newBidDocObj.set("purlistseq", index++);
                    if (null == properties) {
                        properties = DynamicObjectUtil.getDynamicAllProperties(newBidDocObj);
                    }
                    // Excluded fields are not copied from the original row; billid is then taken
                    // from the supplier row in setSpecialValue.
                    PdsCommonUtils.copyDynamicObjectValue(originalObj, newBidDocObj, properties, excludedFields, -1);
                    setSpecialValue(newBidDocObj, supBidDocObj);
                    // Rows for the tender component keep the original's other values but start
                    // without an attachment, file name or note.
                    if ("src_biddoc_tnd".equals(supBidDocObj.getString("compkey"))) {
                        // 投标组件中清空附件、文件名称和说明
                        newBidDocObj.set("bidattach", null);
                        newBidDocObj.set("packfilename", null);
                        newBidDocObj.set("packnote", null);
                    }
                    newBidDocList.add(newBidDocObj);
                }
            }
            if (newBidDocList.size() > 0) {
                PdsCommonUtils.saveDynamicObjects(newBidDocList);
            }
        }
    }

    /**
     * 将供应商标书中的部分值赋值给新建的标书文件
     * @param newBidDocObj 新建的标书文件
     * @param supBidDocObj 供应商标书
     */
    public void setSpecialValue(DynamicObject newBidDocObj, DynamicObject supBidDocObj) {
        // These fields tie the copy to the supplier row's bill, component, supplier, status and
        // round instead of the values of the original row.
        newBidDocObj.set("billid", supBidDocObj.get("billid"));
        newBidDocObj.set("compkey", supBidDocObj.get("compkey"));
        newBidDocObj.set("billtype", supBidDocObj.get("billtype"));
        newBidDocObj.set("suppliertype", supBidDocObj.get("suppliertype"));
        newBidDocObj.set("supplier", supBidDocObj.get("supplier"));
        newBidDocObj.set("entrystatus", supBidDocObj.get("entrystatus"));
        newBidDocObj.set("turns", supBidDocObj.get("turns"));
    }

    /**
     * 新创建单据的排除字段
     *
     * @return 排除字段
     */
    public Set<String> getExcludedFields() {
        Set<String> excludedFields = new HashSet<>(8);
        // billid is the only excluded field; setSpecialValue sets it from the supplier row.
        excludedFields.add("billid");
        return excludedFields;
    }

    /**
     * 查询项目供应商的标书和技术文件，并按billid分组，取序号最大的供应商标书
     *
     * @param projectId       项目id
     * @param supplierIds     供应商id
     * @param package_supplierIds 生成过的标包供应商
     * @return 过滤后的供应商标包档案
     */
    public Map<Long, DynamicObject> getSupBidDocMap(long projectId, Set<Long> supplierIds, Set<String> package_supplierIds) {
        // parentid is compared with the project id as a string. When the change lists no
        // suppliers, the supplier filter is dropped and all matching rows of the project are read.
        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
        if (supplierIds.size() > 0) {
            qfilter.and("supplier", "in", supplierIds);
        }
        // billtype "2" selects the supplier side here, against "1" for the original rows, and
        // entrystatus A or B limits which rows are read.
        qfilter.and("billtype", "=", "2");
        qfilter.and(new QFilter("entrystatus", "=", "A")
                .or("entrystatus", "=", "B"));

        String selectFields = DynamicObjectUtil.getSelectfields("src_biddoctplf7", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_biddoctplf7",
                selectFields, qfilter.toArray(), "purlistseq desc");

        // Keys of all loaded rows, not only the first row of each group, go into the shared set,
        // so every existing file is skipped later.
        package_supplierIds.addAll(Arrays.asList(rows).stream().map(
                e -> e.getString("billid") +'_'+
                        e.getString("package.id")+'_'+
                        e.getString("supplier.id")+'_'+
                        e.getString("packfiletype")+'_'+
                        e.getString("fileclass")
                ).collect(Collectors.toSet()));

        // Rows arrive sorted by purlistseq descending and groupingBy keeps that order in each
        // list, so get(0) is the row with the highest sequence for each billid.
        return Arrays.asList(rows).stream().collect(
                // 按序号倒序，取每组第一条
                Collectors.groupingBy(e -> e.getLong("billid"),
                        Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
    }

    /**
     * 获取原始数据 投标单位标书和技术文件
     *
     * @param bidChangeObj 变更单
     * @param projectId    项目Id
     * @param packageIds   分包id
     * @param supplierIds  供应商id
     * @return 原始投标单位数据
     */
    public DynamicObject[] getOriginalObjs(DynamicObject bidChangeObj, long projectId, Set<Long> packageIds, Set<Long> supplierIds) {
        DynamicObject compObj = TemplateUtil.getCompData(bidChangeObj, "src_invitesupplier_chg");
        DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entrysupplier");
        // 分包/供应商
        packageIds.addAll(rows.stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet()));
        supplierIds.addAll(rows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet()));

        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
        qfilter.and("billtype", "=", "1");
        qfilter.and("package", "in", packageIds);
        // Only original rows (billtype "1") of the changed packages are taken, leaving out rows of
        // the SYN_DOC file type.
        qfilter.and("packfiletype", "!=", BidDocTypeEnums.SYN_DOC.getValue());
        String selectFields = DynamicObjectUtil.getSelectfields("src_biddoctplf7", false);
        return BusinessDataServiceHelper.load("src_biddoctplf7", selectFields, qfilter.toArray());
    }
}
