// Stand-in for the shared sourcing module's change framework: what the validate and handle factories
// share, the change bill, the caller's parameters, and the classes that the bill's entry rows name,
// in row order, each row pointing at a row of the definition entity (pds_chgcondition or
// pds_chghandler) whose plugin is the class.
package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

abstract class ChangeFactory {

    protected final DynamicObject billObj;

    protected final Map<String, Object> params;

    protected ChangeFactory(DynamicObject billObj, Map<String, Object> params) {
        this.billObj = billObj;
        this.params = params;
    }

    protected <T> List<T> instances(String entryKey, String field, String definitionEntity) {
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
