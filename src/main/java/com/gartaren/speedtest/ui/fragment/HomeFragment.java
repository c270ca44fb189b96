/*
 * Drives a home screen that picks a speed-test server for the current network and hands it to the
 * test screen. An EventBus network-type string starts the chain: a stored API token is verified or
 * a new one is fetched, then a background thread loads two JSON configs from assets, replaces the
 * shared static Speedtest and asks for location permission. The device position, or none, is then
 * sent with two requests: one for IP and ISP details and one for the server list. The returned
 * servers are pinged through Speedtest, the fastest of the first group is shown, and isDone opens
 * the test button; timing events come back through EventBus and, past a timeout, write a Realm log
 * row.
 */
package com.gartaren.speedtest.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.gartaren.speedtest.core.Speedtest;
import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.core.base.Constants;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.core.config.SpeedtestConfig;
import com.gartaren.speedtest.core.config.TelemetryConfig;
import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.core.service.RequestApi;
import com.gartaren.speedtest.core.service.WSURI;
import com.gartaren.speedtest.model.LogInfo;
import com.gartaren.speedtest.model.TimeLoad;
import com.gartaren.speedtest.ui.activity.MainActivity;
import com.gartaren.speedtest.ui.activity.ServerActivity;
import com.gartaren.speedtest.ui.common.OnRowClickListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import vn.brirebex.ispeed.R;

/**
 * Implements OnRowClickListener so that a picked row can replace the chosen server. mContext is
 * set by the one-argument constructor or by onAttach, and it is cast to Activity for snackbars and
 * runOnUiThread, so it has to be an Activity context.
 */
public class HomeFragment extends Fragment implements OnRowClickListener {
    private View mainView;
    private Spinner spinner;
    private LinearLayout backgroundLoading;
    private ProgressBar progressBar;
    private TextView addressTxt, txtChangeAddress, locTxt, ipTxt, ispTxt;
    private ImageView imgConnectType, imgServer;
    private ProgressBar progressServer;
    private RelativeLayout btnTest;
    private BottomSheetFragment bottomSheetFragment;
    /**
     * The server that the test button and the server picker receive; selectedServer, onRowClick
     * and onActivityResult set it.
     */
    private TestPoint testPoint;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Static, so every instance of this fragment shares one Speedtest; page_init aborts the
     * previous one before replacing it.
     */
    private static Speedtest speedtest;
    /**
     * Servers kept after the ping filter in page_serverSelect; both started activities receive
     * this list as an extra.
     */
    private ArrayList<TestPoint> availableServers = new ArrayList<>();
    private Context mContext;
    private boolean isReloadData = false;
    private static final String TAG = "HomeFragment";
    /**
     * Group size for page_serverSelect: only this many leading servers are compared before one is
     * chosen.
     */
    private final int numInGroup = 5;
    /**
     * Best candidate during the group scan in page_serverSelect; it is reset to null at the start
     * of each scan.
     */
    private TestPoint selectedTestPoint = null;
    /**
     * isDone gates the test button: it is false while a server is being chosen and becomes true
     * once page_serverSelect has run.
     */
    private boolean firstPingOk = false, isDone = false;
    /**
     * Holds the latest timing value reported through a TimeLoad event, in milliseconds.
     */
    private long totalTime = 0;

    private LocationManager manager;
    private LocationCallback mLocationCallback;
    private LocationManager mLocationManager;

    public HomeFragment() {
    }

    public HomeFragment(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Registration here is paired with unregister in onDestroy. EventBus rejects registering the
     * same subscriber twice, and without the unregister a destroyed fragment would keep receiving
     * events.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register EventBus
        EventBus.getDefault().register(this);
    }

