// Stand-in for the host platform's query filter: a field, an operator and a value, with and/or
// nests that change the filter in place. The data service evaluates it on stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Gives the values that a field path takes on the row under test (several for an entry field). */
    public interface ValueSource {
        List<Object> values(String property);
    }

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** This condition, then each nest in the order added, folded left to right. */
    public boolean test(ValueSource source) {
        boolean result = testOwn(source);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(source);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Every field path that the filter and its nests read. */
    public List<String> properties() {
        List<String> names = new ArrayList<>();
        names.add(property);
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).properties());
        }
        return names;
    }

    private boolean testOwn(ValueSource source) {
        if (property == null || isConstant(property)) {
            return compareConstant();
        }
        List<Object> candidates = source.values(property);
        if (candidates.isEmpty()) {
            candidates = new ArrayList<>();
            candidates.add(null);
        }
        for (Object candidate : candidates) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String name) {
        return name.trim().matches("-?\\d+");
    }

    private boolean compareConstant() {
        return matches(property == null ? null : Long.valueOf(property.trim()));
    }

    private boolean matches(Object stored) {
        stored = plain(stored);
        switch (cp) {
            case "is null":
                return isBlank(stored);
            case "is not null":
                return !isBlank(stored);
            case "in":
                return inValues(stored);
            case "not in":
                return !inValues(stored);
            case "like":
                return like(stored);
            case "not like":
                return !like(stored);
            case "=":
                return compare(stored, value) == 0;
            case "!=":
            case "<>":
                return compare(stored, value) != 0;
            case ">":
                return compare(stored, value) > 0;
            case ">=":
                return compare(stored, value) >= 0;
            case "<":
                return compare(stored, value) < 0;
            case "<=":
                return compare(stored, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private boolean inValues(Object stored) {
        for (Object one : asCollection(value)) {
            if (compare(stored, one) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object stored) {
        if (stored == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(stored)).matches();
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long one : (long[]) value) {
                list.add(one);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        return value;
    }

    private static boolean isBlank(Object stored) {
        if (stored == null) {
            return true;
        }
        if (stored instanceof String) {
            return ((String) stored).trim().isEmpty();
        }
        if (stored instanceof Number) {
            return new BigDecimal(stored.toString()).signum() == 0;
        }
        return false;
    }

    /**
     * Compares a stored value with a filter value after converting the filter value to the stored
     * value's type. An unset stored value counts as the empty value of the filter value's type
     * (and as "0", the text of an unset flag).
     */
    static int compare(Object stored, Object expected) {
        stored = plain(stored);
        expected = plain(expected);
        if (stored == null && "0".equals(expected)) {
            return 0;
        }
        if (stored == null) {
            stored = emptyOf(expected);
        }
        if (stored == null || expected == null) {
            return stored == expected ? 0 : (stored == null ? -1 : 1);
        }
        if (stored instanceof Number || stored instanceof Boolean && expected instanceof Number) {
            BigDecimal left = toDecimal(stored);
            BigDecimal right = toDecimal(expected);
            if (right == null) {
                return String.valueOf(stored).compareTo(String.valueOf(expected));
            }
            return left.compareTo(right);
        }
        if (stored instanceof Boolean) {
            return Boolean.compare((Boolean) stored, toBoolean(expected));
        }
        if (stored instanceof Date) {
            Date right = toDate(expected);
            return right == null ? 1 : ((Date) stored).compareTo(right);
        }
        if (expected instanceof Boolean) {
            return Boolean.compare(toBoolean(stored), (Boolean) expected);
        }
        if (expected instanceof Number) {
            BigDecimal left = toDecimal(stored);
            if (left != null) {
                return left.compareTo(toDecimal(expected));
            }
        }
        return String.valueOf(stored).compareTo(String.valueOf(expected));
    }

    private static Object emptyOf(Object expected) {
        if (expected instanceof Number) {
            return 0L;
        }
        if (expected instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (expected instanceof String) {
            return "";
        }
        return null;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return fromJson(JSONObject.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", encode(value));
        JSONArray nestArray = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject one = new JSONObject();
            one.put("op", nest[0]);
            one.put("filter", ((QFilter) nest[1]).toJson());
            nestArray.add(one);
        }
        json.put("nests", nestArray);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), decode(json.get("value")));
        JSONArray nestArray = json.getJSONArray("nests");
        for (int i = 0; nestArray != null && i < nestArray.size(); i++) {
            JSONObject one = nestArray.getJSONObject(i);
            filter.nests.add(new Object[] {one.getString("op"), fromJson(one.getJSONObject("filter"))});
        }
        return filter;
    }

    private static Object encode(Object value) {
        value = plain(value);
        if (value instanceof Collection || value instanceof Object[] || value instanceof long[]) {
            JSONArray array = new JSONArray();
            for (Object one : asCollection(value)) {
                array.add(encode(one));
            }
            JSONObject json = new JSONObject();
            json.put("list", array);
            return json;
        }
        JSONObject json = new JSONObject();
        json.put("type", value == null ? "null" : value.getClass().getSimpleName());
        json.put("text", value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value));
        return json;
    }

    private static Object decode(Object encoded) {
        JSONObject json = (JSONObject) encoded;
        if (json.containsKey("list")) {
            List<Object> list = new ArrayList<>();
            for (Object one : json.getJSONArray("list")) {
                list.add(decode(one));
            }
            return list;
        }
        String text = json.getString("text");
        switch (json.getString("type")) {
            case "null":
                return null;
            case "Long":
                return Long.valueOf(text);
            case "Integer":
                return Integer.valueOf(text);
            case "BigDecimal":
                return new BigDecimal(text);
            case "Boolean":
                return Boolean.valueOf(text);
            case "Date":
                return new Date(Long.parseLong(text));
            default:
                return text;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
