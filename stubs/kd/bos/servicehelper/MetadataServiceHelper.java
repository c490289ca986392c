// Stand-in for the host platform's metadata service: an entity's type (no schema: the type that
// its rows are given).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
