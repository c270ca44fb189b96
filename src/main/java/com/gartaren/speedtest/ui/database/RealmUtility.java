/*
 * Builds the default Realm configuration: schema version 2, with MyMigration run when an opened
 * store records an older version.
 */
package com.gartaren.speedtest.ui.database;

import io.realm.RealmConfiguration;

public class RealmUtility {
    private static final int SCHEMA_V_NOW = 2;
    private static final int SCHEMA_V_PREV = 1;


    public static int getSchemaVNow() {
        return SCHEMA_V_NOW;
    }

    public static RealmConfiguration getDefaultConfig() {
        return new RealmConfiguration
                .Builder()
                .schemaVersion(SCHEMA_V_NOW)
                .migration(new MyMigration())
                .build();
    }

}