    /**
     * Receives the network type name. The imgConnectType check skips events that arrive before
     * onCreateView has built the views. Labels and AppData are reset to placeholders, the spinner
     * replaces the server icon and isDone is cleared, so the test button does nothing until a new
     * server is chosen. Any value other than null or "Not connected" restarts the whole load
     * through getAllData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String stringEvent) {
        Log.d(TAG, "eventBus: " + stringEvent);
        if (imgConnectType != null) {
            AppData.i().setNetwork(stringEvent);
            ispTxt.setText("Tìm thông tin nhà mạng ...");
            AppData.i().setIsp("Không xác định");
            connectionTypeImage();
            addressTxt.setText("Lựa chọn điểm đo tối ưu ...");
            locTxt.setText("");
            txtChangeAddress.setVisibility(View.GONE);
            imgServer.setVisibility(View.GONE);
            progressServer.setVisibility(View.VISIBLE);
            isDone = false;
            if (stringEvent != null && !stringEvent.equals("Not connected")) {
                getAllData();
            } else {
                showCheckNetworkMessage();
            }
        }
    }

    /**
     * Type 1 carries a load time and type 2 the time to the first answered ping, which
     * checkPingAll posts. totalTime is zeroed before each add, so it takes the value of each event
     * alone and the two are not summed. If that value exceeds Constants.TIME_OUT_MILLISECOND, a
     * long snackbar is shown and a log row is written with the location held in AppData. Other
     * types keep the previous totalTime and compare it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimeLoad timeLoad) {
        switch (timeLoad.getType()) {
            case 1:
                Log.d(TAG, "TimeLoad: " + timeLoad.getTimeLoad());
                totalTime = 0;
                totalTime += timeLoad.getTimeLoad();
                break;

            case 2:
                Log.d(TAG, "TimePingOk: " + timeLoad.getTimePingOk());
                totalTime = 0;
                totalTime += timeLoad.getTimePingOk();
                break;
        }

        if (totalTime > Constants.TIME_OUT_MILLISECOND) {
            Utils.showSnackBarLong((Activity) mContext, Constants.TIME_OUT_MSG);
            saveLog(AppData.i().getLocation());
        }
    }

    /**
     * The cast requires mContext to be an Activity.
     */
    private void showCheckNetworkMessage() {
        Utils.showSnackBar((Activity) mContext, "Vui lòng kiểm tra kết nối mạng!");
    }

