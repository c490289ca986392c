// Stand-in for the host platform's provider that fills the referenced rows of loaded rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
