/*
 * Shows a list of image URLs as grid cells, each loaded through Glide with a default picture while
 * loading and another on failure. It sets no cell size itself, so dimensions come from the
 * inflated layout.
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
public class ImageUrlGridAdapter extends BaseAdapter {
	Context context;
	/**
	 * Kept by reference and must be non-null; the owner calls notifyDataSetChanged after changing
	 * it.
	 */
	ArrayList<String> urls;

	public ImageUrlGridAdapter(Context context, ArrayList<String> urls) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated against the parent without attaching, so the layout file's own params take
			// effect.
			convertView = LayoutInflater.from(context).inflate(R.layout.img_gv2, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		String url = urls.get(position);
		// The placeholder replaces any image a recycled cell showed until this URL loads.
		Glide.with(context).load(url).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(holder.imageView);
		return convertView;
	}

	private class ViewHolder {
		public ImageView imageView;
	}
}
