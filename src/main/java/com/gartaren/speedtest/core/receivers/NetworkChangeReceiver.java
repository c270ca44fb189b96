/*
 * Turns each connectivity broadcast into a short network label and posts it as a plain String
 * event on the default EventBus. Missing or disconnected network info gives "Not connected", Wi-Fi
 * gives "WiFi", mobile data is graded by its subtype, and any other transport gives "?".
 */
package com.gartaren.speedtest.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by HomeActivity for CONNECTIVITY_ACTION. Posts the current network type on EventBus
 * as one of "WiFi", "2G", "3G", "LTE", "4G", "5G", "?" or "Not connected".
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String type;
        if (info == null || !info.isConnected()) {
            type = "Not connected";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "WiFi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = mobileType(info.getSubtype());
        } else {
            type = "?";
        }
        Log.d(TAG, "network: " + type);
        // Every subscriber to String events on the default bus receives this, not only network
        // listeners.
        EventBus.getDefault().post(type);
    }

    private String mobileType(int subtype) {
        // Groups subtypes by generation: EDGE gives 2G and HSPAP gives 3G, while LTE keeps its own
        // label, IWLAN is reported as 4G and NR as 5G.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                // Unknown or newer subtypes give "?", the same label as non-mobile transports.
                return "?";
        }
    }
}
