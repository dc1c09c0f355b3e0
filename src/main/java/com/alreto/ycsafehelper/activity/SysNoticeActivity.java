/*
 * Lists system notices in a pull-to-refresh list, fetched ten per page by POST with the stored
 * school id, user id and page number. The activity owns the notices list and NoticeAdapter reads
 * the same list. The handler appends each parsed page to it; onRefresh clears it and restarts at
 * page 1, and onLoadMore requests the next page. Every response hides both loading indicators and
 * stops the list's refresh state before parsing. Pull-up loading is on only after a page comes
 * back with ten or more items. On create, the stored notification for system notices is cancelled.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Notice;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysNoticeActivity extends BaseActivity implements XListView.XListViewListener {
	
	/**
	 * Set in onCreate to the latest created screen.
	 */
	public static SysNoticeActivity instance = null;
	TextView titleView;
	ImageView backButton;
	XListView noticeList;
	NoticeAdapter adapter;
	LinearLayout progressLayout;
	/**
	 * Shared by reference with the adapter, so adding or clearing here changes what the list shows
	 * after notifyDataSetChanged.
	 */
	List<Notice> notices = new ArrayList<Notice>();
	
	/**
	 * One-based page number to request; onLoadMore increments it and onRefresh resets it.
	 */
	int page = 1;
	String query = "";
	
	/**
	 * Reads the user from UserPrefs on each call and sends the page as a string with a fixed
	 * pageSize of 10; the reply reaches the handler as message 0.
	 */
	private void requestNoticePage(String page) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("page", page));
		params.add(new BasicNameValuePair("pageSize", "10"));
		
		new PostThread(context, handler, 0, "http://api.example/aqyh/android/notice/list", params).start();
	}

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		String titleName = getIntent().getStringExtra("titleName");
		titleView.setText(titleName);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		noticeList = (XListView) findViewById(R.id.xListView);
		adapter = new NoticeAdapter(context, notices);
		noticeList.setAdapter(adapter);
		// Load-more starts off, and only the handler turns it on once a full page arrives.
		noticeList.setPullLoadEnable(false);
		noticeList.setPullRefreshEnable(true);
		noticeList.setXListViewListener(this);
		
		// The empty view is added to the list's parent so setEmptyView can show it; its progress
		// bar serves as the first-load indicator.
		View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
		progressLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
		ViewGroup parent = (ViewGroup) noticeList.getParent();
		parent.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		noticeList.setEmptyView(emptyView);
	}

	@Override
	public void onRefresh() {
		//重置，否则会一直累加
		page = 1;//重置page
		notices.clear();//1.清空
		// Notifying right after clearing keeps the list from drawing rows that are gone while the
		// new request is in flight.
		adapter.notifyDataSetChanged();
		requestNoticePage(String.valueOf(page));//2.重新加载首页
	}
	
	private void stopListLoading() {
		noticeList.stopRefresh();
		noticeList.stopLoadMore();
		// Stamps the list header with the time this response was handled.
		noticeList.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request; after page 1, for example, the next call asks for page
		// 2.
		++page;
		requestNoticePage(String.valueOf(page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_layout1);
		instance = this;
		

		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// This cleanup runs for every message before any parsing, so the spinners stop
				// even when the reply cannot be used.
				progressDialog.dismiss();
				progressLayout.setVisibility(View.GONE);
				stopListLoading();
				switch (msg.what) {
				case 0:
					String result = (String) msg.obj;
					try {
						Notice notice;
						JSONObject obj = new JSONObject(result);
						// Both result and msg must be present, or getString throws and the whole
						// reply goes to the catch.
						String resultCode = obj.getString("result");
						String resultMsg = obj.getString("msg");
						if ("ok".equals(resultCode)) {
							JSONArray dataList = obj.getJSONArray("dataList");
							for (int i = 0; i < dataList.length(); i++) {
								JSONObject noticeObj = dataList.getJSONObject(i);
								notice = new Notice();
								notice.content = noticeObj.getString("content");
								notice.createtime = noticeObj.getString("createtime");
								notice.type = noticeObj.getString("type");
								// linkUrl and linkTitle are optional; a notice without a link gets
								// no click handler in the adapter.
								if (noticeObj.has("linkUrl")) notice.linkUrl = noticeObj.getString("linkUrl");
								if (noticeObj.has("linkTitle")) notice.linkTitle = noticeObj.getString("linkTitle");
								notices.add(notice);
							}
							// A short page, such as 7 items, means there are no more pages, so
							// pull-up is turned off; exactly 10 items keeps it on.
							if (dataList.length() < 10) {//说明没数据了，也就不能翻页了，去掉上拉刷新效果
								noticeList.setPullLoadEnable(false);
							} else {
								noticeList.setPullLoadEnable(true);
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(SysNoticeActivity.this.context, resultMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};

		initViews();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		progressLayout.setVisibility(View.VISIBLE);
		requestNoticePage(String.valueOf(page));
		
		// Clears the pending system-notice notification once this screen opens.
		MsgNoticeDaoProvider.getDao(this).cancelMsgNotice("msg_sys_notice_id");
	}

	/**
	 * Reads the activity's list directly and uses each position as the item id.
	 */
	class NoticeAdapter extends BaseAdapter {

		Context context;
		List<Notice> notices;
		
		public NoticeAdapter(Context context, List<Notice> notices) {
			this.context = context;
			this.notices = notices;
		}

		public Notice getNotice(int position) {
			return notices.get(position);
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder in its tag; a row is inflated and tagged only when
			// none is passed in.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_sys_notice,null);
				holder = new ViewHolder();
				
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.typeView = (ImageView) convertView.findViewById(R.id.type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Notice notice = notices.get(position);
			holder.contentView.setText(notice.content);
			holder.timeView.setText(CommonUtils.friendlyTime(notice.createtime));
			// Type "0", compared ignoring case, shows the type icon; any other value hides it.
			if ("0".equalsIgnoreCase(notice.type)) {
				holder.typeView.setVisibility(View.VISIBLE);				
			} else {
				holder.typeView.setVisibility(View.GONE);
			}
			// The click listener is cleared on the other branch, because a recycled row would
			// otherwise keep the previous notice's link.
			if (!TextUtils.isEmpty(notice.linkUrl)) {//如果系统通知是连接，则可跳转
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Navigator.openWebView(SysNoticeActivity.this.context, notice.linkTitle, notice.linkUrl);
					}
				});
			} else {
				convertView.setOnClickListener(null);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so rebinding skips findViewById.
	 */
	static class ViewHolder {
		TextView contentView;
		TextView timeView;
		ImageView typeView;
	}
}
