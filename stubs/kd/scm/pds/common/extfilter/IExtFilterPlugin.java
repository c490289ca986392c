// Stand-in for the shared sourcing module's extension filter: a plug-in registered in
// pds_extfilter that gives a filter (map key "qfilter") for its context.
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IExtFilterPlugin<T extends ExtFilterContext> extends IExtendPlugin {

    Map<String, Object> getQFilter(T context);

    /** Ands the plug-in's filter, when it gives one, into the context's filter. */
    default void buildQFilter(T context) {
        Map<String, Object> qfilterMap = getQFilter(context);
        QFilter qfilter = qfilterMap == null ? null : (QFilter) qfilterMap.get("qfilter");
        if (qfilter == null) {
            return;
        }
        if (context.getQfilter() == null) {
            context.setQfilter(qfilter);
        } else {
            context.getQfilter().and(qfilter);
        }
    }

    default Map<String, Object> getQFilterMap(QFilter qfilter, String description) {
        Map<String, Object> qfilterMap = new HashMap<>(2);
        qfilterMap.put("qfilter", qfilter);
        qfilterMap.put("description", description);
        return qfilterMap;
    }
}
