/*
 * Holds the six test settings parsed once from a JSON object; Speedtest reads them in each phase
 * of a run. Every key is required and must be numeric, since getInt throws JSONException for a
 * missing or non-numeric value, so no half-filled config is built. Values are kept as given
 * without range checks, so streams 0 or count_ping 0 are accepted.
 */
package com.gartaren.speedtest.core.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test settings read from assets/SpeedtestConfig.json: count_ping (pings in the ping/jitter
 * phase), time_dl_max and time_ul_max (phase lengths in seconds), dl_ckSize (MiB asked for by each
 * download request), ul_ckSize (MiB sent by each upload request) and streams (parallel connections
 * of the download and upload phases).
 */
public class SpeedtestConfig {
    private int countPing;
    private int timeDlMax;
    private int timeUlMax;
    private int dlCkSize;
    private int ulCkSize;
    private int streams;

    public SpeedtestConfig(JSONObject json) throws JSONException {
        countPing = json.getInt("count_ping");
        timeDlMax = json.getInt("time_dl_max");
        timeUlMax = json.getInt("time_ul_max");
        dlCkSize = json.getInt("dl_ckSize");
        ulCkSize = json.getInt("ul_ckSize");
        streams = json.getInt("streams");
    }

    public int getCountPing() {
        return countPing;
    }

    public int getTimeDlMax() {
        return timeDlMax;
    }

    public int getTimeUlMax() {
        return timeUlMax;
    }

    public int getDlCkSize() {
        return dlCkSize;
    }

    public int getUlCkSize() {
        return ulCkSize;
    }

    public int getStreams() {
        return streams;
    }
}