    /**
     * A stored token is verified through checkToken before use; an empty one leads straight to
     * getToken. Both paths continue to page_init when they succeed, and a failure is only logged.
     */
    public void getAllData() {
        String token = SharedPref.getString(mContext, SharedPref.TOKEN);
        if (!token.isEmpty()) {
            checkToken(token);
        } else {
            getToken();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // server test spinner
        spinner = root.findViewById(R.id.serverList);

        // progress bar
        progressBar = root.findViewById(R.id.init_progress);

        // progress bar background
        backgroundLoading = root.findViewById(R.id.backgroundLoading);

        txtChangeAddress = root.findViewById(R.id.txtChangeAddress);
        addressTxt = root.findViewById(R.id.addressTxt);
        locTxt = root.findViewById(R.id.locTxt);
        txtChangeAddress.setVisibility(View.GONE);

        imgConnectType = root.findViewById(R.id.imgConnectType);

        btnTest = root.findViewById(R.id.btnTest);
        // The click is ignored until isDone is true, which page_serverSelect sets after its scan.
        // The activity then receives testPoint and the filtered server list as extras.
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDone) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("TEST_POINT", testPoint);
                    intent.putExtra("LIST_TEST_POINT", availableServers);
                    mContext.startActivity(intent);
                }
            }
        });

        // The bounce animation from resources is reshaped by MyBounceInterpolator with amplitude
        // 0.2 and frequency 10, so it overshoots the end value and then settles on it.
        Animation amplitudeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
        MyBounceInterpolator amplitudeInterpolator = new MyBounceInterpolator(0.2, 10);
        amplitudeAnimation.setInterpolator(amplitudeInterpolator);
        btnTest.startAnimation(amplitudeAnimation);

        ipTxt = root.findViewById(R.id.ipTxt);
        // Shows the device maker and model, not an IP address.
        ipTxt.setText(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        ispTxt = root.findViewById(R.id.ispTxt);

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Opens the server picker with request code 101; onActivityResult takes the picked server
        // back.
        txtChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ServerActivity.class);
                intent.putExtra("LIST_TEST_POINT", availableServers);
                intent.putExtra("TEST_POINT", testPoint);
                startActivityForResult(intent, 101);
            }
        });


        imgServer = root.findViewById(R.id.imgServer);
        progressServer = root.findViewById(R.id.progressServer);
        // Sets the same initial state that onEvent(String) restores: spinner shown, server icon
        // hidden and test button closed.
        imgServer.setVisibility(View.GONE);
        progressServer.setVisibility(View.VISIBLE);
        isDone = false;
        mainView = root.findViewById(R.id.main_layout);

        return root;
    }

    /**
     * Runs on a new thread so that reading asset files and building configs stays off the main
     * thread. Both configs are parsed before the old Speedtest is aborted, so a bad JSON file
     * reaches the catch without aborting it, and the catch then nulls the shared field.
     * checkPermission is the last step and starts the location lookup and the server requests.
     */
    private void page_init() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String spConfData = readFileFromAssets("SpeedtestConfig.json");
                    JSONObject spConfJsn = new JSONObject(spConfData);
                    SpeedtestConfig config = new SpeedtestConfig(spConfJsn);

                    String telConfData = readFileFromAssets("TelemetryConfig.json");
                    JSONObject telConfJsn = new JSONObject(telConfData);
                    TelemetryConfig telemetryConfig = new TelemetryConfig(telConfJsn);

                    // Errors from abort are swallowed so that a failing stop of the previous run
                    // cannot prevent the new instance from being created.
                    if (speedtest != null) {
                        try {
                            speedtest.abort();
                        } catch (Throwable t) {
                        }
                    }
                    speedtest = new Speedtest();



                    speedtest.setSpeedtestConfig(config);
                    speedtest.setTelemetryConfig(telemetryConfig);

                    checkPermission();

                } catch (Throwable t) {
                    System.err.println(t);
                    speedtest = null;
                }
            }
        }).start();
    }

    /**
     * Sends two requests. The first fills the ISP label and AppData, and the second feeds the
     * server list into checkPingAll. location may be null, in which case the server request goes
     * out without a position.
     */
    private void getData(Location location) {

        Map<String, String> params = new HashMap<>();
        RequestApi builderInfo = new RequestApi.Builder(getContext(), new RequestApi.Listener() {
            @Override
            public void onResponse(String data, int requestCode) throws Exception {
                JSONObject jsn = new JSONObject(data);
                // A reply that arrives after the fragment was detached has no screen to update.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = "";
                        // Any ip value that does not pass Utils.validateIpv4 is labelled IPv6.
                        if (Utils.validateIpv4(jsn.optString("ip"))) {
                            text = jsn.optString("isp") + " (IPv4)";
                        } else {
                            text = jsn.optString("isp") + " (IPv6)";
                        }
                        ispTxt.setText(text);
                        AppData.i().setIsp(text);
                        AppData.i().setIp(jsn.optString("ip"));
                    }
                });
            }

            @Override
            public void onError(String error) {
            }
        }).showMessage(false).build();
        builderInfo.executeParamsTimeoutHome(WSURI.IP_INFO, params, true);

        Map<String, String> serverParams = new HashMap<>();
        // The position is sent as "latitude,longitude"; for example, 21.03 and 105.85 become
        // "21.03,105.85". With no location the parameter is left out.
        if (location != null)
            serverParams.put("location", location.getLatitude() + "," + location.getLongitude());

        RequestApi builderServer = new RequestApi.Builder(getContext(), new RequestApi.Listener() {
            @Override
            public void onResponse(String data, int requestCode) throws Exception {
                // TypeToken keeps the generic List<TestPoint> type so that Gson builds TestPoint
                // elements rather than maps.
                final Type listType = new TypeToken<List<TestPoint>>() {
                }.getType();
                isReloadData = true;
                final List<TestPoint> result = new Gson().fromJson(data, listType);
                List<TestPoint> testPointList = new ArrayList<>();
                for (TestPoint testPoint : result) {
                    testPointList.add(testPoint);
                }

                // An empty server list ends the chain here: no ping runs, the spinner stays and
                // isDone remains false.
                if (testPointList.size() > 0) {
                    checkPingAll(testPointList);
                }
            }

            @Override
            public void onError(String error) {
                // Without a server list the test cannot start, so the user is told to check the
                // connection. onError may arrive off the main thread.
                Log.d(TAG, error);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCheckNetworkMessage();
                    }
                });
            }
        }).showMessage(false).build();
        builderServer.executeParamsTimeoutHome(WSURI.GET_ALL_SERVERS, serverParams, true);
    }

    /**
     * Appends one error row in a single Realm transaction. The highest id is read before the
     * oldest row may be removed, so ids keep increasing. For example, with ids 3 to 12 and
     * MAX_RESULT_LOG at 10, the smallest id 3 is passed to LogInfo.delete and the new row gets 13.
     * An empty table gives id 1, and a null location is stored as 0.0, 0.0.
     */
    private void saveLog(Location loc) {
        String clientCode = SharedPref.getString(mContext, SharedPref.CLIENT_CODE);
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance(); // Mở một phiên làm việc mới
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Number currentId = realm.where(LogInfo.class).max("id");
                    if (LogInfo.count(realm) >= Constants.MAX_RESULT_LOG) {
                        int startId = realm.where(LogInfo.class).min("id").intValue();
                        LogInfo.delete(realm, startId);
                    }
                    int nextId = 1;
                    if (currentId != null) {
                        nextId = currentId.intValue() + 1;
                    }

                    LogInfo info = new LogInfo();
                    info.setId(nextId);
                    info.setErrorTime(new Date());
                    info.setClientCode(clientCode);
                    info.setNetworkType(AppData.i().getNetwork());
                    info.setExternalAddress(Utils.getIPAddress(true));
                    info.setAddress("");
                    if (loc != null) {
                        info.setLatitude(loc.getLatitude());
                        info.setLongitude(loc.getLongitude());
                    } else {
                        info.setLatitude(0.0);
                        info.setLongitude(0.0);
                    }
                    realm.insertOrUpdate(info);
                }
            });
        } finally {
            // Closing in finally releases the Realm instance even when the transaction throws.
            if (realm != null) {
                realm.close(); // Đóng phiên làm việc
            }
        }
    }

    /**
     * Check ping to all points using speedtest library
     */
    private void checkPingAll(List<TestPoint> testPointList) {
        // Replaces the server list of the shared Speedtest with this list and lets Speedtest pick
        // a server. The result is handled on the UI thread because page_serverSelect updates
        // views.
        TestPoint[] tp = new TestPoint[testPointList.size()];
        tp = testPointList.toArray(tp);
        speedtest.clearTestPoint();
        speedtest.addTestPoints(tp);
        // The time to the first answered ping is measured from the start of the server check.
        final long t0 = System.currentTimeMillis();
        speedtest.selectServer(new Speedtest.ServerSelectedHandler() {
            @Override
            public void onServerSelected(final TestPoint server) {
                // The pings can end after the fragment was detached; then nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TestPoint[] tpoints = speedtest.getTestPoints();
                        boolean ok = false;
                        long time = 0;
                        // The first server with a ping other than -1 marks success. time is the
                        // elapsed time from t0 to this check, not that server's ping: t0 at 1000
                        // and a check at 3400 give 2400 ms, which is posted as a type 2 TimeLoad
                        // for the timeout test in onEvent(TimeLoad).
                        for (TestPoint tpoint : tpoints) {
                            if (tpoint.getPing() != -1) {
                                time = System.currentTimeMillis() - t0;
                                ok = true;
                                break;
                            }
                        }
                        if (ok) {
                            Log.d(TAG, "Total ping in milliseconds: " + time);
                            TimeLoad tp = new TimeLoad();
                            tp.setType(2);
                            tp.setTimePingOk(time);
                            EventBus.getDefault().post(tp);

                            page_serverSelect(server, speedtest.getTestPoints(), true);
                        } else {
                            // When no server answered, every server passes through unfiltered and
                            // the first one is used.
                            page_serverSelect(server, speedtest.getTestPoints(), false);
                        }
                    }
                });
            }
        });
    }

    private void checkPingSocket(List<TestPoint> testPointList) {
        for (int i = 0; i < testPointList.size(); i++) {
            String server = testPointList.get(i).getServer() + "/" + testPointList.get(i).getPingURL();
            server = server.replace("https://", "www.");

            if (pingHost(server, 443)) {
                Log.d(TAG, "Ping duoc: " + testPointList.get(i).getName() + ", " + testPointList.get(i).getCity());
            } else {
                Log.d(TAG, "Ping khong duoc: " + testPointList.get(i).getName() + ", " + testPointList.get(i).getCity());
            }
        }
    }

    public static boolean pingHost(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lines are joined without separators, so newline characters are not kept. The reader is
     * closed in finally even when reading throws.
     */
    private String readFileFromAssets(String fileName) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(fileName)));

        // read line by line until end of file
        String data = "";
        String mLine;
        try {
            while ((mLine = reader.readLine()) != null) {
                data += mLine;
            }
        } catch (EOFException e) {

        } finally {
            reader.close();
        }

        return data;

    }

    /**
     * Builds the list of reachable servers and picks the best one, checking them in groups.
     */
    private void page_serverSelect(TestPoint best, TestPoint[] data, boolean hasPingOk) {
        // With hasPingOk true, servers whose ping is -1 are dropped; with hasPingOk false, every
        // server is kept, those with ping -1 included.
        availableServers = new ArrayList<>();
        for (TestPoint t : data) {
            if (t.getPing() == -1 && hasPingOk) {
                //Unable to contact
                Log.d(TAG, "Khong ping duoc: " + t.getName() + " " + t.getCity());
            } else {
                availableServers.add(t);
            }
        }
        Log.d(TAG, "DANH SACH PING DUOC: " + availableServers.size());


        if (availableServers.size() > 0) {
            selectedTestPoint = null;
            if (hasPingOk) {
                // Only the first numInGroup servers are compared. choose counts the visited
                // servers, and once it reaches 5, or the list ends earlier, the lowest ping seen
                // so far is chosen and the loop stops. For example, pings 40, 25, 30, 50, 35, 10
                // select the server with 25 after the fifth; the 10 in position six is never
                // examined. Ties keep the earlier server because the comparison is strict.
                int choose = 0;
                for (int i = 0; i < availableServers.size(); i++) {
                    Log.d(TAG, "CHECK TestPOINT" + "---" + i);

                    if (selectedTestPoint == null) {
                        selectedTestPoint = availableServers.get(choose);
                    } else {
                        if (availableServers.get(choose).ping < selectedTestPoint.ping) {
                            selectedTestPoint = availableServers.get(choose);
                        }
                    }

                    choose = choose + 1;
                    if (choose % numInGroup == 0) {
                        Log.d(TAG, "__NHOM___" + (choose / numInGroup));
                        if (selectedTestPoint != null) {
                            selectedServer(selectedTestPoint);
                            break;
                        } else {
                            selectedTestPoint = null;
                        }
                    } else if (i == (availableServers.size() - 1)) {
                        Log.d(TAG, "__NHOM___" + (i / numInGroup + 1));
                        if (selectedTestPoint != null) {
                            selectedServer(selectedTestPoint);
                            break;
                        }
                    }
                }
            } else {
                // Without an answered ping, list order decides and the first server is taken.
                selectedServer(selectedTestPoint = availableServers.get(0));
            }
        }

        // These steps run whatever the list held, so the button is opened even when no server was
        // chosen and testPoint is left as it was.
        txtChangeAddress.setVisibility(View.VISIBLE);
        imgServer.setVisibility(View.VISIBLE);
        progressServer.setVisibility(View.GONE);
        isDone = true;

    }

    /**
     * testPoint is set at once, even when the fragment is detached; the labels are posted to the
     * UI thread and skipped when there is no activity.
     */
    private void selectedServer(final TestPoint selectedServer) {
        this.testPoint = selectedServer;
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressTxt.setText(selectedServer.getName());
                locTxt.setText(selectedServer.getCity());
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }


    /**
     * Both location permissions are requested together. If all are granted, getLastKnownLocation
     * runs; otherwise the data requests start without a location and an empty Location is posted
     * in place of a position. The rationale callback continues the request without showing
     * anything.
     */
    private void checkPermission() {
        Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    getLastKnownLocation();
                } else {
                    getData(null);
                    EventBus.getDefault().post(new Location(""));
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }


    private void getDeviceLocation() {
        try {
            Task<Location> location = mFusedLocationProviderClient.getLastLocation();
            location.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        if (location != null) {
                            getData(location);
                            EventBus.getDefault().post(location);
                        } else {
                            getData(null);
                            EventBus.getDefault().post(new Location(""));
                        }
                    } else {
                        Log.d(TAG, "Get task.isSuccessful fail");
                        getData(null);
                        EventBus.getDefault().post(new Location(""));
                    }
                }
            });
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void requestDeviceLocationUpdates() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                Location currentLocation = null;
                List<Location> locationList = locationResult.getLocations();
                for (Location loc : locationList) {
                    if (loc != null) {
                        currentLocation = loc;
                    } else {
                        Log.d(TAG, "Không lấy được vị trí hiện tại.");
                    }
                }
                if (currentLocation != null) {
                    getData(currentLocation);
                    EventBus.getDefault().post(currentLocation);

                    FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
                    fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                }
            }
        };

        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(mContext).requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    /**
     * Picks, across all enabled providers, the cached fix with the smallest accuracy value, which
     * is the tightest error radius: 12 m beats 40 m. Providers with no cached fix are skipped. If
     * neither location permission is held, the check inside the loop returns without any request.
     * Otherwise getData is called and the result is posted, as an empty Location when nothing was
     * found.
     */
    private void getLastKnownLocation() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        if (bestLocation == null) {
            getData(null);
            EventBus.getDefault().post(new Location(""));
        } else {
            getData(bestLocation);
            EventBus.getDefault().post(bestLocation);
        }
    }


    @Override
    public void onRowClick(TestPoint testPoint) {
        Log.d(TAG, "onRowClick HomeFragment");
        if (testPoint != null) {
            addressTxt.setText(testPoint.getName());
            locTxt.setText(testPoint.getCity());
            this.testPoint = testPoint;
        }
    }

    /**
     * Maps the network name held in AppData to an icon. "?" and "Not connected" load an animated
     * placeholder through Glide, and any other name leaves the icon as it was.
     */
    private void connectionTypeImage() {
        switch (AppData.i().getNetwork()) {
            case "2G":
                imgConnectType.setImageResource(R.drawable.ic_2g);
                break;
            case "3G":
                imgConnectType.setImageResource(R.drawable.ic_3g);
                break;
            case "4G":
                imgConnectType.setImageResource(R.drawable.ic_4g);
                break;
            case "5G":
                imgConnectType.setImageResource(R.drawable.ic_5g);
                break;
            case "LTE":
                imgConnectType.setImageResource(R.drawable.ic_lte);
                break;
            case "WiFi":
                imgConnectType.setImageResource(R.drawable.ic_wifi);
                break;
            case "?":
            case "Not connected":
                Glide.with(this).load(R.drawable.loading).into(imgConnectType);
                break;
        }
    }

    /**
     * Computes f(t) = 1 - e^(-t/amplitude) * cos(frequency * t), a damped wave that starts at 0
     * and settles at 1. With amplitude 0.2 and frequency 10, t = 0 gives 0, t = 0.3 gives 1 -
     * e^(-1.5) * cos(3), about 1 + 0.223 * 0.990 = 1.22, which overshoots, and t = 1 gives about
     * 1.006.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }


    //======= REQUEST API =========
    private void getToken() {
        // Builds Basic authentication from the client id and secret, encoded in Base64 with
        // NO_WRAP so the header value has no line breaks. The client-credentials body asks for a
        // token, and the saved access_token is what getAllData reads next time. Success continues
        // with page_init; an error is only logged, which leaves the screen waiting.
        String authToken = Constants.CLIENT_ID + ":" + Constants.CLIENT_SECRET;
        String authHeader = "Basic " + Base64.encodeToString(authToken.getBytes(), Base64.NO_WRAP);

        RequestApi builderInfo = new RequestApi.Builder(mContext, new RequestApi.Listener() {
            @Override
            public void onResponse(String data, int requestCode) throws Exception {
                JSONObject jsonObject = new JSONObject(data);
                String token = jsonObject.optString("access_token");
                SharedPref.save(mContext, SharedPref.TOKEN, token);
                page_init();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, error);
            }
        }).body("grant_type=client_credentials").showMessage(false).build();
        builderInfo.executeTimeoutHome(WSURI.GET_TOKEN, authHeader);
    }

    /**
     * page_init only runs when the response holds active: true; otherwise a new token is
     * requested. optBoolean treats a missing field as false.
     */
    private void checkToken(String token) {
        // Sends the stored token through the builder's checkToken, together with the same Basic
        // header that getToken uses.
        String authToken = Constants.CLIENT_ID + ":" + Constants.CLIENT_SECRET;
        String authHeader = "Basic " + Base64.encodeToString(authToken.getBytes(), Base64.NO_WRAP);

        RequestApi builderInfo = new RequestApi.Builder(mContext, new RequestApi.Listener() {
            @Override
            public void onResponse(String data, int requestCode) throws Exception {
                JSONObject jsonObject = new JSONObject(data);
                boolean active = jsonObject.optBoolean("active");
                if (active) {
                    page_init();
                } else {
                    // An expired token is reported inactive: a new one is requested instead.
                    getToken();
                }
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, error);
            }
        }).checkToken(token).showMessage(false).build();
        builderInfo.executeTimeoutHome(WSURI.CHECK_TOKEN, authHeader);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Checks resultCode against 101, the same number used as the request code in onCreateView. The
     * picked server replaces testPoint and the labels only when the TEST_POINT extra is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 101) {
            if (data != null) {

                if (data.getSerializableExtra("TEST_POINT") != null) {
                    testPoint = (TestPoint) data.getSerializableExtra("TEST_POINT");
                    addressTxt.setText(testPoint.getName());
                    locTxt.setText(testPoint.getCity());
                }
            }

        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }
}
