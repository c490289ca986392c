/*
 * Collects the unit ids usable with a material: its base unit, both ends of every cached unit
 * conversion touching the base unit, and every unit in the material's multi-unit records. Results
 * come from the business data cache and are appended to a list without removing duplicates.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计量单位工具
 */
public class SrcMeasureunitUtil {

    public static List<Object> getUnitIdsByMaterial(DynamicObject material) {
        List<Object> ids = new ArrayList<>();
        ids.add(material.getLong("baseunit_id"));

        // 查询基本单位相关的计量单位转换
        QFilter qFilter = new QFilter("srcmuid", "in", ids);
        qFilter.or("desmuid", "in", ids);
        QFilter[] filters = new QFilter[] { qFilter };
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", "srcmuid,desmuid,numerator, denominator, converttype", filters);
        // Both ends of each conversion are added, so the base unit repeats; e.g. base 1 with a
        // conversion from 1 to 2 gives [1, 1, 2].
        result.forEach((key,info)->{
            ids.add(info.getLong("srcmuid_id"));
            ids.add(info.getLong("desmuid_id"));
        });

        // 查询标的下所有计量单位
        filters = new QFilter[] { new QFilter("materialid", "=", material.getPkValue()) };
        String selectFields = "id,measureunitid.id";
        Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);
        multimeasureunits.forEach((key,info)->{
            ids.add(info.getLong("measureunitid.id"));
        });
        return ids;
    }
}
