/*
 * Binds a list of ImageItem to square grid cells for picking photos, and ticks a cell when its
 * item is in the selected list. Cells are built in code and recycled, so getView resets every
 * property that differs between the camera cell and a photo cell. The adapter never changes the
 * selected list itself. It only reports taps to the ItemClickListener, and the caller updates the
 * list and refreshes.
 */
package com.alreto.ycsafehelper.photo_picker.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;

import java.util.List;

/**
 * 选图页面的图片网格。isCamera 的条目显示为拍照格子，其余为正方形缩略图，右上角的勾选框表示是否在已选列表中。
 * 点击拍照格子、勾选框、缩略图分别回调 ItemClickListener 的三个方法。
 */
public class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private List<ImageItem> images;
    /**
     * Checked with contains, which uses ImageItem's default reference equality, so an item counts
     * as selected only if that very object is in this list.
     */
    private List<ImageItem> selected;
    private ItemClickListener listener;

    public ImageGridAdapter(Context context, List<ImageItem> images, List<ImageItem> selected) {
        this.context = context;
        this.images = images;
        this.selected = selected;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // 正方形格子：高度取宽度
            FrameLayout cell = new FrameLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Passing the width spec as the height makes each cell as tall as its column
                    // is wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            holder.imageView = new ImageView(context);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(holder.imageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.checkBox = new CheckBox(context);
            cell.addView(holder.checkBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            convertView = cell;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ImageItem item = images.get(position);
        // Each branch resets the scale type, background, image and click listener, because a
        // recycled cell may have shown the other kind of item.
        if (item.isCamera) {
            holder.checkBox.setVisibility(View.GONE);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
            // Cancels any thumbnail load still pending for this recycled view, so it cannot
            // replace the camera icon.
            Glide.clear(holder.imageView);
            holder.imageView.setBackgroundColor(0xff555555);
            holder.imageView.setImageResource(android.R.drawable.ic_menu_camera);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onCameraClick();
                }
            });
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The checked state is rebound every time, so a recycled cell does not keep the
            // previous item's tick.
            holder.checkBox.setChecked(selected.contains(item));
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setBackgroundColor(0xffdddddd);
            Glide.with(context).load(item.getImagePath()).centerCrop().into(holder.imageView);
            // Listeners are replaced on every bind so that they capture the current position and
            // item, not those of the cell's earlier use.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemCheck(position, holder.checkBox.isChecked(), holder.checkBox);
                }
            });
            // isCheckShow is true as bound in this branch, since the checkbox was just made
            // visible.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position, holder.checkBox.getVisibility() == View.VISIBLE,
                                holder.checkBox, item);
                }
            });
        }
        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    public interface ItemClickListener {
        /**
         * 点击拍照格子
         */
        void onCameraClick();

        /**
         * 点击勾选框，isCheck 为点击后的勾选状态
         */
        void onItemCheck(int position, boolean isCheck, CheckBox cb);

        /**
         * 点击缩略图
         */
        void onItemClick(int position, boolean isCheckShow, CheckBox cb, ImageItem item);
    }
}
