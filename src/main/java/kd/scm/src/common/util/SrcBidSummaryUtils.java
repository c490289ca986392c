/*
 * Counts suppliers per package for the current bill and writes the counts into an entry grid.
 * summaryAndDisplay fills the property list, then calls summary twice: once for enrollment rows
 * and once for bid-opening rows. Both calls add to one shared package set and one map keyed
 * "<packageId>_<property>". display then clears the entry and writes one row per shown package,
 * with one column per property.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * SrcBidSummaryUtils
 * 按包组统计供应商的工具类
 */

public class SrcBidSummaryUtils {

    /**
     * @param property
     * @param obj
     * @return boolean
     * @Description: 判断供应商是否有效
     */
    public static boolean isValid(String property, DynamicObject obj) {
        // "isvalid" is derived rather than read: the supplier must have quoted or tendered, must
        // not be discarded, and its isaptitude must not be "2". For example, istender true,
        // isdiscard false and isaptitude "1" give true. Any other property is read directly as a
        // boolean.
        boolean isValid = false;
        if (property.equals("isvalid")) {
            isValid = ((obj.getBoolean("isquote") || obj.getBoolean("istender"))
                       && !obj.getBoolean("isdiscard") && !obj.getString("isaptitude").equals("2"));
        } else {
            isValid = obj.getBoolean(property);
        }
        return isValid;
    }

    /**
     * @param dataModel
     * @param suffix
     * @param entryEntity
     * @Description: 统计和显示
     */
    public static void summaryAndDisplay(IDataModel dataModel, String suffix, String entryEntity) {

        List<String> propertys = new ArrayList<>(7);
        setPropertys(propertys);

        Set<String> packageSet = new HashSet<>();
        Map<String, Integer> summaryMap = new HashMap<>();

        // 统计
        summary("src_enrollsupplier", dataModel, packageSet, summaryMap, propertys);
        summary("src_bidopensupplier", dataModel, packageSet, summaryMap, propertys);

        // 展现
        display(dataModel, packageSet, summaryMap, propertys, entryEntity, suffix);
    }

    /**
     * @param propertys
     * @Description: 设置属性字段
     */
    public static void setPropertys(List<String> propertys) {
        // Clearing first leaves exactly these ten names in this order, and display writes its
        // columns in the same order.
        propertys.clear();
        propertys.add("isvalid");
        propertys.add("isenroll");
        propertys.add("isinvite");
        propertys.add("ispayfee");
        propertys.add("ispaydocfee");
        propertys.add("isconfirm");
        propertys.add("istender");
        propertys.add("isquote");
        propertys.add("isdiscard");
        propertys.add("isnegotiate");
    }

    /**
     * @param entityName
     * @param dataModel
     * @param packageSet
     * @param summaryMap
     * @param propertys
     * @Description: 按包组统计供应商
     */
    public static void summary(String entityName, IDataModel dataModel, Set<String> packageSet, Map<String,
            Integer> summaryMap, List<String> propertys) {
        // Rows are read by the bill's primary key, with all fields of the entity selected and
        // ordered by package.
        long billId = PdsCommonUtils.object2Long(dataModel.getDataEntity().getPkValue());
        QFilter qFilter = new QFilter("billid", "=", billId);
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, true);

        DynamicObjectCollection objs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter}, "package");
        if (objs == null || objs.size() == 0) {
            return;
        }

        for (DynamicObject obj : objs) {
            String packageId = getPackageId(obj, billId);
            if (null == packageId) {
                // A "0" package with no no-package record skips only this row; counting goes
                // on with the next row.
                continue;
            }
            packageSet.add(packageId);
            for (String property : propertys) {
                // "isenroll"只从src_enrollsupplier统计，其余属性只从src_bidopensupplier统计
                if ("isenroll".equals(property) && "src_bidopensupplier".equals(entityName)
                        || !"isenroll".equals(property) && "src_enrollsupplier".equals(entityName)) {
                    continue;
                }
                // A package id of 123 and the property istender give the key "123_istender".
                String key_property = packageId + "_" + property;
                int count = 0;
                if (summaryMap.get(key_property) != null) {
                    count = summaryMap.get(key_property);
                }
                // Every enrollment row adds 1, so isenroll counts enrollment rows per package. A
                // bid-opening row still stores 0 when it fails the test, so its package shows 0
                // rather than an empty cell.
                boolean isValid = ("src_enrollsupplier".equals(entityName)) ? true : isValid(property, obj);
                summaryMap.put(key_property, count + (isValid ? 1 : 0));
            }
        }
    }

    /**
     * @param dataModel
     * @param packageSet
     * @param summaryMap
     * @param propertys
     * @param entryEntity
     * @param suffix
     * @Description: 按包组显示供应商
     */
    public static void display(IDataModel dataModel, Set<String> packageSet, Map<String, Integer> summaryMap, List<String> propertys, String entryEntity, String suffix) {

        // 删除原有数据
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // The entry is cleared before the empty checks, so when there is nothing to count the grid
        // is left empty instead of showing stale rows.
        model.deleteEntryData(entryEntity);

        if (packageSet == null || packageSet.size() == 0) {
            return;
        }

        if (summaryMap == null || summaryMap.size() == 0) {
            return;
        }

        // 设置包的编号/名称
        // 只显示无包组数据及开标包组中的包组
        Set<String> packageIdSet = new HashSet<>();
        long billId = PdsCommonUtils.object2Long(dataModel.getDataEntity().getPkValue());
        QFilter filters = new QFilter("billid", "=", billId);
        // Only packages listed in this bill's src_bidopenpackage rows, plus the key "0", are
        // written to the grid.
        DynamicObjectCollection bidopenpackageCols = QueryServiceHelper.query("src_bidopenpackage", "package", filters.toArray());

        if (null != bidopenpackageCols) {
            packageIdSet = bidopenpackageCols.stream().map(row -> row.getString("package")).collect(Collectors.toSet());
        }

        TableValueSetter ts = new TableValueSetter(new String[0]);
        int i = 0;

        for (String key : packageSet) {
            if (!(StringUtils.equals("0", key) || packageIdSet.contains(key))) {
                continue;
            }
            // i is the new row index. Rows follow the HashSet's iteration order, not the package
            // order. A property with no count, such as istender for a package found only in
            // enrollment rows, is set to null.
            ts.set("package" + suffix, key, i);
            for (String property : propertys) {
                String key_property = key + "_" + property;
                ts.set(property + suffix, summaryMap.get(key_property), i);
            }
            i++;
        }
        model.batchCreateNewEntryRow(entryEntity, ts);
    }

    /**
     * @param obj
     * @param billId
     * @Description: 获取包组id
     * @return
     */
    public static String getPackageId(DynamicObject obj, long billId) {
        // The no-package marker "0" is replaced by the package id from the bill's no-package
        // record. The method returns null when there is no such record, and summary then skips the
        // row.
        String packageId = obj.getString("package");
        if ("0".equals(packageId)) {
            DynamicObject packageObj = PdsCommonUtils.getNoPackageNameObj(billId);
            if (null == packageObj) {
                return null;
            }
            packageId = packageObj.getString("package.id");
        }
        return packageId;
    }
}
