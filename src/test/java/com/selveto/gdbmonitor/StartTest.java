package com.selveto.gdbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.selveto.util.BRFile;
import com.selveto.util.DOPreferences;
import com.selveto.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The start, the first screen, push, the permission prompt, the companion app, support, BRFile */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Application Robolectric created for this test; the tests use it for preferences,
     * broadcasts, the package manager and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final StandIns.Rule standIns = new StandIns.Rule();

    @Test
    public void nobodyLoggedInOpensFirstActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        // The flag is still set when MainActivity hands over to the first screen; the permission
        // tests below expect it to be false once a request has been made.
        assertTrue(StarterApplication.gNeedsCheckNotificationPermission);
    }

    @Test
    public void firstScreenLeadsToLoginAndSignupAndBackLeavesTheApp() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.btn_goto_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        first.findViewById(R.id.btn_goto_signup).performClick();
        // Reads the signup intent and not the login one again, because the read at 163 already
        // took that intent off the queue.
        assertEquals(SignupActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        first.onBackPressed();
        // Back moves the task behind others instead of finishing the first screen, so the app
        // stays alive.
        assertTrue(shadowOf(first).isTaskMovedToBack());
        assertFalse(first.isFinishing());
    }

    @Test
    public void pushShowsNotificationWithIconAndSavedSoundAndReloadsTheList() throws Exception {
        // The returned token authenticates the raw status update at 181.
        String token = StandIns.loggedInWithDevice("GDB-PUSH-1", "Garage", 80);
        // Saved before the second onCreate, because the application picks up the chosen sound
        // there.
        DOPreferences.commitSetting(app, "gdbnotificationsound", "Sound 2");
        app.onCreate(); // a restart: the saved sound applies again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Rows load asynchronously, so this waits up to 10 seconds for the adapter and exactly one
        // row, the logged-in device; with no status event yet it reads "Not set".
        StandIns.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 1, 10000);
        assertEquals("Not set", ((TextView) list.getChildAt(0).findViewById(R.id.doorstatustextView)).getText().toString());

        StandIns.call("PUT", "api/devices/GDB-PUSH-1", "{\"eventType\":\"status\",\"status\":\"true\"}", token);
        // Sets the Parse push action with the alert in "com.parse.Data"; setPackage limits
        // delivery to this app's own receivers.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Garage door is open\"}");
        app.sendBroadcast(push);
        StandIns.idleUntil(() -> "Open".equals(((TextView) list.getChildAt(0).findViewById(R.id.doorstatustextView)).getText().toString()), 10000);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the one the push produced.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        // The sound saved as "Sound 2" at 174 is expected to become the car_lock raw resource.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.car_lock), notification.sound);
        assertEquals("Garage door is open", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void pushWithNoChosenSoundKeepsTheChannelsDefaultSound() {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Garage door is open\"}"));
        // Lets the broadcast be handled before the notification manager is read.
        StandIns.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Nothing is saved for the sound in this test, so the check is on the notification's
        // channel, which must still carry a sound.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()).getSound());
    }

    @Test
    public void notificationPermissionIsRequestedAtMostThreeTimes() throws Exception {
        StandIns.loggedInWithDevice("GDB-PERM-1", "Garage", 80);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        int requests = 0;
        ShadowActivity.PermissionsRequest last = null;
        // Five observations: the state after setup, then after each of the first four pause/resume
        // cycles; the fifth cycle itself is not checked.
        for (int resume = 0; resume < 5; resume++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The shadow keeps returning the same request object until a new request is made, so a
            // change of identity counts as one more request; null at the start equals last and is
            // skipped.
            if (request != last) {
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
                requests++;
                last = request;
            }
            controller.pause().resume();
        }
        // Three distinct requests over setup and four resumes, so a fourth would have been caught.
        assertEquals(3, requests);
        assertFalse(StarterApplication.gNeedsCheckNotificationPermission);
    }

    @Test
    public void notificationPermissionRationaleIsShownBeforeTheRequest() throws Exception {
        StandIns.loggedInWithDevice("GDB-PERM-2", "Garage", 80);
        // With a rationale due, MainActivity must show an explanation before it asks, so nothing
        // is requested right after setup.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
        // The request is made only after the alert's positive button is pressed; the alert is
        // found by its text within 5 seconds.
        StandIns.press(StandIns.awaitAlert("allow the notification permission", 5000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(StarterApplication.gNeedsCheckNotificationPermission);
    }

    @Test
    public void remoteMenuOpensTheCompanionAppOrItsStorePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the intent MainActivity started on its own at setup off the queue, so the next
        // read is the menu's.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.action_gotoremote);
        Intent store = shadowOf(main).getNextStartedActivity();
        // With no launcher registered for the companion package, the menu falls back to its store
        // page.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selveto.gdb", store.getDataString());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.selveto.gdb";
        launcher.activityInfo.name = "com.selveto.gdb.Remote";
        // Registers a launcher activity for the companion package; the same menu item now starts
        // that activity instead of the store.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.selveto.gdb"), launcher);
        shadowOf(main).clickMenuItem(R.id.action_gotoremote);
        Intent remote = shadowOf(main).getNextStartedActivity();
        assertEquals("com.selveto.gdb.Remote", remote.getComponent().getClassName());
    }

    @Test
    public void customerSupportSendsTheLogMailsSupportAndOpensTroubleshooting() {
        // Logged before the support screen is opened, so the diagnostics mail must include it.
        Log.addEvent("monitor test event 17", app);
        CustomerSupportActivity support = Robolectric.buildActivity(CustomerSupportActivity.class).setup().get();
        support.findViewById(R.id.senddiagnosticsbutton).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
        // is read from that extra.
        Intent log = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("monitor test event 17"));
        assertEquals("help@support-desk.example", log.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        support.findViewById(R.id.emailusbutton).performClick();
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("GDB Monitor Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        support.findViewById(R.id.troubleshootguidebutton).performClick();
        assertEquals(StarterApplication.DO_GDB_MONITOR_TROUBLESHOOT_LINK, shadowOf(support).getNextStartedActivity().getDataString());
    }

    @Test
    public void brFileWritesAppendsOverwritesAndDeletes() throws Exception {
        // openExternalFile's second argument chooses between appending (true) and replacing what
        // is there (false); the three blocks check both.
        BRFile file = new BRFile();
        File onDisk = new File(BRFile.getFullPath("brfile.txt"));
        file.openExternalFile("brfile.txt", false);
        file.writeToExternalFile("door ");
        file.appendToExternalFile("open ");
        // Writes only the first 2 bytes of "xyz", so "xy" follows "door open ".
        file.writeBytesToFile("xyz".getBytes(StandardCharsets.UTF_8), 2);
        file.closeExternalFile();
        // This write comes after close and must not reach the file, so the content stays "door
        // open xy".
        file.writeToExternalFile("after close");
        assertEquals("door open xy", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));

        // Opened with append true, the earlier content stays and "!" is added.
        file.openExternalFile("brfile.txt", true);
        file.appendToExternalFile("!");
        file.closeExternalFile();
        assertEquals("door open xy!", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));

        // Opened with append false, the old 13 characters are replaced by "new".
        file.openExternalFile("brfile.txt", false);
        file.writeToExternalFile("new");
        file.closeExternalFile();
        assertEquals("new", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));

        assertTrue(file.exists("brfile.txt"));
        file.delete("brfile.txt");
        assertFalse(file.exists("brfile.txt"));
        assertNotNull(onDisk.getParentFile());
    }
}
