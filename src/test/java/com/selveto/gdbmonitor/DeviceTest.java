/*
 * Checks the device list, the notifications drawer, a device's details, reminder and IFTTT
 * settings, and the WebService calls no screen makes, all under Robolectric. Most tests sign in
 * with one device through StandIns.loggedInWithDevice and change its state with direct PUTs to
 * api/devices. They then build the screen and wait until its lists or texts fill in before
 * checking rows, drawables, alerts and the stored device. Rows are read with the text and image
 * helpers. The last test calls WebService methods directly through answer, which turns a listener
 * callback into a returned value.
 */
package com.selveto.gdbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.selveto.gdbmonitor.model.DeviceData;
import com.selveto.gdbmonitor.model.InstallationData;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.DOPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The device list, notifications, a device's details, reminders and IFTTT webhook; WebService's other calls */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The Robolectric application, used as the context for preferences, intents and direct
     * WebService calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final StandIns.Rule standIns = new StandIns.Rule();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so a row can be compared
     * with R.drawable values.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a status event to the device. "true" means open: the list then shows "Open", and the
     * notifications say "Door is open.".
     */
    private static void door(String deviceId, boolean open, String token) throws Exception {
        StandIns.call("PUT", "api/devices/" + deviceId, "{\"eventType\":\"status\",\"status\":\"" + open + "\"}", token);
    }

    /**
     * Waits until the list has exactly one row with the given label. Because of this, after a pull
     * the wait only ends once the renamed label appears.
     */
    private ListView deviceList(MainActivity main, String label) throws InterruptedException {
        ListView list = main.findViewById(android.R.id.list);
        StandIns.idleUntil(() -> list.getChildCount() == 1 && label.equals(text(list.getChildAt(0), R.id.textViewGdbName)), 10000);
        return list;
    }

    @Test
    public void deviceListShowsTheMonitorAndReloadsOnPull() throws Exception {
        // A battery value of 42 must show as "42.0%" with the battery50 image.
        String token = StandIns.loggedInWithDevice("GDB-LIST-1", "Garage", 42);
        door("GDB-LIST-1", true, token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = deviceList(main, "Garage").getChildAt(0);
        assertEquals("Open", text(row, R.id.doorstatustextView));
        assertEquals("42.0%", text(row, R.id.textViewBatteryPercent));
        assertEquals(R.drawable.gdbmonopen, image(row, R.id.imageViewDoorStatus));
        assertEquals(R.drawable.battery50, image(row, R.id.imageViewBattery));
        // The timestamp is a three-letter month, a two-digit day, a four-digit year, then a
        // 12-hour time with AM or PM.
        assertTrue(text(row, R.id.textViewTimeStamp).matches("[A-Z][a-z]{2} \\d\\d, \\d{4}, \\d\\d:\\d\\d [AP]M"));

        StandIns.call("PUT", "api/devices/GDB-LIST-1", "{\"eventType\":\"label\",\"label\":\"Barn\"}", token);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. Reflection
        // reads it so the test can call onRefresh as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        deviceList(main, "Barn");
        // The refresh spinner must be off once the reloaded list shows.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void expiredTokenLogsOutAndOpensFirstActivity() throws Exception {
        // Stores a token the service refuses, so MainActivity must log out and return to
        // FirstActivity.
        DOPreferences.commitSetting(app, "gdbmonitortoken", "r:expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        assertEquals(FirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(WebService.sharedWebService().isLoggedIn(main));
    }

    @Test
    public void rowsShowStatusBatteryAndWarningsAndOpenTheDetails() {
        // The times are ISO instants cut to milliseconds. With them, B, last heard from one hour
        // ago, stays "Closed", while C, four hours ago, shows "Offline" even though its status is
        // open.
        String lastHour = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS).toString();
        String fourHoursAgo = Instant.now().minus(4, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS).toString();
        // Four devices, one for each case checked below. A has no status and no signal; B has low
        // battery; C is open, stale and has a weak signal; D is open with battery 0 and
        // notificationinterval 0.
        DeviceData[] devices = new Gson().fromJson("["
                + "{objectId:'a',deviceid:'A',label:'A',battery:100,firmwareversion:15},"
                + "{objectId:'b',deviceid:'B',label:'B',status:'false',battery:5,signalStrength:-75,devicelastcommunicated:{iso:'" + lastHour + "'}},"
                + "{objectId:'c',deviceid:'C',label:'C',status:'true',battery:80,signalStrength:-71,devicelastcommunicated:{iso:'" + fourHoursAgo + "'}},"
                + "{objectId:'d',deviceid:'D',label:'D',status:'true',battery:0,signalStrength:-70,notificationinterval:0}]", DeviceData[].class);
        FirstActivity screen = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // The adapter is tested directly, with no service involved, using the FirstActivity screen
        // as its context.
        ListViewAdapter adapter = new ListViewAdapter(screen, devices);
        FrameLayout parent = new FrameLayout(screen);
        // With no status and a battery of 100, the row shows "Not set", the full battery image and
        // no warning.
        View notSet = adapter.getView(0, null, parent);
        assertEquals("Not set", text(notSet, R.id.doorstatustextView));
        assertEquals(R.drawable.gdbmonnostat, image(notSet, R.id.imageViewDoorStatus));
        assertEquals(R.drawable.battery100, image(notSet, R.id.imageViewBattery));
        assertEquals(View.INVISIBLE, notSet.findViewById(R.id.textViewSignalWarning).getVisibility());

        View lowBattery = adapter.getView(1, null, parent);
        assertEquals("Closed", text(lowBattery, R.id.doorstatustextView));
        // A battery of 5 shows the battery10 image, and its warning is about the batteries rather
        // than the -75 signal.
        assertEquals(R.drawable.battery10, image(lowBattery, R.id.imageViewBattery));
        assertEquals("Change batteries", text(lowBattery, R.id.textViewSignalWarning));

        View offline = adapter.getView(2, null, parent);
        assertEquals("Offline", text(offline, R.id.doorstatustextView));
        // A battery of 80 shows the battery90 image, and a signal of -71 gives the Wi-Fi warning.
        assertEquals(R.drawable.battery90, image(offline, R.id.imageViewBattery));
        assertEquals("Wi-Fi signal is low", text(offline, R.id.textViewSignalWarning));

        // Row 3 reuses C's view, so none of C's text, images or warning may remain in it.
        View recycled = adapter.getView(3, offline, parent);
        assertEquals("Open", text(recycled, R.id.doorstatustextView));
        assertEquals(R.drawable.battery0, image(recycled, R.id.imageViewBattery));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.textViewSignalWarning).getVisibility());
        assertEquals("Change batteries", text(recycled, R.id.textViewSignalWarning));

        // Clicking the row opens the details with the device id and signal strength as extras. D's
        // notificationinterval of 0 also turns off the open-alert preference.
        recycled.performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateDeviceInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("D", details.getStringExtra("deviceId"));
        assertEquals(-70, details.getIntExtra("signalStrength", 0));
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_enable_open_alert", true));
    }

    @Test
    public void notificationsDrawerShowsTheDoorHistoryNewestFirst() throws Exception {
        String token = StandIns.loggedInWithDevice("GDB-NOTE-1", "Garage", 80);
        door("GDB-NOTE-1", true, token);
        door("GDB-NOTE-1", false, token);
        // Three events: open, closed, open. The drawer lists them newest first, so its first item
        // has seqno 3.
        door("GDB-NOTE-1", true, token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceList(main, "Garage");
        // The notifications drawer opens from the action_websearch menu item.
        shadowOf(main).clickMenuItem(R.id.action_websearch);
        ListView drawer = main.findViewById(R.id.left_drawer);
        StandIns.idleUntil(() -> drawer.getAdapter() != null, 10000);
        ListAdapter notes = drawer.getAdapter();
        assertEquals(3, notes.getCount());
        FrameLayout parent = new FrameLayout(main);
        String[] expected = {"Door is open.", "Door is closed.", "Door is open."};
        int[] icons = {R.drawable.notificationlistopen, R.drawable.notificationlistclose, R.drawable.notificationlistopen};
        for (int i = 0; i < 3; i++) {
            View row = notes.getView(i, null, parent);
            assertEquals(expected[i], text(row, R.id.textViewNotificationContent));
            assertEquals("Garage", text(row, R.id.textViewNotficationText));
            assertEquals(icons[i], image(row, R.id.notificationImageView));
        }
        // The drawer's items are the NotificationData rows themselves.
        assertEquals(3, ((com.selveto.gdbmonitor.model.NotificationData) notes.getItem(0)).getSeqno().intValue());
    }

    @Test
    public void notificationsThatCannotLoadSayWhy() throws Exception {
        StandIns.loggedInWithDevice("GDB-NOTE-2", "Garage", 80);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceList(main, "Garage");
        // The session is dropped and replaced by a refused token while the list is on screen, so
        // the drawer's request fails.
        WebService.sharedWebService().logout(app); // the session ends while the list shows
        DOPreferences.commitSetting(app, "gdbmonitortoken", "r:expired");
        WebService.sharedWebService().isLoggedIn(app);
        shadowOf(main).clickMenuItem(R.id.action_websearch);
        StandIns.awaitAlert("Error getting notifications", 10000);
    }

    @Test
    public void turningTheScreenWhileTheListLoadsShowsTheList() throws Exception {
        StandIns.loggedInWithDevice("GDB-TURN-1", "Garage", 80);
        MainActivity turned;
        // The first screen's request is still pending when it is destroyed, and the list must
        // still fill on the recreated one.
        synchronized (StandIns.cloud) { // the cloud answers once the screen has turned
            turned = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        }
        deviceList(turned, "Garage");
    }

    /**
     * Opens a device's details the way a user does, by clicking its row in the list. More than one
     * intent may be queued, so it skips to the first one for UpdateDeviceInfoActivity, then waits
     * until the firmware text has loaded.
     */
    private UpdateDeviceInfoActivity details(String deviceId, String label, int battery) throws Exception {
        StandIns.loggedInWithDevice(deviceId, label, battery);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deviceList(main, label).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(UpdateDeviceInfoActivity.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        UpdateDeviceInfoActivity details = Robolectric.buildActivity(UpdateDeviceInfoActivity.class, intent).setup().get();
        TextView firmware = details.findViewById(R.id.updatedeviceFirmwareVersionText);
        StandIns.idleUntil(() -> firmware.getText().length() > 0, 10000);
        return details;
    }

    @Test
    public void detailsRenameAfterTheLengthCheck() throws Exception {
        UpdateDeviceInfoActivity details = details("GDB-NAME-1", "Garage", 80);
        EditText name = details.findViewById(R.id.updatedeviceEdit);
        assertEquals("Garage", name.getText().toString());
        // An empty label and a 32-character label are refused, while 31 characters are saved.
        // Valid lengths therefore run from 1 to 31.
        name.setText("");
        details.findViewById(R.id.updatedeviceSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("Invalid label", 1000), DialogInterface.BUTTON_POSITIVE);
        name.setText("12345678901234567890123456789012");
        details.findViewById(R.id.updatedeviceSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("Invalid label", 1000), DialogInterface.BUTTON_POSITIVE);
        name.setText("1234567890123456789012345678901");
        details.findViewById(R.id.updatedeviceSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("Label changed Successfully", 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals("1234567890123456789012345678901", StandIns.device("GDB-NAME-1", null).get("label").getAsString());
    }

    @Test
    public void detailsShowNewFirmwareAndRequestTheUpgradeOnlyWithBatteryAndYes() throws Exception {
        UpdateDeviceInfoActivity details = details("GDB-FW-1", "Garage", 80);
        // A firmware value of 15 reads "1.15" and counts as outdated, so the upgrade button is
        // enabled; 16 in a later test counts as up to date.
        assertEquals("Device current firmware version:1.15", text(details.getWindow().getDecorView(), R.id.updatedeviceFirmwareVersionText));
        assertEquals("New device firmware is available", text(details.getWindow().getDecorView(), R.id.isUpgradedNeededText));
        Button upgrade = details.findViewById(R.id.firmwareUpdateRequestButton);
        assertTrue(upgrade.isEnabled());
        upgrade.performClick();
        // No leaves the device untouched, so firmwareupgradeneeded is not even present.
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(StandIns.device("GDB-FW-1", null).has("firmwareupgradeneeded"));
        upgrade.performClick();
        // Yes, with a battery of 80, stores firmwareupgradeneeded as true.
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.awaitAlert("successfully requested firmware update", 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIns.device("GDB-FW-1", null).get("firmwareupgradeneeded").getAsBoolean());

        // A battery of 69 is below the 70% the alert names, so the button shows that alert instead
        // of asking.
        UpdateDeviceInfoActivity weak = details("GDB-FW-2", "Shed", 69);
        weak.findViewById(R.id.firmwareUpdateRequestButton).performClick();
        assertEquals("The battery needs to be more than 70% for firmware upgrade", StandIns.alertText());
    }

    @Test
    public void detailsSayUpToDateAndWarnOfLowBatteryAndSignal() throws Exception {
        StandIns.loggedInWithDevice("GDB-UP-1", "Garage", 80);
        // Built straight from an intent. A battery of 9.0 brings the battery alert first; with
        // 50.0 the signal alert for -80 shows instead.
        Intent intent = new Intent(app, UpdateDeviceInfoActivity.class).putExtra("deviceId", "GDB-UP-1")
                .putExtra("firmwareVersion", 16).putExtra("battery", 9.0).putExtra("signalStrength", -80);
        UpdateDeviceInfoActivity details = Robolectric.buildActivity(UpdateDeviceInfoActivity.class, intent).setup().get();
        assertEquals("Please change batteries. This can affect the stability of your monitor.", StandIns.alertText());
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        StandIns.idleUntil(() -> text(details.getWindow().getDecorView(), R.id.isUpgradedNeededText).length() > 0, 10000);
        assertEquals("This device firmware is up to date.", text(details.getWindow().getDecorView(), R.id.isUpgradedNeededText));
        // An up-to-date device leaves the upgrade button disabled.
        assertFalse(details.findViewById(R.id.firmwareUpdateRequestButton).isEnabled());

        intent.putExtra("battery", 50.0);
        Robolectric.buildActivity(UpdateDeviceInfoActivity.class, intent).setup();
        assertTrue(StandIns.alertText().startsWith("The Wi-Fi signal for your monitor is low."));
    }

    @Test
    public void detailsRemoveTheDeviceOnYesAndLeadToTheOtherScreens() throws Exception {
        UpdateDeviceInfoActivity details = details("GDB-DEL-1", "Garage", 80);
        details.findViewById(R.id.deviceSettingsButton).performClick();
        Intent reminders = shadowOf(details).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), reminders.getComponent().getClassName());
        // A new device passes 15 as its reminder interval.
        assertEquals(15, reminders.getIntExtra("notificationinterval", 0));
        details.findViewById(R.id.iftttSettingsButton).performClick();
        assertEquals("GDB-DEL-1", shadowOf(details).getNextStartedActivity().getStringExtra("deviceId"));
        details.findViewById(R.id.deviceSettingsCustomerSupport).performClick();
        assertEquals(CustomerSupportActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        details.findViewById(R.id.updatedeviceRemoveButton).performClick();
        // No keeps the device on the service.
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(StandIns.device("GDB-DEL-1", null) != null);
        details.findViewById(R.id.updatedeviceRemoveButton).performClick();
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.awaitAlert("successfully removed this device", 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        // Removal deletes the device and empties the user's deviceids.
        assertNull(StandIns.device("GDB-DEL-1", null));
        assertEquals(0, StandIns.call("GET", "api/me", null, WebService.sharedWebService().getAccessToken())
                .getAsJsonArray("deviceids").size());
    }

    @Test
    public void reminderSettingsSendTheIntervalAndFlagsAndKeepTheSound() throws Exception {
        String token = StandIns.loggedInWithDevice("GDB-REM-1", "Garage", 80);
        Intent intent = new Intent(app, DeviceSettingsActivity.class).putExtra("notificationinterval", 15)
                .putExtra("deviceId", "GDB-REM-1").putExtra("omitInitialNotification", false);
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        CheckBoxPreference turnOff = (CheckBoxPreference) settings._frag.findPreference("pref_key_turn_off_subsequent_alert");
        CheckBoxPreference onlyOpen = (CheckBoxPreference) settings._frag.findPreference("pref_key_only_notify_when_door_is_left_open_alert");
        NumberPickerPreference interval = (NumberPickerPreference) settings._frag.findPreference("pref_key_open_alert_interval");
        // The summary shows the interval extra, 15, as "Every 15 minutes".
        assertEquals("Every 15 minutes", interval.getSummary().toString());

        // Setting 30 shows two confirmations, after which the device stores 30.
        interval.setValue(30);
        StandIns.press(StandIns.awaitAlert("subsequent reminders for every 30 minutes when the garage door is left open", 10000), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.awaitAlert("open or close the garage door", 1000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, StandIns.device("GDB-REM-1", token).get("notificationinterval").getAsInt());

        // Turning off subsequent reminders stores an interval of 0.
        turnOff.setChecked(true);
        StandIns.press(StandIns.awaitAlert("The subsequent reminder is disabled", 10000), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, StandIns.device("GDB-REM-1", token).get("notificationinterval").getAsInt());

        // Notifying only when the door is left open stores omitInitialNotification as true.
        onlyOpen.setChecked(true);
        StandIns.press(StandIns.awaitAlert("Warning:you will not get any notification", 10000), DialogInterface.BUTTON_POSITIVE);
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIns.device("GDB-REM-1", token).get("omitInitialNotification").getAsBoolean());

        ListPreference sound = (ListPreference) settings._frag.findPreference("pref_key_gdb_monitor_notification_sound");
        // The sound list is disabled, yet setValue still saves "Sound 3" under
        // gdbnotificationsound in the com_selveto_gdbmonitor_preference file and shows it as the
        // summary.
        assertFalse(sound.isEnabled());
        sound.setValue("Sound 3");
        assertEquals("Sound 3", app.getSharedPreferences("com_selveto_gdbmonitor_preference", 0).getString("gdbnotificationsound", null));
        assertEquals("Sound 3", sound.getSummary().toString());
    }

    @Test
    public void iftttUrlIsCheckedValidatedSavedAndRemoved() throws Exception {
        StandIns.loggedInWithDevice("GDB-IFTTT-1", "Garage", 80);
        Intent intent = new Intent(app, IFTTTSettingsActivity.class).putExtra("deviceId", "GDB-IFTTT-1").putExtra("deviceIFTTTUrl", "");
        IFTTTSettingsActivity ifttt = Robolectric.buildActivity(IFTTTSettingsActivity.class, intent).setup().get();
        EditText url = ifttt.findViewById(R.id.IFTTTURLEdit);
        // An arbitrary https URL is refused as not being an IFTTT URL.
        url.setText("https://example.com/hook");
        ifttt.findViewById(R.id.updateIFTTTSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("Please enter a valid IFTTT URL", 1000), DialogInterface.BUTTON_POSITIVE);

        // The URL is prefixed with baseUrl so the request goes to StandIns.cloud. A trigger URL
        // without /with/key/ is refused there, while the full one below is saved.
        url.setText(StandIns.cloud.baseUrl() + "https://maker.ifttt.com/trigger/door_open");
        ifttt.findViewById(R.id.updateIFTTTSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("The URL you have provided is invalid.", 10000), DialogInterface.BUTTON_POSITIVE);

        String hook = StandIns.cloud.baseUrl() + "https://maker.ifttt.com/trigger/door_open/with/key/k3y";
        // The spaces around the URL are dropped, so the stored webhook equals hook exactly.
        url.setText(" " + hook + " ");
        ifttt.findViewById(R.id.updateIFTTTSaveButton).performClick();
        StandIns.press(StandIns.awaitAlert("successfully updated IFTTT information", 10000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(hook, StandIns.device("GDB-IFTTT-1", null).get("webhook").getAsString());

        // After Yes, Remove stores an empty webhook and clears the field.
        ifttt.findViewById(R.id.IFTTTRemoveButton).performClick();
        StandIns.press(StandIns.alert(), DialogInterface.BUTTON_POSITIVE);
        StandIns.awaitAlert("successfully updated IFTTT information", 10000);
        assertEquals("", url.getText().toString());
        assertEquals("", StandIns.device("GDB-IFTTT-1", null).get("webhook").getAsString());
    }

    /**
     * Turns a WebService call into a returned value. The response is stored in box and the test
     * waits until it is set, so a null response would only end at the time limit. Errors go to
     * whatever error listener the caller passes, here failed.
     */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Consumer<WebServiceResponse.WSListener<T>> call) throws InterruptedException {
        AtomicReference<Object> box = new AtomicReference<>();
        // box::set serves as the listener, since the listener only has to take the response.
        call.accept(box::set);
        StandIns.idleUntil(() -> box.get() != null, 10000);
        return (T) box.get();
    }

    /**
     * Counts Volley's NetworkDispatcher threads. Each started RequestQueue adds its own, so an
     * unchanged count means every call went through the same queue.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /**
     * Used as the error listener in every direct call, so any failed call fails the test with the
     * service's message.
     */
    private static void failed(WebServiceResponse.WSDetailedError error) {
        fail(error.getMessage());
    }

    @Test
    public void webServiceCallsNobodyMakesYetStillWork() throws Exception {
        String token = StandIns.loggedInWithDevice("GDB-WS-1", "Garage", 80);
        door("GDB-WS-1", true, token);
        WebService service = WebService.sharedWebService();
        String userId = StandIns.call("GET", "api/me", null, token).get("objectId").getAsString();

        // setInstallationInfo answers "OK". The current ParseInstallation then has the objectId
        // used below.
        String linked = answer(done -> service.setInstallationInfo(app, new ArrayList<>(Arrays.asList("GDB-WS-1")), userId, done, DeviceTest::failed));
        assertEquals("OK", linked);
        String installationId = ParseInstallation.getCurrentInstallation().getObjectId();
        // The count is taken after the first call, so the queue already exists and later calls
        // must not add threads.
        long volleyThreads = volleyThreads();
        // The type argument is given explicitly because the result is discarded and cannot be
        // inferred.
        DeviceTest.<String>answer(done -> service.setInstallationChannel(app, new ArrayList<>(Arrays.asList("GDB-WS-1", "GDB-WS-2")), installationId, done, DeviceTest::failed));
        InstallationData[] installs = answer(done -> service.getInstallsWithUserId(app, userId, done, DeviceTest::failed));
        assertEquals(1, installs.length);
        assertEquals(installationId, installs[0].getObjectId());
        // After the channel call, the installation holds exactly the two ids given, in that order.
        assertEquals(Arrays.asList("GDB-WS-1", "GDB-WS-2"), Arrays.asList(installs[0].getDeviceids()));

        // The second list, empty here, becomes the user's deviceidsSubscribed, as api/me then
        // shows.
        DeviceTest.<String>answer(done -> service.setUserDeviceInformation(app, new ArrayList<>(Arrays.asList("GDB-WS-1")), new ArrayList<String>(), userId, done, DeviceTest::failed));
        JsonObject me = StandIns.call("GET", "api/me", null, token);
        assertEquals(0, me.getAsJsonArray("deviceidsSubscribed").size());
        // The user still owns GDB-WS-1, so the lookup by device id finds exactly that user.
        UserData[] owners = answer(done -> service.getUsersWithDeviceId(app, "GDB-WS-1", done, DeviceTest::failed));
        assertEquals(1, owners.length);
        assertEquals(userId, owners[0].getId());

        String deviceObjectId = StandIns.device("GDB-WS-1", token).get("objectId").getAsString();
        // A Parse pointer query that selects the DeviceHistory rows whose deviceObjectId points to
        // this GDBMonitorDevice.
        String where = "where={\"deviceObjectId\":{\"$in\":[{\"__type\":\"Pointer\",\"className\":\"GDBMonitorDevice\",\"objectId\":\"" + deviceObjectId + "\"}]}}";
        JsonArray rows = StandIns.call("GET", "parse/classes/DeviceHistory?" + where, null, token).getAsJsonArray("results");
        DeviceTest.<String>answer(done -> service.removeDeviceHistory(app, rows.get(0).getAsJsonObject().get("objectId").getAsString(), done, DeviceTest::failed));
        // Removing the first row by its objectId leaves one row fewer.
        assertEquals(rows.size() - 1, StandIns.call("GET", "parse/classes/DeviceHistory?" + where, null, token).getAsJsonArray("results").size());
        assertEquals("every call shares one request queue", volleyThreads, volleyThreads());
    }
}
