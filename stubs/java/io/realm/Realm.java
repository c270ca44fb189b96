package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for Realm (io.realm.Realm), whose native library loads only on Android devices. One
 * in-memory store serves the whole process; every instance and thread works on it under one lock.
 * Stored objects are copies of the inserted ones, and queries hand out the stored objects.
 */
public class Realm {
    private static RealmConfiguration defaultConfiguration;
    // The store: rows per model class, the schema (class name -> field names) and the schema
    // version it was written at.
    private static final Map<Class<?>, List<RealmObject>> rows = new HashMap<>();
    static final Map<String, Set<String>> schema = new HashMap<>();
    private static long schemaVersion;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        // Nothing to load: the store lives in memory.
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * An empty store is a fresh one: it takes the configuration's version as it is. A store
     * written at an older version runs the configuration's migration first.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        boolean empty = true;
        for (List<RealmObject> list : rows.values()) {
            empty = empty && list.isEmpty();
        }
        if (empty) {
            schema.clear();
            schemaVersion = defaultConfiguration.schemaVersion;
        } else if (defaultConfiguration.schemaVersion > schemaVersion) {
            if (defaultConfiguration.migration != null) {
                defaultConfiguration.migration.migrate(new DynamicRealm(), schemaVersion, defaultConfiguration.schemaVersion);
            }
            schemaVersion = defaultConfiguration.schemaVersion;
        }
        return new Realm();
    }

    /**
     * A transaction that throws keeps whatever it already changed, unlike Realm, which cancels the
     * write and discards those changes.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            List<E> found = new ArrayList<>();
            if (rows.containsKey(clazz)) {
                for (RealmObject row : rows.get(clazz)) {
                    found.add(clazz.cast(row));
                }
            }
            return new RealmQuery<>(found);
        }
    }

    /**
     * Stores a copy of the object, in place of the stored one with the same id.
     */
    public void insertOrUpdate(RealmObject object) {
        // There is no check for an open write transaction, unlike Realm, which throws
        // IllegalStateException outside one; rows match on a field named id, not on a declared
        // primary key.
        synchronized (Realm.class) {
            Class<?> clazz = object.getClass();
            if (!rows.containsKey(clazz)) {
                rows.put(clazz, new ArrayList<RealmObject>());
            }
            Set<String> fields = new LinkedHashSet<>();
            RealmObject copy;
            try {
                copy = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                for (Field field : clazz.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                        fields.add(field.getName());
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            if (!schema.containsKey(clazz.getSimpleName())) {
                schema.put(clazz.getSimpleName(), fields);
            }
            List<RealmObject> list = rows.get(clazz);
            for (int i = 0; i < list.size(); i++) {
                if (value(list.get(i), "id").equals(value(object, "id"))) {
                    list.set(i, copy);
                    return;
                }
            }
            list.add(copy);
        }
    }

    /**
     * Does nothing, unlike Realm, where a closed instance throws on later use.
     */
    public void close() {
    }

    static synchronized void delete(RealmObject object) {
        if (rows.containsKey(object.getClass())) {
            rows.get(object.getClass()).remove(object);
        }
    }

    static Object value(RealmObject object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown field " + fieldName, e);
        }
    }
}
