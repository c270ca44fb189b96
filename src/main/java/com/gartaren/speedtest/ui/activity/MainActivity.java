/*
 * Runs a network speed test against a server passed in the launching intent and shows live
 * download, upload, ping and jitter values from the test's callbacks, always updating views on the
 * UI thread. When a test ends with nonzero download and upload, the result is stored in Realm
 * under the next id, posted on EventBus, and sent to the results service; the download value then
 * picks which of five rating pages the pager opens on. The server can be changed through a
 * spinner, a bottom sheet or a server screen started for a result, and each of these only sets
 * testPoint for the next run started by the test button. A rating and comment can be sent against
 * the share code that the results response stored in AppData. A String posted on EventBus is taken
 * as a new network type and leads the user back out of this screen.
 */
package com.gartaren.speedtest.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.GaugeView;
import com.gartaren.speedtest.ui.common.OnRowClickListener;
import com.gartaren.speedtest.ui.fragment.BottomSheetFragment;
import com.gartaren.speedtest.ui.fragment.viewpager.FirstFragment;
import com.google.android.gms.maps.model.LatLng;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import vn.brirebex.ispeed.R;

public class MainActivity extends AppCompatActivity implements OnRowClickListener {
    private static final String TAG = "MainActivity";
    private Speedtest speedtest = null;
    /**
     * Latest values from the test callbacks; storeResultLocal and sendResult read these fields,
     * not the views, so they hold whatever the last update reported.
     */
    private double download = 0, upload = 0, ping, jitter;
    /**
     * Set only by the rating bar listener and cleared before each run, so the send button works
     * only after the user picks a rating for the current result.
     */
    private boolean rate = false;
    /**
     * Starts empty and is replaced by the LIST_TEST_POINT extra; the spinner, bottom sheet and
     * server screen all index into this same list.
     */
    private ArrayList<TestPoint> availableServers = new ArrayList<>();
    /**
     * True from the first progress callback until onEnd or onCriticalFailure; onEvent uses it to
     * choose between leaving at once and asking first.
     */
    private boolean isRunning = false;
    private TextView ipTxt;
    private TextView ispTxt;
    private TextView serverName;
    private TextView locTxt;
    private TextView txtChangeAddress;
    private TextView addressTxt;
    private LinearLayout llChange;
    private ImageView imgConnectType;
    private LinearLayout viewRepeat;
    /**
     * The row stored for the latest finished test, kept so that the asynchronous results response
     * can attach its share link to the same id.
     */
    private Result resultSaved = null;

    //viewPager
    private int currIdx = 0;

