/*
 * Groups one media folder's name, image count and images; the query increments count with each
 * image added.
 */
package com.alreto.ycsafehelper.photo_picker.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册中的一个文件夹及其中的图片。
 */
public class ImageBucket {

    public String folderName;
    public int count = 0;
    public List<ImageItem> images = new ArrayList<ImageItem>();
}
