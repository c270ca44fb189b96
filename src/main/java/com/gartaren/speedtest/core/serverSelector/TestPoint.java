/*
 * Carries one test server's descriptive fields and the four paths the engine appends to server.
 * Only ping can be written from outside; selectServer writes it from its worker threads and reads
 * it after joining them. Being Serializable, a point can be put into an Intent or Bundle extra.
 */
package com.gartaren.speedtest.core.serverSelector;

import java.io.Serializable;

/**
 * One test server as the API's v3/servers list gives it (Gson fills the fields by name). The
 * engine builds its URLs as server + dlURL, ulURL, pingURL or getIpURL; server ends with "/".
 */
public class TestPoint implements Serializable {
    private int id;
    private String name;
    private String city;
    private String distance;
    private String server;
    private String dlURL;
    private String ulURL;
    private String pingURL;
    private String getIpURL;
    /**
     * Set by Speedtest.selectServer, in milliseconds; -1 until measured or when unreachable.
     */
    public double ping = -1;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getDistance() {
        return distance;
    }

    public String getServer() {
        return server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }

    /**
     * Returns the same value as the public ping field.
     */
    public double getPing() {
        return ping;
    }
}
