/*
 * Realm model for one speed-test run: measured speeds, ping and jitter, network and Wi-Fi details,
 * position, and a share link filled in later. Static helpers list rows highest id first, count
 * them, delete one row inside a transaction the caller already holds, wipe all rows in their own
 * transaction, and set the share link on a row by id. Because delete opens no transaction while
 * deleteAll does, the first must run inside executeTransaction and the second outside one.
 */
package com.gartaren.speedtest.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

/**
 * One stored speed-test result. It goes to the detail screen as a Serializable intent extra.
 */
public class Result extends RealmObject implements Serializable {

    /**
     * id carries no primary-key annotation, so the lookups by id below act on the first match if
     * ids ever repeat.
     */
    private int id;
    private Date datetime;
    private String isp;
    private String ip;
    private double download;
    private double upload;
    private double ping;
    private double jitter;
    private String address;
    private String network;
    private double lat;
    private double lon;
    private String ipLocal;
    private String ssid;
    private int isDeleted;
    private int level;
    private int dbm;
    private String bssid;
    /**
     * Null on a new row until update or the creator sets it.
     */
    private String linkShare;

    /**
     * Newest first; the list may be changed by its holder.
     */
    public static List<Result> all(Realm realm) {
        // The ArrayList copy lets the holder reorder or remove entries without affecting stored
        // rows.
        return new ArrayList<>(realm.where(Result.class).sort("id", Sort.DESCENDING).findAll());
    }

    public static int count(Realm realm) {
        // Loads the whole result set just to take its size; an empty store gives 0.
        return realm.where(Result.class).findAll().size();
    }

    /**
     * Runs inside the caller's write transaction (the cap on stored rows), so it opens none.
     */
    public static void delete(Realm realm, int id) {
        // deleteFromRealm needs an open write transaction, so calling this outside the caller's
        // transaction throws.
        Result result = realm.where(Result.class).equalTo("id", id).findFirst();
        if (result != null) {
            result.deleteFromRealm();
        }
    }

    public static void deleteAll(Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes every stored result; with no rows the loop body never runs.
                for (Result result : realm.where(Result.class).findAll()) {
                    result.deleteFromRealm();
                }
            }
        });
    }

    /**
     * The given realm may already be closed (MainActivity passes its transaction's realm to the
     * upload's response), so the row is updated through a new instance.
     */
    public static void update(Realm realm, final String linkShare, final int id) {
        // The realm parameter is not used: the row is looked up and changed through this fresh
        // default instance, which the finally block closes even when the transaction throws.
        Realm current = Realm.getDefaultInstance();
        try {
            current.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A row deleted before the link arrives is skipped, so a late link never
                    // recreates it.
                    Result result = realm.where(Result.class).equalTo("id", id).findFirst();
                    if (result != null) {
                        result.setLinkShare(linkShare);
                    }
                }
            });
        } finally {
            current.close();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public double getDownload() {
        return download;
    }

    public void setDownload(double download) {
        this.download = download;
    }

    public double getUpload() {
        return upload;
    }

    public void setUpload(double upload) {
        this.upload = upload;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }

    public double getJitter() {
        return jitter;
    }

    public void setJitter(double jitter) {
        this.jitter = jitter;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getIpLocal() {
        return ipLocal;
    }

    public void setIpLocal(String ipLocal) {
        this.ipLocal = ipLocal;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDbm() {
        return dbm;
    }

    public void setDbm(int dbm) {
        this.dbm = dbm;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getLinkShare() {
        return linkShare;
    }

    public void setLinkShare(String linkShare) {
        this.linkShare = linkShare;
    }
}
