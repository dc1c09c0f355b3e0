/*
 * Keeps the app-wide selected-image list and a cached, folder-grouped index of the device's
 * images. The singleton must get a context through getInstance(Context) or init before the first
 * getImageBuckets call, because the query uses it. Results stay cached until a refresh is
 * requested, which keeps ImageItem objects stable for the reference comparisons done by the grid.
 */
package com.alreto.ycsafehelper.photo_picker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择工具：selectedImages 是各页面共用的已选图片；getImageBuckets 从媒体库读取图片并按文件夹分组。
 */
public class PhotoPickerUtil {

    /**
     * 已选图片，选图页面、预览页面和各表单共用
     */
    public static List<ImageItem> selectedImages = new ArrayList<ImageItem>();
    /**
     * 最多可选图片数
     */
    public static int maxSelected = 9;

    private static PhotoPickerUtil instance;

    private Context context;
    private List<ImageBucket> buckets;

    private PhotoPickerUtil() {
    }

    public static PhotoPickerUtil getInstance() {
        if (instance == null) {
            instance = new PhotoPickerUtil();
        }
        return instance;
    }

    public static PhotoPickerUtil getInstance(Context context) {
        getInstance().init(context);
        return instance;
    }

    public void init(Context context) {
        // Only the application context is held, so the singleton does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 返回按文件夹分组的图片，每组内按加入时间倒序。
     * refresh 为 false 时沿用上次读取的结果（同一张图片仍是同一个 ImageItem，已选状态不变），为 true 时重新查询媒体库。
     * 每次返回新的列表，调用方可以自行增删分组。
     */
    public List<ImageBucket> getImageBuckets(boolean refresh) {
        if (refresh || buckets == null) {
            buckets = queryImageBuckets();
        }
        // Only the list is copied: the ImageBucket objects are the cached ones, so changing a
        // bucket's images changes the cache too.
        return new ArrayList<ImageBucket>(buckets);
    }

    private List<ImageBucket> queryImageBuckets() {
        // LinkedHashMap keeps buckets in the order first seen; with rows sorted newest first, the
        // folder that holds the newest image comes first.
        Map<String, ImageBucket> bucketMap = new LinkedHashMap<String, ImageBucket>();
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list.
        if (cursor != null) {
            try {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // Rows without a file path are skipped and not counted.
                    if (path == null)
                        continue;
                    String bucketId = cursor.getString(bucketIdIndex);
                    ImageBucket bucket = bucketMap.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.folderName = cursor.getString(bucketNameIndex);
                        bucketMap.put(bucketId, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imagePath = path;
                    item.dateAdded = cursor.getString(dateIndex);
                    bucket.images.add(item);
                    bucket.count++;
                }
            } finally {
                // Closed in finally so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        return new ArrayList<ImageBucket>(bucketMap.values());
    }
}
