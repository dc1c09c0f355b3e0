/*
 * Shows requests to join a group, one row per GroupsNotice, with the requester's name, a relative
 * time, the group name, and buttons whose look follows the notice's STATUS string. Agree and
 * refuse call the app API with the notice's group and user ids. On an "ok" result the callback
 * changes STATUS on that same notice object in the shared list and calls notifyDataSetChanged, so
 * the row is rebuilt in its finished state. Any other result shows result.msg as a toast and
 * leaves the notice unchanged. Tapping the row opens the requester's profile.
 */
package com.alreto.ycsafehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.domain.BaseResult;
import com.alreto.ycsafehelper.domain.GroupsNotice;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.BaseResultCallback;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.List;

public class GroupsNoticeAdapter extends BaseAdapter {
	Context context;
	List<GroupsNotice> notices;

	public GroupsNoticeAdapter(Context context, List<GroupsNotice> notices) {
		this.context = context;
		this.notices = notices;
	}

	/**
	 * No bounds check, so position must lie within notices.
	 */
	public GroupsNotice getNotice(int position) {
		return notices.get(position);
	}

	@Override
	public int getCount() {
		// notices must be non-null; the list is kept by reference, so the owner's later changes
		// appear after notifyDataSetChanged.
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

	// 获取每个Item对象
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_groups_notice, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) convertView.findViewById(R.id.content);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.agreeButton = (Button) convertView.findViewById(R.id.agreeBtn);
			holder.refuseButton = (Button) convertView.findViewById(R.id.refuseBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final GroupsNotice notice = notices.get(position);

		holder.titleView.setText(notice.USERNAME);
		String friendlyTime = CommonUtils.friendlyTime(notice.CREATETIME);
		// The text is the relative time, then the fixed phrase, then the group name, joined with
		// no spaces.
		holder.contentView.setText(friendlyTime + "申请加入" + notice.GROUPNAME);
		String agree = context.getResources().getString(R.string.agree);
		String agreed = context.getResources().getString(R.string.Has_agreed_to);
		String refused = context.getResources().getString(R.string.Has_refused_to);
		String ignored = context.getResources().getString(R.string.Has_ignored_to);

		// STATUS "0" is a pending request: both buttons show, and the agree button gets back its
		// active text, background, colour and enabled state, since a recycled row from a finished
		// notice may have changed them.
		if ("0".equals(notice.STATUS)) {
			holder.refuseButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setText(agree);
			holder.agreeButton.setBackgroundResource(R.drawable.btn_bg_s);

			holder.agreeButton.setEnabled(true);
			holder.agreeButton.setTextColor(context.getResources().getColor(R.color.white));
		} else if ("1".equals(notice.STATUS)) {
			holder.refuseButton.setVisibility(View.GONE);
			holder.agreeButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setText(agreed);
			holder.agreeButton.setBackgroundDrawable(null);
			holder.agreeButton.setTextColor(context.getResources().getColor(R.color.textcolor_unclicked));
			holder.agreeButton.setEnabled(false);
		} else if ("2".equals(notice.STATUS)) {
			holder.refuseButton.setVisibility(View.GONE);
			holder.agreeButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setText(refused);
			holder.agreeButton.setBackgroundDrawable(null);
			holder.agreeButton.setTextColor(context.getResources().getColor(R.color.textcolor_unclicked));
			holder.agreeButton.setEnabled(false);
		} else if ("3".equals(notice.STATUS)) {
			holder.refuseButton.setVisibility(View.GONE);
			holder.agreeButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setText(ignored);
			holder.agreeButton.setBackgroundDrawable(null);
			holder.agreeButton.setTextColor(context.getResources().getColor(R.color.textcolor_unclicked));
			holder.agreeButton.setEnabled(false);
		} else {
			holder.agreeButton.setVisibility(View.GONE);
			holder.refuseButton.setVisibility(View.GONE);
		}
		// Listeners are set again on every bind so that a recycled row acts on the notice now at
		// this position, which the final local captures.
		holder.agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppApi.getInstance(context).approveGroupMember(notice.GROUPID, notice.USERID,
						new BaseResultCallback() {
							@Override
							public void onBaseResult(BaseResult result) {
								if ("ok".equals(result.result)) {
									// Setting "1" makes the next bind take the agreed branch.
									notice.STATUS = "1";
									notifyDataSetChanged();
								} else {
									ToastHelper.showShortToast(context, result.msg);
								}
							}
						});
			}
		});

		holder.refuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AppApi.getInstance(context).ignoreGroupMember(notice.GROUPID, notice.USERID,
						new BaseResultCallback() {
							@Override
							public void onBaseResult(BaseResult result) {
								if ("ok".equals(result.result)) {
									// The refuse button records "3", which is drawn with the
									// ignored text, not the refused text used for "2".
									notice.STATUS = "3";
									notifyDataSetChanged();
								} else {
									ToastHelper.showShortToast(context, result.msg);
								}
							}
						});

			}
		});

		// set on click listener
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is on the whole row, so taps outside the two buttons open the
				// requester's profile.
				Navigator.openUserProfile(context, notice.USERID, true, true);
			}
		});
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter instance.
	 */
	static class ViewHolder {
		TextView contentView;
		TextView titleView;
		TextView statusView;
		ImageView avatarView;
		Button agreeButton;
		Button refuseButton;
	}
}
