// Stand-in for the host platform's query engine: evaluates filters, order-by strings and field
// lists on the rows of the in-memory store. The stand-in's own; the data services call it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public final class QueryEngine {

    private QueryEngine() {
    }

    /** Copies of the head rows that match every filter, sorted and cut to top (top &lt;= 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject head : DataStore.storedRows(entity)) {
            if (accepts(head, filters, new HashMap<>())) {
                matched.add(head);
            }
        }
        List<Map<String, DynamicObject>> noBindings = new ArrayList<>();
        for (int i = 0; i < matched.size(); i++) {
            noBindings.add(new HashMap<>());
        }
        sort(matched, noBindings, null, orderBy);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject head : matched) {
            if (top > 0 && copies.size() >= top) {
                break;
            }
            copies.add(DataStore.copyOf(head));
        }
        return copies;
    }

    /**
     * Flat rows whose keys are the selected names as written, or their aliases: one a head row, or
     * one a matching entry row when an entry field is selected.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> fields = parseFields(selectFields);
        DynamicObjectType flatType = new DynamicObjectType(entity);
        List<DynamicObject> heads = new ArrayList<>();
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        List<DynamicObject> flats = new ArrayList<>();
        for (DynamicObject head : DataStore.storedRows(entity)) {
            for (Map<String, DynamicObject> binding : expand(head, fields, new HashMap<>())) {
                if (!accepts(head, filters, binding)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(flatType);
                flat.setFlat(true);
                for (String[] field : fields) {
                    List<Object> values = values(head, field[0], binding);
                    flat.set(field[1], values.isEmpty() ? null : values.get(0));
                }
                heads.add(head);
                bindings.add(binding);
                flats.add(flat);
            }
        }
        sort(heads, bindings, flats, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (DynamicObject flat : flats) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(flat);
        }
        return result;
    }

    /**
     * Whether the filters hold on the head row with its bound entry rows and one row of each other
     * entry that they name: conditions on fields of one entry hold on the same entry row.
     */
    private static boolean accepts(DynamicObject head, QFilter[] filters, Map<String, DynamicObject> binding) {
        if (filters == null) {
            return true;
        }
        List<String[]> fields = new ArrayList<>();
        for (QFilter filter : filters) {
            for (String property : filter == null ? new ArrayList<String>() : filter.properties()) {
                if (property != null) {
                    fields.add(new String[] {property, property});
                }
            }
        }
        for (Map<String, DynamicObject> one : expand(head, fields, binding)) {
            if (holds(head, filters, one)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(DynamicObject head, QFilter[] filters, Map<String, DynamicObject> binding) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(property -> values(head, property, binding))) {
                return false;
            }
        }
        return true;
    }

    /** "a, b.c as d, e f" to pairs of {path, key}. */
    private static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2]) || words.length == 2) {
                fields.add(new String[] {words[0], words[words.length - 1]});
            } else {
                fields.add(new String[] {words[0], words[0]});
            }
        }
        return fields;
    }

    /**
     * One binding of entry paths to rows for each combination of the entry rows the fields reach,
     * beside the paths already bound.
     */
    private static List<Map<String, DynamicObject>> expand(DynamicObject head, List<String[]> fields,
                                                         Map<String, DynamicObject> bound) {
        List<String> paths = new ArrayList<>();
        for (String[] field : fields) {
            collectionPaths(head, field[0], paths);
        }
        paths.removeAll(bound.keySet());
        paths.sort(Comparator.comparingInt(path -> path.split("\\.").length));
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>(bound));
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                DynamicObjectCollection rows = collectionAt(head, path, binding);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> one = new HashMap<>(binding);
                    one.put(path, null);
                    next.add(one);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> one = new HashMap<>(binding);
                    one.put(path, row);
                    next.add(one);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private static void collectionPaths(DynamicObject head, String field, List<String> paths) {
        String[] segments = field.split("\\.");
        Object current = head;
        StringBuilder prefix = new StringBuilder();
        for (String segment : segments) {
            if (!(current instanceof DynamicObject)) {
                return;
            }
            prefix.append(prefix.length() == 0 ? "" : ".").append(segment.toLowerCase(Locale.ROOT));
            Object value = ((DynamicObject) current).get(segment);
            if (value instanceof DynamicObjectCollection) {
                String path = prefix.toString();
                if (!paths.contains(path)) {
                    paths.add(path);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            current = value;
        }
    }

    private static DynamicObjectCollection collectionAt(DynamicObject head, String path,
                                                        Map<String, DynamicObject> binding) {
        String[] segments = path.split("\\.");
        Object current = head;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            prefix.append(i == 0 ? "" : ".").append(segments[i]);
            Object value = ((DynamicObject) current).get(segments[i]);
            if (i == segments.length - 1) {
                return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
            }
            current = value instanceof DynamicObjectCollection ? binding.get(prefix.toString()) : value;
        }
        return null;
    }

    /** The values a field path takes on a head row: a bound entry gives its row, an unbound one all rows. */
    public static List<Object> values(DynamicObject head, String field, Map<String, DynamicObject> binding) {
        String[] segments = field.split("\\.");
        List<Object> current = new ArrayList<>();
        current.add(head);
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            prefix.append(i == 0 ? "" : ".").append(segment.toLowerCase(Locale.ROOT));
            String path = prefix.toString();
            List<Object> next = new ArrayList<>();
            for (Object one : current) {
                if (one instanceof DynamicObject) {
                    Object value = ((DynamicObject) one).get(segment);
                    if (value instanceof DynamicObjectCollection) {
                        if (binding.containsKey(path)) {
                            next.add(binding.get(path));
                        } else {
                            next.addAll((DynamicObjectCollection) value);
                        }
                    } else {
                        // A bare id walks to the stored row it points at.
                        DynamicObject walked = i < segments.length - 1 && !"id".equalsIgnoreCase(segments[i + 1])
                                ? DataStore.walk(((DynamicObject) one).getDynamicObjectType(), segment, value) : null;
                        next.add(walked != null ? walked : value);
                    }
                } else if ((one instanceof Number || one instanceof String) && "id".equalsIgnoreCase(segment)) {
                    next.add(one);
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        List<Object> plain = new ArrayList<>();
        for (Object value : current) {
            plain.add(plainValue(value));
        }
        return plain;
    }

    private static Object plainValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            if (row.getValues().containsKey("fbasedataid")) {
                return plainValue(row.get("fbasedataid"));
            }
            return row.getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static void sort(List<DynamicObject> heads, List<Map<String, DynamicObject>> bindings,
                             List<DynamicObject> flats, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < heads.size(); i++) {
            order.add(i);
        }
        Comparator<Integer> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            String field = words[0];
            Comparator<Integer> one = (a, b) -> compareValues(sortValue(heads, bindings, flats, a, field),
                    sortValue(heads, bindings, flats, b, field));
            comparator = comparator.thenComparing(desc ? one.reversed() : one);
        }
        order.sort(comparator);
        reorder(heads, order);
        reorder(bindings, order);
        if (flats != null) {
            reorder(flats, order);
        }
    }

    private static Object sortValue(List<DynamicObject> heads, List<Map<String, DynamicObject>> bindings,
                                    List<DynamicObject> flats, int index, String field) {
        if (flats != null && flats.get(index).getValues().containsKey(field.toLowerCase(Locale.ROOT))) {
            return flats.get(index).get(field);
        }
        List<Object> values = values(heads.get(index), field, bindings.get(index));
        return values.isEmpty() ? null : values.get(0);
    }

    private static <T> void reorder(List<T> list, List<Integer> order) {
        List<T> copy = new ArrayList<>(list);
        for (int i = 0; i < order.size(); i++) {
            list.set(i, copy.get(order.get(i)));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** The rows of the entities' head rows that match, keyed by id in store order. */
    public static Map<Object, DynamicObject> loadMap(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, filters, null, 0)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

}
