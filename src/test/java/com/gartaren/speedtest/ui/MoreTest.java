package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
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

import vn.brirebex.ispeed.R;

public class MoreTest extends AppTest {

    @Test
    public void moreRowsOpenAboutOnTheirCategoryWhichShowsVersionOrAboutPanel() throws Exception {
        HomeActivity home = HistoryTest.onTab(track(AppTestSupport.launch(false)).get(), R.id.navigation_more);
        int[] rows = {R.id.rowAbout, R.id.rowPolicy, R.id.rowInfo, R.id.rowContact, R.id.rowVersion};
        String[] categories = {"about", "policy", "information", "contact", "version"};
        Intent[] started = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            started[i] = shadowOf(home).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), started[i].getComponent().getClassName());
            assertEquals(categories[i], started[i].getStringExtra("CATEGORY"));
        }

        AboutActivity version = track(Robolectric.buildActivity(AboutActivity.class, started[4]).setup()).get();
        assertEquals(View.VISIBLE, version.findViewById(R.id.viewVersion).getVisibility());
        assertEquals("2.0.3", ((TextView) version.findViewById(R.id.txtVersion)).getText().toString());

        AboutActivity about = track(Robolectric.buildActivity(AboutActivity.class, started[0]).setup()).get();
        int[] panels = {R.id.viewAbout, R.id.viewPolicy, R.id.viewInfor, R.id.viewContact, R.id.viewVersion};
        for (int i = 0; i < panels.length; i++) {
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, about.findViewById(panels[i]).getVisibility());
        }
    }
}
