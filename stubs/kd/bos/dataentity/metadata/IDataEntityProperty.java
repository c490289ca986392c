// Stand-in for the host platform's entity metadata: only what this project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
