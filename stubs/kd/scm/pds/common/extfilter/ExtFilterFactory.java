// Stand-in for the shared sourcing module's extension-filter registry. It reads the enabled,
// audited rows of the filter entity (pds_extfilter: number, pluginname = full class name, order,
// enable "1", status "C") and gives an instance of each row's class, in order.
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@SuppressWarnings("rawtypes")
public class ExtFilterFactory {

    private static final ExtFilterFactory INSTANCE = new ExtFilterFactory();

    public static ExtFilterFactory getInstance() {
        return INSTANCE;
    }

    /** The enabled, audited rows of the entity with that number, in their order. */
    static QFilter registeredFilter(String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        return filter;
    }

    public List<IExtFilterPlugin> getExtFilterInstance(String entityName, String number) {
        List<IExtFilterPlugin> plugins = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "pluginname",
                registeredFilter(number).toArray(), "order")) {
            try {
                plugins.add((IExtFilterPlugin) Class.forName(row.getString("pluginname"))
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the filter " + row.getString("pluginname"), e);
            }
        }
        return plugins;
    }
}
