// Stand-in for the host platform's database: one in-memory store for the JVM, entity name -> id ->
// row, with no schema. It holds deep copies; a reference to a stored row is kept as its id and
// filled again from the store when it is read. On first use it loads every preset/*.json row on
// the class path. One table may stand under several names, as the bos_entityobject rows say: another
// name of an entity's head rows, or an entity whose rows are the rows of another's entry. This class
// is the stand-in's own; the host's data services read and write it.
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class DataStore {

    private static final long FIRST_ID = 1_000_000L;

    private static final Map<String, Map<Long, DynamicObject>> ROWS = new LinkedHashMap<>();

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    private static long nextId = FIRST_ID;

    private static boolean loaded;

    private static final String META = "bos_entityobject";

    private static Map<String, DynamicObject> metas;

    private DataStore() {
    }

    /** Drops every stored row and loads the preset rows again. */
    public static synchronized void reset() {
        ROWS.clear();
        TYPES.clear();
        nextId = FIRST_ID;
        metas = null;
        loaded = true;
        loadPresets();
    }

    private static void ensureLoaded() {
        if (!loaded) {
            reset();
        }
    }

    /** The head-row type of an entity, one for the JVM. */
    public static synchronized MainEntityType type(String entity) {
        String key = entity.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = new MainEntityType(entity);
            TYPES.put(key, type);
        }
        return type;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static void seeId(long id) {
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    /**
     * Gives the row and its entry rows their ids and seq, then stores a copy: under the entity that
     * its entitykey names (a component), in the table of the entity that its name stands for.
     * Saved under another name of a table, its values go onto the stored row; a row of an entity
     * whose rows are another's entry rows is stored as an entry row of the head its parent field
     * names.
     */
    public static synchronized void save(DynamicObject row) {
        ensureLoaded();
        String entity = row.getDataEntityType().getName();
        if (entity == null || row.getDataEntityType() instanceof EntryType) {
            throw new IllegalArgumentException("only head rows of a named entity are saved: " + row);
        }
        Object compKey = row.getValues().get("entitykey");
        if (compKey instanceof String && !((String) compKey).trim().isEmpty()) {
            entity = (String) compKey;
        }
        DynamicObject meta = meta(entity);
        if (isEntryView(meta)) {
            saveEntryRow(meta, row);
            return;
        }
        String idField = meta == null ? "" : meta.getString("idfield");
        if (!idField.isEmpty() && idOf(row) == 0L) {
            row.set("id", row.get(idField));
        }
        assignIds(row);
        if (!idField.isEmpty() && row.get(idField) == null) {
            row.set(idField, row.getPkValue());
        }
        String base = baseOf(entity);
        DynamicObject source = row;
        DynamicObject old = rawTable(base).get(idOf(row));
        if (old != null && !base.equalsIgnoreCase(entity)) {
            source = new DynamicObject(type(base));
            source.getValues().putAll(old.getValues());
            source.getValues().putAll(row.getValues());
        }
        put(base, storedCopy(source, type(base)));
    }

    private static void put(String entity, DynamicObject row) {
        rawTable(entity).put(idOf(row), row);
        if (META.equalsIgnoreCase(entity)) {
            metas = null;
        }
    }

    /** Stores the row as an entry row of its head, which is made when no stored head has that id. */
    private static void saveEntryRow(DynamicObject meta, DynamicObject row) {
        String base = baseOf(meta.getString("baseentity"));
        String entry = meta.getString("entry").toLowerCase(Locale.ROOT);
        String parentField = meta.getString("parentfield").toLowerCase(Locale.ROOT);
        assignIds(row);
        DynamicObject head = rawTable(base).get(toLong(row.getValues().get(parentField)));
        DynamicObject holder = entryHolder(base, entry, idOf(row));
        if (head == null) {
            head = holder;
        }
        if (head == null) {
            head = new DynamicObject(type(base));
            long headId = toLong(row.getValues().get(parentField));
            head.getValues().put("id", headId == 0L ? newId() : headId);
            seeId(idOf(head));
            put(base, head);
        }
        if (holder != null && holder != head) {
            rows(holder, entry).removeIf(child -> idOf(child) == idOf(row));
        }
        row.set(parentField, head.getPkValue());
        DynamicObjectCollection rows = rows(head, entry);
        DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
        child.setParent(head);
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            if (!value.getKey().equals(parentField)) {
                child.getValues().put(value.getKey(), storedValue(value.getValue(), child));
                rows.getDynamicObjectType().registerProperty(value.getKey(), value.getValue());
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (idOf(rows.get(i)) == idOf(row)) {
                child.getValues().putIfAbsent("seq", rows.get(i).getValues().get("seq"));
                rows.set(i, child);
                return;
            }
        }
        child.getValues().putIfAbsent("seq", (long) rows.size() + 1);
        rows.add(child);
    }

    private static DynamicObjectCollection rows(DynamicObject head, String entry) {
        Object rows = head.getValues().get(entry);
        if (!(rows instanceof DynamicObjectCollection)) {
            rows = new DynamicObjectCollection(head.getDataEntityType().getEntryType(entry), head);
            head.getValues().put(entry, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    /** The stored head whose entry holds a row of that id, or null. */
    private static DynamicObject entryHolder(String base, String entry, long id) {
        for (DynamicObject head : rawTable(base).values()) {
            Object rows = head.getValues().get(entry);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) rows) {
                    if (idOf(child) == id) {
                        return head;
                    }
                }
            }
        }
        return null;
    }

    private static void assignIds(DynamicObject row) {
        if (idOf(row) == 0L) {
            row.set("id", newId());
        } else {
            seeId(idOf(row));
        }
        for (Map.Entry<String, Object> entry : new ArrayList<>(row.getValues().entrySet())) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject child : (DynamicObjectCollection) entry.getValue()) {
                    if (child.getValues().containsKey("fbasedataid")) {
                        seq++;
                        continue;
                    }
                    if (child.getLong("seq") == 0L) {
                        child.set("seq", seq);
                    }
                    seq++;
                    assignIds(child);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        ensureLoaded();
        DynamicObject meta = meta(entity);
        if (isEntryView(meta)) {
            String base = baseOf(meta.getString("baseentity"));
            String entry = meta.getString("entry").toLowerCase(Locale.ROOT);
            DynamicObject holder = entryHolder(base, entry, toLong(id));
            return holder != null && rows(holder, entry).removeIf(child -> idOf(child) == toLong(id));
        }
        boolean removed = table(entity).remove(toLong(id)) != null;
        if (META.equalsIgnoreCase(baseOf(entity))) {
            metas = null;
        }
        return removed;
    }

    /**
     * The stored rows of an entity, not copies: the data services read them and copy what they hand
     * out. Read under another name of a table, they are rows of that name holding the same values.
     */
    public static synchronized List<DynamicObject> storedRows(String entity) {
        ensureLoaded();
        DynamicObject meta = meta(entity);
        if (isEntryView(meta)) {
            return entryRows(entity, meta, null);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            rows.add(named(row, entity));
        }
        return rows;
    }

    public static synchronized DynamicObject stored(String entity, Object id) {
        ensureLoaded();
        DynamicObject meta = meta(entity);
        if (isEntryView(meta)) {
            List<DynamicObject> rows = entryRows(entity, meta, toLong(id));
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObject row = table(entity).get(toLong(id));
        return row == null ? null : named(row, entity);
    }

    /**
     * The entity that an entity's head rows are stored under: itself, or the base entity of its
     * bos_entityobject row (number, baseentity), which shares its rows.
     */
    public static synchronized String baseOf(String entity) {
        ensureLoaded();
        String name = entity;
        DynamicObject meta = meta(name);
        for (int i = 0; i < 8 && meta != null && !meta.getString("baseentity").isEmpty() && !isEntryView(meta); i++) {
            name = meta.getString("baseentity");
            meta = meta(name);
        }
        return name;
    }

    /**
     * The bos_entityobject row of an entity: number, baseentity; with entry and parentfield, its rows
     * are the rows of that entry of the base, and the parent field holds their head's id; idfield
     * names a field that holds the row's own id.
     */
    private static DynamicObject meta(String entity) {
        if (metas == null) {
            Map<String, DynamicObject> byNumber = new HashMap<>();
            for (DynamicObject row : rawTable(META).values()) {
                byNumber.put(row.getString("number").toLowerCase(Locale.ROOT), row);
            }
            metas = byNumber;
        }
        return metas.get(entity.toLowerCase(Locale.ROOT));
    }

    private static boolean isEntryView(DynamicObject meta) {
        return meta != null && !meta.getString("entry").isEmpty();
    }

    /** The entry rows of the base's heads as rows of the entity (all, or the one of that id). */
    private static List<DynamicObject> entryRows(String entity, DynamicObject meta, Long id) {
        String entry = meta.getString("entry").toLowerCase(Locale.ROOT);
        String parentField = meta.getString("parentfield").toLowerCase(Locale.ROOT);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject head : table(meta.getString("baseentity")).values()) {
            Object rows = head.getValues().get(entry);
            if (!(rows instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject child : (DynamicObjectCollection) rows) {
                if (id == null || idOf(child) == id) {
                    DynamicObject row = new DynamicObject(type(entity));
                    row.getValues().putAll(child.getValues());
                    row.getValues().put(parentField, head.getValues().get("id"));
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The stored row as a row of the entity it is read under. */
    private static DynamicObject named(DynamicObject row, String entity) {
        if (entity.equalsIgnoreCase(row.getDataEntityType().getName())) {
            return row;
        }
        DynamicObject named = new DynamicObject(type(entity));
        named.getValues().putAll(row.getValues());
        return named;
    }

    /** A copy of a stored row that its reader may change freely. */
    public static synchronized DynamicObject copyOf(DynamicObject stored) {
        return loadedCopy(stored, null);
    }

    /**
     * The stored row that a bare id (a number or numeric text set where a row is expected) points
     * at, as a reference, or null: of the entity that the field's type names, else of the one table
     * that holds a row of that id, else of the one among those named after the field.
     */
    public static synchronized DynamicObject walk(DynamicObjectType owner, String field, Object id) {
        ensureLoaded();
        if (!(id instanceof Number) && !(id instanceof String && ((String) id).trim().matches("-?\\d+"))) {
            return null;
        }
        long value = toLong(id);
        IDataEntityProperty property = owner.getProperty(field);
        String entity = property instanceof BasedataProp && ((BasedataProp) property).getComplexType() != null
                ? ((BasedataProp) property).getComplexType().getName() : null;
        if (entity == null || stored(entity, value) == null) {
            List<String> holders = new ArrayList<>();
            for (Map.Entry<String, Map<Long, DynamicObject>> table : ROWS.entrySet()) {
                if (table.getValue().containsKey(value)) {
                    holders.add(table.getKey());
                }
            }
            String name = field.toLowerCase(Locale.ROOT);
            holders.removeIf(holder -> holders.size() > 1 && !holder.equals(name) && !holder.endsWith("_" + name));
            entity = holders.size() == 1 ? holders.get(0) : null;
        }
        return entity == null ? null : referenceTo(type(entity), value);
    }

    /** Fills a reference row with the values of the row it points at. */
    public static synchronized void resolve(DynamicObject reference) {
        reference.setReference(false);
        String entity = reference.getDataEntityType().getName();
        if (entity == null) {
            return;
        }
        DynamicObject stored = stored(entity, idOf(reference));
        if (stored == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            if (!reference.getValues().containsKey(entry.getKey())) {
                reference.set(entry.getKey(), loadedValue(entry.getValue(), reference));
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return rawTable(baseOf(entity));
    }

    private static Map<Long, DynamicObject> rawTable(String entity) {
        return ROWS.computeIfAbsent(entity.toLowerCase(Locale.ROOT), key -> new LinkedHashMap<>());
    }

    private static long idOf(DynamicObject row) {
        return toLong(row.getValues().get("id"));
    }

    private static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            return idOf((DynamicObject) id);
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(id.toString().trim()).longValue();
    }

    private static DynamicObject storedCopy(DynamicObject row) {
        return storedCopy(row, row.getDataEntityType());
    }

    private static DynamicObject storedCopy(DynamicObject row, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            copy.getValues().put(entry.getKey(), storedValue(entry.getValue(), copy));
        }
        return copy;
    }

    private static Object storedValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject child : rows) {
                DynamicObject childCopy = storedCopy(child);
                childCopy.setParent(owner);
                copy.add(childCopy);
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject target = (DynamicObject) value;
            String entity = target.getDataEntityType().getName();
            boolean isStored = entity != null && !(target.getDataEntityType() instanceof EntryType)
                    && stored(entity, idOf(target)) != null;
            if (isStored || target.isReference()) {
                return referenceTo(target.getDataEntityType(), idOf(target));
            }
            return storedCopy(target);
        }
        return copyScalar(value);
    }

    private static DynamicObject loadedCopy(DynamicObject stored, Object parent) {
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        copy.setParent(parent);
        copy.setReference(stored.isReference());
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            copy.getValues().put(entry.getKey(), loadedValue(entry.getValue(), copy));
        }
        return copy;
    }

    private static Object loadedValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject child : rows) {
                copy.add(loadedCopy(child, owner));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            return loadedCopy((DynamicObject) value, null);
        }
        return copyScalar(value);
    }

    private static DynamicObject referenceTo(DynamicObjectType type, long id) {
        DynamicObject reference = new DynamicObject(type);
        reference.getValues().put("id", id);
        reference.setReference(true);
        return reference;
    }

    private static Object copyScalar(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return new LocaleString(value.toString());
        }
        return value;
    }

    private static void loadPresets() {
        TreeMap<String, String> files = new TreeMap<>();
        try {
            Enumeration<URL> roots = DataStore.class.getClassLoader().getResources("preset");
            while (roots.hasMoreElements()) {
                collectPresets(roots.nextElement(), files);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the preset rows", e);
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            String entity = file.getKey();
            JSONArray rows = JSON.parseArray(file.getValue());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(type(entity));
                fill(row, rows.getJSONObject(i));
                assignIds(row);
                put(entity, storedCopy(row));
            }
        }
    }

    private static void collectPresets(URL root, Map<String, String> files) throws IOException, URISyntaxException {
        if ("file".equals(root.getProtocol())) {
            File[] jsonFiles = new File(root.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
            for (File file : jsonFiles == null ? new File[0] : jsonFiles) {
                files.put(file.getName().replace(".json", ""),
                        new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("preset/") && name.endsWith(".json") && name.indexOf('/', 7) < 0) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        files.put(name.substring(7, name.length() - 5), readAll(in));
                    }
                }
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** JSON to row: arrays of objects become entry rows, other values are kept as they are. */
    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.getKey());
                for (Object one : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) one);
                }
            } else if (value instanceof JSONObject) {
                DynamicObject target = new DynamicObject(null);
                fill(target, (JSONObject) value);
                row.set(entry.getKey(), target);
            } else if (value instanceof Integer) {
                row.set(entry.getKey(), ((Integer) value).longValue());
            } else {
                row.set(entry.getKey(), value);
            }
        }
    }
}
