package com.selveto.gdbmonitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.CloudService;
import standin.Monitor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-ins from stubs/ on this machine, points the app's
 * settings at them, launches the app under Robolectric as Android does (StarterApplication, then
 * the launcher MainActivity from the manifest, then whatever screen that opens) and prints what
 * the screen shows.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        Map<String, Integer> firmware = new HashMap<>();
        firmware.put("gdbmonitor", 16);
        CloudService cloud = new CloudService(Integer.getInteger("cloud.port", 18282), firmware);
        new Monitor("127.0.0.1", "111111", "GDB-0000-0000-0000-001", 80, 16);
        System.setProperty("gdbmonitor.api", cloud.baseUrl() + "api/");
        System.setProperty("gdbmonitor.parse", cloud.baseUrl() + "parse/");
        System.setProperty("gdbmonitor.monitor.ap", "127.0.0.1");
        System.setProperty("esptouch.monitor", "127.0.0.1");
        // Launch is run through JUnit because Robolectric provides the Android classes only under
        // its own runner; the system properties set above are JVM-wide, so the app sees them
        // inside the test.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only when the launch test passed. System.exit ends the process even if
        // other threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The intent MainActivity started while it was set up, or null if it stayed; with
            // nobody logged in, StartTest expects FirstActivity here.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // Building with the intent hands that screen its extras; only this one hop is
                // followed.
                screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Title: " + screen.getTitle());
            // android.R.id.content is the root of the activity's own layout, so the window's decor
            // views are not printed.
            print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                // Expects an explicit intent; a class that can't be loaded becomes an
                // IllegalStateException that fails the launch test.
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view) {
            // Returning before the recursion skips a hidden or gone view together with all of its
            // children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Only an empty EditText shows its hint in parentheses, for example "(Password)";
                // any other TextView, such as a Button, prints its text even when empty.
                String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
                        : "(" + text.getHint() + ")";
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
            if (view instanceof ViewGroup) {
                // Depth first, children in index order, so output follows layout order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
