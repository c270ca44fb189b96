/*
 * Static helpers the screens share: snackbars and the share sheet, date and number formatting, the
 * device IP and IPv4 validation, Wi-Fi and cell signal readings, reverse geocoding and coordinate
 * formatting. The signal helpers branch on AppData's network string, so Wi-Fi readings happen only
 * after "WiFi" has been stored there; any other value reads the cell signal. The lookups return a
 * neutral value ("", 0 or null) instead of throwing when a system service or its data is missing.
 */
package com.gartaren.speedtest.core.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    private static final String TAG = "Utils";

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static void showSnackBar(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnackBarLong(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Opens the Android share sheet with the link as plain text, titled with title.
     */
    public static void share(Context context, String link, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The API's timestamp: ISO-8601 in the device's time zone, e.g. "2021-05-04T09:30:00.000+07:00".
     */
    public static String convertDateToString(Date date) {
        // A new formatter per call, because SimpleDateFormat instances must not be shared between
        // threads; XXX prints Z for a zero offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date);
    }

    /**
     * What the lists show, e.g. "04/05/2021 09:30".
     */
    public static String convertDateString(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
    }

    /**
     * Same rule as MainActivity's format: 2 decimals below 10, 1 below 100, else rounded, with
     * the device's first locale.
     */
    public static String format(Context context, double d) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list and its first entry is used; older
            // versions have a single locale field.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        // 3.14159 gives 3.14 (3,14 with a comma locale), 45.67 gives 45.7 and 123.5 gives 124; the
        // last branch uses no locale.
        if (d < 10) return String.format(locale, "%.2f", d);
        if (d < 100) return String.format(locale, "%.1f", d);
        return "" + Math.round(d);
    }

    /**
     * First non-loopback address of the device's interfaces, IPv4 or IPv6 (without its zone) as
     * asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses come in the system's order, so with several the first match
            // wins; any exception while listing them is logged and gives "".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    boolean isIPv4 = addr instanceof Inet4Address;
                    String host = addr.getHostAddress();
                    if (useIPv4 && isIPv4) return host;
                    if (!useIPv4 && !isIPv4) {
                        // Strips the scope id: fe80::1%wlan0 becomes fe80::1.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getIPAddress: " + e);
        }
        return "";
    }

    public static boolean validateIpv4(String ip) {
        // null is rejected instead of reaching the matcher.
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * The connected Wi-Fi's name without its quotes; "" without Wi-Fi info.
     */
    public static String getSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        if (info == null || info.getSSID() == null) return "";
        // Removes every quote, so "Home" with its quotes becomes Home.
        return info.getSSID().replace("\"", "");
    }

    public static String getBSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        // Returns null rather than "" when no Wi-Fi info is available, unlike getSSID.
        return info == null ? null : info.getBSSID();
    }

    /**
     * Signal level 0..4 of the current network (Wi-Fi or cell, as AppData's network says); 0 when
     * unknown.
     */
    public static int getLevelNetwork(Context context) {
        // Only the exact string WiFi selects Wi-Fi; "?" and "Not connected" go to the cell
        // reading.
        if (AppData.i().getNetwork().equals("WiFi")) {
            WifiInfo info = wifiInfo(context);
            // Maps the RSSI onto 5 buckets, giving 0 to 4 like the cell level.
            return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
        }
        CellSignalStrength cell = cellSignal(context);
        return cell == null ? 0 : cell.getLevel();
    }

    /**
     * Signal strength in dBm of the current network (Wi-Fi or cell); 0 when unknown.
     */
    public static int getDbm(Context context) {
        if (AppData.i().getNetwork().equals("WiFi")) {
            WifiInfo info = wifiInfo(context);
            return info == null ? 0 : info.getRssi();
        }
        CellSignalStrength cell = cellSignal(context);
        return cell == null ? 0 : cell.getDbm();
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    private static CellSignalStrength cellSignal(Context context) {
        // The per-cell strengths exist from API 29 on; before that the values stay unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength ss = tm == null ? null : tm.getSignalStrength();
            if (ss == null) return null;
            List<CellSignalStrength> list = ss.getCellSignalStrengths();
            // Only the first reported cell is used; an empty list means unknown.
            return list.isEmpty() ? null : list.get(0);
        } catch (SecurityException e) {
            Log.d(TAG, "cellSignal: " + e);
            return null;
        }
    }

    /**
     * The locality (else the admin area) of the first Geocoder match; "" when nothing is found.
     */
    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (list == null || list.isEmpty()) return "";
            Address address = list.get(0);
            if (address.getLocality() != null) return address.getLocality();
            return address.getAdminArea() != null ? address.getAdminArea() : "";
        } catch (IOException e) {
            Log.d(TAG, "getAddressFromLatLng: " + e);
            return "";
        }
    }

    /**
     * Degrees, minutes and whole seconds with the hemisphere: 21.0285 gives 21°1'42" N.
     */
    public static String convertLat(double lat) {
        return toDms(lat, lat >= 0 ? "N" : "S");
    }

    public static String convertLon(double lon) {
        return toDms(lon, lon >= 0 ? "E" : "W");
    }

    private static String toDms(double value, String hemisphere) {
        // Truncates to whole seconds: 21.0285 gives 75702 s, so 21°, then 102 s / 60 = 1' and 42";
        // the sign only picks the hemisphere.
        long seconds = (long) (Math.abs(value) * 3600);
        return (seconds / 3600) + "°" + (seconds % 3600 / 60) + "'" + (seconds % 60) + "\" " + hemisphere;
    }
}
