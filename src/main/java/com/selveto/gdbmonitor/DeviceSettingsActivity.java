/*
 * Per-device reminder settings screen. It reads a device id, a reminder interval and an
 * omit-initial-notification flag from the launching Intent, shows them through a
 * DeviceSettingsFragment, and sends any change to the server through WebService. Two checkboxes
 * stand for the two server values: turn-off-subsequent-alert means interval 0, and
 * only-notify-when-left-open means the omit flag. onResume converts the server values into
 * checkbox states and starts listening for preference changes, and onPause stops listening. The
 * notification sound choice is stored and applied only on the device, through updateSound.
 */
package com.selveto.gdbmonitor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.selveto.util.DOPreferences;
import com.selveto.util.DialogClicked;
import com.selveto.util.DialogUtil;
import com.parse.ParsePushBroadcastReceiver;

/**
 * PreferenceActivity only hosts the screen; every preference lookup goes through the fragment held
 * in _frag.
 */
@SuppressWarnings("deprecation")
public class DeviceSettingsActivity
        extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String TAG = "DeviceSettingsActivity";
    DeviceSettingsFragment _frag = null;
    /**
     * Reminder interval in minutes. The 15 is only an initial value and is replaced in onCreate by
     * the notificationinterval extra.
     */
    private Integer _interval = 15;
    /**
     * Server flag that suppresses the immediate open/close notification; the
     * only-notify-when-left-open checkbox mirrors it.
     */
    private Boolean _omitInitialNotification = false;
    /**
     * Device whose settings are edited; it is passed to the fragment and to each
     * requestNotificationInterval call.
     */
    private String _deviceId = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        _interval = (Integer)extras.get("notificationinterval");
        _deviceId = (String)extras.get("deviceId");
        _omitInitialNotification = (Boolean)extras.get("omitInitialNotification");



        Bundle bundle = new Bundle();
        // The interval goes into the arguments only when present. Otherwise the fragment's getInt
        // sees 0 and shows its 15-minute summary.
        if (_interval  != null) {
            bundle.putInt("notificationinterval",_interval);
        }
        bundle.putString("deviceId", _deviceId);
        _frag = new DeviceSettingsFragment();
        _frag.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, _frag).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NumberPickerPreference prefInterval = (NumberPickerPreference) _frag.findPreference("pref_key_open_alert_interval");
        CheckBoxPreference turnoffcheckbox = (CheckBoxPreference) _frag.findPreference("pref_key_turn_off_subsequent_alert");
        CheckBoxPreference onlynotifywhendooropencheckbox = (CheckBoxPreference) _frag.findPreference("pref_key_only_notify_when_door_is_left_open_alert");

        if (prefInterval != null) {
            prefInterval.overrideDefaultValue(_interval);

            // Checkbox states come from the server values and are the inverse of the mapping in
            // onSharedPreferenceChanged: interval 0 checks turn-off, and omit true checks
            // only-notify. Example: omit false with interval 30 leaves both unchecked, while omit
            // true with interval 0 checks both. The final else also covers negative intervals.
            if (_omitInitialNotification == false && _interval > 0){
                turnoffcheckbox.setChecked(false);
                onlynotifywhendooropencheckbox.setChecked(false);
            }else if (_omitInitialNotification == true && _interval > 0){
                turnoffcheckbox.setChecked(false);
                onlynotifywhendooropencheckbox.setChecked(true);
            }else if (_omitInitialNotification == false && _interval == 0) {
                turnoffcheckbox.setChecked(true);
                onlynotifywhendooropencheckbox.setChecked(false);
            }else {
                turnoffcheckbox.setChecked(true);
                onlynotifywhendooropencheckbox.setChecked(true);
            }
            // The summary quotes the picker's current value, e.g. "when the door is left open for
            // more than 30 minutes".
            Preference onlyNotifyWhenDoorOpenPreference = _frag.findPreference("pref_key_only_notify_when_door_is_left_open_alert");
            if (onlyNotifyWhenDoorOpenPreference != null) {
                onlyNotifyWhenDoorOpenPreference.setSummary("when the door is left open for more than " + prefInterval.getValue()+ " minutes");
            }
        }
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onPause, so the listener below runs only while this
        // activity is in the foreground.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Turns the stored sound name into the sound given to ParsePushBroadcastReceiver.setSound. It
     * reads gdbnotificationsound from the private com_selveto_gdbmonitor_preference file, and a
     * missing value or "Default" passes null. "Sound 1" to "Sound 6" each select one raw resource.
     * Any other name leaves soundfilenumber at 0, which also passes null. Because it is static and
     * takes a Context, it needs no instance of this activity.
     */
    public static void updateSound(Context context){

        String myValue = context.getSharedPreferences("com_selveto_gdbmonitor_preference", Context.MODE_PRIVATE).getString("gdbnotificationsound",null);

        if (myValue == null){
            ParsePushBroadcastReceiver.setSound(null);
            return;
        }

        if (myValue.equals("Default")){
            ParsePushBroadcastReceiver.setSound(null);
            return;
        }
        // Resource ids in R are nonzero, so 0 here can only mean that no name matched.
        int soundfilenumber = 0;
        if (myValue.equals("Sound 1")){
            soundfilenumber = R.raw.waterdrop;
        }
        else if (myValue.equals("Sound 2")){
            soundfilenumber = R.raw.car_lock;
        }
        else  if (myValue.equals("Sound 3")){
            soundfilenumber = R.raw.text_notification;
        }
        else  if (myValue.equals("Sound 4")){
            soundfilenumber = R.raw.jelly_bean_message;
        }
        else  if (myValue.equals("Sound 5")){
            soundfilenumber = R.raw.perfect_notification;
        }
        else  if (myValue.equals("Sound 6")){
            soundfilenumber = R.raw.best_notification;
        }


        if (soundfilenumber == 0){
            ParsePushBroadcastReceiver.setSound(null);
        }else {
            ParsePushBroadcastReceiver.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + soundfilenumber));
        }

    }

    /**
     * Called for every key change in the default SharedPreferences while registered. The sound key
     * is saved and applied locally, then the method returns early. Any other key, including the
     * checkboxes and the interval picker, sends a server update built from the current state of
     * all three.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        com.selveto.util.Log.d(TAG, "key :" + key);

        if (key.equals("pref_key_gdb_monitor_notification_sound")){
            ListPreference lp = (ListPreference) _frag.findPreference("pref_key_gdb_monitor_notification_sound");
            // Copies the chosen name under gdbnotificationsound, the key updateSound reads, and
            // shows it as the summary before applying it.
            DOPreferences.commitSetting(this, "gdbnotificationsound", lp.getValue());
            lp.setSummary(lp.getValue());
            updateSound(this);
            return;
        }


        CheckBoxPreference turnoffcheckbox = (CheckBoxPreference) _frag.findPreference("pref_key_turn_off_subsequent_alert");
        NumberPickerPreference prefInterval = (NumberPickerPreference) _frag.findPreference("pref_key_open_alert_interval");
        CheckBoxPreference onlynotifywhendooropencheckbox = (CheckBoxPreference) _frag.findPreference("pref_key_only_notify_when_door_is_left_open_alert");
        Boolean omitInitialNotification = false;
        Integer freq = 0;
        // A checked turn-off box forces freq to 0 whatever the picker holds, and only-notify sets
        // the omit flag. Example: turn-off unchecked, only-notify checked and picker at 20 give
        // freq 20 with omit true.
        if (turnoffcheckbox.isChecked() == false && onlynotifywhendooropencheckbox.isChecked() == false) {
            omitInitialNotification = false;
            freq = prefInterval.getValue();
        }else if (turnoffcheckbox.isChecked() == false && onlynotifywhendooropencheckbox.isChecked() == true) {
            omitInitialNotification = true;
            freq = prefInterval.getValue();
        }else if (turnoffcheckbox.isChecked() == true && onlynotifywhendooropencheckbox.isChecked() == false) {
            omitInitialNotification = false;
            freq = 0;
        }else if (turnoffcheckbox.isChecked() == true && onlynotifywhendooropencheckbox.isChecked() == true) {
            omitInitialNotification = true;
            freq = 0;
        }
        final Integer myFreq = freq;
        final Boolean myomitInitialNotification = omitInitialNotification;

        // The spinner cannot be cancelled, so it blocks the screen until the request answers; the
        // response and the error callback both dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);

        progressDialog.setMessage("Updating open status repeating reminder...");
        progressDialog.setCancelable(false);
        progressDialog.show();


        WebService.sharedWebService().requestNotificationInterval(this,_deviceId,myFreq, omitInitialNotification,new WebServiceResponse.WSListener<String>() {
            public void onResponse(String returnUrl) {

                Preference onlyNotifyWhenDoorOpenPreference = _frag.findPreference("pref_key_only_notify_when_door_is_left_open_alert");
                if (onlyNotifyWhenDoorOpenPreference != null) {
                    onlyNotifyWhenDoorOpenPreference.setSummary("when the door is left open for more than " + prefInterval.getValue()+ " minutes");
                }

                // After success the picker's value is written back as both its default and its
                // value, and the summary shows the new count.
                if (prefInterval != null){
                    prefInterval.overrideDefaultValue(prefInterval.getValue());
                    prefInterval.setValue(prefInterval.getValue());
                    prefInterval.setSummary("Every " + prefInterval.getValue() + " minutues");
                }
                progressDialog.dismiss();

                // The confirmation depends on the values sent. Omit true with freq 0 warns that no
                // notifications will come. Freq 0 alone keeps change notifications without
                // reminders. Omit with freq above 0 notifies only after the door stays open.
                // Anything else gives change notifications plus reminders. Each branch then tells
                // the user to open or close the door to activate the setting.
                if (myomitInitialNotification == true && myFreq == 0){
                    DialogUtil.showInfo("Warning:you will not get any notification when the door status changes.", DeviceSettingsActivity.this, new DialogClicked(){
                        @Override
                        public void okClicked(){
                            DialogUtil.showInfo("open or close the garage door to activate the setting.", DeviceSettingsActivity.this, null);
                        }
                    });
                }else if (myFreq == 0 && myomitInitialNotification == false){
                    DialogUtil.showInfo("You will get a notification when the door status changes. The subsequent reminder is disabled", DeviceSettingsActivity.this, new DialogClicked(){
                        @Override
                        public void okClicked(){
                            DialogUtil.showInfo("open or close the garage door to activate the setting.", DeviceSettingsActivity.this, null);
                        }
                    });
                }else if (myomitInitialNotification == true && myFreq > 0){
                    DialogUtil.showInfo("You will get a notification when the door is left open for more than " + prefInterval.getValue() + " minutes and will also get subsequent reminders for every " + prefInterval.getValue() + " minutes.", DeviceSettingsActivity.this, new DialogClicked(){
                        @Override
                        public void okClicked(){
                            DialogUtil.showInfo("open or close the garage door to activate the setting.", DeviceSettingsActivity.this, null);
                        }
                    });
                }else{
                    DialogUtil.showInfo("You will get a notification when the door opens or closes. You will also get subsequent reminders for every " + prefInterval.getValue() + " minutes when the garage door is left open.", DeviceSettingsActivity.this, new DialogClicked(){
                        @Override
                        public void okClicked(){
                            DialogUtil.showInfo("open or close the garage door to activate the setting.", DeviceSettingsActivity.this, null);
                        }
                    });
                }
            }
            }, new WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError>() {
                // On failure the edited checkboxes and picker are left as they are; only an error
                // dialog is shown, and nothing is retried.
                public void onErrorResponse(WebServiceResponse.WSDetailedError error) {
                    progressDialog.dismiss();

                    DialogUtil.showInfo("Error updating reminder settings", DeviceSettingsActivity.this, new DialogClicked(){
                        @Override
                        public void okClicked() {
                        }
                    });
                }
            }

        );
    }

}
