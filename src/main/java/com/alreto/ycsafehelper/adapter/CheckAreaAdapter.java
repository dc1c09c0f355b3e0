/*
 * Feeds a list of area names into rows that show each name, with a check image on every row whose
 * name equals the selected area. setSelectedArea only stores the value, so rows change only when
 * the list next redraws them.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;

public class CheckAreaAdapter extends BaseAdapter {
	private String[] areas;
	private final Context context;
	private String selectedArea;
	
	
	public CheckAreaAdapter(Context context, String[] areas, String selectedArea) {
		this.context = context;
		this.areas = areas;
		this.selectedArea = selectedArea;
	}

	public void setSelectedArea(String selectedArea) {
		this.selectedArea = selectedArea;
	}

	@Override
	public int getCount() {
		// A null array counts as an empty list rather than failing.
		return areas == null ? 0 : areas.length;
	}

	@Override
	public Object getItem(int position) {
		return areas == null ? null : areas[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_check_area, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.check_area_name);
			holder.checkedView = (ImageView) convertView.findViewById(R.id.area_checked);
			// The holder is stored on the row so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String name = areas[position];
		holder.nameView.setText(name);
		// equals is called on selectedArea, so it must be non-null whenever rows are drawn; every
		// row with a matching name is checked, so duplicate names would all be marked.
		if (selectedArea.equals(name)) {
			holder.checkedView.setVisibility(View.VISIBLE);
		} else {
			// A recycled row may still show an earlier check, so the non-matching case has to hide
			// it explicitly.
			holder.checkedView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private class ViewHolder {
		private TextView nameView;
		private ImageView checkedView;
	}
	
}
