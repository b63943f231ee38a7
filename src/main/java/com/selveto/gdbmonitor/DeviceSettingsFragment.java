/*
 * Loads the device preference screen from XML and fills in summaries for the reminder interval
 * picker and the notification sound list, using the arguments that DeviceSettingsActivity passes.
 */
package com.selveto.gdbmonitor;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * This fragment shows, and allows the user to set the settings of a single
 * device.
 */
public class DeviceSettingsFragment
        extends PreferenceFragment {
    private static final String TAG = "DeviceSettingsFragment";
    private String _deviceId = null;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.device_preferences);
        // getInt returns 0 when notificationinterval was not supplied, so a missing interval shows
        // as "Every 15 minutes", while 30 shows "Every 30 minutes".
        Integer interval = getArguments().getInt("notificationinterval");
        _deviceId = getArguments().getString("deviceId");
        Preference prefInterval = (Preference) findPreference("pref_key_open_alert_interval");
        if (prefInterval != null){
            NumberPickerPreference numberPicker = (NumberPickerPreference) prefInterval;


            if ((interval == 0)) {
                numberPicker.setSummary("Every 15 minutes");
            } else  {
                numberPicker.setSummary("Every " + interval + " minutes");
            }


        }

        Preference s = (Preference) findPreference("pref_key_gdb_monitor_notification_sound");
        // On API 26 and above the sound list is disabled, and its summary points the user to the
        // system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSummary("Please use the system's settings to customize the sound for Android 8 and greater versions.");
            s.setEnabled(false);
        }else {
            s.setEnabled(true);
            if (s != null){
                ListPreference l = (ListPreference)s;
                // A null or empty stored choice is shown as "Default", which matches how
                // updateSound treats a missing or unknown name.
                if (l.getValue() == null || l.getValue().equals("")) {
                    l.setSummary("Default");

                }else {
                    l.setSummary(l.getValue());
                }
            }
        }
    }
}
