// Stand-in for the purchase-management application's source-list service: the suppliers of the
// materials on the source list (pm_sourcelist rows: material, supplier, org; a row without an org
// serves every org).
package kd.scmc.pm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SourceService {

    /** {"success": true, "data": [{"materialId", "supplierId"}]} for the materialIds of the purchaseOrgId. */
    public String invokeSourceSupplier(String params) {
        JSONObject paramMap = JSON.parseObject(params);
        Set<Long> materialIds = new HashSet<>();
        for (Object materialId : paramMap.getJSONArray("materialIds")) {
            materialIds.add(PdsCommonUtils.object2Long(materialId));
        }
        QFilter filter = new QFilter("material", "in", materialIds);
        filter.and(new QFilter("org", "=", PdsCommonUtils.object2Long(paramMap.get("purchaseOrgId"))).or("org", "=", 0L));
        List<Map<String, Long>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pm_sourcelist", "material,supplier", filter.toArray())) {
            Map<String, Long> pair = new HashMap<>(2);
            pair.put("materialId", row.getLong("material"));
            pair.put("supplierId", row.getLong("supplier"));
            data.add(pair);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return JSON.toJSONString(result);
    }
}
