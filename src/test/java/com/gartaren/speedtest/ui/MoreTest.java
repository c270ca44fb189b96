/*
 * Drives the More tab of the home screen under Robolectric and checks the about screen that it
 * opens. The first test clicks each row, reads the intent that the click started, and then builds
 * AboutActivity from two of those intents to see which panel shows. The second test sets the
 * version that the test server's store page lists before each update click. It then polls for the
 * outcome, because the check reads that page over HTTP and its result arrives later than the
 * click.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.ui.activity.AboutActivity;
import com.gartaren.speedtest.ui.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import vn.brirebex.ispeed.R;

public class MoreTest extends AppTest {

    @Test
    public void moreRowsOpenAboutOnTheirCategoryWhichShowsVersionOrAboutPanel() throws Exception {
        HomeActivity home = HistoryTest.onTab(track(AppTestSupport.launch(false)).get(), R.id.navigation_more);
        // rows and categories are parallel arrays: the row clicked at index i must start
        // AboutActivity with categories[i] as its CATEGORY extra, so rowVersion gives "version".
        int[] rows = {R.id.rowAbout, R.id.rowPolicy, R.id.rowInfo, R.id.rowContact, R.id.rowVersion};
        String[] categories = {"about", "policy", "information", "contact", "version"};
        Intent[] started = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // getNextStartedActivity pops the intent that this click queued, so each pass sees
            // only its own row's intent.
            started[i] = shadowOf(home).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), started[i].getComponent().getClassName());
            assertEquals(categories[i], started[i].getStringExtra("CATEGORY"));
        }

        AboutActivity version = track(Robolectric.buildActivity(AboutActivity.class, started[4]).setup()).get();
        assertEquals(View.VISIBLE, version.findViewById(R.id.viewVersion).getVisibility());
        // 2.0.3 is the installed version that the second test relies on: a store page listing the
        // same value must not offer an update.
        assertEquals("2.0.3", ((TextView) version.findViewById(R.id.txtVersion)).getText().toString());

        AboutActivity about = track(Robolectric.buildActivity(AboutActivity.class, started[0]).setup()).get();
        // The panels follow the order of categories, so index 0 (about) must be the only visible
        // one and the other four GONE.
        int[] panels = {R.id.viewAbout, R.id.viewPolicy, R.id.viewInfor, R.id.viewContact, R.id.viewVersion};
        for (int i = 0; i < panels.length; i++) {
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, about.findViewById(panels[i]).getVisibility());
        }
    }

    @Test
    public void versionUpdateButtonOpensTheStoreOnlyWhenTheStorePageListsAnotherVersion() throws Exception {
        HomeActivity home = HistoryTest.onTab(track(AppTestSupport.launch(false)).get(), R.id.navigation_more);
        home.findViewById(R.id.rowVersion).performClick();
        final AboutActivity version = track(Robolectric.buildActivity(AboutActivity.class,
                shadowOf(home).getNextStartedActivity()).setup()).get();

        // Listing 2.1.0, which differs from the installed 2.0.3, must make the button open the
        // store page.
        api.versions().put("vn.brirebex.ispeed", "2.1.0");
        version.findViewById(R.id.btnUpdate).performClick();
        // The one-element array lets the anonymous Check hand back the intent it found.
        final Intent[] market = new Intent[1];
        AppTestSupport.waitFor("the store intent", 10000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                market[0] = nextView(version);
                return market[0] != null;
            }
        });
        assertEquals("market://details?id=vn.brirebex.ispeed", market[0].getDataString());

        // With the store listing the installed 2.0.3, the same click must show the already-updated
        // toast instead.
        api.versions().put("vn.brirebex.ispeed", "2.0.3");
        version.findViewById(R.id.btnUpdate).performClick();
        AppTestSupport.waitFor("the already-updated toast", 10000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                return "Ứng dụng đã được cập nhật phiên bản mới nhất.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(nextView(version));
    }

    /** The next started ACTION_VIEW intent, past Dexter's permission request. */
    private static Intent nextView(AboutActivity activity) {
        Intent intent;
        // Intents that are not ACTION_VIEW are popped and dropped, so a later call cannot see
        // them; null means the queue is empty.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
