/*
 * Runs full speed tests in MainActivity against the test API and checks the results shown, stored,
 * uploaded, rated and shared. It also covers changing servers and reacting to a network change.
 * Each test first fetches a token and the server list as the home tab would, stores the token,
 * then starts MainActivity with the first server and the whole list. waitForEnd polls until a run
 * has ended and its upload has set the share link; later steps such as repeating, rating and
 * sharing rely on that.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.core.base.AppData;
import com.gartaren.speedtest.core.base.Constants;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.activity.MainActivity;
import com.gartaren.speedtest.ui.activity.ServerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.brirebex.ispeed.R;

public class MainActivityTest extends AppTest {
    /**
     * Server list from the API in the order it was returned. Tests index it by position and need
     * at least four entries.
     */
    private TestPoint[] points;

    /** Token and server list from the API as HomeFragment gets them; the token stored as the app would have. */
    private void loadPoints() throws Exception {
        OkHttpClient http = new OkHttpClient();
        // A client-credentials grant with the app's id and secret in a Basic header yields the
        // access token, read from the JSON reply.
        Request tokenRequest = new Request.Builder().url(api.getBaseUrl() + "oauth/token")
                .header("Authorization", Credentials.basic(Constants.CLIENT_ID, Constants.CLIENT_SECRET))
                .post(new FormBody.Builder().add("grant_type", "client_credentials").build()).build();
        String token = new Gson().fromJson(http.newCall(tokenRequest).execute().body().string(), JsonObject.class)
                .get("access_token").getAsString();
        SharedPref.save(AppTestSupport.app(), SharedPref.TOKEN, token);
        Request servers = new Request.Builder().url(api.getBaseUrl() + "v3/servers")
                .header("Authorization", "Bearer " + token).build();
        // The server-list request carries the token as a Bearer header, and the reply is parsed
        // straight into TestPoint objects.
        points = new Gson().fromJson(http.newCall(servers).execute().body().string(), TestPoint[].class);
    }

    /** MainActivity as HomeFragment starts it: the chosen point and the whole list. */
    private ActivityController<MainActivity> start() throws Exception {
        loadPoints();
        Intent intent = new Intent(AppTestSupport.app(), MainActivity.class);
        // The whole list goes in as an ArrayList so it travels as a Serializable extra.
        intent.putExtra("TEST_POINT", points[0]);
        intent.putExtra("LIST_TEST_POINT", new ArrayList<TestPoint>(Arrays.asList(points)));
        return track(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Waits for the end of the test and for the upload's share link on the newest stored row. */
    private void waitForEnd(final MainActivity main) throws Exception {
        AppTestSupport.waitFor("test end and uploaded result", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                // Result.all returns rows newest first, so index 0 is the run just finished; a
                // non-null link means its upload was answered.
                List<Result> rows = Result.all(realm);
                return main.findViewById(R.id.viewRepeat).getVisibility() == View.VISIBLE
                        && !rows.isEmpty() && rows.get(0).getLinkShare() != null;
            }
        });
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void speedTestShowsStoresUploadsAndRepeatsKeepingFiftyRows() throws Exception {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Fills the store to fifty rows with ids 1 to 50, so the next stored result goes
                // past the limit.
                for (int id = 1; id <= 50; id++) {
                    Result old = new Result();
                    old.setId(id);
                    old.setDatetime(new Date());
                    old.setDownload(10);
                    old.setUpload(5);
                    realm.insertOrUpdate(old);
                }
            }
        });
        int uploaded = api.results().size();
        MainActivity main = start().get();
        waitForEnd(main);

        // ping, jitter and both speeds show numbers; the gauges expose no value, their texts do
        for (int id : new int[]{R.id.pingText, R.id.jitterText, R.id.dlText, R.id.ulText}) {
            // The assertion message is the displayed text, so a failure shows what was on screen.
            assertTrue(text(main, id), Double.parseDouble(text(main, id)) > 0);
        }
        List<Result> rows = Result.all(realm);
        // The new row 51 pushed out the oldest row, id 1, keeping the count at fifty.
        assertEquals(50, rows.size());
        Result stored = rows.get(0);
        assertEquals(51, stored.getId());
        assertEquals(2, rows.get(49).getId());
        assertTrue(stored.getDownload() > 0 && stored.getUpload() > 0);

        String code = AppData.i().getCode();
        assertEquals(uploaded + 1, api.results().size());
        assertTrue(api.results().containsKey(code));
        // The stored link is the API's share path for the code AppData holds for this run.
        assertEquals(api.getBaseUrl() + "share/" + code, stored.getLinkShare());

        double d = stored.getDownload();
        // Expected pager page by download speed: below 5 is page 0, 5 up to 40 is 1, 40 up to 100
        // is 2, 100 up to 500 is 3, and 500 or more is 4. For example, 120 gives page 3.
        int page = d < 5 ? 0 : d >= 5 && d < 40 ? 1 : d >= 40 && d < 100 ? 2 : d >= 100 && d < 500 ? 3 : 4;
        assertEquals(page, ((ViewPager) main.findViewById(R.id.vpPager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shareButton).getVisibility());

        main.findViewById(R.id.btnTest).performClick();
        // Starting a repeat hides the end-of-test view at once, so waitForEnd below waits for the
        // new run rather than matching the old one.
        assertEquals(View.GONE, main.findViewById(R.id.viewRepeat).getVisibility());
        waitForEnd(main);
        rows = Result.all(realm);
        assertEquals(50, rows.size());
        // The repeat adds row 52 and drops row 2, so the oldest row kept is 3.
        assertEquals(52, rows.get(0).getId());
        assertEquals(51, rows.get(1).getId());
        assertEquals(3, rows.get(49).getId());
        assertEquals(uploaded + 2, api.results().size());
    }

    @Test
    public void rateNeedsStarsThenPutsRatingAndComment() throws Exception {
        MainActivity main = start().get();
        waitForEnd(main);
        String code = AppData.i().getCode();

        main.findViewById(R.id.btnSend).performClick();
        // Sending with no stars shows only the reminder toast.
        assertEquals("Vui lòng đánh giá chất lượng kết nối Internet", ShadowToast.getTextOfLatestToast());
        // The pause and idle give any request time to arrive, so the check below shows that none
        // was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.ratings().containsKey(code));

        ((MaterialRatingBar) main.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) main.findViewById(R.id.etComment)).setText("Mạng ổn định");
        main.findViewById(R.id.btnSend).performClick();
        AppTestSupport.waitFor("rating toast", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return "Gửi kết quả đánh giá thành công".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The API keeps ratings under the result code, holding the star value and the comment
        // sent.
        Map<String, Object> rating = api.ratings().get(code);
        assertEquals(4, ((Number) rating.get("rating")).intValue());
        assertEquals("Mạng ổn định", rating.get("comment"));
    }

    @Test
    public void shareSendsTheResultLinkThroughTheChooser() throws Exception {
        MainActivity main = start().get();
        waitForEnd(main);
        main.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the link for this run.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(api.getBaseUrl() + "share/" + AppData.i().getCode(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void changeServerThroughServerListAndBottomSheet() throws Exception {
        MainActivity main = start().get();
        waitForEnd(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llChange).getVisibility());
        main.findViewById(R.id.llChange).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ServerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(points.length, ((ArrayList<?>) started.getSerializableExtra("LIST_TEST_POINT")).size());
        assertEquals(points[0].getId(), ((TestPoint) started.getSerializableExtra("TEST_POINT")).getId());

        // Building ServerActivity from the very intent MainActivity started gives it the same list
        // and current point.
        ServerActivity servers = track(Robolectric.buildActivity(ServerActivity.class, started).setup()).get();
        RecyclerView rvServer = servers.findViewById(R.id.rvServer);
        // Row 1 must be points[1], so the server list shows servers in the order received.
        rvServer.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item).performClick();
        assertTrue(servers.isFinishing());
        assertEquals(101, shadowOf(servers).getResultCode());
        Intent chosen = shadowOf(servers).getResultIntent();
        assertEquals(points[1].getId(), ((TestPoint) chosen.getSerializableExtra("TEST_POINT")).getId());
        // Feeding the result back as the system would makes MainActivity take the picked server.
        shadowOf(main).receiveResult(started, 101, chosen);
        assertEquals(points[1].getName(), text(main, R.id.addressTxt));

        main.findViewById(R.id.txtChangeAddress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the fragment transaction run, so the bottom sheet can be found by its tag.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bottomSheet");
        assertTrue(sheet.getDialog().isShowing());
        RecyclerView rvAddress = sheet.getDialog().findViewById(R.id.rvAddress);
        // Picking row 2 switches the shown server to points[2] immediately. The sheet is removed
        // later, so the test waits for that.
        rvAddress.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item).performClick();
        assertEquals(points[2].getName(), text(main, R.id.addressTxt));
        AppTestSupport.waitFor("sheet dismissed", 5000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return main.getSupportFragmentManager().findFragmentByTag("bottomSheet") == null;
            }
        });

        // the server picked in the spinner is the one the next test takes
        ((Spinner) main.findViewById(R.id.serverList)).setSelection(3);
        // Idling lets the spinner selection reach the activity before the next server request is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.llChange).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(points[3].getId(), ((TestPoint) started.getSerializableExtra("TEST_POINT")).getId());
    }

    @Test
    public void networkChangeLeavesDuringTestAndAsksAfterIt() throws Exception {
        ActivityController<MainActivity> running = start();
        final MainActivity main = running.get();
        // Waits until the download progress bar has moved, so the change below happens in the
        // middle of a test.
        AppTestSupport.waitFor("download under way", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return ((ProgressBar) main.findViewById(R.id.dlProgress)).getProgress() > 0;
            }
        });
        // A String event on the default bus is how a network change arrives, as
        // NetworkChangeReceiverTest shows.
        EventBus.getDefault().post("4G");
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Có vẻ bạn đã đổi loại kết nối mạng"));
        running.pause().stop().destroy();

        MainActivity ended = start().get();
        waitForEnd(ended);
        EventBus.getDefault().post("4G");
        // After a finished run, the same event shows a dialog that cannot be cancelled, and the
        // activity stays open until the user confirms.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(ended.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity may close after the click rather than during it, so finishing is polled for
        // up to a second.
        AppTestSupport.waitFor("screen left", 1000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return ended.isFinishing();
            }
        });
    }
}
