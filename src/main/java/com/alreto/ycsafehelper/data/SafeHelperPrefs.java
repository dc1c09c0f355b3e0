/*
 * Static int and boolean getters and setters on the fixed "yc_safehelper" preferences file, which
 * does not depend on the logged-in user. ObjectPrefs falls back to this same file when no login
 * name is stored, so keys written here share a namespace with its keys. Each setter commits one
 * key synchronously.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SafeHelperPrefs {

	public static void putInt(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putBoolean(Context context, String key, Boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static int getInt(Context context, String key, int defValue){
		SharedPreferences prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		return prefs.getInt(key, defValue);
	}
	
	public static Boolean getBoolean(Context context, String key, Boolean defValue){
		SharedPreferences prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}
	
}
