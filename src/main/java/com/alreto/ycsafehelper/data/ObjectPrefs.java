/*
 * Saves and restores an object's fields through reflection, plus single string and boolean values,
 * in a preferences file chosen per logged-in user. On every call, each method reads the login name
 * from UserPrefs. A non-empty name selects the file of that name, and an empty name falls back to
 * "yc_safehelper", the file SafeHelperPrefs also writes. Object fields are keyed by the runtime
 * class's full name, an underscore and the field name, so loadObject must receive an instance of
 * the class that saveObject wrote. Logging in as another user therefore switches to a different
 * set of saved values.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.alreto.ycsafehelper.util.CommonUtils;

import java.lang.reflect.Field;

/**
 * 所有的java对象（实体类）都可以使用此类保存在首选项中，只处理string、int、boolean类型的字段
 * 注意：未先使用saveObject存储时，loadObject后字符串字段为空串、整型字段为0
 */
public class ObjectPrefs {
	
	/**
	 * 保存对象到首选项中
	 * @param context
	 * @param obj 将要保存的对象
	 */
	public static void saveObject(Context context, Object obj){
		SharedPreferences prefs;
		Editor editor;
		
		// The login name is resolved on each call rather than cached, so data written before login
		// lands in "yc_safehelper" and is not read once a login name is set.
		String loginName = UserPrefs.getUser(context).loginName;
		
		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}
		
		editor = prefs.edit();
		// getDeclaredFields covers only fields declared on the object's own class, not inherited
		// ones. A field that reflection cannot access throws IllegalAccessException, which is
		// printed, and the loop goes on with the rest.
		Field[] typeFields = obj.getClass().getDeclaredFields();
		String className = obj.getClass().getName();
		Log.i("SharedPreHelper", ">>>>>>>>className:"+className);
		for (Field typeField : typeFields) {
			try {
				// String类型
				if(typeField.getType()==String.class){
					// Key example: the name field of com.alreto.ycsafehelper.domain.User is stored
					// under "com.alreto.ycsafehelper.domain.User_name".
					editor.putString(className+"_"+typeField.getName(), (String) typeField.get(obj));
				}else if((typeField.getType()==Integer.class || typeField.getType()==Boolean.class) && typeField.get(obj)==null){
					// A null Integer or Boolean field stores nothing, as a null String does.
					editor.remove(className+"_"+typeField.getName());
				}else if(typeField.getType()==Integer.class || typeField.getType()==int.class){
					// This branch is reached only for a non-null Integer or a primitive int,
					// because the branch above has already taken null wrappers.
					editor.putInt(className+"_"+typeField.getName(), (Integer)typeField.get(obj));
				}else if(typeField.getType()==Boolean.class || typeField.getType()==boolean.class){
					editor.putBoolean(className+"_"+typeField.getName(), (Boolean)typeField.get(obj));
				}else{
					// 其他类型
				}
				
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		// One commit after the loop writes every collected field together.
		editor.commit();
		
	}

	/**
	 * 保存一个Boolean类型
	 * @param context
	 * @param key
	 * @param value
     */
	public static void putBoolean(Context context, String key, Boolean value) {
		SharedPreferences prefs;
		Editor editor;

		String loginName = UserPrefs.getUser(context).loginName;

		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}

		editor = prefs.edit();
		// Single values use the caller's key as given, without the class-name prefix that
		// saveObject adds.
		editor.putBoolean(key, value);

		editor.commit();

	}

	/**
	 * 保存一个String类型
	 * @param context
	 * @param key
	 * @param value
     */
	public static void putString(Context context, String key, String value) {
		SharedPreferences prefs;
		Editor editor;

		String loginName = UserPrefs.getUser(context).loginName;

		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}

		editor = prefs.edit();
		// The file is chosen by the same login-name rule, and the key is not prefixed.
		editor.putString(key, value);

		editor.commit();

	}
	
	/**
	 * 加载对象
	 * @param context
	 * @param obj
	 * @return 填充了字段的对象
	 */
	public static Object loadObject(Context context, Object obj){
		SharedPreferences prefs;
		
		String loginName = UserPrefs.getUser(context).loginName;
		
		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}
		
		Field[] typeFields = obj.getClass().getDeclaredFields();
		String className = obj.getClass().getName();
		Log.i("SharedPreHelper", ">>>>>>>>className:"+className);
		for (Field typeField : typeFields) {
			try {
				// String类型
				if(typeField.getType()==String.class){
					// A missing key reads back as "", so a String saved as null returns "" rather
					// than null.
					typeField.set(obj, prefs.getString(className+"_"+typeField.getName(), ""));
				}else if(typeField.getType()==Integer.class || typeField.getType()==int.class){
					// This branch covers both Integer and int. The value from getInt is boxed, and
					// Field.set unboxes it for a primitive field.
					typeField.set(obj, prefs.getInt(className+"_"+typeField.getName(), 0));
				}else if(typeField.getType()==Boolean.class || typeField.getType()==boolean.class){
					// Missing booleans keep the object's current value as the default (false
					// when it is null), unlike strings and ints.
					typeField.set(obj, prefs.getBoolean(className+"_"+typeField.getName(), Boolean.TRUE.equals(typeField.get(obj))));
				}else{
					// 其他类型
				}
				
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		Log.i("SharedPreHelper", ">>>>>>>>obj:"+obj.toString());
		return obj;
		
	}

	/**
	 * 获得保存的字符串数据
	 * @param context
	 * @param key
	 * @param defValue
     * @return 保存的字符串
     */
	public static String getString(Context context, String key, String defValue) {
		SharedPreferences prefs;

		String loginName = UserPrefs.getUser(context).loginName;

		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}

		// A value is found only while the same login name that was set at save time is still set.
		return prefs.getString(key, defValue);
	}

	/**
	 * 获得保存的boolean数据
	 * @param context
	 * @param key
	 * @param defValue
     * @return 保存的boolean值
     */
	public static Boolean getBoolean(Context context, String key, Boolean defValue) {
		SharedPreferences prefs;

		String loginName = UserPrefs.getUser(context).loginName;

		if(CommonUtils.isEmpty(loginName)){
			prefs = context.getSharedPreferences("yc_safehelper", Context.MODE_PRIVATE);
		}else{
			prefs = context.getSharedPreferences(loginName, Context.MODE_PRIVATE);
		}

		return prefs.getBoolean(key, defValue);
	}
	
}
