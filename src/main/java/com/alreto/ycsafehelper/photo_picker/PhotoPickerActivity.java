/*
 * Picks images for the app in a grid, newest first, with a camera tile at the front. The grid can
 * be narrowed to one folder through FolderPopupWindow, and photos can be opened or previewed. The
 * selection lives in the static PhotoPickerUtil.selectedImages, which the grid adapter reads for
 * check states. refreshButtons and the result both depend on it too: confirming, or shooting a
 * photo, sets result code 1 and finishes, and the caller reads the images from that static list. A
 * broadcast with action "album.broadcast.action" makes the grid and buttons redraw after the
 * selection changes elsewhere. reloadImages rebuilds the lists from storage, and the static
 * sInstance lets other code reach the live instance.
 */
package com.alreto.ycsafehelper.photo_picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.photo_picker.adapter.ImageGridAdapter;
import com.alreto.ycsafehelper.photo_picker.util.ImageBucket;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PhotoPickerActivity extends BaseActivity {

    ImageView backView; // 标题最左侧的返回按钮
    TextView titleView; // 标题中间的文字
    Button confirmButton; // 标题最右侧的确定按钮
    Button previewButton; // 预览按钮
    Button folderButton; // 打开文件夹弹窗的按钮
    /**
     * Saved and restored through the instance state, so the photo path survives if the activity is
     * recreated while the camera app is open.
     */
    Uri cameraUri;
    private GridView gridView;
    private ImageGridAdapter adapter;
    /**
     * allImages keeps every image in folder order and becomes the popup's first bucket. images is
     * what the grid shows: sorted, led by the camera tile, and replaced with one folder's images
     * when a folder is picked.
     */
    private ArrayList<ImageItem> allImages, images;
    /**
     * Static, and shared with FolderPopupWindow, which inserts the all-images bucket at index 0.
     */
    public static List<ImageBucket> folderList;
    private TextView emptyView;
    private PhotoPickerUtil imageManager;

    FolderPopupWindow folderPopup;


    /**
     * Assigned in onCreate to the most recently created instance.
     */
    public static PhotoPickerActivity sInstance;

    /**
     * 接收广播的Receiver，用来刷新ImageGridAdapter中的数据及按钮状态
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
            refreshButtons();
        }
    };

    /**
     * 将图片Item从已选列表中移除，移除成功返回true。
     */
    private boolean deselectItem(ImageItem item) {
        if (PhotoPickerUtil.selectedImages.contains(item)) {
            PhotoPickerUtil.selectedImages.remove(item);
            refreshButtons();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when createImageFile gives no file, either because the folder cannot be made or
     * because mediaType is not 1.
     */
    private static Uri createImageUri(int mediaType) {
        File file = createImageFile(mediaType);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Requires the content view to be set already. It builds the title bar and loads the folders
     * and image lists, and it must run before refreshButtons, which uses the buttons created here.
     */
    private void initViews() {
        backView = (ImageView) findViewById(R.id.titleBackIV);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.titleNameTV);
        titleView.setText("图片选择");
        confirmButton = (Button) findViewById(R.id.titleRightBtn);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText("完成");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 tells the caller to read PhotoPickerUtil.selectedImages.
                setResult(1);
                finish();
            }
        });

        folderButton = (Button) findViewById(R.id.folder);

        previewButton = (Button) findViewById(R.id.preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview opens only with at least one selection. The position extra is passed as
                // the string "1".
                if(PhotoPickerUtil.selectedImages.size()>0){
                    Intent intent = new Intent(activity,GalleryActivity.class);
                    intent.putExtra("position", "1");
                    startActivity(intent);
                }
            }
        });

        imageManager = PhotoPickerUtil.getInstance();
        imageManager.init(getApplicationContext());

        folderList = imageManager.getImageBuckets(false);

        // 将全部分组的照片提取出来
        images = new ArrayList<ImageItem>();
        allImages = new ArrayList<ImageItem>();
        // Both lists get every folder's images, so allImages holds the same items as images minus
        // the camera tile.
        for (int i = 0; i < folderList.size(); i++) {
            images.addAll(folderList.get(i).images);
            allImages.addAll(folderList.get(i).images);
        }
        //images中的全部照片按时间倒排序
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // The sort is wrapped in try, so an exception leaves images in folder order and the screen
        // still loads.
        try {
            Collections.sort(images, new DateComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //给大集合最开始添加一个用来实现跳转到拍照页面的Item
        addCameraItem();

        gridView = (GridView) findViewById(R.id.gridView);
        //给大图集合的适配器设置selectedImages的集合，用来判断某张图在适配器中是否要显示选择的状态
        adapter = new ImageGridAdapter(this, images, PhotoPickerUtil.selectedImages);

        emptyView = (TextView) findViewById(R.id.noPhoto);
        gridView.setEmptyView(emptyView);

        adapter.setListener(new ImageGridAdapter.ItemClickListener() {
            @Override
            public void onCameraClick() {
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Kept in a field because onActivityResult needs the same path; null when the
                // picture folder cannot be made.
                cameraUri = createImageUri(1);
                if (cameraUri == null) {
                    Toast.makeText(activity, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intentFromCapture, 1);
            }

            @Override
            public void onItemCheck(int position, boolean isCheck, CheckBox holderCheckBox) {
                //判断选择的图片是否已经达到最大
                if (PhotoPickerUtil.selectedImages.size() >= PhotoPickerUtil.maxSelected) {
                    holderCheckBox.setChecked(false);
                    if (!deselectItem(images.get(position))) {//不在已选列表中，说明已经达到最大选择数
                        Toast.makeText(activity, "最多选择9张", 200).show();
                    }
                } else {
                    // 选中则加入选中集合内
                    if (isCheck) {
                        // position indexes images, the list the grid shows, so it includes the
                        // camera tile at 0 when that tile is present.
                        PhotoPickerUtil.selectedImages.add(images.get(position));
                    } else {
                        //取消选中则从选中集合内移除
                        PhotoPickerUtil.selectedImages.remove(images.get(position));
                    }
                    refreshButtons();
                }
            }

            @Override
            public void onItemClick(int position, boolean isCheckShow, CheckBox holderCheckBox, ImageItem imageItem) {
                Intent intent = new Intent(activity, PhotoPickerShowOne.class);
                intent.putExtra("uri", "file://" + imageItem.getImagePath());
                startActivity(intent);
            }
        });
        gridView.setAdapter(adapter);

    }

    /**
     * Builds a file under the public Pictures directory in a YCSafeHelperApp folder, creating the
     * folder if needed, and names it IMG_ followed by the current time to the second, with a .jpg
     * suffix. Returns null when mkdirs fails.
     */
    private static File createImageFile(int mediaType) {
        File mediaStorageDir=null;
        try {
            mediaStorageDir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YCSafeHelperApp");
            Logger.logDebug("PhotoPickerActivity", "Successfully created mediaStorageDir: " + mediaStorageDir);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug("PhotoPickerActivity", "Error in Creating mediaStorageDir: " + mediaStorageDir);
        }


        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Logger.logDebug("PhotoPickerActivity", "failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
                return null;
            }
        }
        File mediaFile = null;
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only mediaType 1 produces a file; any other value returns null.
        if (mediaType == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        }


        return mediaFile;
    }

    /**
     * 给集合设置第一个Item为照相的Item,用作跳转系统的拍照Activity
     */
    private void addCameraItem() {
        // isCamera marks the item, so the adapter can draw it as the camera tile.
        ImageItem item = new ImageItem();
        item.isCamera = true;
        images.add(0, item);
    }


    /**
     * With 3 selected and a maxSelected of 9, the confirm text becomes 完成(3/9). With none
     * selected, both buttons are disabled and the text is a plain 完成.
     */
    private void refreshButtons() {
        String name = "完成";
        if (PhotoPickerUtil.selectedImages.size() > 0) {
            name = "完成" + "(" + PhotoPickerUtil.selectedImages.size() + "/" + PhotoPickerUtil.maxSelected + ")";

            previewButton.setEnabled(true);
            confirmButton.setEnabled(true);
        } else {
            previewButton.setEnabled(false);
            confirmButton.setEnabled(false);
        }

        confirmButton.setText(name);
    }

    /**
     * Reloads the folders from PhotoPickerUtil with the flag set to true, and leaves the current
     * selection untouched.
     */
    public void reloadImages() {
        Logger.logVerbose("ContentProvier", "数据改变：onRefresh()");
        imageManager = PhotoPickerUtil.getInstance(getApplicationContext());

        folderList = imageManager.getImageBuckets(true);
        // The lists are refilled in place because the adapter holds them; the folder popup is
        // built again on its next opening from the new folders.
        images.clear();
        allImages.clear();
        // The old popup is dismissed and dropped, so a popup built over the old folders is never
        // shown again.
        if (folderPopup != null) {
            folderPopup.dismiss();
            folderPopup = null;
        }

        for (int i = 0; i < folderList.size(); i++) {
            images.addAll(folderList.get(i).images);
            allImages.addAll(folderList.get(i).images);
        }

        //images中的全部照片按时间倒排序
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        try {
            Collections.sort(images, new DateComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The camera tile goes back on after the sort, as in initViews, so the all-images view
        // always starts with it.
        addCameraItem();
        // Notifying is enough because the adapter holds the same images list that was refilled
        // above.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with request code 1 is handled. Below 9 selections, the new
        // photo is added to the selection, and the activity returns result 1 at once without
        // showing it in the grid.
        if (resultCode == RESULT_OK) {
            // take new photo
            if (requestCode == 1) {
                if (PhotoPickerUtil.selectedImages.size() < 9) {
                    ImageItem image = new ImageItem();
                    try {
                        // A failed bitmap load is only logged; the path is still set, so the item
                        // is kept even without a bitmap.
                        image.setBitmap(CommonUtils.loadScaledBitmap(cameraUri.getPath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    image.setImagePath(cameraUri.getPath());
                    PhotoPickerUtil.selectedImages.add(image);
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(activity, "最多选择9张图片！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI is restored before any result from the camera can arrive.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }

        setContentView(R.layout.photo_picker_album);

        // The receiver is registered before the storage check, so onDestroy's unregister always
        // has a matching registration, even when the activity finishes straight away.
        IntentFilter intentFilter = new IntentFilter("album.broadcast.action");
        registerReceiver(refreshReceiver, intentFilter);

        sInstance = this;
        if (!CommonUtils.isSdCardMounted()) {
            toast = Toast.makeText(activity, R.string.sd_card_error, Toast.LENGTH_SHORT);
            toast.show();
            finish();
        } else {
            initViews();
            refreshButtons();
            folderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button does nothing when there are no folders or no images.
                    if (folderList.size() != 0 && allImages.size() != 0) {
                        // The popup is built once and reused until reloadImages clears it.
                        if (folderPopup == null) {
                            folderPopup = new FolderPopupWindow(activity, folderList, allImages, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (images == null) {
                                        images = new ArrayList<ImageItem>();
                                    }
                                    images.clear();
                                    // This works because the popup put the all-images bucket into
                                    // this same folderList at index 0, so the clicked row and the
                                    // list index match.
                                    images.addAll(folderList.get(position).images);
                                    //“所有图片”分组时添加拍照Item
                                    if (position == 0) {
                                        // Only the all-images entry gets the camera tile; single
                                        // folders show just their own images.
                                        addCameraItem();
                                    }
                                    adapter.notifyDataSetChanged();
                                    folderPopup.dismiss();
                                }
                            });
                        }
                        folderPopup.setAnimationStyle(R.style.PopupAnimation);
                        if (folderPopup.isShowing()) {
                            folderPopup.dismiss();
                        } else {
                            // Shown at the bottom of gridView's window, 46 pixels up from the
                            // bottom edge.
                            folderPopup.showAtLocation(gridView, Gravity.BOTTOM, 0, 46);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so onCreate can restore the path the camera app is writing to.
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made at the start of onCreate.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Parses dateAdded as a long and puts newer items first.
     */
    private class DateComparator implements Comparator<ImageItem> {

        public int compareDates(ImageItem first, ImageItem second) {
            try {
                if (!CommonUtils.isEmpty(first.dateAdded) && !CommonUtils.isEmpty(second.dateAdded)) {
                    // Returns 1 when first is older, so it sorts after second. Any other pair of
                    // parsed values, including equal ones, gives -1.
                    if (Long.parseLong(first.dateAdded) < Long.parseLong(second.dateAdded)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Reached when either date is empty or cannot be parsed.
            return 0;
        }

        @Override
        public int compare(ImageItem first, ImageItem second) {
            return compareDates(first, second);
        }

    }
}
