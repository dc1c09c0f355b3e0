/*
 * Shows a searchable, filterable list of hazard records fetched page by page from a remote
 * service, with pull-to-refresh and pull-to-load-more. The search button and the two spinners
 * write the query fields (keyword, riskState, mineStatus, beginDate, endDate) and then call
 * onRefresh, which clears the list and asks loadPage for page 1. loadPage posts the query on a
 * PostThread, and the handler built in onCreate parses the JSON reply, appends Risk objects to the
 * shared risks list and decides whether more pages can be pulled. RiskAdapter draws rows from that
 * same list, adding a month header whenever a row's month differs from the row above.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.DateUtils;
import com.alreto.ycsafehelper.util.RoundedCornersTransformation;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  隐患列表界面
 */

public class RiskListActivity_old extends BaseActivity implements XListView.XListViewListener {

	/**
	 * Set in onCreate and then used as the Context for preferences, dialogs, the adapter and the
	 * request thread, so nothing that reads it may run before onCreate assigns it.
	 */
	public static RiskListActivity_old instance = null;

	ImageView iv_back;
	Button btn_search;
	EditText et_search;
	XListView xlv_risk;
	RiskAdapter adapter;
	LinearLayout progressLayout;

	// 筛选条件UI
	private Spinner statusSpinner, timeSpinner;

	private final static String[] statusLabels = { "全部", "已销号","未销号",
			"我的" };// 隐患状态（包括：全部、已销号、未销号、我的）

	private final static String[] stateValues = { "", "9", "1", "" };// 对应隐患状态({状态：9-已销号，1-未销号})

	/**
	 * These two arrays are read by the same index as statusLabels, so all three must stay the same
	 * length and order: position 3 (mine) sends an empty riskState with mineStatus "1", while
	 * positions 0 to 2 send mineStatus "0".
	 */
	private final static String[] mineStatusValues = { "0", "0", "0", "1" };// 对应“我的”筛选标志

	/**
	 * Positions here map to the cases of the time spinner's switch, so adding a label needs a
	 * matching case.
	 */
	private final static String[] timeRangeLabels = { "全部", "一周前", "一月前",
			"三月前", "六月前" };// 时间范围筛选（包括：全部、一周前、一月前、三月前、六月前）

	/**
	 * The one list shared by the response handler, which appends to it, and RiskAdapter, which
	 * reads it by reference.
	 */
	List<Risk> risks = new ArrayList<Risk>();

	// 分页信息
	int page = 1;

	// 搜索条件
	String keyword = ""; // 搜索
	String beginDate = ""; // 开始时间
	String endDate = ""; // 结束时间
	String riskState = ""; // 状态
	/**
	 * The query fields below are sent on every page request, so load-more pages keep using the
	 * filters that were in force at the last refresh.
	 */
	String mineStatus = "0"; // 我的隐患

	/**
	 * Both start at 0, the spinners' default position, so the selection event a spinner fires for
	 * its initial item is ignored and does not cause a second load on top of the one in onCreate.
	 */
	int lastState = 0; // 上次选择状态
	int lastTimeRange = 0; // 上次选择时间范围

