/*
 * Abstract JUnit base class run under Robolectric at a fixed screen size. Before each test it gets
 * the shared API server, makes Wi-Fi the active network, opens the default Realm, empties the
 * Result, LogInfo and Notify tables and resets AppData's fields; after each test it tears down
 * every activity registered through track. Subclasses use api and realm directly and wrap each
 * ActivityController they build in track.
 */
package com.gartaren.speedtest;

import android.net.ConnectivityManager;

import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.model.LogInfo;
import com.gartaren.speedtest.model.Notify;
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.database.RealmUtility;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apistub.ApiStandIn;

/**
 * Base of the app's tests: the API stand-in is up and the app points at it, the device is on
 * Wi-Fi, and the process-wide state (stored rows, AppData) starts empty; activities a test
 * started are destroyed after it, as Android would when they finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected ApiStandIn api;
    protected Realm realm;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        api = AppTestSupport.api();
        AppTestSupport.network(ConnectivityManager.TYPE_WIFI, 0);
        // Set here because no activity has yet run the BaseActivity setup that normally installs
        // this configuration.
        Realm.setDefaultConfiguration(RealmUtility.getDefaultConfig());
        realm = Realm.getDefaultInstance();
        Result.deleteAll(realm);
        LogInfo.deleteAll(realm);
        // Notify has no delete-all helper, so rows go one by one, each in its own transaction;
        // Notify.all returns a copy, so deleting does not disturb this loop.
        for (Notify notify : Notify.all(realm)) {
            Notify.delete(realm, notify.getId());
        }
        AppData.i().setNetwork("?");
        AppData.i().setUrl(null);
        AppData.i().setCode(null);
        AppData.i().setLocation(null);
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : started) {
            // Activities a test already destroyed are skipped so they are not driven through
            // destroy a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Keeps controller so that its activity is destroyed after the test. */
    protected <T extends ActivityController<?>> T track(T controller) {
        started.add(controller);
        return controller;
    }
}
