/*
 * Serves as the process-wide application object: onCreate initialises the crash handler and the
 * speech and chat helpers, publishes itself through the static instance and appContext fields, and
 * watches the external image store so an open photo picker reloads. Other code reaches shared
 * services through getInstance, such as the lazily fetched DownloadManager and the current
 * download slot. logout resets the stored user to its login name with auto-login flags, stops
 * push, clears notifications, empties the cache directory and releases the database. It relies on
 * appContext having been set by onCreate.
 */
package com.alreto.ycsafehelper.base;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;

import com.easemob.chatuidemo.DemoHelper;
import com.iflytek.cloud.SpeechUtility;
import com.igexin.sdk.PushManager;
import com.alreto.ycsafehelper.data.DbManager;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.DownFile;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.util.CrashHandler;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NotificationHelper;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;

import java.io.File;

@SuppressLint("NewApi")
public class BaseApplication extends MultiDexApplication {

	/**
	 * Stays null until onCreate runs, so getInstance returns null before then.
	 */
	public static BaseApplication instance;
	DownloadManager downloadManager;
	public static String cachedText = "";

	public static Context appContext;

	public static BaseApplication getInstance() {
		return instance;
	}

	/**
	 * Returns how many files and directories were deleted; a child counts when its lastModified is
	 * strictly below thresholdMillis. Example: a directory holding one old subfolder with two old
	 * files yields 3. Any exception ends the walk and returns the count reached so far.
	 */
	public int deleteFilesOlderThan(File dirName, long thresholdMillis) {
		int deletedFiles = 0;

		if (dirName != null && dirName.isDirectory()) {
			try {
				for (File child : dirName.listFiles()) {

					// first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += deleteFilesOlderThan(child, thresholdMillis);
					}

					// then delete the files and subdirectories in this dir
					// only empty directories can be deleted, so subdirs have been done first
					if (child.lastModified() < thresholdMillis) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return deletedFiles;
	}

	/**
	 * Registered in onCreate for the external images URI with descendants included. Its Handler is
	 * created on the main thread there, so onChange runs on that thread.
	 */
	private class MediaStoreObserver extends ContentObserver {

		public MediaStoreObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Logger.logVerbose("ContentProvier", "数据改变");
			// reload images
			if (PhotoPickerActivity.sInstance != null) {
				PhotoPickerActivity.sInstance.reloadImages();
			}
		}
	}

	/**
	 * onCreate also fills this field, so the lazy fetch only matters if this is called before
	 * onCreate.
	 */
	public DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}

		return downloadManager;
	}

	public synchronized void setCurrentDownFile(DownFile currentDownFile) {
		this.currentDownFile = currentDownFile;
	}

	public DownFile currentDownFile = null;

	public String getLoginName() {
		return UserPrefs.getUser(appContext).loginName;
	}

	public void logout(Context context) {
		// Builds a fresh User that keeps only the stored login name and sets isAuto and
		// isRememberPwd. The cache cleanup below uses the current time as the threshold, so every
		// entry modified before now is deleted.
		User user = new User();
		user.loginName = UserPrefs.getUser(appContext).loginName;
		user.isAuto = true;
		user.isRememberPwd = true;
		UserPrefs.saveUser(appContext, user);

		// 停止个推
		PushManager.getInstance().stopService(context);

		// 清除所有未读消息通知
		NotificationHelper.cancelAllNotifications(appContext);

		// 清除缓存
		deleteFilesOlderThan(appContext.getCacheDir(), System.currentTimeMillis());

		// 停止数据库
		DbManager.getInstance().release();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init(getApplicationContext());
		SpeechUtility.createUtility(BaseApplication.this, "appid=YOUR_IFLYTEK_APPID");
		instance = this;
		// appContext must be set before DemoHelper init receives it and before getLoginName or
		// logout read user prefs through it.
		appContext = this;
		DemoHelper.getInstance().init(appContext);
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, new MediaStoreObserver(new Handler()));
	}

}
