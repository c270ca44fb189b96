/*
 * Static helpers shared by the tests and the start run. api starts one ApiStandIn per JVM and
 * publishes its URLs through system properties; network and location shape what the shadowed
 * system services report; launch builds HomeActivity with the chosen location permissions and,
 * when they are denied, plays the user's refusal through Dexter's own activity; waitFor pumps the
 * main looper until a condition holds. launch only sets permissions, so network and location must
 * be set by the caller beforehand.
 */
package com.gartaren.speedtest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.gartaren.speedtest.ui.activity.HomeActivity;
import com.karumi.dexter.DexterActivity;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import apistub.ApiStandIn;

/** What the tests and the start share: the API stand-in, the device's state, and waiting on the app. */
public final class AppTestSupport {
    private static ApiStandIn api;

    private AppTestSupport() {
    }

    /** Starts the API stand-in once per JVM and points the app's base URL and store page at it. */
    public static synchronized ApiStandIn api() throws Exception {
        // Synchronized and cached in the static field, so every test class in the JVM shares one
        // server and the system properties keep the first server's URLs.
        if (api == null) {
            api = ApiStandIn.start(0);
            System.setProperty("ispeed.api.url", api.getBaseUrl());
            System.setProperty("ispeed.store.url", api.getStoreUrl());
        }
        return api;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the device's active network; type -1 means none. */
    public static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type installs no active network, as on an offline device; otherwise the
        // shadow reports a connected network of the given type and subtype, as in
        // network(TYPE_WIFI, 0).
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** A device fix in Hà Nội, as the location provider would hold it. */
    public static void location() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(21.0285);
        loc.setLongitude(105.8542);
        loc.setAccuracy(10);
        // With the provider enabled and this fix stored, getLastKnownLocation for GPS returns it
        // at once.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** Launches HomeActivity as Android does: launcher intent, then the sticky connectivity broadcast. */
    public static ActivityController<HomeActivity> launch(boolean grantLocation) throws Exception {
        // Permissions are set before the activity is built so its checks during setup already see
        // them.
        if (grantLocation) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Intent launcher = Intent.makeMainActivity(new ComponentName(app(), HomeActivity.class));
        // setup drives the activity through create, start, post-create, resume and visible in one
        // call.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        // Android hands a new receiver the sticky broadcast through the main looper, after onCreate.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (!grantLocation) {
            // Only the denied path waits for Dexter; with the permissions granted, no request
            // screen is awaited.
            denyLocationRequest();
        }
        return controller;
    }

    /** Dexter asks for the location permissions through its own activity; the user denies them. */
    private static void denyLocationRequest() throws Exception {
        // A one-element array lets the anonymous Check hand the matching intent back, since
        // captured locals must be final.
        final Intent[] request = new Intent[1];
        waitFor("Dexter's permission request", 10000, new Check() {
            @Override
            public boolean ok() {
                Intent intent;
                // Each poll drains the queue of started-activity intents, dropping those for other
                // activities, until Dexter's appears; intents read here are consumed, so a later
                // check will not see them again.
                while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null
                            && DexterActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        request[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, request[0]).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // Every requested permission is answered as denied, in the order asked, and returned with
        // the same request code.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the main looper until check holds; fails with what after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Check check) throws Exception {
        // The deadline is checked only after each try, so the check always runs at least once, and
        // one that already holds returns without sleeping; otherwise it retries every 20 ms plus
        // the looper's work until timeoutMs passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling runs every task already posted to the main looper, which is where callbacks
            // and broadcasts reach the app in these tests.
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
