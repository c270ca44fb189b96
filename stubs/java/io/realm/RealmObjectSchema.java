package io.realm;

import java.util.Set;

/**
 * Stands in for Realm's io.realm.RealmObjectSchema: the field names of one stored class.
 */
public class RealmObjectSchema {
    private final Set<String> fields;

    RealmObjectSchema(Set<String> fields) {
        this.fields = fields;
    }

    public boolean hasField(String fieldName) {
        synchronized (Realm.class) {
            return fields.contains(fieldName);
        }
    }

    /**
     * fieldType is ignored and a name that is already present is accepted, unlike Realm, which
     * throws.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        synchronized (Realm.class) {
            fields.add(fieldName);
            return this;
        }
    }
}
