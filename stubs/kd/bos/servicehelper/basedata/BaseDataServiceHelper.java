// Stand-in for the host platform's base-data control: the base data an org may use are the rows
// that the org created, and the rows with no creating org, which every org shares.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The entity type is ignored here. The platform's filter follows that base data's control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityTypeId, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("createorg", "=", 0L);
    }
}
