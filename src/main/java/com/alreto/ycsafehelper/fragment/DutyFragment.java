/*
 * Shows a paged, pull-to-refresh list of in and out records for the duty card passed in the
 * fragment arguments. onActivityCreated reads the card, builds the response handler, initialises
 * the view and requests page 1. PostThread posts the request and replies to that handler, which
 * appends the parsed records to the shared dutyList and refreshes the adapter. onRefresh clears
 * the list and reloads page 1, while onLoadMore advances pageNo. The adapter renders each record
 * as an in or out row and hides the date header when the previous record falls on the same day.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Duty;
import com.alreto.ycsafehelper.domain.DutyCard;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.DateUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DutyFragment extends BaseFragment implements XListView.XListViewListener {
	ProgressDialog progressDialog;
	public static DutyFragment instance =null;
	Handler responseHandler ;
	XListView listView;
	/**
	 * Page requested most recently; starts at 1, is reset to 1 by onRefresh and is incremented by
	 * onLoadMore.
	 */
	int pageNo = 1;
	/**
	 * The adapter holds this same list object, so the handler's additions and onRefresh's clear
	 * show up after notifyDataSetChanged. It stays null until onActivityCreated, which is what
	 * onRefresh checks for.
	 */
	List<Duty> dutyList;
	DutyAdapter adapter;
	LinearLayout emptyLayout;
	DutyCard dutyCard;
	
	/**
	 * Stores the card under the "DutyCard" key that onActivityCreated reads back, so the card has
	 * to be Serializable.
	 */
	public static final DutyFragment newInstance(DutyCard dutyCard)
	{
		DutyFragment f = new DutyFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("DutyCard", dutyCard);
		f.setArguments(bundle);
		return f;
	}
	/**
	 * Needs dutyList to exist already, because the adapter keeps a reference to that list;
	 * onActivityCreated creates it just before calling this.
	 */
	private void initView(View view) 
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		
		getActivity().findViewById(R.id.app_activity).setBackgroundResource(R.color.common_bg_gray);
		listView = (XListView) view.findViewById(R.id.xListView);
		listView.setBackgroundResource(R.color.common_bg_gray);
		listView.setPadding(0, 20, 0, 0);
		adapter = new DutyAdapter(getActivity(), dutyList);
		listView.setAdapter(adapter);
		// 关闭上拉加载
		listView.setPullLoadEnable(false);
		// 开启下拉刷新
		listView.setPullRefreshEnable(true);
		// 设置监听器
		listView.setXListViewListener(this);
		// 去掉分割线
		listView.setDivider(null);
		
		// The empty view is added to the list's parent so that setEmptyView can show it while
		// dutyList has no entries, and tapping it reloads page 1 through onRefresh. emptyLayout is
		// the loading indicator inside it: shown during the first load and hidden by every reply.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
		v.setBackgroundResource(R.color.common_bg_gray);
		emptyLayout = (LinearLayout) v.findViewById(R.id.progressBarLL);
		TextView emptyText = (TextView) v.findViewById(R.id.emptyText);
		emptyText.setText(getString(R.string.duty_list_empty));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});
		((ViewGroup) (listView.getParent())).addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setEmptyView(v);
		
	}
	/**
	 * Sends the user, school and card ids with the page number and a fixed page size of 10. The
	 * handler's check for a short page uses the same 10 to decide whether more pages exist.
	 */
	private void loadDutyList(String page) 
	{
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();  
	    nvps.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));  
	    nvps.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
	    nvps.add(new BasicNameValuePair("cardId", dutyCard.cardId));
	    nvps.add(new BasicNameValuePair("page", page));
	    nvps.add(new BasicNameValuePair("pageSize", "10"));
	    // Reply comes back to responseHandler with what == 0, the only case the handler parses.
	    new PostThread(getActivity(), responseHandler, 0, "https://api.example/aqyh/android/duty/stuDutyList", nvps).start();
		
	}
	/**
	 * Runs on every reply, so the header and footer spinners stop even when the reply is not
	 * parsed.
	 */
	private void onLoadFinished() 
	{
		listView.stopRefresh();
		listView.stopLoadMore();  
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss ")); 
	}
	@Override
	public void onRefresh() 
	{
		// Clearing before the request means the page-1 reply replaces the old rows instead of
		// being appended to them.
		if (dutyList != null) 
		{
			pageNo = 1;
			dutyList.clear();
			adapter.notifyDataSetChanged();
			loadDutyList(String.valueOf(pageNo));
		}
	}

	@Override
	public void onLoadMore() 
	{
		// Pull-load is enabled by the handler only after a full page of 10 records, so this runs
		// only after such a page.
		pageNo++;
		loadDutyList(String.valueOf(pageNo));
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		dutyCard = (DutyCard) (getArguments().getSerializable("DutyCard"));
		instance = this;
		// The handler has to exist before loadDutyList runs, because PostThread receives it when
		// it is constructed.
		responseHandler = new ToastHandler(getActivity()) 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// Before any parsing, every reply, whatever its what value, dismisses the dialog,
				// hides the loading indicator and stops the refresh animation.
				super.handleMessage(msg);
				progressDialog.dismiss() ;
				emptyLayout.setVisibility(View.GONE);
				onLoadFinished();
				switch (msg.what) 
				{
				case 0:
					String resultData = (String) msg.obj;
					try 
					{
						JSONObject json = new JSONObject(resultData);
						String result = json.getString("result");
						json.getString("msg");
						// Only a result of "ok" adds records. A JSONException on a later item
						// leaves the earlier items of that page in the list and skips
						// notifyDataSetChanged.
						if ("ok".equals(result)) 
						{
							JSONArray list = json.getJSONArray("dataList");
							for (int i = 0; i < list.length(); i++) 
							{
								JSONObject js = list.getJSONObject(i);
								Duty d = new Duty();
								d.cardId = js.getString("cardId");
								d.content = js.getString("content");
								d.deviceId = js.getString("deviceId");
								d.id = js.getString("id");
								d.optType = js.getString("optType");
								d.startTime = js.getString("startTime");
								dutyList.add(d);
							}
							// For example, a page of 10 records enables pull-load for the next
							// page, while 7 records, or none, disables it and marks the last page.
							if (list.length() < 10)
								listView.setPullLoadEnable(false);
							else
								listView.setPullLoadEnable(true);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			};
		};
		// Created after the handler and before initView, which passes this list to the adapter.
		dutyList = new ArrayList<Duty>();
		initView(getView());
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		emptyLayout.setVisibility(View.VISIBLE);
		loadDutyList(String.valueOf(pageNo));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.xlistview_layout2, container,false);
	}
	/**
	 * Reads the fragment's dutyList directly; the item id is simply the position.
	 */
	class DutyAdapter extends BaseAdapter 
	{
		Context context;
		List<Duty> duties;
		public DutyAdapter(Context context, List<Duty> duties) 
		{
			super();
			this.context = context;
			this.duties = duties;
		}

		public Duty getDuty(int position) 
		{
			return duties.get(position);
		}

		@Override
		public int getCount() 
		{
			return duties.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return getDuty(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Duty d = duties.get(position);
			View view = null;
			// An optType of "1" selects the in layout and the "进校" label; any other value uses the
			// out layout and "出校".
			if ("1".equals(d.optType)) 
			{
				view = LayoutInflater.from(context).inflate(R.layout.item_duty_fragment_in, null);
			}
			else 
			{
				view = LayoutInflater.from(context).inflate(R.layout.item_duty_fragment_out, null);
			}
			// Each call inflates a new row and does not use convertView, so the holder stored as
			// the tag is never read back.
			ViewHolder holder = new ViewHolder();
			holder.dayText = (TextView) view.findViewById(R.id.dayText);
			holder.hourText = (TextView) view.findViewById(R.id.hourText);
			holder.dayImage = (ImageView) view.findViewById(R.id.imgDay);
			holder.hourImage = (ImageView) view.findViewById(R.id.imgHour);
			holder.lineTopHour = view.findViewById(R.id.lineTopHour);
			holder.lineBottomHour = view.findViewById(R.id.lineBottomHour);
			holder.lineBottomDay = view.findViewById(R.id.lineBottomDay);
			holder.lineTopDay = view.findViewById(R.id.lineTopDay);
			holder.dayLayout = view.findViewById(R.id.dayLayout);
			holder.optType = (TextView) view.findViewById(R.id.optType);
			view.setTag(holder);
			
			holder.optType.setText("1".equals(d.optType) ? "进校":"出校");
			Calendar calendar = DateUtils.parseCalendar(d.startTime);
			// Calendar months are zero-based, hence the +1. Fields are not zero-padded, so 9:05:03
			// shows as "9:5:3" and 2 March shows as "-3-2".
			holder.dayText.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH));
			holder.hourText.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
					+ calendar.get(Calendar.SECOND));

			// 与上一条同一天时不再显示日期
			if (position == 0 || !DateUtils.isSameDay(duties.get(position - 1).startTime, d.startTime)) 
			{
				holder.dayLayout.setVisibility(View.VISIBLE);
			}
			else 
			{
				holder.dayLayout.setVisibility(View.GONE);
			}
			// The top day line is hidden on the first row and the bottom hour line on the last
			// row, so no connector is drawn above the first record or below the last one.
			if (position == 0) 
			{
				holder.lineTopDay.setVisibility(View.GONE);
			}
			else 
			{
				holder.lineTopDay.setVisibility(View.VISIBLE);
			}
			if (position == duties.size() - 1) 
			{
				holder.lineBottomHour.setVisibility(View.GONE);
			}
			else 
			{
				holder.lineBottomHour.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					
				}
			});
			return view;
		}
	}

	static class ViewHolder 
	{
		TextView dayText;
		TextView hourText;
		ImageView dayImage;
		ImageView hourImage;
		View lineTopHour;
		View lineBottomHour;
		View lineTopDay;
		View lineBottomDay;
		View dayLayout;
		TextView optType;
	}
}
