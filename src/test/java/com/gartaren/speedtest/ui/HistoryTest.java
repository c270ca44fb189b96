/*
 * Exercises the history tab and its detail screen against a real Realm store seeded through
 * store(). Tests launch HomeActivity, switch to the history tab and read row texts from the
 * RecyclerView after idling the main looper. They compare those texts with what the stored Result
 * rows should show. Clicks then open DetailHistoryActivity, the map, the share chooser, deletion,
 * both clear-all dialogs and a schema migration. The dates() and rows() helpers let expected and
 * shown values be compared as the same formatted strings.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.core.base.Utils;
import com.gartaren.speedtest.model.Result;
import com.gartaren.speedtest.ui.activity.DetailHistoryActivity;
import com.gartaren.speedtest.ui.activity.HomeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.brirebex.ispeed.R;

public class HistoryTest extends AppTest {

    /**
     * Inserts one fully populated Result in its own transaction and returns it. The datetime is
     * the fixed base plus id hours, so a larger id is always a later result: id 3 is two hours
     * after id 1. insertOrUpdate lets a test store the same id again without failing.
     */
    static Result store(Realm realm, int id, double download, String network) {
        final Result r = new Result();
        r.setId(id);
        r.setDatetime(new Date(1620095400000L + id * 3600000L));
        r.setDownload(download);
        r.setUpload(56.78);
        r.setPing(123.4);
        r.setJitter(1.5);
        r.setNetwork(network);
        r.setIsp("Viettel");
        r.setAddress("Hà Nội");
        r.setSsid("wifi-" + id);
        r.setIpLocal("192.168.1.5");
        r.setIp("1.2.3.4");
        r.setLat(21.0285);
        r.setLon(105.8542);
        r.setLinkShare("http://127.0.0.1/share/" + id);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(r);
            }
        });
        return r;
    }

    /** Switches home to tab through its bottom navigation. */
    static HomeActivity onTab(HomeActivity home, int tab) {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(tab);
        // Idling lets the tab switch finish on the main looper before callers look up the history
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The text of view id in each row the list shows, in order. */
    static List<String> rows(RecyclerView list, int id) {
        // Idling first lets the adapter bind its rows. findViewHolderForAdapterPosition returns
        // null for rows that are not laid out, so this relies on every row fitting on screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<String> dates(Result... results) {
        List<String> texts = new ArrayList<>();
        for (Result r : results) {
            // Formats with the same Utils call the app uses, so the expected dates never depend on
            // a hand-written pattern.
            texts.add(Utils.convertDateString(r.getDatetime()));
        }
        return texts;
    }

    /** The intent as the started activity receives it, through a parcel. */
    static Intent delivered(Intent intent) {
        // Writing and re-reading through a Parcel makes DetailHistoryActivity receive deserialized
        // extras, as a real start would, instead of the very objects the list put into the intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void historyListsNewestFirstAndDetailShowsMapsSharesAndDeletesByIdFromTheList() throws Exception {
        Result r1 = store(realm, 1, 150.6, "WiFi");
        store(realm, 2, 5.678, "4G");
        Result r3 = store(realm, 3, 20, "WiFi");
        HomeActivity home = onTab(track(AppTestSupport.launch(false)).get(), R.id.navigation_history);
        RecyclerView list = home.findViewById(R.id.rvResults);
        // Rows are newest first: id 3 (20), id 2 (5.678) and id 1 (150.6), each shown with the
        // download formatting the app applies.
        assertEquals(Arrays.asList("20.0", "5.68", "151"), rows(list, R.id.downloadTxt));

        // Position 1 is the id 2 result, the only one stored with a 4G network, so the detail
        // checks below expect its values.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailHistoryActivity.class.getName(), intent.getComponent().getClassName());
        DetailHistoryActivity detail = track(Robolectric.buildActivity(DetailHistoryActivity.class, delivered(intent)).setup()).get();
        assertEquals("5.68", ((TextView) detail.findViewById(R.id.txtDownload)).getText().toString());
        assertEquals("Viettel", ((TextView) detail.findViewById(R.id.ispTxt)).getText().toString());
        assertEquals("Hà Nội", ((TextView) detail.findViewById(R.id.diadiemTxt)).getText().toString());
        // The latitude 21.0285 is shown in degrees, minutes and seconds: 0.0285 × 60 = 1.71
        // minutes, and 0.71 × 60 ≈ 42.6 seconds, shown as 42.
        assertEquals("Vĩ độ: 21°1'42\" N", ((TextView) detail.findViewById(R.id.latTxt)).getText().toString());
        assertEquals("Cổng kết nối: 1.2.3.4", ((TextView) detail.findViewById(R.id.ipNet)).getText().toString());
        // For a non-WiFi result the SSID title switches to the mobile label, ending in a colon and
        // a space with nothing after it.
        assertEquals("Nhà mạng di động: ", ((TextView) detail.findViewById(R.id.txtSsidTitle)).getText().toString());

        detail.findViewById(R.id.txtMap).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries both coordinates with six decimals, so 21.0285 becomes 21.028500.
        assertEquals("geo:21.028500,105.854200", map.getDataString());
        detail.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the link stored for id 2, the result opened above.
        assertEquals("http://127.0.0.1/share/2",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.imgDelete).performClick();
        assertTrue(detail.isFinishing());
        // a second tap finds the row gone and deletes nothing more
        detail.findViewById(R.id.imgDelete).performClick();
        // After the deletion, both the store and the still-open history list must show only ids 3
        // and 1, newest first.
        assertEquals(dates(r3, r1), dates(Result.all(realm).toArray(new Result[0])));
        assertEquals(dates(r3, r1), rows(list, R.id.dateTxt));
    }

    @Test
    public void clearAllFromHeaderIconAndFromTabButtonEmptiesStoreAndList() throws Exception {
        // The same scenario runs once for the header icon and once for the tab button. Each round
        // re-seeds ids 1 and 2 because the previous round emptied the store.
        for (int button : new int[]{R.id.llNotify, R.id.btn_clear_all}) {
            store(realm, 1, 10, "WiFi");
            store(realm, 2, 20, "4G");
            ActivityController<HomeActivity> controller = track(AppTestSupport.launch(false));
            HomeActivity home = onTab(controller.get(), R.id.navigation_history);
            RecyclerView list = home.findViewById(R.id.rvResults);
            assertEquals(2, list.getAdapter().getItemCount());

            home.findViewById(button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The positive button text is checked before clicking, so the dialog found is the
            // clear-all confirmation.
            assertEquals("Có", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the list refresh its adapter after the store was cleared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, Result.count(realm));
            assertEquals(0, list.getAdapter().getItemCount());
            // the user leaves the app before it is launched again
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void resultStoredUnderSchemaOneIsListedAfterTheAppMigratesToSchemaTwo() throws Exception {
        // The default configuration is set to version 1 before the app starts, so the seeded row
        // is written under the older schema.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(1).build());
        Result old = store(Realm.getDefaultInstance(), 5, 42, "WiFi");
        HomeActivity home = onTab(track(AppTestSupport.launch(false)).get(), R.id.navigation_history);
        assertEquals(dates(old), rows((RecyclerView) home.findViewById(R.id.rvResults), R.id.dateTxt));

        // The store the app opened is at version 2 and MyMigration added LogInfo and Notify.
        final long[] version = {-1};
        final boolean[] added = {false};
        // Version 3 makes Realm run this migration on the store the app left at version 2. The
        // callback only records what it sees and changes nothing.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(3).migration(new RealmMigration() {
            @Override
            public void migrate(DynamicRealm dynamic, long oldVersion, long newVersion) {
                RealmSchema schema = dynamic.getSchema();
                version[0] = oldVersion;
                added[0] = schema.get("LogInfo") != null && schema.get("LogInfo").hasField("errorTime")
                        && schema.get("Notify") != null && schema.get("Notify").hasField("isRead");
            }
        }).build());
        // Opening the default instance is what triggers the migration callback.
        Realm.getDefaultInstance();
        assertEquals(2, version[0]);
        assertTrue(added[0]);
    }
}
