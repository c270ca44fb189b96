/*
 * Holds the values the screens share in one lazily created instance reached through i(): the url
 * and code, IP and ISP, network type, last location and an elapsed time. Nothing here is
 * persisted, so the values last only as long as the process. Utils reads network to choose between
 * Wi-Fi and cell signal readings.
 */
package com.gartaren.speedtest.core.base;

import android.location.Location;

/**
 * App-wide values shared by the screens. network starts as "?" so the network switches show the
 * loading image until the receiver posts the real type.
 */
public class AppData {

    private static AppData instance;

    private String url;
    private String code;
    private String ip;
    private String isp;
    private String network = "?";
    private Location location;
    private long elapsedTime;

    /**
     * Synchronized so that threads calling it for the first time get the same instance; the
     * getters and setters themselves are not synchronized.
     */
    public static synchronized AppData i() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
