/*
 * Drives the add-a-monitor flows end to end under Robolectric, against the CloudService and
 * Monitor objects that StandIns keeps and that its rule resets before each test. Each test sets up
 * the phone's network through shadowed system services and builds the activity. It then clicks
 * through pages or the submit button and dismisses each expected alert with StandIns.awaitAlert
 * and press, so the asserted sequence of alerts is the sequence the app shows them in. Results are
 * checked both in the views and in what the Monitor and cloud recorded, such as the Wi-Fi name and
 * password the monitor received.
 */
package com.selveto.gdbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Adding a monitor: the wizard with smart-config, and the alternative setup over the monitor's access point */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * The Robolectric application; its system services are the ones the activities under test
     * read, so shadowing them here changes what the app sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final StandIns.Rule standIns = new StandIns.Rule();

    /**
     * Makes the connectivity and Wi-Fi shadows report a connected Wi-Fi network with the given
     * SSID, which the wizard shows as the network to hand to the monitor.
     */
    private void phoneOnWifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setFrequency(2412);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone's Wi-Fi joins the monitor's access point */
    private void phoneOnMonitorWifi() throws Exception {
        // Unlike phoneOnWifi, this replaces the whole network list, so the connected Wi-Fi is the
        // only network getAllNetworks can return.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads the private mTypeName field, and the shadow factory above takes no
        // type name, so it is written through reflection.
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), wifi);
    }

    /**
     * Clicks the action bar's next item, then runs the main looper so the page change and any work
     * it posts finish before the test checks the pager.
     */
    private static void next(ScreenSlideActivity slide) {
        shadowOf(slide).clickMenuItem(R.id.action_next);
        StandIns.idle();
    }

    @Test
    public void wizardAddsTheMonitorAfterFailuresRevealTheAlternative() throws Exception {
        String token = StandIns.loggedInWithDevice("GDB-OTHER-1", "Shed", 80);
        phoneOnWifi("HomeWiFi");
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        ViewPager pager = slide.findViewById(R.id.pager);
        assertEquals("Add a Device", slide.getTitle().toString());
        // Two steps forward reach page 2 and one back returns to page 1; the next two steps land
        // on page 3, the page that shows the phone's SSID.
        next(slide);
        next(slide);
        shadowOf(slide).clickMenuItem(R.id.action_previous);
        assertEquals(1, pager.getCurrentItem());
        next(slide);
        next(slide);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("HomeWiFi", ((TextView) slide.findViewById(R.id.clientssid)).getText().toString());

        EditText password = slide.findViewById(R.id.clientpassword);
        slide.findViewById(R.id.submitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Password field is empty", 1000), DialogInterface.BUTTON_POSITIVE);
        // Builds a string of 65 'p' characters, one more than the app's limit, so the length alert
        // appears instead of a submission.
        password.setText(new String(new char[65]).replace('\0', 'p'));
        slide.findViewById(R.id.submitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Password must be less than 64 characters", 1000), DialogInterface.BUTTON_POSITIVE);

        // StandIns.start() resets this to "111111" before every test; any other value makes the
        // monitor refuse the wizard's requests.
        StandIns.monitor.password = "999999"; // a monitor that doesn't take the default password
        password.setText("wifipass1");
        slide.findViewById(R.id.submitclientssid).performClick();
        // The first failed attempt only reports the failure; the second (next submit) also reveals
        // the alternative setup and stores the gdbmonitoraltbutton flag. The 40-second waits leave
        // room for the app's network timeouts.
        StandIns.press(StandIns.awaitAlert("Failed to communicate to the monitor", 40000), DialogInterface.BUTTON_POSITIVE);
        slide.findViewById(R.id.submitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Alternative way to setup", 40000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("com_selveto_gdbmonitor_preference", 0).getBoolean("gdbmonitoraltbutton", false));

        // With the matching password restored, the same submit now succeeds, and the wizard moves
        // on to page 4.
        StandIns.monitor.password = "111111";
        slide.findViewById(R.id.submitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Congratulations!", 40000), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.awaitAlert("use the same email and password", 1000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(StandIns.monitor.setupDone);
        assertEquals("HomeWiFi", StandIns.monitor.wifiSsid);
        assertEquals("wifipass1", StandIns.monitor.wifiPassword);
        // Battery 42 and firmware 15 are the values StandIns.start() gave the Monitor, so the
        // cloud row was filled from what the monitor reported.
        JsonObject device = StandIns.device("GDB-0000-0000-0000-042", token);
        assertEquals(42, device.get("battery").getAsInt());
        assertEquals(15, device.get("firmwareversion").getAsInt());
        assertTrue(StandIns.call("GET", "api/me", null, token).getAsJsonArray("deviceidsSubscribed").toString().contains("GDB-0000-0000-0000-042"));
        // The test expects getUserdata() to return null once the device has been added.
        assertNull(((StarterApplication) app).getUserdata());

        // Next on the last page ends the wizard, so the activity is finishing.
        next(slide);
        assertTrue(slide.isFinishing());
    }

    @Test
    public void unreadableWifiNameAsksForTheLocationPermission() {
        // No Wi-Fi is shadowed here, so the SSID cannot be read; the page shows "Unrecognized" and
        // the app requests fine location. Robolectric records that request as a started activity.
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        for (int page = 0; page < 3; page++) {
            next(slide);
        }
        assertEquals("Unrecognized", ((TextView) slide.findViewById(R.id.clientssid)).getText().toString());
        Intent request = shadowOf(slide).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    }

    /**
     * Builds a scan result whose BSSID ends in the SSID length mod 10; for example "Home" (4
     * characters) gets a BSSID ending in "04", and "Neighbour" (9) one ending in "09".
     */
    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "aa:bb:cc:dd:ee:0" + ssid.length() % 10;
        result.frequency = frequency;
        return result;
    }

    @Test
    public void alternativeSetupOffersScannedNetworksAndProgramsTheMonitor() throws Exception {
        // The app reads this user id from default preferences and sends it to the monitor; the
        // last assertion checks that the monitor received it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdb_monitor_user_id", "u000000042").commit();
        phoneOnMonitorWifi();
        WifiAltProgramActivity alt = Robolectric.buildActivity(WifiAltProgramActivity.class).setup().get();
        // The scan results are set after the activity has started, and the broadcast below makes
        // its receiver read them. Idling the looper lets that receiver run before the adapter is
        // checked.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                network("Home", 2437), network("GDB_aa:bb:cc:dd:ee:ff", 2412), network("Home5G", 5180), network("Neighbour", 2462)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        StandIns.idle();
        AutoCompleteTextView ssid = alt.findViewById(R.id.wifialtclientssid);
        ListAdapter offered = ssid.getAdapter();
        // Of the four scanned networks, only two are offered: the monitor's own GDB_ network and
        // the one at 5180 MHz are left out.
        assertEquals(2, offered.getCount());
        assertEquals("Home", offered.getItem(0));
        assertEquals("Neighbour", offered.getItem(1));

        EditText password = alt.findViewById(R.id.wifialtclientpassword);
        // Each submit below breaks one rule, and the dismissed alert leaves the form as it was for
        // the next attempt.
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Network Name(SSID) or Password is empty", 1000), DialogInterface.BUTTON_POSITIVE);
        ssid.setText("GDB_aa:bb:cc:dd:ee:ff");
        password.setText("wifipass1");
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("your home router's network name", 1000), DialogInterface.BUTTON_POSITIVE);
        ssid.setText("Home");
        password.setText(new String(new char[65]).replace('\0', 'p'));
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Password must be less than 64 characters", 1000), DialogInterface.BUTTON_POSITIVE);

        // A leading space in the name and a trailing space in the password each raise a warning,
        // in that order. Confirming both lets the submission go ahead.
        ssid.setText(" Home");
        password.setText("wifi pass ");
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("The network name you filled starts with a space character", 1000), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.awaitAlert("The password you filled ends with a space character", 1000), DialogInterface.BUTTON_POSITIVE);
        StandIns.awaitAlert("Success", 20000);
        // The monitor receives the values untrimmed, spaces included.
        assertEquals(" Home", StandIns.monitor.wifiSsid);
        assertEquals("wifi pass ", StandIns.monitor.wifiPassword);
        assertEquals("u000000042", StandIns.monitor.userId);
    }

    @Test
    public void alternativeSetupStopsWhenTheMonitorRefusesThePasswordOrItsFirmwareIsOld() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdb_monitor_user_id", "u000000043").commit();
        // Monitor fields other than password and firmware keep what earlier tests wrote, so this
        // is cleared to show below that nothing gets programmed.
        StandIns.monitor.wifiSsid = null;
        phoneOnMonitorWifi();
        WifiAltProgramActivity alt = Robolectric.buildActivity(WifiAltProgramActivity.class).setup().get();
        ((EditText) alt.findViewById(R.id.wifialtclientssid)).setText("Home");
        ((EditText) alt.findViewById(R.id.wifialtclientpassword)).setText("wifipass1");
        // A refused password makes the app ask the user to switch to the monitor's Wi-Fi, and
        // confirming opens the system Wi-Fi settings.
        StandIns.monitor.password = "999999";
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.press(StandIns.awaitAlert("Make sure your phone's WiFi is switched to the monitor's WiFi", 20000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(alt).getNextStartedActivity().getAction());

        StandIns.monitor.password = "111111";
        // Firmware 15 is accepted in the other tests, while 14 stops the setup before any Wi-Fi
        // settings reach the monitor.
        StandIns.monitor.firmware = 14;
        alt.findViewById(R.id.wifialtsubmitclientssid).performClick();
        StandIns.awaitAlert("The firmware version is too low", 20000);
        assertNull(StandIns.monitor.wifiSsid);
    }
}