	/** 分页读取数据 */
	private void loadPage(String targetPage) {
		// Builds the POST form for one page from the current query fields and the stored user's
		// ids.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("userid", UserPrefs.getUser(instance).userid));// 用户ID
		parameters.add(new BasicNameValuePair("page", targetPage));
		// The handler compares each reply's row count with this size to decide whether another
		// page may exist, so the two values must change together.
		parameters.add(new BasicNameValuePair("pageSize", "10"));// 每页大小
		parameters.add(new BasicNameValuePair("riskTitle", keyword)); // 搜索
		parameters.add(new BasicNameValuePair("beginDate", beginDate));
		parameters.add(new BasicNameValuePair("endDate", endDate));
		parameters.add(new BasicNameValuePair("riskState", riskState));// 状态
		parameters.add(new BasicNameValuePair("mineStatus", mineStatus));// 我的
		parameters.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(instance).schoolid)); // 学校id
		parameters.add(new BasicNameValuePair("gbmb", UserPrefs.getUser(instance).gbmb));
		String url = "http://anquan.example/aqyh/android/risk/toRiskList";
		// The handler only parses messages whose what is 0, the same code passed here.
		new PostThread(instance, handler, 0, url, parameters).start();
	}

	/** 初始化界面 */
	private void initViews() {
		// One dialog is reused for the first load, filter changes and searches, and the handler
		// dismisses it when any reply message arrives.
		progressDialog = new ProgressDialog(instance);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		// 状态下拉表
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, statusLabels);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner)findViewById(R.id.spinner1);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a real change of position triggers a reload, which also skips reselecting
				// the current status.
				if(lastState != position){
					lastState = position;
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					// For example, choosing the closed status (position 1) sends riskState "9"
					// with mineStatus "0".
					riskState = stateValues[position];
					mineStatus = mineStatusValues[position];
					onRefresh();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// 时间范围下拉表
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeRangeLabels);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner = (Spinner)findViewById(R.id.spinner2);
		timeSpinner.setAdapter(timeAdapter);
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if (lastTimeRange != position) {
					lastTimeRange = position;
					// Every case clears beginDate and sets only endDate, so a range limits the
					// records by their end date; position 0 clears both and drops the date filter.
					switch (position) {
					case 0: // 全部
						beginDate = "";
						endDate = "";
						break;
					case 1: // 一周前
						beginDate = "";
						// Position 1 passes -7 and positions 2, 3 and 4 pass -30, -90 and -180 to
						// DateUtils.daysAgo.
						endDate = DateUtils.daysAgo(-7);
						break;
					case 2: // 一月前
						beginDate = "";
						endDate = DateUtils.daysAgo(-30);
						break;
					case 3: // 三月前
						beginDate = "";
						endDate = DateUtils.daysAgo(-90);
						break;
					case 4: // 六月前
						beginDate = "";
						endDate = DateUtils.daysAgo(-180);
						break;
					}

					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		et_search = (EditText) findViewById(R.id.searchET);
		et_search.setHint("隐患列表");

		iv_back = (ImageView) findViewById(R.id.titleBackIV);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_search = (Button) findViewById(R.id.titleRightBtn);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setText("搜索");
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
				progressDialog.show();

				// The keyword is read only when the button is pressed, so text typed afterwards
				// has no effect until the next search.
				keyword = et_search.getText().toString();
				onRefresh();
			}
		});

		xlv_risk = (XListView) findViewById(R.id.xListView);
		adapter = new RiskAdapter(instance, risks);
		xlv_risk.setAdapter(adapter);
		// Load-more starts off and is switched on by the handler only after a full page arrives.
		xlv_risk.setPullLoadEnable(false);
		xlv_risk.setPullRefreshEnable(true);
		xlv_risk.setXListViewListener(this);

		// The empty view is inflated and added to the list's parent because setEmptyView only
		// toggles visibility; a view outside the layout would never appear.
		View emptyView = LayoutInflater.from(instance).inflate(R.layout.empty_view, null);
		progressLayout = (LinearLayout)emptyView.findViewById(R.id.progressBarLL);
		((ViewGroup) xlv_risk.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		xlv_risk.setEmptyView(emptyView);
	}

	/** 结束刷新操作 */
	private void finishRefresh() {
		// Both spinners are stopped because the same reply ends either a refresh or a load-more.
		xlv_risk.stopRefresh();
		xlv_risk.stopLoadMore();
		xlv_risk.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	/** 刷新数据事件 */
	@Override
	public void onRefresh() {
		// The list is cleared and redrawn before the request so old rows vanish at once and page 1
		// is appended to an empty list.
		page = 1;
		risks.clear();
		adapter.notifyDataSetChanged();
		loadPage(String.valueOf(page));
	}

	/** 加载更多数据事件 */
	@Override
	public void onLoadMore() {
		// The page number rises before the request and is reset only by onRefresh.
		page++;
		loadPage(String.valueOf(page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_list);

		// Assigned before the handler and initViews, since both take instance as their Context.
		instance = this;

		handler = new ToastHandler(instance) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Dialogs, the empty-view progress and the list spinners are all ended before the
				// switch, for any message the handler receives.
				progressDialog.dismiss();
				progressLayout.setVisibility(View.GONE);

				finishRefresh();

				// Only what 0, the page reply, is parsed; other messages go only through the
				// superclass handler above.
				switch (msg.what) {
				case 0:
					String responseText = (String) msg.obj;
					try {
						// A reply must carry result and msg; any result other than "ok" shows msg
						// as a toast and leaves the list unchanged.
						JSONObject jsonObject = new JSONObject(responseText);
						String result = jsonObject.getString("result");
						String message = jsonObject.getString("msg");

						if ("ok".equals(result)) {
							JSONArray riskArray = jsonObject.getJSONArray("riskList");
							for (int i = 0; i < riskArray.length(); i++) {
								JSONObject obj = riskArray.getJSONObject(i);
								Risk risk = new Risk();

								// The reply's keys are upper case, so each name is uppercased
								// before lookup; getString throws on a missing key, which ends the
								// loop at that row, keeps the rows already added and skips the
								// list update below.
								risk.unitname = obj.getString("unitname".toUpperCase());
								risk.risktitle = obj.getString("risktitle".toUpperCase());
								risk.riskcheckperson = obj.getString("riskcheckperson".toUpperCase());
								risk.riskaddday = obj.getString("riskaddday".toUpperCase()).trim();
								risk.checkunitname = obj.getString("checkunitname".toUpperCase());
								risk.fileid = obj.getString("fileid".toUpperCase());
								risk.id = obj.getString("id".toUpperCase());

								risk.fileUrl1 = obj.getString("fileid1".toUpperCase());
								risk.fileUrl = obj.getString("fileid".toUpperCase());
								risk.reserved1 = obj.getString("reserved1".toUpperCase());

								risk.riskaddresscode = obj.getString("riskaddresscode".toUpperCase());
								risk.riskatunitid = obj.getString("riskatunitid".toUpperCase());
								risk.riskcheckperson = obj.getString("riskcheckperson".toUpperCase());
								risk.riskdetail = obj.getString("riskdetail".toUpperCase());
								risk.riskfinishday = obj.getString("riskfinishday".toUpperCase());
								risk.riskfinishdetail = obj.getString("riskfinishdetail".toUpperCase());
								risk.riskfirstname = obj.getString("riskfirstname".toUpperCase());
								risk.riskfirsttype = obj.getString("riskfirsttype".toUpperCase());
								risk.riskgrade = obj.getString("riskgrade".toUpperCase());
								risk.riskleadperson = obj.getString("riskleadperson".toUpperCase());
								risk.riskmanageperson = obj.getString("riskmanageperson".toUpperCase());
								risk.riskprocessday = obj.getString("riskprocessday".toUpperCase());
								risk.riskprocessway = obj.getString("riskprocessway".toUpperCase());
								risk.risksecondetype = obj.getString("risksecondetype".toUpperCase());
								risk.riskstate = obj.getString("riskstate".toUpperCase());
								risk.riskstatename = obj.getString("riskstatename".toUpperCase());
								risk.risktitle = obj.getString("risktitle".toUpperCase());
								risk.suozaidi = obj.getString("suozaidi".toUpperCase());
								risk.typename = obj.getString("typename".toUpperCase());
								risk.riskaddunitid = obj.getString("riskaddunitid".toUpperCase());
								risk.riskAddPersonId = obj.getString("riskAddPersonId".toUpperCase());
								// abolish and abolishType are optional in a row and are read only
								// when ABOLISH is present.
								if (obj.has("abolish".toUpperCase())) {
									risk.abolish = obj.getString("abolish".toUpperCase());
									risk.abolishType = obj.getString("abolishType".toUpperCase());
								}

								risks.add(risk);
							}

							// A short page means the server has no more rows: with 7 rows
							// load-more is turned off, with 10 it stays on for the next page.
							if (riskArray.length() < 10) {
								xlv_risk.setPullLoadEnable(false);
							} else {
								xlv_risk.setPullLoadEnable(true);
							}

							adapter.notifyDataSetChanged();
						}
						else {
							Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};

		// Must run after the handler is built and before progressLayout is used below, because
		// initViews assigns progressLayout and the list adapter.
		initViews();

		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		progressLayout.setVisibility(View.VISIBLE);
		// The first request uses page 1, the starting value of page.
		loadPage(String.valueOf(page));
	}

	/**
	 * Reads rows straight from the activity's risks list, so the activity must call
	 * notifyDataSetChanged after changing that list.
	 */
	class RiskAdapter extends BaseAdapter {

		Context context;
		List<Risk> risks;

		public RiskAdapter(Context c, List<Risk> list) {
			super();
			context = c;
			risks = list;
		}

		public Risk getRisk(int index) {
			return risks.get(index);
		}

		@Override
		public int getCount() {
			return risks.size();
		}

		@Override
		public Object getItem(int position) {
			return getRisk(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the ViewHolder tag, so every view state set below is set
			// in both branches to clear values left by an earlier row.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_risk_list, null);
				holder = new ViewHolder();

				holder.titleView = (TextView) convertView.findViewById(R.id.risktitle); // 隐患标题
				holder.companyView = (TextView) convertView.findViewById(R.id.qymc); // 企业全称
				holder.managerView = (TextView) convertView.findViewById(R.id.riskmanageperson); // 专业人员
				holder.checkPersonView = (TextView) convertView.findViewById(R.id.riskcheckperson); // 检查人
				holder.dateView = (TextView) convertView.findViewById(R.id.riskaddday); // 日期
				holder.removeButton = (Button) convertView.findViewById(R.id.hiddenRemoveBtn); // 销号按钮
				holder.statusTextView = (TextView) convertView.findViewById(R.id.txtStatus); // 状态文字
				holder.statusImage = (ImageView) convertView.findViewById(R.id.imgViStatus); // 状态图标

				holder.divider = convertView.findViewById(R.id.divide_id);//分割线
				holder.monthLayout = (LinearLayout) convertView.findViewById(R.id.month_lay);//月分割条
				holder.monthView = (TextView) convertView.findViewById(R.id.month);//月份
				holder.abolishImage = (ImageView)convertView.findViewById(R.id.abolishType);

				holder.imageView = (ImageView) convertView.findViewById(R.id.img); // 图片

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Risk risk = risks.get(position);

			//处理月分割条，月份的显示
			if (position != 0) {
				// A month header is shown when this row's yyyy-MM differs from the row above; two
				// rows from the same month show a divider instead, and row 0 always gets a header.
				Risk lastRisk = risks.get(position -1);
				String lastMonth = CommonUtils.formatDate(lastRisk.riskaddday, "yyyy-MM");
				String month = CommonUtils.formatDate(risk.riskaddday, "yyyy-MM");
				if (lastMonth.equals(month)) {
					holder.monthLayout.setVisibility(View.GONE);
					holder.monthView.setVisibility(View.GONE);
					holder.monthView.setText(CommonUtils.friendlyDate(risk.riskaddday));
					holder.divider.setVisibility(View.VISIBLE);
				}else{
					holder.divider.setVisibility(View.GONE);
					holder.monthLayout.setVisibility(View.VISIBLE);
					holder.monthView.setText(CommonUtils.friendlyDate(risk.riskaddday));
					holder.monthView.setVisibility(View.VISIBLE);
				}
			}else{
				holder.divider.setVisibility(View.GONE);
				holder.monthLayout.setVisibility(View.VISIBLE);
				holder.monthView.setText(CommonUtils.friendlyDate(risk.riskaddday));
				holder.monthView.setVisibility(View.VISIBLE);
			}

			// abolish may be unset when the reply omits it; comparing from the literal also
			// handles null.
			if ("1".equals(risk.abolish)) {
				holder.abolishImage.setVisibility(View.VISIBLE);
			}
			else {
				holder.abolishImage.setVisibility(View.GONE);
			}

			holder.titleView.setText(Html.fromHtml(risk.risktitle));
			holder.companyView.setText(risk.checkunitname);
			holder.managerView.setText("@"+risk.riskmanageperson);
			holder.checkPersonView.setText(risk.riskcheckperson);
			holder.dateView.setText(risk.riskaddday);

			// Listeners are rebound on each call so a recycled row opens the Risk now at this
			// position, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskDetailActivity.class);
					intent.putExtra("titleName", "隐患详情");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});

			// Only state "9" counts as closed and disables the close button; any other value,
			// including empty, shows the open state and enables it.
			if ("9".equals(risk.riskstate)) { // 已销号
				holder.statusImage.setImageResource(R.drawable.risk_clues_status1);
				holder.statusTextView.setText("已销号");
				holder.removeButton.setText("已销号");
				holder.removeButton.setEnabled(false);
			} else { // 未销号
				holder.statusImage.setImageResource(R.drawable.risk_clues_status0);
				holder.statusTextView.setText("未销号");
				holder.removeButton.setText(" 销  号 ");
				holder.removeButton.setEnabled(true);
			}

			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskRemoveActivity.class);
					intent.putExtra("titleName", "隐患销号");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});

			//显示图片
			String[] urls; // 文件URL列表
			// fileUrl may hold several comma-separated paths, but only the first is loaded,
			// prefixed with the server root.
			if (CommonUtils.isEmpty(risk.fileUrl)) {
				urls = new String[] {};
			} else {
				urls = risk.fileUrl.split(",");
			}
			String url = "";
			if (urls.length > 0) {
				url = "http://anquan.example/aqyh/" + urls[0];
			}
			Glide.with(context)
					.load(url)
					.transform(new BitmapTransformation[] { new RoundedCornersTransformation(context, 6) })
					.placeholder(R.drawable.pic_default)
					.error(R.drawable.pic_no_default)
					.into(holder.imageView);

			return convertView;
		}

	}

	/**
	 * Static so it holds no reference to the activity; it caches a row's child views so
	 * findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView titleView; // 隐患标题
		TextView companyView; // 企业全称
		TextView managerView; // 专业人员
		TextView checkPersonView; // 检查人
		TextView dateView; // 日期
		Button removeButton; // 销号
		TextView statusTextView; // 状态文本
		ImageView statusImage; // 状态图片

		View divider;//分割线
        LinearLayout monthLayout;//月布局
		TextView monthView;//月份
		ImageView abolishImage;
		ImageView imageView; // 图片
	}

}
