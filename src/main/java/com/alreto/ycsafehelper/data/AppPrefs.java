/*
 * Static string and boolean getters and setters on one private SharedPreferences file named after
 * the app's package. Each call reopens the file from the given context, and each setter commits
 * its single key synchronously before returning.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class AppPrefs {
	/**
	 * The file name here is the package name, so these keys live apart from those in ObjectPrefs,
	 * SafeHelperPrefs and UserPrefs.
	 */
	public static SharedPreferences getDefaultPrefs(Context context){
		return context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public static void putString(Context context, String key, String value){
		SharedPreferences prefs = getDefaultPrefs(context);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putBoolean(Context context, String key, boolean value){
		SharedPreferences prefs = getDefaultPrefs(context);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static String getString(Context context, String key, String defValue){
		SharedPreferences prefs = getDefaultPrefs(context);
		return prefs.getString(key, defValue);
	}
	
	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		SharedPreferences prefs = getDefaultPrefs(context);
		return prefs.getBoolean(key, defValue);
	}	
}
