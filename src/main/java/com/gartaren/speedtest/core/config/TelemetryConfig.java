/*
 * Holds the four telemetry strings parsed from a JSON object; Speedtest reads them after the
 * IP-info step. Every key is required, and getString throws JSONException when one is missing.
 * Speedtest joins server, or the test point's server, with path for the POST, and with shareURL
 * plus the id for the share link.
 */
package com.gartaren.speedtest.core.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Telemetry settings read from assets/TelemetryConfig.json: telemetryLevel ("disabled" turns it
 * off), server (empty means the selected test point's own server), path (the telemetry endpoint
 * under the server) and shareURL (the share path under the server; the test id goes after it).
 */
public class TelemetryConfig {
    private String telemetryLevel;
    private String server;
    private String path;
    private String shareURL;

    public TelemetryConfig(JSONObject json) throws JSONException {
        telemetryLevel = json.getString("telemetryLevel");
        server = json.getString("server");
        path = json.getString("path");
        shareURL = json.getString("shareURL");
    }

    public String getTelemetryLevel() {
        return telemetryLevel;
    }

    public String getServer() {
        return server;
    }

    public String getPath() {
        return path;
    }

    public String getShareURL() {
        return shareURL;
    }
}
