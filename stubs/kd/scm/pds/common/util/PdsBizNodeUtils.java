// Stand-in for the shared sourcing module's business nodes: a node (pds_biznode) of the entity
// is a supplier node when its issupplier flag is set.
package kd.scm.pds.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsBizNodeUtils {

    public static boolean isSupplierNode(String entityName) {
        QFilter filter = new QFilter("bizobject", "=", entityName).and("issupplier", "=", "1");
        return QueryServiceHelper.exists("pds_biznode", filter.toArray());
    }
}
