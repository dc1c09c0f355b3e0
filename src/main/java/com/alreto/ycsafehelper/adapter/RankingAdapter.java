/*
 * Draws a ranking list: the first three positions get their own images, and later positions show
 * their number on a default image. Each row also shows an arrow chosen by the Ranking's ud string,
 * its unit name and its risk count. Rank comes only from list position, so the list must already
 * be in ranking order.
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
import com.alreto.ycsafehelper.domain.Ranking;

import java.util.List;

public class RankingAdapter extends BaseAdapter {
	Context context;
	List<Ranking> rankings;

	public RankingAdapter(Context context, List<Ranking> rankings) {
		this.context = context;
		this.rankings = rankings;
	}

	@Override
	public int getCount() {
		return rankings.size();
	}

	@Override
	public Object getItem(int position) {
		return rankings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ranking, null);
			holder = new ViewHolder();
			holder.sortImgView = (ImageView) convertView.findViewById(R.id.sortImg);
			holder.udImgView = (ImageView) convertView.findViewById(R.id.udImg);
			holder.unitNameView = (TextView) convertView.findViewById(R.id.unitName);
			holder.riskCountView = (TextView) convertView.findViewById(R.id.riskCount);
			holder.sortTextView = (TextView) convertView.findViewById(R.id.sortText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Ranking item = rankings.get(position);
		// Positions 0 to 2 clear the text so a recycled row does not keep an old number; from
		// position 3 on, the text is position + 1, so position 3 shows "4".
		switch (position) {
		case 0:
			holder.sortImgView.setImageResource(R.drawable.ranking_j);
			holder.sortTextView.setText("");
			break;
		case 1:
			holder.sortTextView.setText("");
			holder.sortImgView.setImageResource(R.drawable.ranking_y);
			break;
		case 2:
			holder.sortTextView.setText("");
			holder.sortImgView.setImageResource(R.drawable.ranking_t);
			break;
		default:
			holder.sortTextView.setText(String.valueOf(position+1));
			holder.sortImgView.setImageResource(R.drawable.ranking_default);
			break;
		}
		// ud "1" shows the down arrow and "3" the up arrow; any other value, null included, hides
		// the arrow.
		if ("1".equals(item.ud)) {
			holder.udImgView.setVisibility(View.VISIBLE);
			holder.udImgView.setImageResource(R.drawable.ranking_arrow_down);
		} else if ("3".equals(item.ud)) {
			holder.udImgView.setVisibility(View.VISIBLE);
			holder.udImgView.setImageResource(R.drawable.ranking_arrow_up);
		} else {
			// INVISIBLE rather than GONE keeps the arrow's space, so the rest of the row stays in
			// the same place whether or not an arrow shows.
			holder.udImgView.setVisibility(View.INVISIBLE);
		}

		holder.riskCountView.setText(item.riskCount);
		holder.unitNameView.setText(item.unitName);
		return convertView;
	}

	class ViewHolder {
		ImageView sortImgView;
		ImageView udImgView;
		TextView unitNameView;
		TextView riskCountView;
		TextView sortTextView;
	}
}
