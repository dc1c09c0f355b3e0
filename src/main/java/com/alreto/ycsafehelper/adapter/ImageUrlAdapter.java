/*
 * Shows a list of image URLs as cells loaded through Glide, with a default picture while loading
 * and another on error. A nonzero itemSize forces each cell to a square of that many pixels, and
 * zero keeps the layout's own size.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;

import java.util.ArrayList;

/**
 * 图片url adapter
 * 
 * 
 */
public class ImageUrlAdapter extends BaseAdapter {
	/**
	 * Side length in pixels applied to both width and height; 0 means no override.
	 */
	int itemSize = 0;
	Context context;
	ArrayList<String> urls;

	public ImageUrlAdapter(Context context, ArrayList<String> urls, int itemSize) {
		this.itemSize = itemSize;
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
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
			// Inflated against the parent but not attached, so the row has layout params that the
			// sizing step below can edit.
			convertView = LayoutInflater.from(context).inflate(R.layout.img_gv, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Applied on every bind, recycled rows included; for example itemSize 200 makes each cell
		// 200 by 200.
		if (itemSize != 0) {
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			layoutParams.height = itemSize;
			layoutParams.width = itemSize;
			convertView.setLayoutParams(layoutParams);
		}
		String url = urls.get(position);
		// Loading into a recycled ImageView replaces whatever Glide request it held for an earlier
		// position.
		Glide.with(context).load(url).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(holder.imageView);
		return convertView;
	}

	private class ViewHolder {
		public ImageView imageView;
	}
}
