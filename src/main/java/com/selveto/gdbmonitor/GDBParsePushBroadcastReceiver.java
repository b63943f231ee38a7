/*
 * Push receiver that keeps Parse's normal handling and picks the notification icon by Android
 * version. After each received push it broadcasts a gdbmonitormainactivity intent to any receiver
 * registered for that action.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selveto.util.Log;
import com.parse.ParsePushBroadcastReceiver;

public class GDBParsePushBroadcastReceiver  extends ParsePushBroadcastReceiver {
    public static final String PARSE_DATA_KEY = "com.parse.Data";
    private static final String TAG = "GDBParsePushBroadcastReceiver";


    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context,intent);
    }


    @Override
    protected int getSmallIconId(Context context, Intent intent) {

        // From API 21 the notification drawable is used as the small icon; older versions use the
        // logo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.notification;
        }else {
            return R.drawable.logo;
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context,intent);

        // The broadcast is sent only after super.onPushReceive has run, using the context's
        // system-wide sendBroadcast.
        Intent localbroadcastintent = new Intent("gdbmonitormainactivity");
        context.sendBroadcast(localbroadcastintent);
        Log.d(TAG, "onPushReceive");
    }

}
