/*
 * Shows user search results as rows of the item_search_users layout. Each row holds a rounded
 * avatar loaded with Glide, a name, a unit name, and either a status label or an action button.
 * Which one shows depends on whether the user's id is in DemoHelper's contact list. Tapping the
 * button forwards the user, position and button to an optional OnItemClickListener. Tapping the
 * avatar opens UserProfileActivity for that user.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.util.RoundedCornersTransformation;

import java.util.List;

public class UserAdapter extends BaseAdapter {
    Context context;
    List<User> users;
    public UserAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    public User getUser(int position){
        return users.get(position);
    }

    /**
     * Null until set. Button taps are then ignored.
     */
    OnItemClickListener listener;

    public synchronized void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public interface OnItemClickListener{
        /**
         * indicator is the row's button, passed so the caller can change it after acting on the
         * user.
         */
        void onItemClick(User user, int position, Button indicator);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        TextView nameText;
        TextView unitNameText;
        TextView statusText;
        Button indicatorButton;
        ImageView avatarImage;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_users,
                    null);
            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.name);
            holder.unitNameText = (TextView)convertView.findViewById(R.id.unitName);
            holder.statusText = (TextView)convertView.findViewById(R.id.status);
            holder.indicatorButton = (Button)convertView.findViewById(R.id.indicator);
            holder.avatarImage = (ImageView)convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = users.get(position);
        // A non-empty faceImagePath is appended to the server base address and loaded remotely.
        // Otherwise the default avatar is loaded through the same rounded-corner transform, so
        // both cases end up the same shape.
        if(!user.faceImagePath.equals("")){
            Glide.with(context).load("http://server.example" + user.faceImagePath).
                    transform(new RoundedCornersTransformation(context, 6)).
                    placeholder(R.drawable.em_default_avatar).into(holder.avatarImage);
        }else {
            Glide.with(context).load(R.drawable.em_default_avatar).
                    transform(new RoundedCornersTransformation(context, 6)).
                    placeholder(R.drawable.em_default_avatar).into(holder.avatarImage);
        }
        holder.nameText.setText(user.name);
        holder.unitNameText.setText(user.unitName);
        final Button indicatorButton = holder.indicatorButton;
        // The contact map is keyed by userid. A missing key shows the button and hides the status
        // label, and a found key does the reverse. Both branches set both views, so a recycled row
        // never keeps the state of the last user it showed.
        if(DemoHelper.getInstance().getContactList().get(user.userid) == null){
            holder.statusText.setVisibility(View.GONE);
            holder.indicatorButton.setVisibility(View.VISIBLE);
        }else {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.indicatorButton.setVisibility(View.GONE);
        }
        // Only the button reports to the listener. A tap elsewhere on the row does not call it.
        holder.indicatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemClick(user, position, indicatorButton);
                }
            }
        });

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen receives the userid as "username", with both the chat and
                // add-friend flags set to true.
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("username", user.userid);
                intent.putExtra("isCanChat", true);
                intent.putExtra("isCanAddFriend", true);
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
