// Part of the stand-in for Realm Java (io.realm): the shared object store behind every Realm instance; not the vendor's code.
// Keeps the model instances themselves, one table per class keyed by the @PrimaryKey value. The file holds, per class,
// one column of values per field (a link is stored as the linked object's key), written with Java serialization.
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmStore {

    // One lock for all stores and the table of open stores
    private static final Object lock = new Object();
    private static final Map<String, RealmStore> openStores = new HashMap<String, RealmStore>();
    private static final Map<Class<?>, List<Field>> fieldsByClass = new HashMap<Class<?>, List<Field>>();

    private final RealmConfiguration configuration;
    private Map<Class<?>, LinkedHashMap<String, RealmObject>> tables = new LinkedHashMap<Class<?>, LinkedHashMap<String, RealmObject>>();
    private int instances;

    // What a transaction rolls back to: the objects of each table and the field values of each object
    static final class Snapshot {
        final Map<Class<?>, LinkedHashMap<String, RealmObject>> tables = new LinkedHashMap<Class<?>, LinkedHashMap<String, RealmObject>>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<RealmObject, Object[]>();
    }

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    //region Opening and closing

    static RealmStore open(RealmConfiguration configuration) {
        synchronized (lock) {
            RealmStore store = openStores.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration);
                store.load();
                openStores.put(configuration.getPath(), store);
            }
            store.instances++;
            return store;
        }
    }

    // When the last instance closes, the in-memory objects are dropped; the next open reads the file again
    void close() {
        synchronized (lock) {
            instances--;
            if (instances == 0) {
                openStores.remove(configuration.getPath());
            }
        }
    }

    //endregion

    //region Fields

    static List<Field> fields(Class<?> clazz) {
        synchronized (fieldsByClass) {
            List<Field> fields = fieldsByClass.get(clazz);
            if (fields == null) {
                fields = new ArrayList<Field>();
                for (Class<?> type = clazz; type != RealmObject.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                fieldsByClass.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field");
    }

    private static boolean isLink(Field field) {
        return RealmObject.class.isAssignableFrom(field.getType());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    //endregion

    //region Objects

    private LinkedHashMap<String, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<String, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<String, RealmObject>();
            tables.put(clazz, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (lock) {
            return new ArrayList<E>((java.util.Collection<E>) table(clazz).values());
        }
    }

    void remove(RealmObject object) {
        synchronized (lock) {
            LinkedHashMap<String, RealmObject> table = table(object.getClass());
            Object id = get(primaryKey(object.getClass()), object);
            if (table.get(id) == object) {
                table.remove(id);
            } else {
                table.values().remove(object);
            }
            object.deleted = true;
        }
    }

    void clear(Class<?> clazz) {
        synchronized (lock) {
            LinkedHashMap<String, RealmObject> table = table(clazz);
            for (RealmObject object : table.values()) {
                object.deleted = true;
            }
            table.clear();
        }
    }

    // JSON key = field name; only the keys present are set; an existing object is updated in place
    <E extends RealmObject> E createOrUpdate(Class<E> clazz, JSONObject json) {
        synchronized (lock) {
            Field primaryKey = primaryKey(clazz);
            if (json.isNull(primaryKey.getName())) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + primaryKey.getName() + "'.");
            }
            try {
                String id = json.getString(primaryKey.getName());
                LinkedHashMap<String, RealmObject> table = table(clazz);
                E object = clazz.cast(table.get(id));
                boolean created = object == null;
                if (created) {
                    object = clazz.getDeclaredConstructor().newInstance();
                }
                for (Field field : fields(clazz)) {
                    if (json.has(field.getName())) {
                        set(field, object, fromJson(field, json));
                    }
                }
                if (created) {
                    object.store = this;
                    table.put(id, object);
                }
                return object;
            } catch (JSONException | ReflectiveOperationException e) {
                throw new RuntimeException("Could not map JSON to " + clazz.getSimpleName(), e);
            }
        }
    }

    private Object fromJson(Field field, JSONObject json) throws JSONException {
        String name = field.getName();
        Class<?> type = field.getType();
        if (!type.isPrimitive() && json.isNull(name)) {
            return null;
        }
        if (type == String.class) {
            return json.getString(name);
        } else if (type == boolean.class) {
            return json.getBoolean(name);
        } else if (type == int.class) {
            return json.getInt(name);
        } else if (type == long.class) {
            return json.getLong(name);
        } else if (type == float.class) {
            return (float) json.getDouble(name);
        } else if (type == Date.class) {
            return date(json.get(name));
        }
        // Any type not matched above is taken as a link to a single object, so a double, byte
        // array or RealmList field, which Realm Java can fill from JSON, fails here instead of
        // being set.
        return createOrUpdate(type.asSubclass(RealmObject.class), json.getJSONObject(name));
    }

    // A number of milliseconds, "/Date(ms)/", or an ISO-8601 date with an offset
    private static Date date(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        if (text.startsWith("/Date(") && text.endsWith(")/")) {
            text = text.substring(6, text.length() - 2);
        }
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        return new Date(OffsetDateTime.parse(text).toInstant().toEpochMilli());
    }

    //endregion

    //region Transactions

    Snapshot snapshot() {
        synchronized (lock) {
            Snapshot snapshot = new Snapshot();
            for (Map.Entry<Class<?>, LinkedHashMap<String, RealmObject>> table : tables.entrySet()) {
                List<Field> fields = fields(table.getKey());
                snapshot.tables.put(table.getKey(), new LinkedHashMap<String, RealmObject>(table.getValue()));
                for (RealmObject object : table.getValue().values()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                    }
                    snapshot.values.put(object, values);
                }
            }
            return snapshot;
        }
    }

    void restore(Snapshot snapshot) {
        synchronized (lock) {
            for (LinkedHashMap<String, RealmObject> table : tables.values()) {
                for (RealmObject object : table.values()) {
                    if (!snapshot.values.containsKey(object)) {
                        object.deleted = true;
                    }
                }
            }
            tables = new LinkedHashMap<Class<?>, LinkedHashMap<String, RealmObject>>();
            for (Map.Entry<Class<?>, LinkedHashMap<String, RealmObject>> table : snapshot.tables.entrySet()) {
                tables.put(table.getKey(), new LinkedHashMap<String, RealmObject>(table.getValue()));
            }
            for (Map.Entry<RealmObject, Object[]> entry : snapshot.values.entrySet()) {
                List<Field> fields = fields(entry.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), entry.getKey(), entry.getValue()[i]);
                }
                entry.getKey().deleted = false;
            }
        }
    }

    //endregion

    //region File

    void save() {
        // Each commit rewrites the whole file with Java serialization, through a temporary file
        // that is then renamed over it, whatever the transaction changed; the result is not a
        // Realm Java file.
        synchronized (lock) {
            Map<String, Map<String, List<Object>>> data = new LinkedHashMap<String, Map<String, List<Object>>>();
            for (Map.Entry<Class<?>, LinkedHashMap<String, RealmObject>> table : tables.entrySet()) {
                Map<String, List<Object>> columns = new LinkedHashMap<String, List<Object>>();
                for (Field field : fields(table.getKey())) {
                    List<Object> column = new ArrayList<Object>();
                    for (RealmObject object : table.getValue().values()) {
                        Object value = get(field, object);
                        if (isLink(field)) {
                            RealmObject link = (RealmObject) value;
                            value = link == null || !link.isValid() ? null : get(primaryKey(link.getClass()), link);
                        }
                        column.add(value);
                    }
                    columns.put(field.getName(), column);
                }
                data.put(table.getKey().getName(), columns);
            }
            File file = new File(configuration.getPath());
            File temp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            try {
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
                try {
                    out.writeLong(configuration.getSchemaVersion());
                    out.writeObject(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not write " + file, e);
            }
            if (!temp.renameTo(file)) {
                throw new IllegalStateException("Could not write " + file);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        File file = new File(configuration.getPath());
        if (!file.exists()) {
            return;
        }
        long version;
        Map<String, Map<String, List<Object>>> data;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                version = in.readLong();
                data = (Map<String, Map<String, List<Object>>>) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        // When the file's version is lower than the configured one and no migration is set, the
        // objects load unchanged, whereas Realm Java throws RealmMigrationNeededException; a file
        // with a higher version than the configuration also loads here, while Realm Java refuses
        // it.
        if (version < configuration.getSchemaVersion() && configuration.getMigration() != null) {
            configuration.getMigration().migrate(new DynamicRealm(data), version, configuration.getSchemaVersion());
        }

        // Create every object first, so that links can then point at any of them
        Map<Class<?>, List<RealmObject>> created = new LinkedHashMap<Class<?>, List<RealmObject>>();
        try {
            for (Map.Entry<String, Map<String, List<Object>>> table : data.entrySet()) {
                Class<? extends RealmObject> clazz = Class.forName(table.getKey(), true, RealmStore.class.getClassLoader()).asSubclass(RealmObject.class);
                List<RealmObject> objects = new ArrayList<RealmObject>();
                for (Object id : table.getValue().get(primaryKey(clazz).getName())) {
                    RealmObject object = clazz.getDeclaredConstructor().newInstance();
                    object.store = this;
                    // Stored keys are cast to String, so only classes whose primary key is a
                    // String reload; Realm Java also accepts integer primary keys.
                    table(clazz).put((String) id, object);
                    objects.add(object);
                }
                created.put(clazz, objects);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
        for (Map.Entry<Class<?>, List<RealmObject>> entry : created.entrySet()) {
            Map<String, List<Object>> columns = data.get(entry.getKey().getName());
            for (Field field : fields(entry.getKey())) {
                List<Object> column = columns.get(field.getName());
                if (column == null) {
                    continue;
                }
                for (int i = 0; i < column.size(); i++) {
                    Object value = column.get(i);
                    if (isLink(field) && value != null) {
                        value = table(field.getType()).get(value);
                    }
                    if (value != null || !field.getType().isPrimitive()) {
                        set(field, entry.getValue().get(i), value);
                    }
                }
            }
        }
    }

    //endregion
}
