/*
 * EventBus event carrying one timing; type says which of the two long fields holds the value, and
 * the other keeps its default of 0.
 */
package com.gartaren.speedtest.model;

/**
 * EventBus event. Type 1 carries a request's load time, type 2 the time to the first answered
 * ping, both in milliseconds.
 */
public class TimeLoad {

    private int type;
    private long timeLoad;
    private long timePingOk;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimeLoad() {
        return timeLoad;
    }

    public void setTimeLoad(long timeLoad) {
        this.timeLoad = timeLoad;
    }

    public long getTimePingOk() {
        return timePingOk;
    }

    public void setTimePingOk(long timePingOk) {
        this.timePingOk = timePingOk;
    }
}
