/*
 * Turns an array of DeviceData into list rows. Each row shows the device label, an open, closed or
 * unset status, battery percent and icon, the last-contact time, and one warning line. Status
 * becomes "Offline" when the last contact is more than three hours old. Tapping a row writes the
 * device's open-alert settings into the default shared preferences and starts
 * UpdateDeviceInfoActivity with the device fields as extras. setDeviceData only replaces the
 * array; it does not itself refresh the list.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selveto.gdbmonitor.model.DeviceData;
import com.selveto.gdbmonitor.model.ISODate;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ListViewAdapter extends BaseAdapter  {


    private static final String TAG = "ListViewAdapter";

    private static class ViewHolder {
        public TextView mTextView;
    }

    private final Context mContext;
    /**
     * Must not be null: getCount reads its length.
     */
    private DeviceData[]  mDeviceData;
    UserData _user;
    String _myEmail;

    public ListViewAdapter(Context context, DeviceData[] list) {
        super();
        mContext  = context;
        mDeviceData  = list;
    }

    public void setDeviceData(DeviceData[] deviceData) {
        mDeviceData = deviceData;
    }

    @Override public int           getCount   () { return mDeviceData.length; }
    @Override public Object        getItem    (int i) { return mDeviceData[i]; }
    /**
     * The item id is simply the position.
     */
    @Override public long          getItemId  (int i) { return i; }

    @Override public View getView(final int position, View view, final ViewGroup container) {

        // A recycled row keeps the values from its last device, so every view below is set again
        // on each call.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_relative, container, false);
        }

        final TextView textViewGdbName = (TextView) view.findViewById(R.id.textViewGdbName);
        textViewGdbName.setText(mDeviceData[position].getLabel());
        final TextView textViewDoorStatus = (TextView) view.findViewById(R.id.doorstatustextView);
        final TextView textViewBatteryPercent = (TextView) view.findViewById(R.id.textViewBatteryPercent);
        final TextView textViewTimeStamp = (TextView) view.findViewById(R.id.textViewTimeStamp);
        final ImageView imageViewDoorStatus = (ImageView) view.findViewById(R.id.imageViewDoorStatus);
        final ImageView imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);
        final TextView textViewSignalWarning = (TextView) view.findViewById(R.id.textViewSignalWarning);

           // Reset first, so a recycled row does not keep a warning meant for another device.
           textViewSignalWarning.setVisibility(View.INVISIBLE);

           final DeviceData deviceData = mDeviceData[position];

        //get status
        Log.d(TAG, "status:" + mDeviceData[position].getStatus());

             // A null status shows "Not set". Only the exact string "true" means open, and every
             // other value, including "false", shows Closed.
             if (deviceData.getStatus() == null) {
                textViewDoorStatus.setText("Not set");
                imageViewDoorStatus.setImageResource(R.drawable.gdbmonnostat);
             } else {
                 if (deviceData.getStatus().equals("true")) {
                     textViewDoorStatus.setText("Open");
                     imageViewDoorStatus.setImageResource(R.drawable.gdbmonopen);
                 }else{
                     textViewDoorStatus.setText("Closed");
                     imageViewDoorStatus.setImageResource(R.drawable.gdbmonclosedgreen);
                 }
             }

            // The battery value gets a percent sign, so 57 shows "57%".
            textViewBatteryPercent.setText(deviceData.getBattery() + "%");
            // updatedAt is shown as a fallback and is replaced when the last-contact time parses
            // below.
            textViewTimeStamp.setText(deviceData.getUpdatedAt());
            // Parses an ISO timestamp with milliseconds and a literal Z; because the Z is literal,
            // the formatter must be set to GMT or the time would be read as local.
            String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            DateFormat formatter = new SimpleDateFormat(pattern);

            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            try{

                // With no last-contact date this getIso call throws a NullPointerException, which
                // the catch below handles, so the updatedAt text stays.
                Log.d(TAG, "" + deviceData.getDevicelastcommunicated().getIso());

                if (deviceData.getDevicelastcommunicated() != null) {
                    Date s = formatter.parse(deviceData.getDevicelastcommunicated().getIso());
                    // Output is in the device's default time zone, with English month
                    // abbreviations and a 12-hour clock with an AM/PM marker.
                    SimpleDateFormat sdf = new SimpleDateFormat( "MMM dd, yyyy, hh:mm a", Locale.US );
                    textViewTimeStamp.setText(sdf.format(s));

                }
            }catch(Exception ex){
                Log.d(TAG, "error parsing time:" + ex.getMessage());
            }

            // A separate formatter parses the same timestamp again for the offline check.
            DateFormat f = new SimpleDateFormat(pattern);

            f.setTimeZone(TimeZone.getTimeZone("GMT"));

            ISODate d = deviceData.getDevicelastcommunicated();

            if (d != null) {
                String updatedDate = d.getIso();
                Date gdbUpdatedDate = null;


                // A parse failure leaves gdbUpdatedDate null, which skips the offline check.
                try {
                    gdbUpdatedDate = f.parse(updatedDate);
                } catch (ParseException e) {
                    e.printStackTrace();

                    com.selveto.util.Log.e(TAG, e.getMessage());
                }

                if (gdbUpdatedDate != null) {
                    Date d2 = new Date();

                    // The difference is in seconds. A contact four hours ago gives 14400, which is
                    // above 10800, so the row shows Offline. A timestamp in the future gives a
                    // negative value and never shows Offline.
                    long diff = (d2.getTime() - gdbUpdatedDate.getTime()) / 1000;
                    Log.d(TAG, "diff seconds:" + diff);

                    // no contact for more than three hours
                    if (diff > 60 * 60 * 3) {
                        // This replaces the Open or Closed text even when a status was set.
                        textViewDoorStatus.setText("Offline");
                        imageViewDoorStatus.setImageResource(R.drawable.gdbmonnostat);
                    }
                }
            }

                // Bands of ten, each shown with the icon one step above its floor: 57 falls in the
                // 50 band and gets battery60, 90 and above get battery100, and 0 or less gets
                // battery0.
                if (deviceData.getBattery() >= 90 ){
                    imageViewBattery.setImageResource(R.drawable.battery100);
                }else if (deviceData.getBattery() >= 80 ){
                    imageViewBattery.setImageResource(R.drawable.battery90);
                }else if (deviceData.getBattery() >= 70){
                    imageViewBattery.setImageResource(R.drawable.battery80);
                }else if (deviceData.getBattery() >= 60){
                    imageViewBattery.setImageResource(R.drawable.battery70);
                }else if (deviceData.getBattery() >= 50){
                    imageViewBattery.setImageResource(R.drawable.battery60);
                }else if (deviceData.getBattery() >= 40) {
                    imageViewBattery.setImageResource(R.drawable.battery50);
                }else if (deviceData.getBattery() >= 30){
                    imageViewBattery.setImageResource(R.drawable.battery40);
                }else if (deviceData.getBattery() >= 20){
                    imageViewBattery.setImageResource(R.drawable.battery30);
                }else if (deviceData.getBattery() >= 10){
                    imageViewBattery.setImageResource(R.drawable.battery20);
                }else if (deviceData.getBattery() >= 1){
                    imageViewBattery.setImageResource(R.drawable.battery10);
                }else{
                    imageViewBattery.setImageResource(R.drawable.battery0);
                }

                // Only readings below -70 warn, so -75 warns and -70 does not.
                final Integer signal = deviceData.getSignalStrength();
                if (signal != null){
                    Log.addEvent("monitor device WiFi signal strength:" + signal , mContext);

                    if (signal < -70) {
                     textViewSignalWarning.setText("Wi-Fi signal is low");
                     textViewSignalWarning.setVisibility(View.VISIBLE);
                    }
                }

                // This runs after the signal check and shares its TextView, so at 10% or less
                // "Change batteries" replaces the Wi-Fi warning.
                if (deviceData.getBattery() <= 10){
                    textViewSignalWarning.setText("Change batteries");
                    textViewSignalWarning.setVisibility(View.VISIBLE);
                }

                // A new listener is set on every bind. It reads mDeviceData at click time, so
                // after setDeviceData it uses the new array at the same index.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(mContext, UpdateDeviceInfoActivity.class);
                        final DeviceData gdb = mDeviceData[position];

                        intent.putExtra("deviceId",gdb.getDeviceid());
                        intent.putExtra("deviceObjectId",gdb.getObjectId());
                        intent.putExtra("deviceName",gdb.getLabel());
                        intent.putExtra("firmwareVersion",gdb.getFirmwareversion());
                        intent.putExtra("deviceFirmwareUpgradeNeeded", gdb.getFirmwareupgradeneeded());
                        intent.putExtra("notificationinterval", gdb.getNotificationinterval());
                        intent.putExtra("battery", gdb.getBattery());
                        intent.putExtra("hwversion", gdb.getHwversion());
                        intent.putExtra("deviceIFTTTUrl", gdb.getWebhook());


                        // Optional extras are put only when non-null, so the next screen finds
                        // them absent, not null, otherwise.
                        if (gdb.getOmitInitialNotification() != null)
                            intent.putExtra("omitInitialNotification", gdb.getOmitInitialNotification());

                        if (gdb.getSignalStrength() != null)
                            intent.putExtra("signalStrength", gdb.getSignalStrength());

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = prefs.edit();

                        // A null interval means alerts on every 15; 0 means alerts off with the
                        // interval stored as 15; any other value, such as 30, is stored as is with
                        // alerts on.
                        if (gdb.getNotificationinterval() == null){
                            editor.putInt("pref_key_open_alert_interval",15);
                            editor.putBoolean("pref_key_enable_open_alert", true);
                        }else if (gdb.getNotificationinterval() == 0){
                            editor.putInt("pref_key_open_alert_interval",15);
                            editor.putBoolean("pref_key_enable_open_alert", false);
                        }else {
                            editor.putInt("pref_key_open_alert_interval", gdb.getNotificationinterval());
                            editor.putBoolean("pref_key_enable_open_alert", true);
                        }

                        // commit writes synchronously, so the preferences are saved before the
                        // next activity starts.
                        editor.commit();



                        mContext.startActivity(intent);

                    }
                });



        return view;
    }
}
