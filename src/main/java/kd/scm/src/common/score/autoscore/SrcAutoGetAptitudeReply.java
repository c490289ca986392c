/*
 * Fills the score context's value map with suppliers' aptitude-reply values for a batch of
 * auto-get-value rows. The first row stands for the whole batch: its billid.basetype must be "4",
 * and SrcAptitudeUtils must report a supplier aptitude reply for its project. If either check
 * fails, nothing is loaded. Otherwise it makes one query on src_scoretask_indexf7 by the rows'
 * entry ids and stores each non-blank reply under a key built from the index id and the supplier
 * id.
 */
package kd.scm.src.common.score.autoscore;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 评分：自动获取资审回复值
 *
 */
public class SrcAutoGetAptitudeReply implements ISrcAutoGetValue{

    private static final long serialVersionUID = 1L;

    /**
     * 自动取值，资审回复值
     */
    @Override
    public void process(SrcScoreContext context) {
        DynamicObject[] rows = context.getAutoGetValueRows();
        // An empty batch returns before rows[0] is read, so the later checks never index an empty
        // array.
        if (rows.length == 0) {
            return;
        }
        //判断指标类型，只有是指标才去取资审回复值
        if (!"4".equals(rows[0].getString("billid.basetype"))) {
            return;
        }
        //判断项目是否被资审
        if (!SrcAptitudeUtils.isSupplierReplyAptitude(rows[0].getDynamicObject("project"))) {
            return;
        }
        // The set drops repeated entry ids, so each one appears in the IN filter once.
        Set<Long> entryIds = new HashSet<>(rows.length);
        for (DynamicObject row : rows) {
            entryIds.add(row.getLong("entryid.id"));
        }
        QFilter qfilters = new QFilter("id", "in", entryIds);
        String selectFields = "index.id,billid.supplier.id,aptitudereplyvalue";
        DynamicObjectCollection entryRows = QueryServiceHelper.query("src_scoretask_indexf7", selectFields,
                qfilters.toArray());
        for (DynamicObject row : entryRows) {
            Object value = row.get("aptitudereplyvalue");
            // Blank replies add no entry, so any value already in the map for that key stays.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            long supplierId = row.getLong("billid.supplier.id");
            long indexF7Id = row.getLong("index.id");
            // The key joins the index id, "_" and the supplier id. A later row with the same index
            // and supplier replaces the earlier value in the map.
            String indexF7SupKey = PdsCommonUtils.buildString(new Object[]{indexF7Id, "_", supplierId});
            context.getValueMap().put(indexF7SupKey, value);
        }
    }
}
