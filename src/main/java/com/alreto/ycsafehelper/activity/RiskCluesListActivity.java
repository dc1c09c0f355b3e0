/*
 * Shows a paged, filterable list of patrol records fetched from a server, with spinners for
 * status, time range and region plus a keyword search. Pull-to-refresh and each filter change
 * reset to page one, clear the shared beans list and post a new request. Loading more raises the
 * page number and appends the results. Replies arrive through a single handler keyed by message
 * code: code 0 carries a page of records and code 2 the region list for the third spinner. The
 * adapter draws each bean with a monthly section header, a status colour and a thumbnail, and a
 * click opens the detail screen for that bean.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.MeshRegion;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.DateUtils;
import com.alreto.ycsafehelper.util.RoundedCornersTransformation;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskCluesListActivity extends BaseActivity implements XListView.XListViewListener {
	/**
	 * Set to the activity in onCreate, so it refers to the most recently created instance.
	 */
	public static RiskCluesListActivity instance = null;
	/**
	 * Parallel to statusCodes: a spinner position picks the label here and the status parameter
	 * there, so both arrays must keep the same length and order. Position 0 pairs with an empty
	 * code.
	 */
	private static final String[] statusNames = {"全部状态", "待处理", "已处理", "已指派",
		"已整改", "已确认", "已上报", "待销号", "已销号"};
	private static final String[] statusCodes = {"", "0", "1", "4", "3",
		"11", "2", "21", "9"};
	/**
	 * Labels for the time spinner; positions 1 to 4 choose the offsets the time listener passes to
	 * DateUtils.daysAgo.
	 */
	private static final String timeNames[] = {"全部时间", "一周前", "一月前", "三月前", "六月前"};
	/**
	 * Static lists behind the region spinner, kept index-aligned. Entry 0 is the placeholder with
	 * an empty id added in initViews, and parseRegions appends each named region to both lists, so
	 * a spinner position indexes regionIds directly.
	 */
	private static final ArrayList<String> regionNames = new ArrayList<String>();
	private static final ArrayList<String> regionIds = new ArrayList<String>();
	RiskListAdapter adapter;
	private Spinner statusSpinner, timeSpinner, regionSpinner;
	ImageView backIcon;
	XListView listView;
	Button searchButton;
	EditText searchEdit;
	/**
	 * Same list object the adapter reads, so clearing or appending here and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	List<XcBean> beans = new ArrayList<XcBean>();
	/**
	 * One-based page requested next. onLoadMore raises it before the request, and the failure
	 * paths lower it again.
	 */
	int pageNo = 1;
	/**
	 * Last selected spinner positions. Starting at 0 matches each spinner's initial selection, so
	 * the callback fired when a spinner is first laid out does not trigger a reload.
	 */
	int statusIndex = 0;
	int timeIndex = 0;
	int regionIndex = 0;
	/**
	 * Filter values sent by loadPage. Each keeps its last setting across refreshes until its own
	 * control changes it.
	 */
	String keyword = "";
	String statusCode = "";
	private String regionId = "";
	String startDate = "", endDate = "";
	ArrayAdapter<String> regionAdapter;
	/**
	 * Collects every region parsed from the reply; the spinner lists are filled from it.
	 */
	ArrayList<MeshRegion> regions = new ArrayList<MeshRegion>();

	// 是否有数据的提示
	private View noDataLayout;

	/**
	 * Order matters: the handler must exist before any request is posted, and initViews creates
	 * the progress dialog, list view and adapter that the next lines and the response parsing use.
	 * Both requests run in parallel. Only the list reply or the -999 case dismisses the dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_list);
		instance = this;
		initHandler();
		initViews();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		loadPage(String.valueOf(pageNo));
		requestRegions();
	}

	/**
	 * Reads the region reply tagged 2. For result "ok", each entry of wgqyList becomes a
	 * MeshRegion, with USERIDS optional. Regions with a non-empty name are then appended to the
	 * static name and id lists, and the spinner adapter is refreshed. A missing required key
	 * throws JSONException, which is only printed; the spinner keeps whatever was added before it.
	 */
	private void parseRegions(Message msg) {
		String str = (String) msg.obj;
		try {
			JSONObject json = new JSONObject(str);
			String result = json.getString("result");
			json.getString("msg");
			if ("ok".equals(result)) {
				JSONArray list = json.getJSONArray("wgqyList");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					MeshRegion region = new MeshRegion();
					region.name = item.getString("QYMC");
					region.id = item.getString("ID");
					if (item.has("USERIDS")) {
						region.userIds = item.getString("USERIDS");
					}
					regions.add(region);
				}
				for (MeshRegion item : regions) {
					if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(item.name)) {
						regionNames.add(item.name);
						regionIds.add(item.id);
					}
					regionAdapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 设置状态的颜色
	private void updateStatusColor(final ViewHolder holder, XcBean item) {
		// Colours the status badge by numeric status. For codes 1 and 4, the green default becomes
		// red when the Chinese label contains 待, so status 4 with such a label shows red. Unknown
		// codes get a red background and white text.
		switch (item.getStatus()) {
		case 0:
			holder.statusText.setBackgroundColor(Color.parseColor("#FF6C6C"));
			break;
		case 1:
			holder.statusText.setBackgroundColor(Color.parseColor("#6FD441"));
			if (item.getStatus_cn().contains("待")) {
				holder.statusText.setBackgroundColor(Color.parseColor("#FF6C6C"));
			}
			break;
		case 2:
			holder.statusText.setBackgroundColor(Color.parseColor("#fac915"));
			break;
		case 3:
			holder.statusText.setBackgroundColor(Color.parseColor("#6FD441"));
			break;
		case 4:
			holder.statusText.setBackgroundColor(Color.parseColor("#6FD441"));
			if (item.getStatus_cn().contains("待")) {
				holder.statusText.setBackgroundColor(Color.parseColor("#FF6C6C"));
			}
			break;
		case 9:
			holder.statusText.setBackgroundColor(Color.parseColor("#6FD441"));
			break;
		case 11:
			holder.statusText.setBackgroundColor(Color.parseColor("#6FD441"));
			break;
		case 21:
			holder.statusText.setBackgroundColor(Color.parseColor("#FAC915"));
			break;
		default:
			holder.statusText.setTextColor(Color.WHITE);
			holder.statusText.setBackgroundColor(Color.RED);
			break;
		}
	}
	/**
	 * Binds the beans list to list rows with the ViewHolder pattern; item ids are just positions.
	 */
	class RiskListAdapter extends BaseAdapter {

		Context context;
		List<XcBean> items;

		public RiskListAdapter(Context context, List<XcBean> items) {
			this.context = context;
			this.items = items;
		}

		public XcBean getBean(int idx) {
			return items.get(idx);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getBean(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every visibility and text below is set in both branches; otherwise
		 * a reused view would keep the state of its previous item.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final String[] imgPaths;
			View view = null;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.item_risk_list, null);
				holder.imageView = (ImageView) view.findViewById(R.id.img);
				holder.titleText = (TextView) view.findViewById(R.id.risktitle);
				holder.areaText = (TextView) view.findViewById(R.id.qymc);
				holder.checkPersonText = (TextView) view
						.findViewById(R.id.riskcheckperson);
				holder.addDayText = (TextView) view.findViewById(R.id.riskaddday);
				holder.statusText = (TextView) view.findViewById(R.id.txtStatus);
				holder.statusIcon = (ImageView) view.findViewById(R.id.imgViStatus);
				holder.typeText = (TextView) view.findViewById(R.id.risktype);
				holder.imageLayout = (RelativeLayout) view.findViewById(R.id.imgLayout);
				holder.nextDividerLine = view.findViewById(R.id.nextpeople_divide_line);
				holder.dividerLine = view.findViewById(R.id.divide_id);
				holder.monthLayout = (LinearLayout) view.findViewById(R.id.month_lay);
				holder.monthText = (TextView) view.findViewById(R.id.month);
				holder.managePersonText = (TextView) view.findViewById(R.id.riskmanageperson);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// A month header shows at position 0 and wherever this item's creation time formats to
			// a different yyyy-MM string than the item above. For example, three consecutive items
			// from one month show the header on the first and divider lines on the other two.
			XcBean bean = items.get(position);

			//月份分类
			if (position == 0 || !CommonUtils
					.formatDate(items.get(position - 1).getCreated_at(), "yyyy-MM")
					.equals(CommonUtils.formatDate(bean.getCreated_at(), "yyyy-MM"))) {
				holder.dividerLine.setVisibility(View.GONE);
				holder.monthLayout.setVisibility(View.VISIBLE);
				holder.monthText.setText(CommonUtils.friendlyDate(bean.getCreated_at()));
				holder.monthText.setVisibility(View.VISIBLE);
			} else {
				holder.dividerLine.setVisibility(View.VISIBLE);
				holder.monthLayout.setVisibility(View.GONE);
				holder.monthText.setVisibility(View.GONE);
				holder.monthText.setText(CommonUtils.friendlyDate(bean.getCreated_at()));
			}
			// Without typeInfo the title is blank, the type label is hidden and the title is drawn
			// blue. With a type name the label is shown and the title turns grey.
			holder.titleText.setText(bean.getTypeInfo() == null ? "" : Html.fromHtml(bean.getTypeInfo().getRisktitle()));
			holder.areaText.setText(bean.getArea());
			if (bean.getTypeInfo() == null || TextUtils.isEmpty(bean.getTypeInfo().getTypename())) {
				holder.typeText.setVisibility(View.GONE);
				holder.titleText.setTextColor(Color.parseColor("#0989cb"));
			} else {
				holder.typeText.setVisibility(View.VISIBLE);
				holder.typeText.setText(bean.getTypeInfo().getTypename());
				holder.titleText.setTextColor(Color.parseColor("#c0c0c0"));
			}
			holder.addDayText.setText(CommonUtils.friendlyTime(bean.getCreated_at()));
			holder.statusText.setText(bean.getStatus_cn());
			holder.statusText.setTextColor(Color.WHITE);
			updateStatusColor(holder, bean);
			// The next-node line and its divider appear only when the bean has a non-empty next
			// value.
			if (TextUtils.isEmpty(bean.getNext())) {
				holder.checkPersonText.setVisibility(View.GONE);
				holder.nextDividerLine.setVisibility(View.GONE);
			} else {
				holder.checkPersonText.setText("下一个节点: " + bean.getNext());
				holder.checkPersonText.setVisibility(View.VISIBLE);
				holder.nextDividerLine.setVisibility(View.VISIBLE);
			}
			// The listener is rebuilt on each bind so that it captures this row's position. It
			// passes the bean at that position to the detail screen as the Hidden extra.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueDedailActivity.class);
					intent.putExtra("titleName", "巡查详情");
					intent.putExtra("Hidden", items.get(position));
					startActivity(intent);
				}
			});
			// The thumbnail URL is the service base path plus the first comma-separated entry of
			// smallimage, so "a.jpg,b.jpg" yields the base path plus a.jpg. If splitting yields
			// nothing, the raw smallimage value is used, or an empty string when there is no
			// typeInfo.
			String imgUrl;
			if (bean.getTypeInfo() == null || CommonUtils.isEmpty(bean.getTypeInfo().getSmallimage())) {
				imgPaths = new String[0];
			} else {
				imgPaths = bean.getTypeInfo().getSmallimage().split(",");
			}
			if (imgPaths.length > 0) {
				imgUrl = "http://service.example/aqyh/" + imgPaths[0];
			} else {
				imgUrl = bean.getTypeInfo() == null ? "" : bean.getTypeInfo().getSmallimage();
			}
			// An empty URL hides the image container. Glide is still called either way, and
			// loading into the view replaces any earlier request on that recycled ImageView.
			if (TextUtils.isEmpty(imgUrl)) {
				holder.imageLayout.setVisibility(View.GONE);
			} else {
				holder.imageLayout.setVisibility(View.VISIBLE);
			}
			// Applies rounded corners of radius 6, shows pic_default while loading and
			// pic_no_default on failure.
			Glide.with(context).load(imgUrl)
			.transform(new BitmapTransformation[] { new RoundedCornersTransformation( context, 6) } )
			.placeholder(R.drawable.pic_default)
			.error(R.drawable.pic_no_default).into(holder.imageView);
			return view;
		}

	}

	/**
	 * Builds the POST for one page of ten records from the current filters and the logged-in
	 * user's ids. The request is tagged 0, which the handler routes to parseRiskList. The keyword
	 * is sent raw as riskTitle and URL-decoded as keyword. If decoding throws, as it does for a
	 * malformed percent escape, the keyword parameter is left out.
	 */
	private void loadPage(String page) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("page", page));
		// Must match the 10 that parseRiskList checks to decide whether another page may exist.
		params.add(new BasicNameValuePair("pageSize", "10"));
		params.add(new BasicNameValuePair("riskTitle", keyword));
		params.add(new BasicNameValuePair("riskAddDayStart", startDate));
		params.add(new BasicNameValuePair("riskAddDayEnd", endDate));
		params.add(new BasicNameValuePair("status", statusCode));
		params.add(new BasicNameValuePair("qyid", regionId));
		try {
			String keyword = URLDecoder.decode(this.keyword, "UTF-8");
			params.add(new BasicNameValuePair("keyword", keyword));
		} catch (Exception e) {
		}

		new PostThread(context, handler, 0, "http://service.example/aqyh/android/yhcj/patrol", params).start();
	}

	/**
	 * Ends both the pull-refresh and load-more animations and stamps the refresh time. It runs for
	 * every handler message, region replies included.
	 */
	private void stopRefreshing() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	/**
	 * Shows either the list or the no-data view, never both.
	 */
	private void setListVisible(boolean visible) {
		if (visible) {
			listView.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parses a list reply tagged 0 and appends its records to beans, so a fresh result needs beans
	 * cleared first. Every listed field except typeInfo is required, and a missing one throws
	 * JSONException.
	 */
	private void parseRiskList(Message msg) {
		String str = (String) msg.obj;
		try {
			JSONObject json = new JSONObject(str);
			String result = json.getString("result");
			String message = json.getString("msg");
			if ("ok".equals(result)) {
				// Each record becomes an XcBean. When typeInfo is present it must carry all four
				// of its keys.
				JSONArray list = json.getJSONArray("datalist");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					XcBean bean = new XcBean();
					bean.setId(item.getInt("id"));
					bean.setType(item.getInt("type"));
					bean.setStatus(item.getInt("status"));
					bean.setNext(item.getString("next"));
					bean.setStatus_cn(item.getString("status_cn"));
					bean.setTypeid(item.getString("typeid"));
					bean.setCreated_at(item.getString("created_at"));
					bean.setArea(item.getString("area"));
					if (item.has("typeInfo")) {
						JSONObject typeInfoJso = item.getJSONObject("typeInfo");
						XcBean.TypeInfoBean info = new XcBean.TypeInfoBean();
						info.setTypename(typeInfoJso.getString("typename"));
						info.setRiskdetail(typeInfoJso.getString("riskdetail"));
						info.setRisktitle(typeInfoJso.getString("risktitle"));
						info.setSmallimage(typeInfoJso.getString("smallimage"));
						bean.setTypeInfo(info);
					}
					beans.add(bean);
				}
				// A short page turns load-more off. For example, 7 rows disable it, while exactly
				// 10 keep it on; if the next page then returns 0 rows, it is switched off there.
				if (list.length() < 10) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
				if (beans.size() > 0) {
					setListVisible(true);
				} else {
					setListVisible(false);
				}
			} else {
				// On a non-ok result, rows already shown stay visible and only an empty list
				// switches to the no-data view. The server's msg is shown as a toast either way.
				if (beans.size() > 0) {
				} else {
					setListVisible(false);
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			// Called in both branches so rows appended in this call are displayed.
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			// Undoes the increment from onLoadMore. If page 3 failed, pageNo returns to 2, so the
			// next load-more asks for page 3 again. The list is hidden even if earlier pages were
			// loaded.
			if (pageNo > 1) pageNo--;
			setListVisible(false);
		}
	}

	/**
	 * Caches a row's child views in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView imageView; 
		TextView titleText;
		TextView areaText;
		TextView checkPersonText;
		TextView managePersonText;
		TextView addDayText;
		TextView monthText;
		ImageView statusIcon;
		TextView statusText;
		TextView typeText;
		LinearLayout monthLayout;
		public RelativeLayout imageLayout;
		public View nextDividerLine;
		View dividerLine;
	}

	/**
	 * Requests all regions for the user's school. The request is tagged 2, so the handler passes
	 * the reply to parseRegions.
	 */
	private void requestRegions() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		new PostThread(context, handler, 2, "http://service.example/aqyh/android/wgqy/getAllWg", params).start();
	}

	/**
	 * One handler receives every PostThread reply and dispatches on msg.what. The 0 case dismisses
	 * the progress dialog after parsing; the 2 case leaves it open for the list request.
	 */
	private void initHandler() {

		handler = new ToastHandler(context) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				stopRefreshing();
				switch (msg.what) {
				case 0:
					parseRiskList(msg);
					progressDialog.dismiss();
					break;
				case 2:
					parseRegions(msg);
					break;
				// Rolls back a load-more page as a parse failure does and keeps any rows already
				// shown. With no rows it shows the no-data view.
				case -999:
					if (pageNo > 1) pageNo--;
					if (beans.size() > 0) {
					} else {
						setListVisible(false);
					}
					progressDialog.dismiss();
					break;
				}
			}
		};
	}

	/**
	 * Creates the progress dialog and wires the three filter spinners, the search button, the back
	 * icon and the list. It must run before any request is posted or any reply handled.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusNames);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner) findViewById(R.id.spinner1);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reselecting the same position does nothing. A new position maps through
				// statusCodes and restarts from page one.
				if (statusIndex != position) {
					statusIndex = position;
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					statusCode = statusCodes[position];
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeNames);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner = (Spinner) findViewById(R.id.spinner2);
		timeSpinner.setAdapter(timeAdapter);
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (timeIndex != position) {
					timeIndex = position;
					// Only endDate is set, from DateUtils.daysAgo with -7, -30, -90 or -180 for
					// positions 1 to 4, and startDate is always cleared. Position 0 clears both.
					switch (position) {
					case 0:
						startDate = "";
						endDate = "";
						break;
					case 1:
						startDate = "";
						endDate = DateUtils.daysAgo(-7);
						break;
					case 2:
						startDate = "";
						endDate = DateUtils.daysAgo(-30);
						break;
					case 3:
						startDate = "";
						endDate = DateUtils.daysAgo(-90);
						break;
					case 4:
						startDate = "";
						endDate = DateUtils.daysAgo(-180);
						break;
					}
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The static lists outlive the activity, so they are reset here and reseeded with the
		// placeholder at index 0 before the adapter is bound. Without this, a second launch would
		// repeat regions and shift the id indexes.
		regionNames.clear();
		regionIds.clear();
		regionNames.add("全部区域");
		regionIds.add("");
		regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner = (Spinner) findViewById(R.id.spinner3);
		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (regionIndex != position) {
					regionIndex = position;
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					// The position indexes regionIds directly because both lists are filled in
					// step.
					regionId = regionIds.get(position);
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		searchEdit = (EditText) findViewById(R.id.searchET);
		backIcon = (ImageView) findViewById(R.id.titleBackIV);
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchButton = (Button) findViewById(R.id.titleRightBtn);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setText("搜索");
		// The search box is read only when the button is pressed; typing alone does not change the
		// filter.
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
				progressDialog.show();
				keyword = searchEdit.getText().toString();
				onRefresh();
			}
		});

		listView = (XListView) this
				.findViewById(R.id.xListView);
		// The adapter gets the beans field itself, which is why onRefresh and parseRiskList can
		// edit beans and then just notify.
		this.adapter = new RiskListAdapter(context, beans);
		listView.setAdapter(this.adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);

		noDataLayout = findViewById(R.id.no_datalay);
	}

	/**
	 * Resets to page one and empties the list before requesting, so the old rows disappear at
	 * once. Pull-to-refresh and every filter change use it.
	 */
	@Override
	public void onRefresh() {
		pageNo = 1;
		beans.clear();
		adapter.notifyDataSetChanged();
		loadPage(pageNo + "");
	}

	/**
	 * Advances the page before requesting; a failed load lowers it again in parseRiskList or the
	 * handler.
	 */
	@Override
	public void onLoadMore() {
		pageNo++;
		loadPage(pageNo + "");
	}
}
