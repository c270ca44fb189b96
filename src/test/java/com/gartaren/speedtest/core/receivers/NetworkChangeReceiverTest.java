/*
 * Drives NetworkChangeReceiver through a table of simulated connections and checks the label it
 * posts on the default EventBus for each one. For every (type, subtype) pair,
 * AppTestSupport.network sets the connection state and a fresh receiver handles a connectivity
 * broadcast. The Types subscriber collects each posted String in order, so the collected list must
 * match the table row for row.
 */
package com.gartaren.speedtest.core.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class NetworkChangeReceiverTest extends AppTest {

    /**
     * Subscriber registered on the default bus; its list holds every String event in the order it
     * arrived.
     */
    public static class Types {
        public final List<String> posted = new ArrayList<>();

        @Subscribe
        public void onEvent(String type) {
            posted.add(type);
        }
    }

    @Test
    public void postsTheActiveNetworkType() {
        int mobile = ConnectivityManager.TYPE_MOBILE;
        // Each pair is a connectivity type and a mobile subtype. The subtype is 0 where the type
        // is not mobile, and type -1 means there is no active network.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0}, {mobile, TelephonyManager.NETWORK_TYPE_EDGE},
                {mobile, TelephonyManager.NETWORK_TYPE_HSPA}, {mobile, TelephonyManager.NETWORK_TYPE_IWLAN},
                {mobile, TelephonyManager.NETWORK_TYPE_NR}, {mobile, TelephonyManager.NETWORK_TYPE_LTE},
                {mobile, TelephonyManager.NETWORK_TYPE_UNKNOWN}, {ConnectivityManager.TYPE_ETHERNET, 0}, {-1, 0}};
        Types types = new Types();
        EventBus.getDefault().register(types);
        try {
            for (int[] network : networks) {
                AppTestSupport.network(network[0], network[1]);
                new NetworkChangeReceiver().onReceive(AppTestSupport.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } finally {
            // Unregistering in finally keeps a failed receiver call from leaving this subscriber
            // on the shared default bus.
            EventBus.getDefault().unregister(types);
        }
        // Ethernet and the unknown mobile subtype both map to "?", so nine table rows yield two
        // identical labels.
        assertEquals(Arrays.asList("WiFi", "2G", "3G", "4G", "5G", "LTE", "?", "?", "Not connected"), types.posted);
    }
}
