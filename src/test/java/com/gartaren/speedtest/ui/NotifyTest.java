/*
 * Checks the notification list in two places, the home screen's notify tab and NotifyActivity,
 * against three notifications stored before each test. After every swipe or read-all click, each
 * test compares what the list shows, through rows(), and what the store holds, through stored().
 * rows() and swipeLeft() idle the main looper themselves, so a test can assert right after a touch
 * or a click.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.model.Notify;
import com.gartaren.speedtest.ui.activity.HomeActivity;
import com.gartaren.speedtest.ui.activity.NotifyActivity;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vn.brirebex.ispeed.R;

public class NotifyTest extends AppTest {

    /** Two unread notifications and one read, as a push would have stored them. */
    @Before
    public void storeNotifications() throws Exception {
        // titles[id - 1] names id 1 "Một", id 2 "Hai" and id 3 "Ba"; only id 1 is stored as read,
        // which is why the badge expects 2.
        String[] titles = {"Một", "Hai", "Ba"};
        for (int id = 1; id <= 3; id++) {
            final Notify notify = new Notify();
            // Each pair is written by reflection into the Notify field of that name; datetime is a
            // fixed base plus id minutes, so id 3 (base + 180000 ms) is the newest.
            Object[][] values = {{"id", id}, {"title", titles[id - 1]}, {"content", "Nội dung " + id},
                    {"datetime", new Date(1620095400000L + id * 60000L)}, {"isRead", id == 1}};
            for (Object[] value : values) {
                Field field = Notify.class.getDeclaredField((String) value[0]);
                field.setAccessible(true);
                field.set(notify, value[1]);
            }
            // Each notification goes in with its own transaction; storing the same id again would
            // replace the row rather than add one.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insertOrUpdate(notify);
                }
            });
        }
    }

    /** Each row's title with its colour (FFFFFF unread, B1B0B0 read). */
    static List<String> rows(RecyclerView list) {
        // Idling the main looper first lets queued adapter updates and layout run, so the view
        // holders match the current data.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This gives null for a row that is not laid out, so rows() expects every row to be on
            // screen.
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_text);
            // Masking drops the alpha byte and %06X pads to six hex digits, so a colour of
            // 0xFFB1B0B0 becomes "B1B0B0".
            rows.add(text.getText() + " " + String.format("%06X", text.getCurrentTextColor() & 0xFFFFFF));
        }
        return rows;
    }

    /** Each stored notification's title with its state. */
    List<String> stored() {
        List<String> rows = new ArrayList<>();
        for (Notify notify : Notify.all(realm)) {
            rows.add(notify.getTitle() + (notify.isRead() ? " read" : " unread"));
        }
        return rows;
    }

    /** Drags the row at position leftwards over most of the list's width, as a finger would. */
    static void swipeLeft(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        // Ten moves of 8% each take x from 90% to 10% of the width; on a 1000 px list that is 900
        // to 100, 800 px leftwards along the row's vertical centre.
        float step = list.getWidth() * 0.08f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
        // Idling a second of looper time lets the swipe animation finish and the swipe callback
        // run before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void notifyTabShowsUnreadBadgeListsByStateSwipeLeftDeletesAndReadAllMarksRead() throws Exception {
        ActivityController<HomeActivity> controller = track(AppTestSupport.launch(false));
        HomeActivity home = HistoryTest.onTab(controller.get(), R.id.navigation_notify);
        View tab = home.findViewById(R.id.navigation_notify);
        assertEquals("2", ((TextView) tab.findViewById(R.id.cntNotify)).getText().toString());
        RecyclerView list = home.findViewById(R.id.rvList);
        assertEquals(Arrays.asList("Ba FFFFFF", "Hai FFFFFF", "Một B1B0B0"), rows(list));

        // Position 0 is Ba, the newest unread row, so it must leave both the list and the store.
        swipeLeft(list, 0);
        assertEquals(Arrays.asList("Hai FFFFFF", "Một B1B0B0"), rows(list));
        assertEquals(Arrays.asList("Hai unread", "Một read"), stored());

        home.findViewById(R.id.llReadNotify).performClick();
        assertEquals(Arrays.asList("Hai B1B0B0", "Một B1B0B0"), rows(list));
        assertEquals(Arrays.asList("Hai read", "Một read"), stored());
        // with none unread, the badge is gone once the app comes back
        controller.pause().resume();
        // findViewById on the tab gives null, so the badge view has been removed, not just hidden.
        assertNull(tab.findViewById(R.id.cntNotify));
        // swipes after read-all delete the rows they remove
        swipeLeft(list, 0);
        swipeLeft(list, 0);
        assertEquals(new ArrayList<String>(), rows(list));
        assertEquals(new ArrayList<String>(), stored());
    }

    @Test
    public void notifyActivityListsByStateSwipeLeftDeletesAndReadAllMarksRead() throws Exception {
        NotifyActivity activity = track(Robolectric.buildActivity(NotifyActivity.class).setup()).get();
        RecyclerView list = activity.findViewById(R.id.rvList);
        assertEquals(Arrays.asList("Ba FFFFFF", "Hai FFFFFF", "Một B1B0B0"), rows(list));

        // Position 1 is Hai, the middle row, which checks that a swipe deletes the row it lands on
        // rather than the first one.
        swipeLeft(list, 1);
        assertEquals(Arrays.asList("Ba FFFFFF", "Một B1B0B0"), rows(list));
        assertEquals(Arrays.asList("Ba unread", "Một read"), stored());

        activity.findViewById(R.id.btn_read_all).performClick();
        assertEquals(Arrays.asList("Ba B1B0B0", "Một B1B0B0"), rows(list));
        assertEquals(Arrays.asList("Ba read", "Một read"), stored());
        // swipes after read-all delete the rows they remove
        swipeLeft(list, 0);
        swipeLeft(list, 0);
        assertEquals(new ArrayList<String>(), rows(list));
        assertEquals(new ArrayList<String>(), stored());
    }
}
