package com.selveto.gdbmonitor;

import android.app.Application;

import com.parse.Parse;
import com.selveto.gdbmonitor.model.UserData;

/**
 * The application: names the Parse server where this phone's push installation lives, restores the
 * chosen notification sound and caches the current user.
 */
public class StarterApplication extends Application {

    public static final boolean FACTORY_TEST = false;
    public static final boolean GDB_MONITOR_USE_STAGING = false;

    /**
     * Settings read when the app starts. The defaults are the production values; a run on this
     * machine points them at the stand-ins with the Java system properties named here.
     */
    public static final String API_GDB_BASE = System.getProperty("gdbmonitor.api", "https://api.gdbmonitor.example/api/");
    public static final String API_PARSE_BASE = System.getProperty("gdbmonitor.parse", "https://api.gdbmonitor.example/parse/");
    /** The monitor's own access point, reached on port 1984 during the alternative setup */
    public static final String MONITOR_AP_ADDRESS = System.getProperty("gdbmonitor.monitor.ap", "192.168.4.1");

    public static final String API_APPID = "gdbmonitor";
    public static final String API_REST = "gdbmonitor-rest";

    public static final String DO_GDB_MONITOR_TROUBLESHOOT_LINK = "http://forum.vendor.example/gdb-monitor-troubleshooting/";

    /** Cleared by MainActivity once the notification permission has been dealt with */
    public static boolean gNeedsCheckNotificationPermission = true;

    private UserData _userData = null;

    @Override
    public void onCreate() {
        super.onCreate();
        gNeedsCheckNotificationPermission = true;

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(API_APPID)
                .server(API_PARSE_BASE)
                .build());

        // a sound chosen earlier holds after a restart
        DeviceSettingsActivity.updateSound(this);
    }

    public void setUserData(UserData userData) {
        _userData = userData;
    }

    public UserData getUserdata() {
        return _userData;
    }
}
