/*
 * Reads the EXIF orientation tag of an image file and turns it into a clockwise rotation in
 * degrees, for callers that need to straighten the bitmap.
 */
package com.alreto.ycsafehelper.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 处理媒体文件的帮助类
 */
public class ExifUtils {

    public static int getExifRotation(String imageUrl) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(imageUrl);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotations map to a degree; undefined, normal and flipped
            // orientations, and any read failure caught below, yield 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree=90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree=180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree=270;
                    break;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

}
