/*
 * Lists replies to a group notice, each row showing the reply name and then its content after a
 * colon. The row count comes from the public count field, not from the list size, so the owner
 * sets count to choose how many replies appear. count must not exceed the list size, because
 * getView reads the list without a bounds check.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.domain.GroupNoticeReply;

import java.util.List;

public class NoticeReplyAdapter extends BaseAdapter {

	private List<GroupNoticeReply> replies;

	/**
	 * Starts at 0, so no rows show until the owner assigns it.
	 */
	public int count;
	private Context context;

	public NoticeReplyAdapter(Context context, List<GroupNoticeReply> replies) {
		this.context = context;
		this.replies = replies;
	}

	public GroupNoticeReply getReply(int position) {
		// Returns null for a null list or a position past the end instead of throwing.
		return (replies != null && replies.size() > position) ? replies.get(position) : null;
	}

	@Override
	public int getCount() {
		return replies != null ? count : 0;
	}

	@Override
	public Object getItem(int position) {
		return getReply(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_reply, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtReplyName);
			holder.contentView = (TextView) convertView.findViewById(R.id.txtContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupNoticeReply reply = replies.get(position);
		holder.nameView.setText(reply.getReplyName());
		// The ": " prefix makes the two text views read as "name: content".
		holder.contentView.setText(": "+reply.getContent());
		return convertView;
	}

	private class ViewHolder {
		private TextView nameView;
		private TextView contentView;
	}
}
