/*
 * Holds the app's folder path under the external storage root, fixed when the class loads.
 */
package com.alreto.ycsafehelper.data;

import android.os.Environment;

public class StoragePaths {

	public static final String savePath = Environment.getExternalStorageDirectory()+"/saveHelper";//SD卡下的saveHelper目录
}
