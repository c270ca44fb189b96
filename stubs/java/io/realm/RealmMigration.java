package io.realm;

/**
 * Stands in for Realm's io.realm.RealmMigration: called when a store written at an older schema
 * version is opened with a newer configuration.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
