/*
 * A mutable record filled by the media query. It does not override equals, so contains and remove
 * on image lists match the same object, not the same path.
 */
package com.alreto.ycsafehelper.photo_picker.util;

import android.graphics.Bitmap;

/**
 * 一张图片：文件路径、加入相册的时间（秒）。isCamera 为 true 的是图片网格开头的“拍照”格子。
 */
public class ImageItem {

    public String imagePath;
    public String dateAdded;
    public boolean isCamera = false;
    private Bitmap bitmap;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
