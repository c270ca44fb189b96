/*
 * Checks HomeActivity start-up against the test API: the tabs, the home fragment, the ISP line,
 * the stored token, the chosen server, and the hand-off to MainActivity and ServerActivity.
 * waitForHome polls until the home tab's requests have been answered and shown, and the other
 * tests in this package call it before they act.
 */
package com.gartaren.speedtest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gartaren.speedtest.AppTest;
import com.gartaren.speedtest.AppTestSupport;
import com.gartaren.speedtest.core.base.SharedPref;
import com.gartaren.speedtest.core.serverSelector.TestPoint;
import com.gartaren.speedtest.ui.activity.HomeActivity;
import com.gartaren.speedtest.ui.activity.MainActivity;
import com.gartaren.speedtest.ui.activity.ServerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import vn.brirebex.ispeed.R;

public class HomeActivityTest extends AppTest {

    /** Waits until the home tab has shown its ISP line and its chosen server. */
    static void waitForHome(final HomeActivity home) throws Exception {
        // Both conditions must hold. The ISP text ends with "(IPv4)" once IP info arrives, and the
        // change-server link becomes visible once a server is chosen. The wait fails after 30000
        // ms.
        AppTestSupport.waitFor("home tab loaded", 30000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                String isp = ((TextView) home.findViewById(R.id.ispTxt)).getText().toString();
                return isp.endsWith("(IPv4)") && home.findViewById(R.id.txtChangeAddress).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void launchShowsHomeTabThenIspAndBestServerAndUnlocksTest() throws Exception {
        AppTestSupport.location();
        ActivityController<HomeActivity> controller = track(AppTestSupport.launch(true));
        HomeActivity home = controller.get();
        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        assertEquals(4, navigation.getMenu().size());
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        // The fragment found by the tag "home" must be the one shown on launch.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("home").isVisible());

        waitForHome(home);
        assertEquals("Loopback (IPv4)", ((TextView) home.findViewById(R.id.ispTxt)).getText().toString());
        // the token the app stored is one the API issued
        assertTrue(api.issuedTokens().contains(SharedPref.getString(home, SharedPref.TOKEN)));

        home.findViewById(R.id.btnTest).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The server sent along with the start must be the one the home tab shows by name.
        TestPoint chosen = (TestPoint) started.getSerializableExtra("TEST_POINT");
        assertEquals(chosen.getName(), ((TextView) home.findViewById(R.id.addressTxt)).getText().toString());

        // recreated with its saved state, home still holds one set of tabs
        controller.recreate();
        // Four fragments means the recreated activity reused the restored tabs instead of adding a
        // second set.
        assertEquals(4, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    @Test
    public void changeServerFromHomeTakesThePointServerActivityReturns() throws Exception {
        HomeActivity home = track(AppTestSupport.launch(true)).get();
        waitForHome(home);
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.txtChangeAddress).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ServerActivity.class.getName(), request.getComponent().getClassName());
        ArrayList<TestPoint> servers = (ArrayList<TestPoint>) request.getSerializableExtra("LIST_TEST_POINT");
        TestPoint chosen = (TestPoint) request.getSerializableExtra("TEST_POINT");
        // Takes whichever of the first two servers is not the chosen one. The list must therefore
        // hold at least two entries, and the result always names a different point.
        TestPoint other = servers.get(servers.get(0).getId() == chosen.getId() ? 1 : 0);

        // Result code 101 is what ServerActivity returns on a pick, as MainActivityTest checks.
        // The name and city shown must follow the returned point.
        shadowOf(home).receiveResult(request, 101, new Intent().putExtra("TEST_POINT", other));
        assertEquals(other.getName(), ((TextView) home.findViewById(R.id.addressTxt)).getText().toString());
        assertEquals(other.getCity(), ((TextView) home.findViewById(R.id.locTxt)).getText().toString());
    }
}
