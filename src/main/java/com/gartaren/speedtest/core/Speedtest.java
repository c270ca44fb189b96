/*
 * Measures ping, jitter, download and upload speed against one test point, then fetches the
 * client's IP info and, when enabled, posts the results as telemetry to get a shareable test id.
 * Callers first fill the test points and set both configs, then either run selectServer, which
 * stores each point's ping and reports the fastest, or call setSelectedServer, and only then call
 * start. setSpeedtestConfig must come before start because every phase reads it; telemetry is
 * skipped when no TelemetryConfig is set. Each run has its own thread and its own stop flag, which
 * check turns into an InterruptedException, so abort unwinds a run without any failure report. The
 * download and upload phases share transfer, whose stream threads add to one byte counter that a
 * 200 ms sampling loop turns into Mbps.
 */
package com.gartaren.speedtest.core;

import android.util.Log;

import com.gartaren.speedtest.core.config.SpeedtestConfig;
import com.gartaren.speedtest.core.config.TelemetryConfig;
import com.gartaren.speedtest.core.serverSelector.TestPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Speed-test engine. It talks over HTTP to each test point's own server: GET pingURL (ping), GET
 * dlURL?ckSize=N (download), POST ulURL (upload), GET getIpURL (IP info) and POST the telemetry
 * path. Handlers are called on background threads.
 */
public class Speedtest {
    private static final String TAG = "Speedtest";
    // Connect and read timeouts in milliseconds, while choosing a server and during a test.
    private static final int SELECT_TIMEOUT = 2500;
    private static final int TEST_TIMEOUT = 10000;
    /**
     * Pings per point during selection; only the fastest of them counts.
     */
    private static final int SELECT_PINGS = 3;

    /**
     * Guarded by this object's lock; selectServer works on a snapshot from getTestPoints, so
     * points added meanwhile are not pinged.
     */
    private final ArrayList<TestPoint> testPoints = new ArrayList<>();
    /**
     * Read once by start, so changing it mid-run does not affect the current run.
     */
    private TestPoint selectedServer;
    private SpeedtestConfig config;
    private TelemetryConfig telemetryConfig;
    // Stop flag of the current run; every run gets its own, so an aborted run cannot be revived.
    private AtomicBoolean stop;

    public interface SpeedtestHandler {
        void onDownloadUpdate(double dl, double progress);
        void onUploadUpdate(double ul, double progress);
        void onPingJitterUpdate(double ping, double jitter, double progress);
        void onIPInfoUpdate(String ipInfo);
        void onTestIDReceived(String id, String shareURL);
        void onEnd();
        void onCriticalFailure(String err);
    }

    public interface ServerSelectedHandler {
        void onServerSelected(TestPoint server);
    }

    public void setSpeedtestConfig(SpeedtestConfig config) {
        this.config = config;
    }

    public void setTelemetryConfig(TelemetryConfig telemetryConfig) {
        this.telemetryConfig = telemetryConfig;
    }

    public synchronized void clearTestPoint() {
        testPoints.clear();
    }

    public synchronized void addTestPoints(TestPoint[] points) {
        testPoints.addAll(Arrays.asList(points));
    }

    /**
     * Returns a new array, so callers may iterate it while other threads add or clear points.
     */
    public synchronized TestPoint[] getTestPoints() {
        return testPoints.toArray(new TestPoint[0]);
    }

    public void setSelectedServer(TestPoint server) {
        this.selectedServer = server;
    }

