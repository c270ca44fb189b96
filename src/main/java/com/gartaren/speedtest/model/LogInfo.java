/*
 * Realm-stored record of one slow-connection event: when it happened, the client code, network
 * type, external address, place name and coordinates. The static helpers query all stored records
 * of this type. delete expects an open write transaction while deleteAll opens its own, so the two
 * cannot be swapped.
 */
package com.gartaren.speedtest.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * One stored slow-connection log, uploaded and then deleted by HomeActivity.
 */
public class LogInfo extends RealmObject {

    /**
     * Matched by name in delete's query, so renaming the field breaks that lookup; it has only a
     * setter, and callers choose the value.
     */
    private int id;
    private Date errorTime;
    private String clientCode;
    private String networkType;
    private String externalAddress;
    private String address;
    private double latitude;
    private double longitude;

    public static List<LogInfo> all(Realm realm) {
        // The list holds the managed results, which stay usable only on this thread and while the
        // realm that produced them is open.
        return new ArrayList<>(realm.where(LogInfo.class).findAll());
    }

    public static int count(Realm realm) {
        return realm.where(LogInfo.class).findAll().size();
    }

    /**
     * Runs inside the caller's write transaction (the cap on stored rows), so it opens none.
     */
    public static void delete(Realm realm, int id) {
        // A missing id is a no-op.
        LogInfo info = realm.where(LogInfo.class).equalTo("id", id).findFirst();
        if (info != null) {
            info.deleteFromRealm();
        }
    }

    public static void deleteAll(Realm realm) {
        // executeTransaction commits at the end or cancels on an exception, and it must not be
        // called while realm is already inside a transaction.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (LogInfo info : realm.where(LogInfo.class).findAll()) {
                    info.deleteFromRealm();
                }
            }
        });
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(Date errorTime) {
        this.errorTime = errorTime;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
