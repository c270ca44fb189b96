/*
 * Brings a stored Realm schema up to the shape the app expects, as Realm's migration hook for the
 * configured schema version. It adds the bssid, level and dbm fields to the Result class when that
 * class exists and lacks them. It also creates the LogInfo and Notify classes when they are
 * missing. Every step first checks whether the field or class is already there, so a schema that
 * already has them is left unchanged. Both branches of the version check run the same steps, so
 * the outcome does not depend on oldVersion.
 */
package com.gartaren.speedtest.ui.database;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MyMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // All changes go through this dynamic schema, which works on class names given as strings
        // rather than on model classes.
        RealmSchema schema = realm.getSchema();
        if (oldVersion == 1) {
            try {
                // A store without a Result class gets no Result fields; the LogInfo and Notify
                // steps below still run.
                if (schema.get("Result") != null) {
                    // The hasField guard means addField is only reached for a field the stored
                    // class lacks, so repeated runs add nothing twice.
                    if ( schema.get("Result").hasField("bssid") != true) {
                        schema.get("Result").addField("bssid", String.class);
                    }

                    if ( schema.get("Result").hasField("level") != true) {
                        schema.get("Result").addField("level", int.class);
                    }
                    if ( schema.get("Result").hasField("dbm") != true) {
                        schema.get("Result").addField("dbm", int.class);
                    }
                }
                // Created with plain fields only; no primary key or index is set on id.
                if (schema.get("LogInfo") == null){
                    schema.create("LogInfo")
                            .addField("id", int.class)
                            .addField("errorTime", Date.class)
                            .addField("clientCode", String.class)
                            .addField("networkType", String.class)
                            .addField("externalAddress", String.class)
                            .addField("address", String.class)
                            .addField("latitude", double.class)
                            .addField("longitude", double.class);
                }
                if (schema.get("Notify") == null) {
                    schema.create("Notify")
                            .addField("id", int.class)
                            .addField("title", String.class)
                            .addField("content", String.class)
                            .addField("datetime", Date.class)
                            .addField("isRead", boolean.class);
                }
            } catch (Exception e) {
                // Any failure is logged and not rethrown, so migrate returns normally even when a
                // step above did not finish.
                Log.e("MyMigration", e.getMessage());
            }
        } else {
            try {
                if (schema.get("Result") != null) {
                    if ( schema.get("Result").hasField("bssid") != true) {
                        schema.get("Result").addField("bssid", String.class);
                    }
                    if ( schema.get("Result").hasField("level") != true) {
                        schema.get("Result").addField("level", int.class);
                    }
                    if ( schema.get("Result").hasField("dbm") != true) {
                        schema.get("Result").addField("dbm", int.class);
                    }
                }
                if (schema.get("LogInfo") == null){
                    schema.create("LogInfo")
                            .addField("id", int.class)
                            .addField("errorTime", Date.class)
                            .addField("clientCode", String.class)
                            .addField("networkType", String.class)
                            .addField("externalAddress", String.class)
                            .addField("address", String.class)
                            .addField("latitude", double.class)
                            .addField("longitude", double.class);
                }
                if (schema.get("Notify") == null) {
                    schema.create("Notify")
                            .addField("id", int.class)
                            .addField("title", String.class)
                            .addField("content", String.class)
                            .addField("datetime", Date.class)
                            .addField("isRead", boolean.class);
                }
            } catch (Exception e) {
                Log.e("MyMigration", e.getMessage());
            }
        }
    }

}
