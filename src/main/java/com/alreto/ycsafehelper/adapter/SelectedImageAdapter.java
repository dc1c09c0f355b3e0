/*
 * Shows a grid of chosen images, optionally followed by one extra add cell, and reports taps
 * through OnImageActionListener. With showAdd, the cell at index images.size() is the add cell;
 * for 3 images getCount is 4 and position 3 is the add cell. That cell hides its icon once the
 * shared PhotoPickerUtil.selectedImages holds maxSelected or more, so the count stays the same but
 * the cell is left empty. Image cells load their path through Glide and show a delete icon when
 * showDelete is set.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;

import java.util.List;

public class SelectedImageAdapter extends BaseAdapter {
	/**
	 * 0 keeps the layout's sizing; any other value makes each cell that many pixels square.
	 */
	int itemSize = 0;
	Context context;
	List<ImageItem> images;
	boolean showDelete;
	boolean showAdd;
	OnImageActionListener listener;
	/**
	 * The add icon and caption can be changed before the grid draws; the caption shows only when
	 * addText is not empty.
	 */
	int addIconRes = R.drawable.cell_icon_addpictures;
	String addText = "";

	public SelectedImageAdapter(Context context, List<ImageItem> images, boolean showDelete, boolean showAdd,
			int itemSize) {
		this.itemSize = itemSize;
		this.context = context;
		this.images = images;
		this.showDelete = showDelete;
		this.showAdd = showAdd;
	}

	public void setAddIconRes(int addIconRes) {
		this.addIconRes = addIconRes;
	}

	/**
	 * The listener is read at tap time, so setting it after rows are bound still takes effect;
	 * while it is null, taps do nothing.
	 */
	public synchronized void setOnImageActionListener(OnImageActionListener listener) {
		this.listener = listener;
	}

	public void setAddText(String addText) {
		this.addText = addText;
	}

	@Override
	public int getCount() {
		return showAdd ? images.size() + 1 : images.size();
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no backing item, so each call returns a new empty ImageItem.
		if (showAdd && position == images.size())
			return new ImageItem();
		else
			return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.img_gv, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.img);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
			holder.addTextView = (TextView) convertView.findViewById(R.id.addImgText);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		if (itemSize != 0) {
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			layoutParams.height = itemSize;
			layoutParams.width = itemSize;
			convertView.setLayoutParams(layoutParams);
		}
		// the extra last cell is the "add" button
		if (showAdd && position == images.size()) {
			// At or over the shared limit, the add cell hides both its icon and its delete icon,
			// leaving the cell blank.
			if (PhotoPickerUtil.selectedImages.size() >= PhotoPickerUtil.maxSelected) {
				holder.deleteView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
			} else {

				holder.deleteView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The add icon uses CENTER_INSIDE, which only shrinks it to fit, unlike the
				// cropped photo cells.
				Glide.with(context).load(addIconRes).placeholder(addIconRes).into(holder.imageView);
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.info("", ">>>>>>>>>:onAddClick");
						if (listener != null)
							listener.onAddClick();
					}
				});

				if (CommonUtils.isEmpty(addText))
					holder.addTextView.setVisibility(View.GONE);
				else {
					holder.addTextView.setVisibility(View.VISIBLE);
					holder.addTextView.setText(addText);
				}
			}
		} else {
			// Recycled views may come from the add cell, so the caption is hidden and the image
			// shown, and the scale type reset for image cells.
			holder.addTextView.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.VISIBLE);
			ImageItem item = images.get(position);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Glide.with(context).load(item.getImagePath()).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default)
					.into(holder.imageView);
			if (showDelete)
				holder.deleteView.setVisibility(View.VISIBLE);
			else
				holder.deleteView.setVisibility(View.GONE);
			//删除按钮
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener gets the item looked up at this position when tapped, along
					// with the position itself.
					if (listener != null)
						listener.onDeleteClick(images.get(position), position);
				}
			});
			//图片
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null)
						listener.onImageClick(images.get(position), position);
				}
			});
		}

		return convertView;
	}

	public interface OnImageActionListener {
		public void onAddClick();

		public void onImageClick(ImageItem item, int position);

		public void onDeleteClick(ImageItem item, int position);
	}

	private class ViewHolder {
		public ImageView imageView;
		public ImageView deleteView;
		public TextView addTextView;
	}

}