    /**
     * The TEST_POINT extra is the only place speedtest is created and the first test is started,
     * so the rest of the screen, including the test button, depends on it being present.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewRepeat = findViewById(R.id.viewRepeat);
        viewRepeat.setVisibility(View.GONE);
        serverName = findViewById(R.id.serverName);
        spinner = findViewById(R.id.serverList);
        spinner.setEnabled(false);
        addressTxt = findViewById(R.id.addressTxt);
        locTxt = findViewById(R.id.locTxt);
        txtChangeAddress = findViewById(R.id.txtChangeAddress);
        txtChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetFragment = new BottomSheetFragment(MainActivity.this, availableServers, MainActivity.this);
                bottomSheetFragment.show(getSupportFragmentManager(), "bottomSheet");
            }
        });
        llChange = findViewById(R.id.llChange);
        llChange.setVisibility(View.GONE);
        etComment = findViewById(R.id.etComment);

        if (getIntent() != null) {
            if (getIntent().getSerializableExtra("TEST_POINT") != null) {
                testPoint = (TestPoint) getIntent().getSerializableExtra("TEST_POINT");
                speedtest = new Speedtest();
                try {
                    // Both config files are parsed before the test starts; a read or parse failure
                    // is only logged, and the test then runs with whatever configuration Speedtest
                    // already has.
                    speedtest.setSpeedtestConfig(new SpeedtestConfig(new JSONObject(readFileFromAssets("SpeedtestConfig.json"))));
                    speedtest.setTelemetryConfig(new TelemetryConfig(new JSONObject(readFileFromAssets("TelemetryConfig.json"))));
                } catch (Exception e) {
                    Log.d(TAG, "Loi doc cau hinh: " + e);
                }
                addressTxt.setText(testPoint.getName());
                locTxt.setText(testPoint.getCity());
                page_test(testPoint);
            }
            // testPoint must already be set from the TEST_POINT extra here, because the loop below
            // compares ids against it.
            if (getIntent().getSerializableExtra("LIST_TEST_POINT") != null) {
                availableServers = (ArrayList<TestPoint>) getIntent().getSerializableExtra("LIST_TEST_POINT");
                if (availableServers.size() > 0) {
                    // If no server matches, index 0 stays selected; if several match, the last
                    // matching index wins.
                    int selectedId = 0;
                    for (int i = 0; i < availableServers.size(); i++) {
                        if (availableServers.get(i).getId() == testPoint.getId()) {
                            selectedId = i;
                        }
                    }

                    // Each spinner entry is name, city and distance joined by spaces, in the same
                    // order as availableServers, so a spinner position is also a list index.
                    ArrayList<String> listServer = new ArrayList<>();
                    for (TestPoint test : availableServers) {
                        listServer.add(test.getName() + " " + test.getCity() + " " + test.getDistance());
                    }

                    ArrayAdapter<String> listServerSpinner =
                            new ArrayAdapter<>(this, R.layout.spinner_item, listServer.toArray(new String[0]));

                    listServerSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinner.setAdapter(listServerSpinner);
                    spinner.setSelection(selectedId);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long
                                l) {
                            // The selected server is the one the next test runs against; a
                            // running test is left unchanged.
                            testPoint = availableServers.get(i);
                            serverName.setText(availableServers.get(i).getName() + " " + availableServers.get(i).getCity() + " ");
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
            }


            llChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The server screen receives both the list and the current choice; its reply
                    // comes back through onActivityResult with request code 104.
                    Intent intent = new Intent(MainActivity.this, ServerActivity.class);
                    intent.putExtra("LIST_TEST_POINT", availableServers);
                    intent.putExtra("TEST_POINT", testPoint);
                    startActivityForResult(intent, 104);
                }
            });
        }


        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Starts a new run on the current testPoint; the spinner and change row stay locked until
        // onEnd re-enables them.
        findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingBar.setRating(0);
                rate = false;
                isRunning = false;
                Log.d(TAG, "Test Again: " + testPoint.getName());
                spinner.setEnabled(false);
                llChange.setVisibility(View.GONE);
                // Clearing this means a results response still pending for the previous run finds
                // no row to attach its share link to.
                resultSaved = null;
                page_test(testPoint);
            }
        });

        //click share link
        btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing does nothing until AppData holds a non-empty URL.
                String shareLink = AppData.i().getUrl();
                if (null != shareLink && !shareLink.isEmpty()) {

                    Utils.share(MainActivity.this, AppData.i().getUrl(), getString(R.string.app_name));
                }

            }
        });

        //Rate
        ratingBar = findViewById(R.id.ratingBar);
        // Every rating change is recorded, and the latest value is what sendRate rounds and sends.
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar materialRatingBar, float rating) {
                Log.d(TAG, "" + rating);
                starCnt = rating;
                rate = true;
            }
        });

        //ipTxt
        ipTxt = findViewById(R.id.ipTxt);
        // The field named ipTxt shows the device maker and model, not an address.
        ipTxt.setText(android.os.Build.MANUFACTURER + " " + Build.MODEL);

        //ispTxt
        ispTxt = findViewById(R.id.ispTxt);
        ispTxt.setText(AppData.i().getIsp());

        imgConnectType = findViewById(R.id.imgConnectType);
        connectionTypeImage();
    }

    /**
     * Every touch event, not only taps outside the comment box, hides the soft keyboard while some
     * view holds focus; the event is then dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }


    private Spinner spinner;
    private Button btnSend, btnShare;
    private EditText etComment;
    private MaterialRatingBar ratingBar;
    private float starCnt = 0;
    private TestPoint testPoint;

    /**
     * Called from inside the store transaction after each saved result, so each finished test
     * builds a fresh adapter that opens on the page chosen by currIdx.
     */
    private void setViewPager() {
        ViewPager vpPager = findViewById(R.id.vpPager);
        MyPagerAdapter adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        vpPager.setCurrentItem(currIdx);

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        DotsIndicator dotsIndicator = findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(vpPager);

        //send button
        btnSend = findViewById(R.id.btnSend);
        // Sending needs a rating picked since the last reset; without one a toast asks the user to
        // rate and nothing is sent.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rate) {
                    sendRate(starCnt);
                } else {
                    Toast.makeText(MainActivity.this, "Vui lòng đánh giá chất lượng kết nối Internet",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the rounded star count and the comment text to the rating endpoint for the share code
     * that sendResult stored in AppData, authorized with the saved token.
     */
    private void sendRate(float starCnt) {
        String sessionId = SharedPref.getString(this, SharedPref.TOKEN);
        String auth = "Bearer " + sessionId;
        // Half stars round up, for example 3.5 becomes 4 and 2.4 becomes 2.
        int ratingTrans = Math.round(starCnt);
        String shareCode = AppData.i().getCode();
        String url = WSURI.RESULTS_RATING + "/" + shareCode;
        Log.d(TAG, url);
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("rating", ratingTrans);
            jsonBody.put("comment", etComment.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success the comment box, rating bar and send button are all disabled, so only one
        // rating is sent per result; errors are only logged.
        RequestApi requestApi = new RequestApi.Builder(this, new RequestApi.Listener() {
            @Override
            public void onResponse(String result, int code) throws Exception {
                Toast.makeText(MainActivity.this, "Gửi kết quả đánh giá thành công", Toast.LENGTH_SHORT).show();
                etComment.setFocusable(false);
                etComment.setEnabled(false);
                ratingBar.setEnabled(false);
                btnSend.setEnabled(false);
            }

            @Override
            public void onError(String msg) {
                Log.d(TAG, msg);
            }
        }).bodyPut(jsonBody.toString()).showMessage(false).build();
        requestApi.execute(url, auth);
    }

    /**
     * Id of the page currently shown by transition; -1 means none has been shown yet.
     */
    private int currentPage = -1;
    /**
     * Guards transition so only one fade runs at a time; it is cleared on the UI thread only after
     * the final alpha values are set.
     */
    private boolean transitionBusy = false;
    /**
     * Fade length in milliseconds used for page changes.
     */
    private int TRANSITION_LENGTH = 300;


    /**
     * Resets the screen for a new run and starts the test; views are zeroed before start so values
     * from the previous run never mix with the new one.
     */
    private void page_test(TestPoint selectedServer) {
        this.rate = false;
        transition(R.id.page_test, TRANSITION_LENGTH);

        // The server must be set on the Speedtest before start, since the run uses whatever server
        // is selected at that moment.
        speedtest.setSelectedServer(selectedServer);

        serverName.setText(selectedServer.getName() + " " + selectedServer.getCity() + " ");

        ((TextView) findViewById(R.id.dlText)).setText(format(0));
        ((TextView) findViewById(R.id.ulText)).setText(format(0));
        ((TextView) findViewById(R.id.pingText)).setText(format(0));
        ((TextView) findViewById(R.id.jitterText)).setText(format(0));
        ((ProgressBar) findViewById(R.id.dlProgress)).setProgress(0);
        ((ProgressBar) findViewById(R.id.ulProgress)).setProgress(0);
        ((GaugeView) findViewById(R.id.dlGauge)).setValue(0);
        ((GaugeView) findViewById(R.id.ulGauge)).setValue(0);
        ((TextView) findViewById(R.id.ipInfo)).setText("");

        ((MaterialRatingBar) findViewById(R.id.ratingBar)).setRating(0);

        viewRepeat.setVisibility(View.GONE);
        currIdx = 0;
        View endTestArea = findViewById(R.id.endTestArea);
        endTestArea.getHeight();
        // The end-of-test area is collapsed by setting its height to 0.
        ViewGroup.LayoutParams params = endTestArea.getLayoutParams();
        params.height = 0;
        endTestArea.setLayoutParams(params);
        findViewById(R.id.shareButton).setVisibility(View.GONE);
        // Callbacks may arrive off the UI thread, so each one posts its view updates with
        // runOnUiThread.
        speedtest.start(new Speedtest.SpeedtestHandler() {
            @Override
            public void onDownloadUpdate(double dl, double pr) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.dlText)).setText((pr == 0) ? "..." : format(dl));
                        ((GaugeView) findViewById(R.id.dlGauge)).setValue((pr == 0) ? 0 : mbpsToGauge(dl));
                        ((ProgressBar) findViewById(R.id.dlProgress)).setProgress((int) (pr * 100.0));
                        // A progress of 0 shows "..." and an empty gauge; otherwise the bar gets
                        // pr times 100, so pr 0.42 gives 42.
                        download = dl;
                        isRunning = true;
                    }
                });
            }

