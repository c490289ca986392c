// Stand-in for the shared sourcing module's quote-bill helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;


public class TndQuoteUtil {

    /** The row's tiered prices (subentryentity) become copies of the quote row's. */
    public static void writeBackTieredSubEntry(DynamicObject row, DynamicObject quoteRow) {
        DynamicObjectCollection tiered = row.getDynamicObjectCollection("subentryentity");
        tiered.clear();
        for (DynamicObject quoteTiered : quoteRow.getDynamicObjectCollection("subentryentity")) {
            tiered.add((DynamicObject) OrmUtils.clone(quoteTiered, false, true));
        }
    }

    /** Fills the fields of the target's entity that the target does not hold yet from the source. */
    public static void copyDynamicObjectValueByTarget(DynamicObject source, DynamicObject target) {
        if (source == null) {
            return;
        }
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            copyIfUnset(source, target, property.getName());
        }
    }

    /** Fills the fields that the target does not hold yet from the source. */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            copyIfUnset(source, target, value.getKey());
        }
    }

    private static void copyIfUnset(DynamicObject source, DynamicObject target, String field) {
        Object value = source.getValues().get(field.toLowerCase());
        if (!"id".equalsIgnoreCase(field) && !(value instanceof DynamicObjectCollection)
                && !target.containsProperty(field) && source.containsProperty(field)) {
            target.set(field, value);
        }
    }
}
