/*
 * Hosts the app's four main tabs (home, history, notifications, more) as fragments in one
 * container and switches between them by hiding the fragment held in `active` and showing the
 * chosen one. Location objects posted on EventBus drive a one-time device registration with the
 * server, whose returned client code is stored in SharedPref and stops later registrations. A
 * phone-state listener posts "5G" on EventBus when the display info reports a 5G-class network.
 * Each resume uploads stored error logs, deleting them after a SUCCESS reply, and redraws the
 * unread count badge on the notifications tab.
 */
package com.gartaren.speedtest.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.core.receivers.NetworkChangeReceiver;
import com.gartaren.speedtest.core.service.RequestApi;
import com.gartaren.speedtest.core.service.WSURI;
import com.gartaren.speedtest.model.LogInfo;
import com.gartaren.speedtest.model.Notify;
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.fragment.HistoryFragment;
import com.gartaren.speedtest.ui.fragment.HomeFragment;
import com.gartaren.speedtest.ui.fragment.MoreFragment;
import com.gartaren.speedtest.ui.fragment.NotifyFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.brirebex.ispeed.R;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";
    private FragmentManager fm;
    private Fragment homeFragment;
    private Fragment historyFragment;
    private Fragment moreFragment;
    private Fragment notifyFragment;
    /**
     * The fragment on screen. Every tab switch hides this one, shows the target and then reassigns
     * it, so it must always point at one of the four added fragments; it starts as homeFragment
     * because home is the only fragment added without hide.
     */
    private Fragment active;
    /**
     * Registered in onCreate only on API 23 and above, and unregistered in onDestroy.
     */
    private BroadcastReceiver mNetworkReceiver;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;
    private BottomNavigationView navigation;
    /**
     * Clear-history control. The tab listener makes it visible only while the history tab is
     * shown.
     */
    private LinearLayout llNotify;
    /**
     * Mark-all-read control. The tab listener makes it visible only while the notifications tab is
     * shown.
     */
    private LinearLayout llReadNotify;
    /**
     * Loaded once in onCreate and handed to HistoryFragment together with realm; it is not
     * reloaded when the tab is shown again.
     */
    private List<Result> realmResults;
    /**
     * A fresh random value for each onCreate. It reaches SharedPref only through a successful
     * sendUUID reply.
     */
    private String uuid;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment manager is given no saved state: the four tabs below are always made and
        // added anew, so restored copies would stand beside them in the container.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // A null tint list makes the navigation icons draw in their own colors instead of being
        // tinted by selection state.
        navigation.setItemIconTintList(null);

        realmResults = Result.all(realm);
        homeFragment = new HomeFragment(this);
        historyFragment = new HistoryFragment(this, realmResults, realm);
        moreFragment = new MoreFragment(this);
        notifyFragment = new NotifyFragment(this, realm);

        fm = getSupportFragmentManager();
        active = homeFragment;
        // Each fragment is added in its own transaction. Notify, more and history are hidden at
        // once and home is added last and left visible, matching `active`. The tags "notify",
        // "history" and the others are what the click handlers use to find the fragments again.
        fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .add(R.id.frame_container, notifyFragment, "notify").hide(notifyFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .add(R.id.frame_container, moreFragment, "more").hide(moreFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .add(R.id.frame_container, historyFragment, "history").hide(historyFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .add(R.id.frame_container, homeFragment, "home").setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

        // Either asks for READ_PHONE_STATE, whose answer arrives in onRequestPermissionsResult, or
        // starts the display-info listener at once when it is already granted.
        showPhoneStatePermission();
        mNetworkReceiver = new NetworkChangeReceiver();
        // The receiver is registered here and unregistered in onDestroy, so it lives for the whole
        // activity, not only while it is visible.
        registerNetworkBroadcastForNougat();

        uuid = UUID.randomUUID().toString();
        Log.d(TAG, uuid);

        // permitAll turns off every StrictMode thread check. Disk or network work done on this
        // main thread then raises no violation.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        llNotify = findViewById(R.id.llNotify);
        llNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog before deleting every stored test result. The negative
                // button has a null listener, so it only dismisses the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this)
                        .setTitle("Thông báo")
                        .setMessage("Bạn có muốn xóa toàn bộ kết quả đã thực hiện đo không?")
                        .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored rows are removed first. The history fragment, found
                                // by its "history" tag, is then told to clear what it shows, so
                                // the screen matches the now-empty store.
                                Result.deleteAll(realm);

                                HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("history");
                                if (historyFragment != null) {
                                    historyFragment.clearAllData();
                                }
                            }
                        })
                        .setNegativeButton("Không", null);
                dialog.show();
            }
        });

        llReadNotify = findViewById(R.id.llReadNotify);
        llReadNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored notifications are updated through Notify.updateMany, and then the notify
                // fragment found by its tag gets readAll so its list follows. The badge is not
                // redrawn here; onResume redraws it.
                Notify.updateMany(realm);

                NotifyFragment notifyFragment = (NotifyFragment) getSupportFragmentManager().findFragmentByTag("notify");
                if (notifyFragment != null) {
                    notifyFragment.readAll();
                }
            }
        });

        // Runs asynchronously. The token is only logged and is not stored or sent anywhere by this
        // class.
        getTokenFirebase();

        //  Firebase Analytic
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void getTokenFirebase() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the exception is logged as a warning and the callback ends
                        // without a token.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log
                        Log.d(TAG, token);
                    }
                });
    }

    private void showPhoneStatePermission() {
        // Only READ_PHONE_STATE is checked; a denied or missing grant goes straight to the system
        // request, with no explanation dialog first.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE:
                // A cancelled request can come back with an empty grantResults array; the length
                // check treats that as a denial, and a snack bar explains that 5G cannot be
                // detected.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                } else {
                    Utils.showSnackBar(this, "Chúng tôi không thể phát hiện bạn đã kết nối 5G nếu không cho phép quyền này!");
                }
                break;
        }
    }

    /**
     * Shows a dialog with the given title and message whose OK button launches the same permission
     * request as requestPermission.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Display-info callbacks arrive only while listening is on, which happens after the permission
     * is granted and between onResume and onPause. The permission is checked again on each
     * callback because it can be revoked while listening.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener(){
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            super.onDisplayInfoChanged(telephonyDisplayInfo);

            // Override network types exist only from Android 11 (API 30). On older releases the
            // callback posts nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) { //supported since Android 11
                int networkType = telephonyDisplayInfo.getOverrideNetworkType();
                // Other override types, including none, post nothing, so subscribers get no event
                // when the network drops back from 5G.
                switch (networkType){
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO:
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                    case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE: //all reported as 5G
                        EventBus.getDefault().post("5G");
                        break;
                }
            }
        }
    };

    /**
     * Each tab case sets the two toolbar controls, hides `active`, shows the target fragment and
     * reassigns `active`. Returning true marks the item as selected; an unknown item id returns
     * false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    llNotify.setVisibility(View.GONE);
                    llReadNotify.setVisibility(View.GONE);

                    fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .hide(active).show(homeFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                    active = homeFragment;

                    // The home fragment is asked to reload its data only when a network is
                    // connected. With no connection it keeps what it already shows.
                    if (isNetworkAvailable(HomeActivity.this)) {
                        ((HomeFragment) homeFragment).getAllData();
                    }

                    return true;
                case R.id.navigation_history:
                    llNotify.setVisibility(View.VISIBLE);
                    llReadNotify.setVisibility(View.GONE);

                    fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .hide(active).show(historyFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                    active = historyFragment;
                    return true;
                case R.id.navigation_notify:
                    llNotify.setVisibility(View.GONE);
                    llReadNotify.setVisibility(View.VISIBLE);

                    fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .hide(active).show(notifyFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                    active = notifyFragment;
                    return true;
                case R.id.navigation_more:
                    llNotify.setVisibility(View.GONE);
                    llReadNotify.setVisibility(View.GONE);

                    fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                            .hide(active).show(moreFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                    active = moreFragment;
                    return true;
            }
            return false;
        }
    };

    /**
     * Delivered on the main thread only while the activity is registered, between onStart and
     * onStop. A zero longitude or latitude counts as no fix: a fix at latitude 0.0 registers the
     * device without coordinates and does not update AppData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Location location) {
        Log.d(TAG, "eventBus: " + location);

        // Registration runs only while no client code is stored. Each Location event before a
        // SUCCESS reply sends another request with the same uuid.
        if (SharedPref.getString(this, SharedPref.CLIENT_CODE).isEmpty()) {
            if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
                sendUUID(uuid, null);
            } else {
                AppData.i().setLocation(location);
                sendUUID(uuid, location);
            }
        } else {
            // After registration, a valid fix only refreshes the location kept in AppData and
            // sends nothing.
            if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
                AppData.i().setLocation(location);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so this activity receives no events while it is
        // stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops display-info callbacks on pause. onResume listens again when the
        // permission is granted.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns false when the connectivity service is missing, when there is no active network, or
     * when the active network is not connected.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window reaches super.onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Back lần nữa để thoát", Toast.LENGTH_SHORT).show();

        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so the reset runs on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Registers the same receiver for CONNECTIVITY_ACTION on API 24+ and on API 23. Below API 23
     * nothing is registered.
     */
    private void registerNetworkBroadcastForNougat() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * as on API levels below 23. The catch turns that into a logged stack trace so onDestroy can
     * finish.
     */
    protected void unregisterNetworkChanges() {
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
    }

    /**
     * Builds the registration body from device data plus, when given, a city from
     * Utils.getAddressFromLatLng and the coordinates. A JSONException is printed and the body
     * built so far is still sent. The request goes to WSURI.CLIENTS with a Bearer header from the
     * stored token, without a user message.
     */
    private void sendUUID(String uuid, Location location) {
        String url = WSURI.CLIENTS;
        String sessionId = SharedPref.getString(this, SharedPref.TOKEN);
        String tokenValue = "Bearer " + sessionId;

        JSONObject json = new JSONObject();
        try {
            json.put("clientType", "MOBILE");
            json.put("deviceCode", uuid);
            json.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("osType", "Android");
            json.put("osVersion", "Android " + Build.VERSION.RELEASE);

            if (location != null) {
                LatLng curLocation = new LatLng(location.getLatitude(), location.getLongitude());
                String city = Utils.getAddressFromLatLng(this, curLocation);
                json.put("city", city);
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new RequestApi.Builder(this, new RequestApi.Listener() {
            @Override
            public void onResponse(String json, int requestIndex) throws Exception {
                JSONObject object = new JSONObject(json);

                String status = object.optString("status");
                String message = object.optString("message");
                // the client code is the last word of the message
                String clientCode = message.substring(message.lastIndexOf(' ') + 1);

                // Example: a message ending in " X1" gives clientCode "X1". A message with no
                // space gives lastIndexOf -1, so the whole message becomes the code. Anything but
                // status "SUCCESS", including a missing status that optString returns as empty,
                // saves nothing, so the next Location event retries.
                if (status.equals("SUCCESS")) {
                    SharedPref.save(HomeActivity.this, SharedPref.UUID, uuid);
                    SharedPref.save(HomeActivity.this, SharedPref.CLIENT_CODE, clientCode);
                }
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, error);
            }
        })
                .bodyJson(json.toString())
                .showMessage(false)
                .build()
                .execute(url, tokenValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Logs are uploaded on every resume and deleted only after a SUCCESS reply, so a failed
        // upload leaves them stored for the next resume.
        sendLogsToServer();

        // Restarts the listener that onPause stopped, only when the permission is still granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        }

        // Unread notifications are counted, and the badge is shown only when the count is above
        // zero; an older badge is removed first.
        removeBadge(navigation, R.id.navigation_notify);
        List<Notify> listNotify = Notify.all(realm);
        // Example: five stored notifications with two unread give a badge "2". With all five read,
        // total stays 0 and no badge is drawn, because removeBadge already cleared any older one.
        if (listNotify != null && listNotify.size() > 0) {
            int total = 0;
            for (Notify item : listNotify) {
                if (!item.isRead()) {
                    total++;
                }
            }
            if (total > 0) {
                showBadge(this, navigation, R.id.navigation_notify, "" + total);
            }
        }
    }

    /**
     * Each stored LogInfo becomes one JSON object, with errorTime added only when present. A
     * JSONException ends the loop, and the objects already added stay in the array.
     */
    private void sendLogsToServer() {
        List<LogInfo> listLog = LogInfo.all(realm);

        JSONArray jsonArray = new JSONArray();
        if (listLog != null && listLog.size() > 0) {
            try {
                for (LogInfo logInfo : listLog) {
                    JSONObject object = new JSONObject();

                    if (logInfo.getErrorTime() != null) {
                        object.put("errorTime", Utils.convertDateToString(logInfo.getErrorTime()));
                    }
                    object.put("clientCode", logInfo.getClientCode());
                    object.put("networkType", logInfo.getNetworkType());
                    object.put("externalAddress", logInfo.getExternalAddress());
                    object.put("address", logInfo.getAddress());
                    object.put("latitude", logInfo.getLatitude());
                    object.put("longitude", logInfo.getLongitude());

                    jsonArray.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty array, from no logs or an early failure, means no request is made.
        if (jsonArray.length() > 0) {
            String url = WSURI.INFO_ERRORS;
            String sessionId = SharedPref.getString(this, SharedPref.TOKEN);
            String tokenValue = "Bearer " + sessionId;

            new RequestApi.Builder(this, new RequestApi.Listener() {
                @Override
                public void onResponse(String json, int requestIndex) throws Exception {
                    Log.d(TAG, json);

                    JSONObject object = new JSONObject(json);
                    String status = object.optString("status");
                    if (status.equals("SUCCESS")) {
                        LogInfo.deleteAll(realm);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.d(TAG, error);
                }
            })
                    .bodyJson(jsonArray.toString())
                    .showMessage(false)
                    .build()
                    .execute(url, tokenValue);
        }
    }

    /**
     * removeBadge runs first so one item never carries two badges. The badge layout is inflated
     * with the navigation view as parent for layout params but not attached, then added to the
     * item view as an extra child, which is the third child removeBadge counts on.
     */
    private void showBadge(Context context, BottomNavigationView bottomNavigationView, int itemId, String value) {
        removeBadge(bottomNavigationView, itemId);
        BottomNavigationItemView itemView = bottomNavigationView.findViewById(itemId);
        View badge = LayoutInflater.from(context).inflate(R.layout.notify_badge, bottomNavigationView, false);

        TextView tv = badge.findViewById(R.id.cntNotify);
        tv.setText(value);
        itemView.addView(badge);
    }

    /**
     * Sets only the clear-history control: visible for the history item and gone for home, more
     * and notify. llReadNotify is not touched.
     */
    private void showIconDelete(int itemId) {
        switch (itemId) {
            case R.id.navigation_home:
                llNotify.setVisibility(View.GONE);
                break;
            case R.id.navigation_history:
                llNotify.setVisibility(View.VISIBLE);
                break;
            case R.id.navigation_more:
                llNotify.setVisibility(View.GONE);
                break;
            case R.id.navigation_notify:
                llNotify.setVisibility(View.GONE);
                break;
        }
    }

    // a badge view, when present, is the third child of the item view
    private void removeBadge(BottomNavigationView bottomNavigationView, int itemId) {
        BottomNavigationItemView itemView = bottomNavigationView.findViewById(itemId);
        // The check makes the call harmless when no badge is present, as on the first onResume. An
        // item view with any other child count is left unchanged.
        if (itemView.getChildCount() == 3) {
            itemView.removeViewAt(2);
        }
    }

}
