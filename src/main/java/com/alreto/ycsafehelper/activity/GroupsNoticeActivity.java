/*
 * Shows a paged, pull-to-refresh list of group audit notices fetched through
 * AppApi.listGroupAudits. The notices list is shared with the adapter, so each page is appended in
 * place and the adapter notified. Refresh clears the list and restarts at page 1, while load-more
 * advances pageIndex. Opening the screen also cancels the pending group-notice notification.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.GroupsNoticeAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.DataResultCallback;
import com.alreto.ycsafehelper.domain.DataResult;
import com.alreto.ycsafehelper.domain.GroupsNotice;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组通知的activity
 *
 */
public class GroupsNoticeActivity extends BaseActivity implements
		XListView.XListViewListener {
	public static GroupsNoticeActivity instance = null;
	TextView titleNameView;
	ImageView titleBackView;
	XListView listView;
	GroupsNoticeAdapter adapter;
	LinearLayout emptyLoadingLayout;
	List<GroupsNotice> notices = new ArrayList<GroupsNotice>();
	/**
	 * 1-based number of the page most recently requested.
	 */
	int pageIndex = 1;
	String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_layout1);
		instance = this;
		initView();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		emptyLoadingLayout.setVisibility(View.VISIBLE);
		loadNotices(String.valueOf(pageIndex));
		MsgNoticeDaoProvider.getDao(this).cancelMsgNotice(
				"msg_groups_notice_id");
	}

	private void loadNotices(String pageIndex) {
		AppApi.getInstance(GroupsNoticeActivity.this).listGroupAudits(
				pageIndex,
				new DataResultCallback<GroupsNotice>(
						new TypeToken<DataResult<GroupsNotice>>() {
						}.getType()) {

					@Override
					public void onDataResult(DataResult<GroupsNotice> result) {
						if ("ok".equals(result.result)) {
							notices.addAll(result.dataList);
							// A page of fewer than ten items is taken as the last one, so
							// pull-to-load is switched off. For example, pages of 10, 10 and 4
							// allow two further loads and then stop.
							if (result.dataList.size() < 10) {
								listView.setPullLoadEnable(false);
							} else {
								listView.setPullLoadEnable(true);
							}
							adapter.notifyDataSetChanged();
						}
						// These run even when result is not "ok", so the spinner, the loading view
						// and the refresh headers are cleared after every reply.
						progressDialog.dismiss();
						emptyLoadingLayout.setVisibility(View.GONE);
						finishRefresh();
					}
				});
	}

	private void initView() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		titleNameView = (TextView) findViewById(R.id.titleNameTV);
		titleBackView = (ImageView) findViewById(R.id.titleBackIV);
		String titleName = getIntent().getStringExtra("titleName");
		titleNameView.setText(titleName);
		titleBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (XListView) findViewById(R.id.xListView);
		adapter = new GroupsNoticeAdapter(context, notices);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// The empty view is added to the list's parent because setEmptyView only toggles its
		// visibility and does not attach it to the layout.
		View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view,
				null);
		emptyLoadingLayout = (LinearLayout) emptyView
				.findViewById(R.id.progressBarLL);
		((ViewGroup) listView.getParent()).addView(emptyView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setEmptyView(emptyView);
	}

	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	@Override
	public void onRefresh() {
		// Clearing the list and notifying the adapter before the request keeps stale rows off
		// screen while page 1 reloads.
		pageIndex = 1;
		notices.clear();
		adapter.notifyDataSetChanged();
		loadNotices(String.valueOf(pageIndex));
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request is made.
		pageIndex++;
		loadNotices(String.valueOf(pageIndex));
	}
}
