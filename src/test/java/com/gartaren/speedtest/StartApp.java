/*
 * Manual entry point run as a JUnit test with native graphics. It brings up the shared API server,
 * sets Wi-Fi and a device fix, launches HomeActivity with location granted, and waits up to a
 * minute for the home tab to settle. It then prints the ISP, server and location text and saves a
 * PNG of the whole window under target.
 */
package com.gartaren.speedtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.gartaren.speedtest.ui.activity.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vn.brirebex.ispeed.R;

/**
 * The start (not part of the default test run): mvn test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false. Starts the API stand-in, launches HomeActivity as the
 * launcher does, and prints the home tab's ISP line and chosen server once they are shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("API stand-in: " + AppTestSupport.api().getBaseUrl());
        AppTestSupport.network(ConnectivityManager.TYPE_WIFI, 0);
        AppTestSupport.location();
        final HomeActivity home = AppTestSupport.launch(true).get();
        final TextView isp = home.findViewById(R.id.ispTxt);
        final TextView server = home.findViewById(R.id.addressTxt);
        final View change = home.findViewById(R.id.txtChangeAddress);
        AppTestSupport.waitFor("the ISP line and the chosen server", 60000, new AppTestSupport.Check() {
            @Override
            public boolean ok() {
                // Ready means the ISP line ends with the IPv4 or IPv6 label and the change-server
                // link is visible; until both hold the ternary yields false and waitFor keeps
                // pumping.
                return isp.getText().toString().endsWith("IPv4)") || isp.getText().toString().endsWith("IPv6)")
                        ? change.getVisibility() == View.VISIBLE : false;
            }
        });
        System.out.println("ISP: " + isp.getText());
        System.out.println("Server: " + server.getText() + " " + ((TextView) home.findViewById(R.id.locTxt)).getText());

        View root = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with 360 by 640 dp at xhdpi's 2x
        // density the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // mkdirs creates target if the run has not made it yet; try-with-resources closes the file
        // even if compress throws.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
