// Stand-in for the shared sourcing module's handler registry. It reads the enabled, audited
// pds_extplugin rows (number, pluginname = full class name, order, enable "1", status "C") through
// the data service. A lookup by number gives the instances of its rows in order, or the default
// class given when no row is found, or nothing, as new instances (a calculation context comes from
// here, and its callers keep the handlers they want to reuse). The one-argument
// getExtPluginInstanceSingle(className) gives the one shared instance of a class.
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtPluginFactory {

    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    private final Map<String, Object> singles = new ConcurrentHashMap<>();

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /** The class names registered under the number, in their order. */
    private List<String> getPluginClassNames(String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pds_extplugin", "pluginname", filter.toArray(), "order")) {
            names.add(row.getString("pluginname"));
        }
        return names;
    }

    private List<String> classNames(String number, String defaultClassName) {
        List<String> names = getPluginClassNames(number);
        if (names.isEmpty() && defaultClassName != null && !defaultClassName.isEmpty()) {
            names.add(defaultClassName);
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private <T> T newInstance(String className, boolean single) {
        if (single && singles.containsKey(className)) {
            return (T) singles.get(className);
        }
        Object instance;
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the handler " + className, e);
        }
        if (single) {
            singles.put(className, instance);
        }
        return (T) instance;
    }

    private <T> List<T> instances(String number, String defaultClassName, boolean single) {
        List<T> instances = new ArrayList<>();
        for (String className : classNames(number, defaultClassName)) {
            // A lookup by number gives new instances; callers that want one keep it themselves.
            instances.add(newInstance(className, false));
        }
        return instances;
    }

    public <T> List<T> getExtPluginInstances(String number, String defaultClassName) {
        return instances(number, defaultClassName, false);
    }

    public <T> List<T> getExtPluginInstancesSingle(String number, String defaultClassName) {
        return instances(number, defaultClassName, true);
    }

    /** The first handler registered under the number, or null. */
    public <T> T getExtPluginInstance(String number) {
        return getExtPluginInstance(number, null);
    }

    public <T> T getExtPluginInstance(String number, String defaultClassName) {
        List<T> instances = instances(number, defaultClassName, false);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** The one shared instance of the named class. */
    public <T> T getExtPluginInstanceSingle(String className) {
        return newInstance(className, true);
    }

    public <T> T getExtPluginInstanceSingle(String number, String defaultClassName) {
        List<T> instances = instances(number, defaultClassName, true);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** Runs the handlers registered under the number, in order, on the context. */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean single) {
        executeExtplugin(number, context, single, null);
    }

    public static void executeExtplugin(String number, ExtPluginContext context, boolean single,
                                        String defaultClassName) {
        List<IExtPluginHandler> handlers = INSTANCE.instances(number, defaultClassName, single);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }
}
