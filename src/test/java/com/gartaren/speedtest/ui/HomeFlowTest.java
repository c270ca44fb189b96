/*
 * Follows longer home-tab flows: token renewal, device registration, network changes, slow-load
 * logging, an empty or failing server list, and leaving through the back button. Helpers simulate
 * and broadcast a connectivity change, post a TimeLoad on the default EventBus, and search the
 * window's views for a snackbar text. Each helper idles the main looper so that posted UI work has
 * run before the test checks results. Most tests launch the home tab and wait for it to finish
 * loading first.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.core.base.Constants;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.model.LogInfo;
import com.gartaren.speedtest.model.TimeLoad;
import com.gartaren.speedtest.ui.activity.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import vn.brirebex.ispeed.R;

public class HomeFlowTest extends AppTest {

    /** Counts the load times RequestApi posts, as the home tab receives them. */
    public static class Loads {
        /**
         * The handler is subscribed on the main thread, so count only changes when the main looper
         * runs; tests read it while polling.
         */
        public int count;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(TimeLoad load) {
            count++;
        }
    }

    /**
     * Sets the simulated location before launch so the tab has one to use, and returns only once
     * the home tab has loaded.
     */
    private HomeActivity launchHome() throws Exception {
        AppTestSupport.location();
        HomeActivity home = track(AppTestSupport.launch(true)).get();
        HomeActivityTest.waitForHome(home);
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean snackbar(Activity activity, String text) {
        idle();
        return hasSnackbar(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for a Material snackbar text view showing exactly this
     * text; the first match ends the search.
     */
    private static boolean hasSnackbar(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text
                && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void network(int type, int subtype) {
        AppTestSupport.network(type, subtype);
        // Broadcasting lets the app's registered receivers react as they would to a real change,
        // and idling runs whatever they post.
        AppTestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static void slowLoad(long ms) {
        TimeLoad load = new TimeLoad();
        // Builds a type 1 load with the given duration in milliseconds and posts it; idling lets
        // the home tab handle it before the caller checks.
        load.setType(1);
        load.setTimeLoad(ms);
        EventBus.getDefault().post(load);
        idle();
    }

    @Test
    public void refusedTokenIsRefreshedAndHomeGoesOn() throws Exception {
        // A token saved before launch must be refused and replaced by one the API actually issued.
        SharedPref.save(AppTestSupport.app(), SharedPref.TOKEN, "stale-token");
        HomeActivity home = launchHome();
        String token = SharedPref.getString(home, SharedPref.TOKEN);
        assertNotEquals("stale-token", token);
        assertTrue(api.issuedTokens().contains(token));

        // an expired token is reported inactive and replaced when home reloads
        api.expireTokens();
        // With the tokens expired, the reload this WiFi change triggers must store a different
        // issued token.
        network(ConnectivityManager.TYPE_WIFI, 0);
        HomeActivityTest.waitForHome(home);
        String renewed = SharedPref.getString(home, SharedPref.TOKEN);
        assertNotEquals(token, renewed);
        assertTrue(api.issuedTokens().contains(renewed));
    }

    @Test
    public void firstLocationRegistersDeviceOnce() throws Exception {
        final HomeActivity home = launchHome();
        AppTestSupport.waitFor("client code stored", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                // The client code is what registration stores, so polling it waits for the
                // register call to complete.
                return !SharedPref.getString(home, SharedPref.CLIENT_CODE).isEmpty();
            }
        });
        Map<String, Object> client = api.clients().get(SharedPref.getString(home, SharedPref.CLIENT_CODE));
        assertEquals(SharedPref.getString(home, SharedPref.UUID), client.get("deviceCode"));
        // The registered coordinates must be those AppTestSupport.location() supplied, compared
        // within 1e-9.
        assertEquals(21.0285, ((Number) client.get("latitude")).doubleValue(), 1e-9);
        assertEquals(105.8542, ((Number) client.get("longitude")).doubleValue(), 1e-9);

        int registered = api.clients().size();
        Location moved = new Location("gps");
        moved.setLatitude(10.7769);
        moved.setLongitude(106.7009);
        // AppData takes the second location at once. However, after half a second and an idle no
        // new client record may appear, so registration happens only for the first fix.
        EventBus.getDefault().post(moved);
        assertSame(moved, AppData.i().getLocation());
        Thread.sleep(500);
        idle();
        assertEquals(registered, api.clients().size());
    }

    @Test
    public void networkChangesReloadHomeOrShowSnackbar() throws Exception {
        // Phone-state access is granted before launch; the 5G step below depends on telephony
        // display info reaching the app.
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppTestSupport.location();
        ActivityController<HomeActivity> controller = track(AppTestSupport.launch(true));
        HomeActivity home = controller.get();
        HomeActivityTest.waitForHome(home);

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", AppData.i().getNetwork());
        // Right after the change the server link is hidden while home reloads; the wait below sees
        // it shown again.
        assertEquals(View.GONE, home.findViewById(R.id.txtChangeAddress).getVisibility());
        HomeActivityTest.waitForHome(home);

        // 5G display info still arrives after the app was left and came back
        controller.pause().resume();
        TelephonyManager telephony = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);
        // An LTE connection with the NR non-standalone override must be labelled 5G, even after
        // the pause and resume above.
        shadowOf(telephony).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        idle();
        assertEquals("5G", AppData.i().getNetwork());
        HomeActivityTest.waitForHome(home);

        // Type -1 simulates having no active network.
        network(-1, 0);
        assertTrue(snackbar(home, "Vui lòng kiểm tra kết nối mạng!"));
    }

    @Test
    public void slowLoadsAreLoggedCappedAndUploadedOnResume() throws Exception {
        ActivityController<HomeActivity> controller = track(AppTestSupport.launch(true));
        HomeActivityTest.waitForHome(controller.get());

        // 10001 ms is logged but 10000 ms is not, so only loads strictly longer than 10000 ms
        // count.
        slowLoad(10001);
        assertTrue(snackbar(controller.get(), Constants.TIME_OUT_MSG));
        assertEquals(1, LogInfo.count(realm));
        slowLoad(10000);
        assertEquals(1, LogInfo.count(realm));
        // Eleven more slow loads make twelve logged in total, but only ten are kept. Ids 1 and 2
        // are dropped, so the smallest id left is 3.
        for (int i = 0; i < 11; i++) {
            slowLoad(10001);
        }
        assertEquals(10, LogInfo.count(realm));
        assertEquals(3, realm.where(LogInfo.class).min("id").intValue());

        int uploaded = api.errorLogs().size();
        // Resuming uploads the pending logs and then deletes them locally; the poll waits until
        // the store is empty.
        controller.pause().resume();
        AppTestSupport.waitFor("logs uploaded and deleted", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return LogInfo.count(realm) == 0;
            }
        });
        assertEquals(uploaded + 10, api.errorLogs().size());
        // The first log sent in this round sits at the index just past the earlier count, and it
        // records the WiFi network the test runs on.
        assertEquals("WiFi", api.errorLogs().get(uploaded).get("networkType"));
    }

    @Test
    public void emptyOrFailedServerListKeepsTestButtonLocked() throws Exception {
        // Keeps a copy of the server list so the finally block can put it back after clearing it.
        List<Map<String, Object>> points = new ArrayList<>(api.points());
        final Loads loads = new Loads();
        api.points().clear();
        EventBus.getDefault().register(loads);
        try {
            AppTestSupport.location();
            final HomeActivity home = track(AppTestSupport.launch(true)).get();
            // token, IP info and server list answered, and the answers handled
            AppTestSupport.waitFor("three home requests", 30000, new AppTestSupport.Check() {
                @Override
                public boolean ok() {
                    // Three loads stand for the token, IP info and server list answers; the ISP
                    // text shows those answers were handled.
                    return loads.count >= 3
                            && ((TextView) home.findViewById(R.id.ispTxt)).getText().toString().endsWith("(IPv4)");
                }
            });
            // The pause and idle give the empty-list handling time to finish before the button is
            // tried.
            Thread.sleep(300);
            idle();
            shadowOf(home).clearNextStartedActivities();
            home.findViewById(R.id.btnTest).performClick();
            // With no servers, the test button starts nothing.
            assertNull(shadowOf(home).getNextStartedActivity());

            // a server list that fails to arrive asks the user to check the connection
            api.dropped().add("v3/servers");
            // With the server-list path dropped, the reload after this WiFi change misses that
            // answer.
            network(ConnectivityManager.TYPE_WIFI, 0);
            AppTestSupport.waitFor("connection message", 30000, new AppTestSupport.Check() {
                @Override
                public boolean ok() {
                    return snackbar(home, "Vui lòng kiểm tra kết nối mạng!");
                }
            });
            assertEquals(View.GONE, home.findViewById(R.id.txtChangeAddress).getVisibility());
        } finally {
            EventBus.getDefault().unregister(loads);
            api.points().addAll(points);
            api.dropped().clear();
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        HomeActivity home = launchHome();
        home.onBackPressed();
        assertEquals("Back lần nữa để thoát", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // After 2000 ms the first press has expired, so the next press only starts a new window.
        // The press 1900 ms later falls inside that window and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
