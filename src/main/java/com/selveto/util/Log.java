/*
 * Wraps android.util.Log behind a compile-time flag set to false, so d, e, v and w log nothing.
 * addEvent and getHistory ignore the flag and pass through to one shared DOEventHistory, which
 * appends timestamped lines to a file in the app's files directory and reads back the latest
 * lines.
 */
package com.selveto.util;

import android.content.Context;

public class Log {
	private static DOEventHistory eventHistory = new DOEventHistory();

	//toggle this to true in order to enable logging
	private final static boolean GDB_LOG_ENABLED = false;
	public static void d(String TAG, String msg)
	{
		if (GDB_LOG_ENABLED)
		{
			android.util.Log.d(TAG, msg);
		}
	}

	
	public static void  e(String TAG, String msg)
	{
		if (GDB_LOG_ENABLED)
		{
			android.util.Log.e(TAG, msg);
		}
	}


	public static void v(String TAG, String msg)
	{
		if (GDB_LOG_ENABLED)
		{
			android.util.Log.v(TAG, msg);
		}
	}

	public static void w(String TAG, String msg)
	{
		if (GDB_LOG_ENABLED)
		{
			android.util.Log.w(TAG, msg);
		}
	}

	public static void addEvent(String event, Context context)
	{
		eventHistory.addEvent(event, context);
	}
	
	public static String getHistory(Context context)
	{
		return eventHistory.getEvents(context);
	}
}
