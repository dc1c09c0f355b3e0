/*
 * Stores the logged-in user's profile in the "login" preferences file and rebuilds a User from it,
 * and offers generic int and string helpers for any named file. getUser returns a new User on each
 * call, and keys never saved read back as defaults. Before any saveUser the login name is
 * therefore empty, which makes ObjectPrefs use its shared fallback file. saveUser writes exactly
 * the keys getUser reads, in one commit.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.alreto.ycsafehelper.domain.User;

public class UserPrefs {
	public static User getUser(Context context){
		SharedPreferences prefs = context
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		
		User user = new User();
		user.name = prefs.getString("name", "");
		user.loginName = prefs.getString("loginName", "");
		user.loginPwd = prefs.getString("loginPwd", "");
		// Defaults apply only while a key is absent. isRememberPwd, isAuto and hasBind read true,
		// roleid reads 4, and unitGrade, hasUKey and integral read "0". hasApply and isHasSon read
		// 0, and the other strings read "".
		user.isRememberPwd = prefs.getBoolean("isRememberPwd", true);
		user.isAuto = prefs.getBoolean("isAuto", true);
		user.token = prefs.getString("token", "");
		user.schoolid = prefs.getString("schoolid", "");
		user.unitName = prefs.getString("unitName", "");
		user.unitCode = prefs.getString("unitCode", "");
		user.unitFatherName = prefs.getString("unitFatherName", "");
		user.userid = prefs.getString("userid", "");
		user.mobile = prefs.getString("mobile", "");
		user.unitGrade = prefs.getString("unitGrade", "0");
		user.faceImagePath = prefs.getString("faceImagePath", "");
		user.roleid = prefs.getInt("roleid", 4);
		user.hasApply = prefs.getInt("hasApply", 0);
		user.isHasSon = prefs.getInt("isHasSon", 0);
		user.hasUKey = prefs.getString("hasUKey", "0");
		user.integral = prefs.getString("integral", "0");
		user.gbmb = prefs.getString("gbmb", "");
		user.hasBind = prefs.getBoolean("hasBind", true);
		
		return user;
	}
	
	public static void saveUser(Context context, User user){
		SharedPreferences prefs = context
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Every key is overwritten together, so to change one value, load the user with getUser,
		// set the value and save the whole object. A null string value removes its key, after
		// which getUser returns that key's default.
		editor.putString("loginName", user.loginName);
		editor.putString("loginPwd", user.loginPwd);
		editor.putString("name", user.name);
		editor.putBoolean("isRememberPwd", user.isRememberPwd);
		editor.putBoolean("isAuto", user.isAuto);
		editor.putString("token", user.token);
		editor.putString("schoolid", user.schoolid);
		editor.putString("unitName", user.unitName);
		editor.putString("unitCode", user.unitCode);
		editor.putString("unitFatherName", user.unitFatherName);
		editor.putString("userid", user.userid);
		editor.putString("mobile", user.mobile);
		editor.putString("unitGrade", user.unitGrade);
		editor.putString("faceImagePath", user.faceImagePath);
		editor.putInt("roleid", user.roleid);
		editor.putInt("hasApply", user.hasApply);
		editor.putInt("isHasSon", user.isHasSon);
		editor.putString("hasUKey", user.hasUKey);
		editor.putString("integral", user.integral);
		editor.putString("gbmb", user.gbmb);
		editor.putBoolean("hasBind", user.hasBind);	//是否绑定
		editor.commit();
	}
	
	/**
	 * 保存一个Int键值对
	 * @param context
	 * @param prefKey 首选项的key
     * @param saveKey 保存的key
     * @param saveValue 保存的值
	 */
	public static void saveInt(Context context, String prefKey, String saveKey, int saveValue){
		// prefKey names the preferences file itself, so any file, including "login", can be
		// written here.
		SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(saveKey, saveValue);
		editor.commit();
	}
	public static void saveString(Context context, String prefKey, String saveKey, String saveValue){
		SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(saveKey, saveValue);
		editor.commit();
	}

	/**
	 * 获取一个Int键值对
	 * @param context
	 * @param prefKey	首选项的key
	 * @param readKey	读取值的key
	 * @param defValue	默认值
	 * @return 读取到的值
	 */
	public static int getInt(Context context, String prefKey, String readKey, int defValue){
		// Reads from the file named by prefKey, so it pairs with saveInt called with the same two
		// keys.
		SharedPreferences prefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		return prefs.getInt(readKey,defValue);
	}	
}
