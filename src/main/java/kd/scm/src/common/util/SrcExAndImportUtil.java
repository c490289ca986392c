/*
 * Import helpers for entry rows. One fills display and default fields of an imported row from its
 * supplier and material, and one checks that an imported unit is allowed for the material. Two
 * more find a tax item by rate. validateMaterialUnit reports problems by appending to the caller's
 * rowMsg and returning false, leaving the caller to decide what to do with the row.
 */
package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcExAndImportUtil {

    /**
     * Copies names from the row's supplier and material into the row. Material model and
     * description are filled only when the import left them blank, so imported values win.
     */
    public static void updateRowValAfterImport(IDataModel model, String entryKey, int rowIndex) {
        DynamicObject entryRow = model.getEntryRowEntity(entryKey, rowIndex);
        DynamicObject supplier = entryRow.getDynamicObject("supplier");
        if (Objects.nonNull(supplier)) {
            model.setValue("suppliername", supplier.getString("name"), rowIndex);
        }

        DynamicObject material = entryRow.getDynamicObject("material");
        if (Objects.nonNull(material)) {
            model.setValue("materialnane", material.getString("name"), rowIndex);
            DynamicObject group = material.getDynamicObject("group");
            // The material group is written to category even when the group is null.
            model.setValue("category", group, rowIndex);

            String matModel = entryRow.getString("materialmodel");
            if (StringUtils.isBlank(matModel)) {
                model.setValue("materialmodel", material.getString("modelnum"), rowIndex);
            }

            String description = entryRow.getString("description");
            if (StringUtils.isBlank(description)) {
                model.setValue("description", material.getString("description"), rowIndex);
            }
        }

        // A result outside getResultValueSet clears orderratio on the row; a null result leaves it
        // untouched.
        String result = entryRow.getString("result");
        if (Objects.nonNull(result)) {
            Set<String> resultValueSet = getResultValueSet();
            if (!resultValueSet.contains(result)) {
                model.setValue("orderratio", null, rowIndex);
            }
        }

    }

    public static Set<String> getResultValueSet() {
        // Builds a new set on each call, so a caller changing it affects no other caller.
        Set<String> resultValueSet = new HashSet<>(4);
        resultValueSet.add("1");
        resultValueSet.add("2");
        resultValueSet.add("5");
        resultValueSet.add("6");
        resultValueSet.add("7");
        return resultValueSet;
    }

    /**
     * Returns true when no unit is imported. On update the existing material object is used, and
     * its base unit passes at once. On insert the imported material id is used: a missing or zero
     * id passes, and so does a bd_material row with that base unit. Otherwise the unit must be
     * listed for the material in bd_multimeasureunit.
     */
    public static boolean validateMaterialUnit(boolean isUpdate, Object material, StringBuilder rowMsg, Map<String, Object> importDataMap) {
        Object proVal = importDataMap.get("unit");
        if (null != proVal) {
            Long materialId = 0L;
            if (isUpdate) {
                if (null == material) {
                    return true;
                }
                DynamicObject materialObj = (DynamicObject) material;
                Long baseUnitId = materialObj.getLong("baseunit_id");
                if (String.valueOf(proVal).equals(String.valueOf(baseUnitId))) {
                    return true;
                }
                materialId = materialObj.getLong("id");
            } else {
                Object importMatVal = importDataMap.get("material");
                if (importMatVal == null) {
                    return true;
                }
                // Material and unit values are parsed through their string form, so a non-numeric
                // value throws NumberFormatException to the caller.
                materialId = Long.valueOf(String.valueOf(importMatVal));
                if (materialId.compareTo(0L) == 0) {
                    return true;
                }
                QFilter filter = new QFilter("baseunit", "=", Long.valueOf(String.valueOf(proVal)));
                filter.and("id", "=", materialId);
                if (QueryServiceHelper.exists("bd_material", filter.toArray())) {
                    return true;
                }
            }

            QFilter filters = new QFilter("materialid", "=", materialId);
            filters.and("measureunitid.id", "=", Long.valueOf(String.valueOf(proVal)));
            if (!QueryServiceHelper.exists("bd_multimeasureunit", filters.toArray())) {
                rowMsg.append(ResManager.loadKDString("“计量单位”与“标的编码”可选择的计量单位不匹配，请修改。", "SrcExAndImportUtil_0", "scm-src-common", new Object[0])).append('\n');
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the tax item id, or 0L when the rate is not numeric or no enabled item matches.
     */
    public static Object getTaxItem(Object val, String bdKey) {
        Object taxItemId = 0L;
        DynamicObject obj = getTaxItemObject(val, bdKey);
        if (null != obj) {
            taxItemId = obj.get("id");
        }
        return taxItemId;
    }

    public static DynamicObject getTaxItemObject(Object val, String bdKey) {
        DynamicObject obj = null;
        try {
            // Any value whose text is not a decimal, such as null, returns null without querying.
            // For example, 13 queries bdKey for an enabled record with taxrate 13.
            val = new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            return obj;
        }
        QFilter filter = new QFilter("taxrate", "=", val);
        filter.and("enable", "=", "1");
        obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] {filter});
        return obj;
    }
}
