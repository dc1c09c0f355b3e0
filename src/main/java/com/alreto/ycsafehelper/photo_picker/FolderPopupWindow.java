/*
 * Shows a full-screen popup listing image folders, each row with a cover, name and count, and puts
 * a synthetic "所有图片" bucket holding every image at the top of the list. The constructor inserts
 * that bucket into the caller's own list, so list positions and the caller's indexes line up. A
 * tap released outside pop_layout closes the popup. Clicks on a row go straight to the listener
 * the caller passes in.
 */
package com.alreto.ycsafehelper.photo_picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.photo_picker.util.ImageBucket;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;

import java.util.List;

/*
 * 本类的核心就是一个可返回的ListView界面。
 */
public class FolderPopupWindow extends PopupWindow {
    private View contentView;
    public ListView listView;
    public FolderAdapter folderAdapter;

    /**
     * folders is changed in place and must be mutable; allImages becomes the first bucket's image
     * list without being copied.
     */
    public FolderPopupWindow(Activity context, List<ImageBucket> folders, List<ImageItem> allImages, AdapterView.OnItemClickListener onItemClickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.photo_picter_popfolder, null);

        listView = (ListView) contentView.findViewById(R.id.listView);

        ImageBucket bucket = new ImageBucket();
        bucket.folderName = "所有图片";
        bucket.count = allImages.size();
        bucket.images = allImages;
        // Because the insertion goes into the caller's list, a caller reading
        // folders.get(position) in its click listener gets the same bucket the row shows, with
        // index 0 being all images.
        folders.add(0,bucket);

        folderAdapter = new FolderAdapter(context, folders);
        listView.setAdapter(folderAdapter);

        listView.setOnItemClickListener(onItemClickListener);
        setContentView(contentView);
        // 高度和宽度都填满屏幕
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes key and touch input while shown.
        setFocusable(true);
        // 软键盘弹出时不调整布局
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The touch point is in contentView coordinates and is compared with pop_layout's left,
        // right, top and bottom. Only ACTION_UP outside that box dismisses, so a drag that ends
        // inside the panel keeps the popup open.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int left = contentView.findViewById(R.id.pop_layout).getLeft();
                int right = contentView.findViewById(R.id.pop_layout).getRight();
                int top = contentView.findViewById(R.id.pop_layout).getTop();
                int bottom = contentView.findViewById(R.id.pop_layout).getBottom();
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (x < left || x > right || y < top || y > bottom) {

                        dismiss();
                    }
                }
                // Returning true consumes every touch on the background, so none reaches views
                // below the full-screen popup.
                return true;
            }
        });
    }

    /**
     * Holds the same list the popup changed, so row 0 is the all-images bucket.
     */
    class FolderAdapter extends BaseAdapter {
        Context context;
        List<ImageBucket> folders;

        public FolderAdapter(Context context, List<ImageBucket> folders) {
            this.context = context;
            this.folders = folders;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are unique only within the current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflated rows keep their three child views in a tag, so a recycled row skips the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_picker_folder_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.img);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageBucket bucket = folders.get(position);
            holder.nameView.setText(bucket.folderName);
            // Appending an empty string turns the count into text, since setText with a bare int
            // would be taken as a resource id.
            holder.countView.setText(bucket.count + "");
            // A folder with no images gets no Glide load, which avoids get(0) on an empty list.
            if (bucket.images.size() > 0) {
                // 用第一张图片作为文件夹封面
                Glide
                        .with(context)
                        .load(bucket.images.get(0).getImagePath())
                        .into(holder.imageView);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView nameView;
            TextView countView;
        }
    }
}
