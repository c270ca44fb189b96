/*
 * Robolectric tests of the Speedtest engine's server selection and of its failure path on start.
 * Each test drives the engine through its callbacks and blocks on a CountDownLatch until one fires
 * or 30 seconds pass, with atomic holders carrying the callback's values back to the test. Test
 * points are built through Gson from JSON, and each points either at the shared API server or at
 * the unreachable address.
 */
package com.gartaren.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.core.config.SpeedtestConfig;
import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's rules, driven as HomeFragment and MainActivity drive it. */
@RunWith(RobolectricTestRunner.class)
public class SpeedtestTest {
    /**
     * Used wherever a test point must fail to answer; selectServer is expected to mark such a
     * point with ping -1.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1/";

    /** A test point as Gson fills it from the API's list. */
    private static TestPoint point(int id, String server) {
        // Built through Gson so the fields are filled as the engine receives them from the API
        // list; the URL fields only need to be present for these checks.
        TestPoint point = new Gson().fromJson("{\"id\": " + id + ", \"name\": \"P" + id + "\", \"server\": \"" + server
                + "\", \"dlURL\": \"garbage\", \"ulURL\": \"empty\", \"pingURL\": \"empty\", \"getIpURL\": \"getIP\"}",
                TestPoint.class);
        // Ping starts at 0, so the assertions afterwards see only what selectServer wrote: -1 for
        // a down point, above 0 for a live one.
        point.ping = 0;
        return point;
    }

    /** Hands the points to selectServer and returns what its handler got. */
    private static TestPoint select(Speedtest speedtest, TestPoint... points) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<TestPoint> chosen = new AtomicReference<>();
        // Clears points left from an earlier call on the same engine, so the second select in a
        // test considers only its new points.
        speedtest.clearTestPoint();
        speedtest.addTestPoints(points);
        speedtest.selectServer(new Speedtest.ServerSelectedHandler() {
            @Override
            public void onServerSelected(TestPoint server) {
                chosen.set(server);
                done.countDown();
            }
        });
        // await returns false on timeout, which turns a handler that never fires into a failure
        // instead of a hang.
        assertTrue("no server selected", done.await(30, TimeUnit.SECONDS));
        return chosen.get();
    }

    @Test
    public void selectServerMarksUnreachablePointsAndHandsBackAReachableOneOrNull() throws Exception {
        TestPoint down = point(1, UNREACHABLE);
        TestPoint up = point(2, AppTestSupport.api().getBaseUrl() + "speedtest/1/");
        Speedtest speedtest = new Speedtest();

        // assertSame requires the very object passed in; the down point goes first, so a pass
        // shows it was skipped rather than simply taking the first entry.
        assertSame(up, select(speedtest, down, up));
        assertEquals(-1, down.ping, 0);
        assertTrue(up.ping > 0);

        // With only unreachable points, the handler still fires, and it receives null.
        assertNull(select(speedtest, point(3, UNREACHABLE)));
    }

    @Test
    public void startAgainstUnreachableServerEndsInCriticalFailure() throws Exception {
        // Reads SpeedtestConfig.json from the app's assets as the engine's settings.
        InputStream in = AppTestSupport.app().getAssets().open("SpeedtestConfig.json");
        Speedtest speedtest = new Speedtest();
        speedtest.setSpeedtestConfig(new SpeedtestConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        // The server is set directly, bypassing selectServer, so start contacts the unreachable
        // point.
        speedtest.setSelectedServer(point(1, UNREACHABLE));
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> failure = new AtomicReference<>();
        final AtomicBoolean ended = new AtomicBoolean(false);
        speedtest.start(new Speedtest.SpeedtestHandler() {
            public void onDownloadUpdate(double dl, double progress) {
            }

            public void onUploadUpdate(double ul, double progress) {
            }

            public void onPingJitterUpdate(double ping, double jitter, double progress) {
            }

            public void onIPInfoUpdate(String ipInfo) {
            }

            public void onTestIDReceived(String id, String shareURL) {
            }

            public void onEnd() {
                ended.set(true);
                done.countDown();
            }

            public void onCriticalFailure(String err) {
                failure.set(err);
                done.countDown();
            }
        });
        // Either callback releases the latch; the asserts after it then require that the failure
        // path ran and onEnd did not.
        assertTrue("test neither ended nor failed", done.await(30, TimeUnit.SECONDS));
        assertNotNull(failure.get());
        assertFalse(ended.get());
    }
}
