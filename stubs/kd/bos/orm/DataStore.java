// Stand-in for the host platform's database: one in-memory store for the JVM, entity name -> id ->
// row, with no schema. It holds deep copies; a reference to a stored row is kept as its id and
// filled again from the store when it is read. On first use it loads every preset/*.json row on
// the class path. This class is the stand-in's own; the host's data services read and write it.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public final class DataStore {

    private static final long FIRST_ID = 1_000_000L;

    private static final Map<String, Map<Long, DynamicObject>> ROWS = new LinkedHashMap<>();

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    private static long nextId = FIRST_ID;

    private static boolean loaded;

    private DataStore() {
    }

    /** Drops every stored row and loads the preset rows again. */
    public static synchronized void reset() {
        ROWS.clear();
        TYPES.clear();
        nextId = FIRST_ID;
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

    /** Gives the row and its entry rows their ids and seq, then stores a copy. */
    public static synchronized void save(DynamicObject row) {
        ensureLoaded();
        String entity = row.getDataEntityType().getName();
        if (entity == null || row.getDataEntityType() instanceof EntryType) {
            throw new IllegalArgumentException("only head rows of a named entity are saved: " + row);
        }
        assignIds(row);
        table(entity).put(idOf(row), storedCopy(row));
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
        return table(entity).remove(toLong(id)) != null;
    }

    /** The stored rows of an entity, not copies: the data services read them and copy what they hand out. */
    public static synchronized List<DynamicObject> storedRows(String entity) {
        ensureLoaded();
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject stored(String entity, Object id) {
        ensureLoaded();
        DynamicObject row = table(entity).get(toLong(id));
        return row != null ? row : extensionRow(entity, toLong(id));
    }

    /**
     * An entity that extends another (a bos_entityobject row: number, baseentity) shares its head
     * rows: where the base entity has a row, the extension has one of that id, empty until saved.
     */
    private static DynamicObject extensionRow(String entity, long id) {
        for (DynamicObject meta : table("bos_entityobject").values()) {
            if (entity.equalsIgnoreCase(meta.getString("number"))) {
                String base = meta.getString("baseentity");
                if (table(base).containsKey(id)) {
                    DynamicObject row = new DynamicObject(type(entity));
                    row.getValues().put("id", id);
                    return row;
                }
            }
        }
        return null;
    }

    /** A copy of a stored row that its reader may change freely. */
    public static synchronized DynamicObject copyOf(DynamicObject stored) {
        return loadedCopy(stored, null);
    }

    /** Fills a reference row with the values of the row it points at. */
    public static synchronized void resolve(DynamicObject reference) {
        reference.setReference(false);
        String entity = reference.getDataEntityType().getName();
        if (entity == null) {
            return;
        }
        DynamicObject stored = table(entity).get(idOf(reference));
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
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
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
                    && table(entity).containsKey(idOf(target));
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
                table(entity).put(idOf(row), storedCopy(row));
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
