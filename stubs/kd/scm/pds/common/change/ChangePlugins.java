// Stand-in for the shared sourcing module's change framework: the classes that a change bill's entry
// rows name, in row order, each row pointing at a row of the definition entity (pds_chgcondition or
// pds_chghandler) whose plugin is the class.
package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class ChangePlugins {

    private ChangePlugins() {
    }

    static <T> List<T> instances(DynamicObject billObj, String entryKey, String field, String definitionEntity) {
        List<T> plugins = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection(entryKey)) {
            long definitionId = row.getLong(field + ".id");
            DynamicObject definition = definitionId == 0L ? null : QueryServiceHelper.queryOne(definitionEntity,
                    "plugin", new QFilter("id", "=", definitionId).toArray());
            if (definition != null && !definition.getString("plugin").isEmpty()) {
                plugins.add(newInstance(definition.getString("plugin")));
            }
        }
        return plugins;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the change plug-in " + className, e);
        }
    }
}