    /**
     * Pings every test point in parallel (best of a few GETs, in ms, -1 when unreachable), then
     * hands the reachable point with the lowest ping to the handler, or null if none answered.
     */
    public void selectServer(final ServerSelectedHandler handler) {
        // Snapshot taken on the caller's thread before the selector thread starts.
        final TestPoint[] points = getTestPoints();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread[] threads = new Thread[points.length];
                for (int i = 0; i < points.length; i++) {
                    final TestPoint point = points[i];
                    threads[i] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // -1 means no measurement yet; the first time replaces it, and
                                // after that only a smaller one does. An exception in any of the
                                // pings marks the whole point unreachable, even if an earlier ping
                                // succeeded.
                                double best = -1;
                                for (int n = 0; n < SELECT_PINGS; n++) {
                                    double t = ping(point, SELECT_TIMEOUT);
                                    if (best == -1 || t < best) best = t;
                                }
                                point.ping = best;
                            } catch (Exception e) {
                                point.ping = -1;
                                Log.d(TAG, "Khong ping duoc " + point.getServer() + ": " + e);
                            }
                        }
                    });
                    threads[i].start();
                }
                // Joins in array order and keeps the first point with the strictly lowest ping, so
                // ties go to the earlier point; pings 40, -1, 35, 35 select the third point.
                TestPoint best = null;
                for (int i = 0; i < points.length; i++) {
                    try {
                        threads[i].join();
                    } catch (InterruptedException e) {
                        // An interrupted selector thread gives up without calling the handler at
                        // all.
                        return;
                    }
                    if (points[i].ping != -1 && (best == null || points[i].ping < best.ping)) {
                        best = points[i];
                    }
                }
                // Called on the selector thread, with null when every point failed or the list was
                // empty.
                handler.onServerSelected(best);
            }
        }).start();
    }

    /**
     * Runs ping/jitter, download, upload, IP info and telemetry against the selected server on a
     * background thread, then onEnd; any error ends the run with onCriticalFailure.
     */
    public void start(final SpeedtestHandler handler) {
        // Raises the previous run's flag so its thread stops and stays silent; the new run then
        // gets a fresh flag, which the old thread never sees.
        abort();
        final AtomicBoolean runStop = new AtomicBoolean(false);
        stop = runStop;
        final TestPoint server = selectedServer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runTest(server, handler, runStop);
                } catch (Throwable t) {
                    // After abort, every exception, including the InterruptedException from check,
                    // is dropped, so the handler hears nothing more.
                    if (!runStop.get()) {
                        Log.d(TAG, "Loi khi do: " + t);
                        handler.onCriticalFailure(t.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Stops the running test quietly: no more handler calls.
     */
    public void abort() {
        if (stop != null) stop.set(true);
    }

    private void runTest(TestPoint server, SpeedtestHandler handler, AtomicBoolean stop) throws Exception {
        // Ping and jitter: ping is the lowest round trip, jitter the mean change between pings.
        int count = config.getCountPing();
        // ping and prev start at -1 as no sample yet; with count 0 onPingJitterUpdate is never
        // called and ping stays -1 in the telemetry.
        double ping = -1, jitter = 0, prev = -1;
        for (int i = 0; i < count; i++) {
            check(stop);
            double t = ping(server, TEST_TIMEOUT);
            // Running mean of the i differences seen so far: pings 20, 30, 25 ms give jitter 10
            // after the second and (10*1+5)/2 = 7.5 after the third.
            if (prev != -1) jitter = (jitter * (i - 1) + Math.abs(t - prev)) / i;
            prev = t;
            if (ping == -1 || t < ping) ping = t;
            // Checked again because the ping may take up to the timeout, and abort can come during
            // it.
            check(stop);
            handler.onPingJitterUpdate(ping, jitter, (i + 1) / (double) count);
        }
        Log.d(TAG, "Ping " + ping + " ms, jitter " + jitter + " ms");

        // Download runs to its end before upload starts; each phase returns the last speed sample
        // it reported.
        double dl = transfer(false, server, handler, stop);
        Log.d(TAG, "Download " + dl + " Mbps");
        double ul = transfer(true, server, handler, stop);
        Log.d(TAG, "Upload " + ul + " Mbps");

        check(stop);
        // The reply must be JSON with a processedString field; otherwise a JSONException ends the
        // run as a failure before telemetry.
        String ipInfo = new JSONObject(readText(open(server.getServer() + server.getGetIpURL(), TEST_TIMEOUT)))
                .getString("processedString");
        handler.onIPInfoUpdate(ipInfo);

        // Any level other than the exact string disabled, null included, sends telemetry.
        if (telemetryConfig != null && !"disabled".equals(telemetryConfig.getTelemetryLevel())) {
            check(stop);
            String base = telemetryConfig.getServer().isEmpty() ? server.getServer() : telemetryConfig.getServer();
            // Numbers go as two-decimal US-format strings, so dl 7.5 becomes 7.50; only the IP
            // info is URL-encoded, because it is free text.
            String form = "dl=" + format(dl) + "&ul=" + format(ul) + "&ping=" + format(ping)
                    + "&jitter=" + format(jitter) + "&ispinfo=" + URLEncoder.encode(ipInfo, "UTF-8");
            HttpURLConnection conn = open(base + telemetryConfig.getPath(), TEST_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            String reply = readText(conn).trim();
            // A reply such as "id 123" yields id 123 and the share link base + shareURL + 123; any
            // other reply is only logged and the run still ends normally.
            if (reply.startsWith("id ")) {
                String id = reply.substring(3).trim();
                check(stop);
                handler.onTestIDReceived(id, base + telemetryConfig.getShareURL() + id);
            } else {
                Log.d(TAG, "Telemetry khong tra ve id: " + reply);
            }
        }
        check(stop);
        handler.onEnd();
    }

    /**
     * Download (GET dlURL?ckSize=N) or upload (POST ulURL) over the configured number of parallel
     * connections for the configured seconds, reporting Mbps and progress every 200 ms.
     */
    private double transfer(final boolean upload, final TestPoint server, SpeedtestHandler handler,
                            final AtomicBoolean stop) throws Exception {
        // Shared by all stream threads of this phase: bytes counts what they moved, done tells
        // them to stop, and error keeps a stream failure for the sampling loop.
        final AtomicLong bytes = new AtomicLong();
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicReference<Exception> error = new AtomicReference<>();
        // With streams 0 no threads start, so the phase just reports 0 Mbps until its time is up.
        Thread[] streams = new Thread[config.getStreams()];
        for (int i = 0; i < streams.length; i++) {
            streams[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!done.get() && !stop.get()) {
                            if (upload) {
                                uploadOnce(server, bytes, done, stop);
                            } else {
                                downloadOnce(server, bytes, done, stop);
                            }
                        }
                    } catch (Exception e) {
                        // Failures that happen once done is set are ignored; a later failure
                        // replaces an earlier one in error.
                        if (!done.get()) error.set(e);
                    }
                }
            });
            streams[i].start();
        }
        int seconds = upload ? config.getTimeUlMax() : config.getTimeDlMax();
        long t0 = System.currentTimeMillis();
        double speed = 0, progress = 0;
        try {
            // Ends when the configured seconds have passed or any stream failed; with 0 seconds,
            // elapsed/seconds is infinite, so progress reaches 1 after one report.
            while (progress < 1 && error.get() == null) {
                // Sleeping first keeps elapsed above zero in the speed division.
                Thread.sleep(200);
                check(stop);
                double elapsed = (System.currentTimeMillis() - t0) / 1000.0;
                progress = Math.min(1, elapsed / seconds);
                // Average since the phase began, in megabits per second: 25,000,000 bytes after 10
                // s give 25e6*8/1e6/10 = 20 Mbps.
                speed = bytes.get() * 8 / 1e6 / elapsed;
                if (upload) {
                    handler.onUploadUpdate(speed, progress);
                } else {
                    handler.onDownloadUpdate(speed, progress);
                }
            }
        } finally {
            // In finally, so an abort or a handler exception still stops the streams.
            done.set(true);
        }
        // Waits until every stream has seen done and dropped its connection, so no stream keeps
        // running into the next phase.
        for (Thread t : streams) t.join();
        // Raised only after all streams have ended.
        if (error.get() != null) throw error.get();
        return speed;
    }

    private void downloadOnce(TestPoint server, AtomicLong bytes, AtomicBoolean done, AtomicBoolean stop)
            throws IOException {
        // Each call asks for a new body; transfer's loop calls this again whenever a body ends
        // before the phase does.
        HttpURLConnection conn = open(server.getServer() + server.getDlURL() + "?ckSize=" + config.getDlCkSize(),
                TEST_TIMEOUT);
        try {
            InputStream in = body(conn);
            // done and stop are checked before every read, so a stream stops at most one read
            // after the phase ends.
            byte[] buf = new byte[65536];
            int r;
            while (!done.get() && !stop.get() && (r = in.read(buf)) != -1) bytes.addAndGet(r);
        } finally {
            conn.disconnect();
        }
    }

    private void uploadOnce(TestPoint server, AtomicLong bytes, AtomicBoolean done, AtomicBoolean stop)
            throws IOException {
        // ul_ckSize is in MiB: 20 gives 20 * 1,048,576 = 20,971,520 bytes per request.
        int size = config.getUlCkSize() * 1048576;
        byte[] buf = new byte[65536];
        // One random 64 KiB block, filled once per request, is reused for the whole body.
        new Random().nextBytes(buf);
        HttpURLConnection conn = open(server.getServer() + server.getUlURL(), TEST_TIMEOUT);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed length streams the body as it is written, so the count follows the network.
            conn.setFixedLengthStreamingMode(size);
            OutputStream out = conn.getOutputStream();
            int sent = 0;
            while (sent < size && !done.get() && !stop.get()) {
                int n = Math.min(buf.length, size - sent);
                out.write(buf, 0, n);
                sent += n;
                bytes.addAndGet(n);
            }
            // A body cut short by the end of the phase is dropped with the connection.
            if (sent == size) {
                out.close();
                // Reading the reply completes the request and throws unless the server answered
                // 200.
                readText(conn);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * One GET of the point's pingURL; returns the round trip in milliseconds.
     */
    private double ping(TestPoint point, int timeout) throws IOException {
        long t0 = System.nanoTime();
        // The time covers connection setup plus the whole reply, not just the first byte.
        readText(open(point.getServer() + point.getPingURL(), timeout));
        return (System.nanoTime() - t0) / 1e6;
    }

    private HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // With caches off, every ping and transfer reaches the server.
        conn.setUseCaches(false);
        return conn;
    }

    private InputStream body(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Only exactly 200 passes; any other code, other 2xx codes included, throws with the URL.
        if (code != 200) throw new IOException("HTTP " + code + " " + conn.getURL());
        return conn.getInputStream();
    }

    private String readText(HttpURLConnection conn) throws IOException {
        InputStream in = body(conn);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        in.close();
        // Decodes as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    private void check(AtomicBoolean stop) throws InterruptedException {
        // InterruptedException serves as the abort signal; start's catch sees the raised flag and
        // stays quiet.
        if (stop.get()) throw new InterruptedException("aborted");
    }

    private String format(double d) {
        // Locale.US keeps a decimal point in telemetry whatever the device language, so 7.5 gives
        // 7.50.
        return String.format(Locale.US, "%.2f", d);
    }
}
