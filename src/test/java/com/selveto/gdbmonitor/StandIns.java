/*
 * Shared test support: a JUnit rule that sets up a CloudService and a Monitor, plus helpers that
 * call the cloud over HTTP and drive dialogs. The two objects are built once per JVM, on the first
 * call to start(), and live in static fields shared by every test. start() then resets the
 * monitor's password and firmware and logs the app out, so tests may change those freely. The
 * helpers call the cloud directly, idle the main looper while polling, and find, read and press
 * the newest alert, which is how tests wait for the app's network answers.
 */
package com.selveto.gdbmonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selveto.util.DOPreferences;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.CloudService;
import standin.Monitor;

/**
 * Test helpers: the stand-ins from stubs/ on this machine (where the surefire settings point the
 * app), calls to the cloud stand-in as a user's other devices would make them, and the dialogs.
 */
class StandIns {
    /** Starts the stand-ins before each test, and lets the answers to its requests arrive within it */
    static class Rule extends ExternalResource {
        @Override
        protected void before() throws Exception {
            start();
        }

        /**
         * Keeps running the main looper for about 500 ms in 20 ms steps, so answers that arrive
         * late are handled before the next test starts. An interrupt cuts the wait short.
         */
        @Override
        protected void after() {
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Tests read and set the fields of these objects directly, for example Monitor.password and
     * wifiSsid.
     */
    static CloudService cloud;
    static Monitor monitor;
    private static final AtomicInteger users = new AtomicInteger();

    /**
     * The cloud listens on the port taken from StarterApplication.API_GDB_BASE, and the monitor
     * sits at MONITOR_AP_ADDRESS, so the app's own requests reach them. The remaining constructor
     * values become the monitor's password, device id, battery and firmware.
     */
    static synchronized void start() throws Exception {
        if (cloud == null) {
            Map<String, Integer> firmware = new HashMap<>();
            firmware.put("gdbmonitor", 16);
            cloud = new CloudService(new URL(StarterApplication.API_GDB_BASE).getPort(), firmware);
            monitor = new Monitor(StarterApplication.MONITOR_AP_ADDRESS, "111111", "GDB-0000-0000-0000-042", 42, 15);
        }
        // Only these two monitor fields are reset per test; SetupTest changes both.
        monitor.password = "111111";
        monitor.firmware = 15;
        WebService.sharedWebService().logout(RuntimeEnvironment.getApplication());
    }

    /**
     * Sends the token in a "token" header and writes the body as UTF-8. Any status of 400 or more
     * fails the test with the path and the response text. An answer that does not start with "{"
     * comes back as an empty JsonObject.
     */
    static JsonObject call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(cloud.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        assertTrue(path + ": " + answer, status < 400);
        String text = answer.toString("UTF-8");
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    /** A new verified account; answers its session token */
    static String newUser(String email, String password) throws Exception {
        call("POST", "api/users", "{\"email\":\"" + email + "\",\"pwd\":\"" + password + "\"}", null);
        // Follows the link the cloud last produced, presumably the verification mail's. Its base
        // URL is stripped because call() prefixes it again.
        call("GET", cloud.lastLink.substring(cloud.baseUrl().length()), null, null);
        return call("POST", "api/login", "{\"email\":\"" + email + "\",\"pwd\":\"" + password + "\"}", null)
                .get("sessionToken").getAsString();
    }

    /**
     * The counter keeps emails distinct within the run, and nanoTime keeps them distinct from
     * accounts left by earlier runs on the same cloud.
     */
    static String uniqueEmail() {
        return "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@mail.example";
    }

    /** A verified user owning one monitor, logged in on this phone; answers the token */
    static String loggedInWithDevice(String deviceId, String label, int battery) throws Exception {
        String token = newUser(uniqueEmail(), "password1");
        // The account's objectId ties the new device row to this user.
        String userId = call("GET", "api/me", null, token).get("objectId").getAsString();
        call("POST", "api/devices", "{\"deviceid\":\"" + deviceId + "\",\"label\":\"" + label + "\",\"battery\":" + battery
                + ",\"firmwareversion\":15,\"userobjectid\":\"" + userId + "\"}", token);
        // Logging out first drops any earlier session. The token is then stored under the
        // preference the app reads, and isLoggedIn() makes WebService load it.
        WebService.sharedWebService().logout(RuntimeEnvironment.getApplication());
        DOPreferences.commitSetting(RuntimeEnvironment.getApplication(), "gdbmonitortoken", token);
        WebService.sharedWebService().isLoggedIn(RuntimeEnvironment.getApplication()); // as the app's start reads it
        return token;
    }

    /** The monitor's row, read with the token given, or with null the one the app is logged in with */
    static JsonObject device(String deviceId, String token) throws Exception {
        // Filters GDBMonitorDevice rows with an $in match on the one device id, and returns null
        // when no row matches.
        JsonObject devices = call("GET", "parse/classes/GDBMonitorDevice?where={\"deviceid\":{\"$in\":[\"" + deviceId + "\"]}}", null,
                token != null ? token : WebService.sharedWebService().getAccessToken());
        return devices.getAsJsonArray("results").size() == 0 ? null : devices.getAsJsonArray("results").get(0).getAsJsonObject();
    }

    /**
     * Checks the condition after each pass of the main looper, so work posted by background
     * network threads gets handled between checks. A 1000 ms timeout allows about 50 polls of 20
     * ms, and the test fails with "timed out" once the deadline passes without a match.
     */
    static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest alert that is showing, progress dialogs left out */
    static AlertDialog alert() {
        // Searches newest first. ProgressDialog extends AlertDialog, so it is excluded explicitly,
        // and dialogs already dismissed are skipped by isShowing().
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static String alertText() {
        AlertDialog dialog = alert();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for an alert whose text holds the given words */
    static AlertDialog awaitAlert(String words, long timeoutMs) throws InterruptedException {
        // The returned dialog is the newest alert showing after the condition held, which is the
        // one whose text matched.
        idleUntil(() -> alertText() != null && alertText().contains(words), timeoutMs);
        return alert();
    }

    /**
     * Idles after the click so the button's handler, and any next dialog it shows, run before the
     * test continues.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
