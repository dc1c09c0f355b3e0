/*
 * Shows rectification notices as rows of the item_rectify_notice layout. Each row holds a title,
 * the sending unit, a friendly date from CommonUtils.friendlyTime, and a status icon that shows
 * only for status "0". A row tap does nothing here itself. It is passed to an optional
 * OnItemClickListener along with the notice, its position and that row's status icon, so the
 * caller can change the icon directly.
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
import com.alreto.ycsafehelper.domain.RectifyNotice;
import com.alreto.ycsafehelper.util.CommonUtils;

import java.util.List;

public class RectifyNoticeAdapter extends BaseAdapter {
    Context context;
    List<RectifyNotice> notices;
    public RectifyNoticeAdapter(Context context, List<RectifyNotice> notices) {
        this.context = context;
        this.notices = notices;
    }

    public RectifyNotice getNotice(int position){
        return notices.get(position);
    }

    /**
     * Null until setOnItemClickListener is called, and row taps are ignored while it stays null.
     */
    OnItemClickListener listener;

    public synchronized void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public interface OnItemClickListener{
        /**
         * indicator is the status ImageView of the tapped row, handed over so the caller does not
         * have to look it up.
         */
        void onItemClick(RectifyNotice rectifyNotice, int position, ImageView indicator);
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return getNotice(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        TextView dateText;
        TextView titleText;
        TextView unitText;
        ImageView statusIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rectify_notice,
                    null);
            holder = new ViewHolder();
            holder.dateText = (TextView)convertView.findViewById(R.id.date);
            holder.titleText = (TextView)convertView.findViewById(R.id.title);
            holder.unitText = (TextView)convertView.findViewById(R.id.sendunitname);
            holder.statusIcon = (ImageView)convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RectifyNotice rectifyNotice = notices.get(position);

        holder.titleText.setText(rectifyNotice.title);
        holder.unitText.setText(rectifyNotice.sendunitname);
        holder.dateText.setText(CommonUtils.friendlyTime(rectifyNotice.date));
        // The literal comes first, so a null status counts as not "0". INVISIBLE hides the icon
        // but keeps its space, so row layout does not shift.
        if("0".equals(rectifyNotice.status)){
            holder.statusIcon.setVisibility(View.VISIBLE);
        }else{
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }

        // Copied into a final local so the click listener can capture this bind's icon.
        final ImageView statusIcon = holder.statusIcon;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a listener set after the rows were bound still
                // gets the clicks.
                if(listener != null){
                    listener.onItemClick(rectifyNotice, position, statusIcon);
                }
            }
        });
        return convertView;
    }
}
