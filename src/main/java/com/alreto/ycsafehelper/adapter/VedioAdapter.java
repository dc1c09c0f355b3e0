/*
 * Lists video channels by name in rows of the item_activity_vedio layout, with one optional row
 * picked out by a colored background. setSelectedPosition only stores the index. The caller must
 * refresh the adapter, for example with notifyDataSetChanged, before the highlight moves on
 * screen.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.domain.VedioInfo;

import java.util.List;

/**
 * 视频通道列表适配器
 */
public class VedioAdapter extends BaseAdapter {
   /**
    * Starts at -1, which matches no row because positions begin at 0, so no row is highlighted at
    * first.
    */
   private int selectedPosition = -1;
    Context context;
    List<VedioInfo> channels;

    public VedioAdapter(Context context, List<VedioInfo> channels) {
        this.context = context;
        this.channels = channels;
    }
    public VedioInfo getChannel(int position){
        return channels.get(position);
    }

    /**
     * Passing -1 or any index outside the list clears the highlight on the next redraw.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the name text and the container whose background marks the selected row.
     */
    static class ViewHolder{
        TextView nameText;
        LinearLayout container;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_activity_vedio,
                    null);
            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.btn_vedio_adapter);
            holder.container = (LinearLayout) convertView.findViewById(R.id.vedioAdapter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VedioInfo vedioInfo = channels.get(position);
        holder.nameText.setText(vedioInfo.getChannelName());

        // Both branches set the background, so a recycled row that was highlighted before goes
        // back to white.
        if(selectedPosition == position){
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.btn_nav_text_color));
        }else {
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        return convertView;
    }




}
