package com.selveto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DOPreferences {
	//NOTE - if you change this string of preference name then users will lose their preference with new version
	static final String preferenceString = "com_selveto_gdbmonitor_preference";
	public static void commitSetting(Context context, String key, String value)
	{
	    // Both methods use this same preference file name.
	    final SharedPreferences preferences = context.getSharedPreferences(preferenceString, Context.MODE_PRIVATE);

	    final SharedPreferences.Editor prefsEditor = preferences.edit();
	    prefsEditor.putString(key, value);
	    // commit writes synchronously on the calling thread, and its boolean result is ignored.
	    prefsEditor.commit();
	}
	
	public static void commitSettingBoolean(Context context, String key, Boolean value)
	{
	    final SharedPreferences preferences = context.getSharedPreferences(preferenceString, Context.MODE_PRIVATE);
	    final SharedPreferences.Editor prefsEditor = preferences.edit();
	    // A null value throws NullPointerException here when it is unboxed for putBoolean.
	    prefsEditor.putBoolean(key, value);
	    prefsEditor.commit();
	}	
	
	
}
