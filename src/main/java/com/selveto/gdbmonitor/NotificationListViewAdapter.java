/*
 * Feeds the notification drawer's ListView from a fixed NotificationData array, one row per
 * element in array order, with item IDs equal to positions. Each row is recycled when possible and
 * shows the device label, a readable update time, and a message and icon chosen from the event
 * type and value.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selveto.gdbmonitor.model.NotificationData;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is the adapter for the notification list, containing a list of all the latest 10 notifications for all the user devices
 */

public class NotificationListViewAdapter extends BaseAdapter {

    private static final String TAG = "NotificationListViewAdapter";

    private final Context mContext;
    /**
     * Held as given; MainActivity builds a new adapter for each fetch instead of changing this
     * array.
     */
    private final NotificationData[] mNotfications;
    UserData _user;
    String _myEmail;

    public NotificationListViewAdapter(Context context, NotificationData [] notfications) {
        mContext = context;
        mNotfications = notfications;
    }

    @Override
    public int getCount() {
        return mNotfications.length;
    }

    @Override
    public NotificationData getItem(int i) {
        return mNotfications[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row is reused as is; every text and the icon are overwritten below, so
        // nothing from its previous item remains.
        if (view == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.drawer_list_item_relative, viewGroup, false);
        }

        NotificationData notificationData = mNotfications[i];

        TextView textViewContent = (TextView) view.findViewById(R.id.textViewNotificationContent);
        TextView textViewTime = (TextView) view.findViewById(R.id.notificationTextViewTime);

        TextView textViewText = (TextView) view.findViewById(R.id.textViewNotficationText);

        ImageView notificationimageView = (ImageView) view.findViewById(R.id.notificationImageView);

        // The raw timestamp is shown first and stays if the parsing below fails.
        textViewTime.setText(notificationData.getUpdatedAt());
        textViewText.setText(notificationData.getDeviceObjectId().getLabel());

        // Parses the stamp as UTC with milliseconds and a literal Z, then reformats it in the
        // device's default time zone with US month names and a 12-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        try
        {
            Log.d(TAG, "stamp:" + notificationData.getUpdatedAt());
            Date value = formatter.parse(notificationData.getUpdatedAt());

            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.US);
            String dateStringToUse = dateFormatter.format(value);

            textViewTime.setText(dateStringToUse);

            Log.d(TAG, "converted:" + dateStringToUse);


        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }


        // Order matters: a status event whose value is neither open nor closed falls through to
        // the generic text, so status "stopped" reads "Device status has been updated to stopped."
        String eventType = mNotfications[i].getEventType();
        String value = mNotfications[i].getEventValue();
        if (eventType.equals("status") && value.equals("open")) {
            textViewContent.setText("Door is " + notificationData.getEventValue() + ".");
            notificationimageView.setImageResource(R.drawable.notificationlistopen);
        }
        else if (eventType.equals("status") && value.equals("closed")) {
            textViewContent.setText("Door is " + notificationData.getEventValue() + ".");

            notificationimageView.setImageResource(R.drawable.notificationlistclose);


        }
        else if (eventType.equals("firmwareversion")) {
            textViewContent.setText("Device firmware has been upgraded to " + notificationData.getEventValue() + ".");

            notificationimageView.setImageResource(R.drawable.settingsnotification);
        }
        else if (eventType.equals("firmwareupgradeneeded")) {
            textViewContent.setText("Device firmware upgrade has been requested.");

            notificationimageView.setImageResource(R.drawable.editpropertyfill);
        }

        else if (eventType.equals("add")) {
            textViewContent.setText("Device was added");

            notificationimageView.setImageResource(R.drawable.adddevice);
        }
        else if (eventType.equals("delete")) {
            textViewContent.setText("Device was removed.");

            notificationimageView.setImageResource(R.drawable.deletedevice);
        }

        else {
            textViewContent.setText("Device " + notificationData.getEventType() + " has been updated to " + notificationData.getEventValue() + ".");

            notificationimageView.setImageResource(R.drawable.editpropertyfill);
        }

        return view;
    }



    private static class ViewHolder {
        public TextView mTextView;

    }

}