            @Override
            public void onUploadUpdate(double ul, double pr) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.ulText)).setText((pr == 0) ? "..." : format(ul));
                        ((GaugeView) findViewById(R.id.ulGauge)).setValue((pr == 0) ? 0 : mbpsToGauge(ul));
                        ((ProgressBar) findViewById(R.id.ulProgress)).setProgress((int) (pr * 100.0));
                        upload = ul;
                        isRunning = true;
                    }
                });
            }

            // Ping and jitter share one callback and one progress value, so both labels switch
            // from "..." to numbers together.
            @Override
            public void onPingJitterUpdate(double ping, double jitter, double pr) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.pingText)).setText((pr == 0) ? "..." :
                                format(ping));
                        ((TextView) findViewById(R.id.jitterText)).setText((pr == 0) ? "..." : format(jitter));
                        MainActivity.this.ping = ping;
                        MainActivity.this.jitter = jitter;
                        isRunning = true;
                    }
                });
            }

            @Override
            public void onIPInfoUpdate(final String str) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.ipInfo)).setText(str);
                    }
                });
            }

            @Override
            public void onTestIDReceived(final String id, final String shareURL) {
                // The share button appears only when both an id and a share URL arrive; the check
                // runs before posting to the UI thread.
                if (shareURL == null || shareURL.isEmpty() || id == null || id.isEmpty()) return;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button b = findViewById(R.id.shareButton);
                        b.setVisibility(View.VISIBLE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                i.putExtra(Intent.EXTRA_TEXT, shareURL);
                                startActivity(Intent.createChooser(i, MainActivity.this.getString(R.string.test_share)));
                            }
                        });
                    }
                });
            }

            // Marks the run as finished, unlocks server choice and the repeat view, then stores
            // the result, which also triggers the upload and the pager.
            @Override
            public void onEnd() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRunning = false;

                        // This restart listener only removes itself and starts nothing.
                        final Button restartButton = findViewById(R.id.restartButton);
                        restartButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                restartButton.setOnClickListener(null);
                            }
                        });
                        viewRepeat.setVisibility(View.VISIBLE);
                        spinner.setEnabled(true);
                        llChange.setVisibility(View.VISIBLE);

                        storeResultLocal();

                    }
                });
            }

            // Only isRunning is cleared here; nothing is stored and the spinner and change row are
            // not re-enabled.
            @Override
            public void onCriticalFailure(String err) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRunning = false;
                    }
                });
            }
        });
    }

    /**
     * Picks the first configured locale so decimal separators follow the device settings; older
     * releases read the single locale field instead.
     */
    private String format(double d) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        // Precision drops as values grow: 3.456 gives "3.46", 45.67 gives "45.7" and 123.6 gives
        // "124"; negative values take the two-decimal branch.
        if (d < 10) return String.format(locale, "%.2f", d);
        if (d < 100) return String.format(locale, "%.1f", d);
        return "" + Math.round(d);
    }

    /**
     * Maps speed to a 0 to 1000 scale that rises quickly and then flattens: 0 gives 0, 25 gives
     * about 730 and 100 gives about 927, and the value approaches 1000 without reaching it; the
     * cast truncates.
     */
    private int mbpsToGauge(double mbps) {
        return (int) ((1 - (1 / (Math.pow(1.3, Math.sqrt(mbps))))) * 1000.0);
    }

    /**
     * Reads a text asset with the default charset and joins its lines without separators, so line
     * breaks are dropped.
     */
    private String readFileFromAssets(String filename) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(filename)));
        String ret = "";
        try {
            while (true) {
                String l = r.readLine();
                if (l == null) break;
                ret += l;
            }
        } catch (EOFException ex) {
        } finally {
            // The reader is closed in finally, so it is released even when a read fails; an
            // EOFException ends reading and keeps what was read so far.
            r.close();
        }
        return ret;
    }

    /**
     * Ignores ids that have no view in the current layout.
     */
    private void hideView(int id) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(View.GONE);
    }

    /**
     * Cleared in onResume when set; nothing else reads it.
     */
    private boolean reinitOnResume = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (reinitOnResume) {
            reinitOnResume = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A Throwable catch covers both an abort failure and a speedtest that was never created
        // because the TEST_POINT extra was missing.
        try {
            speedtest.abort();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fades from currentPage to page over duration milliseconds, driving alpha from a background
     * thread that posts each step to the UI thread.
     */
    private void transition(final int page, final int duration) {
        // While another fade runs, a helper thread waits 10 ms and calls transition again from
        // that thread, repeating until the guard is free, so requests wait instead of being
        // dropped.
        if (transitionBusy) {
            // retry once the running transition has finished
            new Thread() {
                public void run() {
                    try {
                        sleep(10);
                    } catch (Throwable t) {
                    }
                    transition(page, duration);
                }
            }.start();
            return;
        } else {
            transitionBusy = true;
        }
        // Asking for the page already shown just releases the guard.
        if (page == currentPage) {
            transitionBusy = false;
            return;
        }

        // A page id of -1 stands for no page, and the matching side of the fade is skipped.
        final ViewGroup oldPage = (currentPage == -1) ? null : (ViewGroup) findViewById(currentPage);
        final ViewGroup newPage = (page == -1) ? null : (ViewGroup) findViewById(page);

        new Thread() {
            public void run() {
                long t0 = System.currentTimeMillis();
                long t1 = t0 + duration;
                long ct = t0;
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (newPage != null) {
                            newPage.setAlpha(0);
                            newPage.setVisibility(View.VISIBLE);
                        }
                        if (oldPage != null) {
                            oldPage.setAlpha(1);
                        }
                    }
                });
                // Steps about every 10 ms; p is the share of time left, so with a 300 ms fade and
                // 120 ms elapsed p is 0.6, giving the new page alpha 0.4 and the old page 0.6.
                while (ct < t1) {
                    ct = System.currentTimeMillis();
                    // The last step can overshoot t1 and make p slightly negative; the final block
                    // below sets exact alpha values afterwards.
                    final float p = (float) (t1 - ct) / (float) duration;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (newPage != null) {
                                newPage.setAlpha(1 - p);
                            }
                            if (oldPage != null) {
                                oldPage.setAlpha(p);
                            }
                        }
                    });
                    try {
                        sleep(10);
                    } catch (Throwable t) {
                    }
                }
                // currentPage is updated before the final UI step runs, and the guard is released
                // only inside that step.
                currentPage = page;
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (oldPage != null) {
                            oldPage.setAlpha(0);
                            oldPage.setVisibility(View.INVISIBLE);
                        }
                        if (newPage != null) {
                            newPage.setAlpha(1);
                        }
                        transitionBusy = false;
                    }
                });
            }
        }.start();
    }


    //save sub database realm
    private void storeResultLocal() {
        // A run with zero download or upload is not stored, sent, or shown in the pager.
        if (download == 0 || upload == 0) return;

        Date date = new Date();
        Utils.convertDateToString(date);

        Realm realm = null;

        Result result = new Result();
        try {
            result.setDatetime(date);
            result.setIsp(AppData.i().getIsp());

            result.setIp(AppData.i().getIp());
            result.setDownload(download);
            result.setUpload(upload);
            result.setPing(ping);
            result.setJitter(jitter);

            result.setAddress(testPoint.getName() + " " + testPoint.getCity());
            result.setNetwork(AppData.i().getNetwork());

            Location mLocation = AppData.i().getLocation();
            if (mLocation != null) {
                result.setLat(mLocation.getLatitude());
                result.setLon(mLocation.getLongitude());
            }
            result.setIpLocal(Utils.getIPAddress(true));
            result.setSsid(getSSID());
            result.setIsDeleted(0);
            result.setLevel(Utils.getLevelNetwork(this));
            result.setDbm(Utils.getDbm(this));

            result.setBssid(Utils.getBSSID(this));

            // The Result is filled in before the Realm is opened, and finally closes the Realm
            // whether or not the transaction succeeds.
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The highest id is read before any delete, so the new id stays above the
                    // deleted one; for example, with ids 1 to MAX_RESULT present, id 1 is removed
                    // and the new row gets MAX_RESULT plus 1.
                    Number currentIdNum = realm.where(Result.class).max("id");
                    // keep at most 50 stored results by dropping the oldest one
                    if (Result.count(realm) >= Constants.MAX_RESULT) {
                        Result.delete(realm, realm.where(Result.class).min("id").intValue());
                    }
                    // An empty table gives a null max, so numbering starts at 1.
                    int nextId;
                    if (currentIdNum == null) {
                        nextId = 1;
                    } else {
                        nextId = currentIdNum.intValue() + 1;
                    }
                    result.setId(nextId);

                    // result is an unmanaged object; after insertOrUpdate it stays unmanaged, so
                    // later changes to resultSaved touch only this copy unless written again, as
                    // sendResult's response does with Result.update.
                    resultSaved = result;

                    realm.insertOrUpdate(result);
                    EventBus.getDefault().post(result);

                    // The upload starts inside the transaction, using the values from the fields;
                    // its response arrives later on the listener.
                    sendResult(realm, result);

                    //view viewPager
                    if (result.getDownload() < 5) {
                        currIdx = 0;
                    } else if (result.getDownload() >= 5 && result.getDownload() < 40) {
                        currIdx = 1;
                    } else if (result.getDownload() >= 40 && result.getDownload() < 100) {
                        currIdx = 2;
                    } else if (result.getDownload() >= 100 && result.getDownload() < 500) {
                        currIdx = 3;
                    } else {
                        currIdx = 4;
                    }
                    // Download below 5 opens page 0, 5 up to 40 page 1, 40 up to 100 page 2, 100
                    // up to 500 page 3, and anything higher page 4; for example 72.3 opens page 2.
                    setViewPager();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }


    /**
     * Any String posted on EventBus is taken as the new network type label, stored in AppData and
     * shown as the icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        Log.d(TAG, "eventBus: " + event);
        if (imgConnectType != null) {
            AppData.i().setNetwork(event);
            connectionTypeImage();
            // A change during a run leaves at once with a toast, since the measurement would mix
            // two connections; otherwise a dialog that cannot be cancelled waits for OK before
            // leaving.
            if (isRunning) {
                Toast.makeText(MainActivity.this, "Có vẻ bạn đã đổi loại kết nối mạng dẫn đến kết quả đo không chính xác, Vui lòng thực hiện đo lại!", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Thông báo")
                        .setMessage("Kết nối Internet của bạn đã bị thay đổi, xin vui lòng quay lại màn hình chính!")
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

        }
    }

    /**
     * Known labels get a fixed icon; "?" and "Not connected" load the loading drawable through
     * Glide, and any other label leaves the icon as it was.
     */
    private void connectionTypeImage() {
        switch (AppData.i().getNetwork()) {
            case "3G":
                imgConnectType.setImageResource(R.drawable.ic_3g);
                break;
            case "2G":
                imgConnectType.setImageResource(R.drawable.ic_2g);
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
                Glide.with(this).load(R.drawable.loading).into(imgConnectType);
                break;
            case "Not connected":
                Glide.with(this).load(R.drawable.loading).into(imgConnectType);
                break;
            default:
                break;
        }
    }

    /**
     * Registration is paired with onStop, so onEvent runs only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Five pages, matching the currIdx range 0 to 4 set after a stored result.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        private static int NUM_ITEMS = 5;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        /**
         * Each page is a FirstFragment given its zero-based index and a title; positions outside 0
         * to 4 return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FirstFragment.newInstance(0, "Page # 1");
                case 1:
                    return FirstFragment.newInstance(1, "Page # 2");
                case 2:
                    return FirstFragment.newInstance(2, "Page # 3");
                case 3:
                    return FirstFragment.newInstance(3, "Page # 4");
                case 4:
                    return FirstFragment.newInstance(4, "Page # 5");
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
    }


    //send result
    private void sendResult(Realm realm, Result result) {
        // Identity values come from SharedPref and the timestamp is taken at send time, not at the
        // stored result's time.
        String sessionId = SharedPref.getString(this, SharedPref.TOKEN);
        String auth = "Bearer " + sessionId;
        String deviceCode = SharedPref.getString(this, SharedPref.UUID);
        String clientCode = SharedPref.getString(this, SharedPref.CLIENT_CODE);
        String timestamp = Utils.convertDateToString(new Date());

        JSONObject jsonBody = new JSONObject();
        Location mLocation = AppData.i().getLocation();

        try {
            jsonBody.put("timestamp", timestamp);
            jsonBody.put("serverId", testPoint.getId());
            jsonBody.put("download", download);
            jsonBody.put("upload", upload);
            jsonBody.put("ping", ping);
            jsonBody.put("jitter", jitter);
            // With Android's org.json, putting null removes the key, so rating, asn and every null
            // signal field are left out of the body rather than sent as JSON null.
            jsonBody.put("rating", null);
            jsonBody.put("ipAddress", Utils.getIPAddress(true));
            jsonBody.put("clientCode", clientCode);
            jsonBody.put("clientType", "MOBILE");
            jsonBody.put("deviceCode", deviceCode);
            jsonBody.put("deviceName", android.os.Build.MANUFACTURER + " " + Build.MODEL);
            jsonBody.put("osType", "Android");
            jsonBody.put("osVersion", "Android " + android.os.Build.VERSION.RELEASE);
            jsonBody.put("ssid", getSSID());
            jsonBody.put("networkType", AppData.i().getNetwork());
            jsonBody.put("isp", AppData.i().getIsp());
            jsonBody.put("asn", null);

            // Signal strength and quality are filed under the Wi-Fi keys or the cell keys
            // depending on the current network label; bssid is sent only on Wi-Fi.
            if (AppData.i().getNetwork().equals("WiFi")) {
                jsonBody.put("bssid", result.getBssid());
                jsonBody.put("wifiSignalStrength", result.getDbm());
                jsonBody.put("wifiSignalQuality", result.getLevel());
                jsonBody.put("cellSignalStrength", null);
                jsonBody.put("cellSignalQuality", null);
            } else {
                jsonBody.put("bssid", null);
                jsonBody.put("wifiSignalStrength", null);
                jsonBody.put("wifiSignalQuality", null);
                jsonBody.put("cellSignalStrength", result.getDbm());
                jsonBody.put("cellSignalQuality", result.getLevel());
            }

            // City, latitude and longitude are added only when AppData has a location; the city is
            // looked up from those coordinates.
            if (mLocation != null) {
                jsonBody.put("city", Utils.getAddressFromLatLng(this, new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
                jsonBody.put("latitude", mLocation.getLatitude());
                jsonBody.put("longitude", mLocation.getLongitude());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestApi requestApi = new RequestApi.Builder(this, new RequestApi.Listener() {
            @Override
            public void onResponse(String result, int code) throws Exception {
                // status and message are read with optString, so a missing field reads as an empty
                // string.
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.optString("status");
                String message = jsonObject.optString("message");

                // The share code is the last space-separated word of the message. For example,
                // "Saved as AB12" gives "AB12". A message with no space gives the whole message,
                // because lastIndexOf returns -1 and adding 1 makes the start 0. The code is
                // kept only on SUCCESS; an error's message holds no share code, so none is kept.
                String shareCode = message.substring(message.lastIndexOf(' ') + 1);
                AppData.i().setCode(status.equals("SUCCESS") ? shareCode : null);

                // On SUCCESS the share URL from AppData is written both to the in-memory
                // resultSaved and to its stored row by id; if a new run has cleared resultSaved,
                // neither is updated.
                if (status.equals("SUCCESS")) {
                    if (resultSaved != null) {
                        resultSaved.setLinkShare(AppData.i().getUrl());
                        Result.update(realm, AppData.i().getUrl(), resultSaved.getId());
                    }
                }
            }

            @Override
            public void onError(String msg) {
                Log.d(TAG, msg);
            }
        }).bodyJson(jsonBody.toString()).showMessage(false).build();
        requestApi.execute(WSURI.RESULTS, auth);
    }

    /**
     * Called by the bottom sheet opened from txtChangeAddress; a null choice is ignored and the
     * sheet stays open.
     */
    @Override
    public void onRowClick(TestPoint testPoint) {
        if (testPoint != null) {
            this.testPoint = testPoint;
            addressTxt.setText(testPoint.getName());
            locTxt.setText(this.testPoint.getCity());

            // bottomSheetFragment is set when the sheet is opened, so this dismiss relies on the
            // click having come from that sheet.
            bottomSheetFragment.dismiss();
        }
    }

    private BottomSheetFragment bottomSheetFragment;

    /**
     * The value sent as ssid is the Wi-Fi SSID on Wi-Fi and the mobile operator name on any other
     * network label.
     */
    private String getSSID() {
        if (AppData.i().getNetwork().equals("WiFi")) {
            return Utils.getSSID(this);
        } else {
            return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
    }

    /**
     * Only result codes are checked, not the request code; 102 leaves this screen and 101 carries
     * a new selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 102) {
            onBackPressed();
        }

        // A new selection only updates testPoint and its labels; the test button applies it on the
        // next run.
        if (resultCode == 101 && data != null) {
            if (data.getSerializableExtra("TEST_POINT") != null) {
                testPoint = (TestPoint) data.getSerializableExtra("TEST_POINT");
                addressTxt.setText(testPoint.getName());
                locTxt.setText(testPoint.getCity());
            }
        }
    }

}
