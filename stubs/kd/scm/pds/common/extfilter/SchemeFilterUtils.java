// Stand-in for the shared sourcing module's filter schemes: a scheme is a pds_extfilter row whose
// filter (see FilterGridUtils) selects the rows of an entity, here within the project.
package kd.scm.pds.common.extfilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SchemeFilterUtils {

    /** The scheme's filter, within the project when one is given; null when there is no scheme. */
    public static QFilter getQFilterByExtFilterScheme(String entityName, String schemeNumber, DynamicObject projectObj,
                                                      Map<String, Object> paramMap) {
        QFilter qfilter = (QFilter) FilterGridUtils.getQFilter("pds_extfilter", schemeNumber).get("qfilter");
        if (qfilter != null && projectObj != null) {
            qfilter.and(new QFilter("project", "=", projectObj.getPkValue()));
        }
        return qfilter;
    }
}
