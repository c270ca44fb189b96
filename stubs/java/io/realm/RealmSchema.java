package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands in for Realm's io.realm.RealmSchema: the stored classes by name.
 */
public class RealmSchema {

    RealmSchema() {
    }

    /** null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        synchronized (Realm.class) {
            Set<String> fields = Realm.schema.get(className);
            return fields == null ? null : new RealmObjectSchema(fields);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (Realm.class) {
            Set<String> fields = new LinkedHashSet<>();
            Realm.schema.put(className, fields);
            return new RealmObjectSchema(fields);
        }
    }
}
