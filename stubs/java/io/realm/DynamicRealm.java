package io.realm;

/**
 * Stands in for Realm's io.realm.DynamicRealm, as handed to a migration.
 */
public class DynamicRealm {

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
