/*
 * Small helpers returning the external storage root path and testing a path string for null or
 * empty.
 */
package com.alreto.ycsafehelper.util;

import android.os.Environment;

/**
 * 文件路径工具
 */
public class FileUtil {

    /**
     * 外部存储根目录
     */
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * true for null or "".
     */
    public static boolean isEmpty(String path) {
        return path == null || path.length() == 0;
    }
}
