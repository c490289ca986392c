// Stand-in for the host platform's entity metadata: the head-row type of an entity.
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
