/*
 * Shows a paged, filterable list of patrol and risk records fetched from a server, with spinners
 * for status, age and region plus a title search. onCreate builds the views, then starts two
 * background PostThread requests: one for the region list (what code 2) and one for page 1 of
 * records (what code 0). Both answer through the ToastHandler, which stops the list's refresh
 * animations and routes the JSON text to parseRegions or parseRiskList. Each filter change or
 * search updates its field and calls onRefresh, which resets to page 1 and empties riskList before
 * loadPage runs. onLoadMore requests the next page and appends its rows, and RiskAdapter renders
 * riskList directly, so every change to that list must be followed by notifyDataSetChanged.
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

public class RiskListActivity extends BaseActivity implements XListView.XListViewListener {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static RiskListActivity instance = null;
	EditText searchEditText;

	ImageView titleBackView;
	Button   titleRightButton;
	XListView listView;
	RiskAdapter riskAdapter;
	/**
	 * The same list object is handed to RiskAdapter, so the adapter sees every add and clear made
	 * here without being given a copy.
	 */
	List<XcBean> riskList = new ArrayList<XcBean>();

	/**
	 * One-based page last requested; onLoadMore raises it, onRefresh resets it to 1, and failed
	 * requests roll it back by one.
	 */
	int pageNumber = 1 ;
	/**
	 * The four filter values below are sent with every page request; when nothing is chosen they
	 * go out as empty strings.
	 */
	String searchTitle = "" ;
	String beginDate = "" ;
	String endDate = "" ;
	String status = "" ;
	String defaultStatus = "0" ;
	/**
	 * Last chosen spinner positions; starting at 0 matches each spinner's default, so the
	 * selection callback the spinner fires on first layout returns early instead of starting a
	 * second load.
	 */
	int statusIndex = 0 ;
	int dateIndex = 0 ;
	int regionIndex = 0 ;

	private Spinner statusSpinner ;
	private Spinner dateSpinner ;
	private Spinner regionSpinner ;

	ArrayAdapter<String> regionAdapter ;
	ArrayList<MeshRegion> meshRegions = new ArrayList<MeshRegion>() ;
	private String regionId = "" ;

	private View noDataView;

	private final static String statusNames [] = new String[]{"全部状态", "待处理", "已处理", "已指派", "待整改", "已整改", "已确认", "已上报", "待销号", "已销号"} ;
	/**
	 * Parallel to statusNames by index; position 0 maps to an empty status so no status filter is
	 * sent.
	 */
	private final static String statusValues [] = new String[]{"","0","1","4","4","3","11","2","21","9"} ;
	private final static String dateNames [] = new String[]{"全部时间", "一周前", "一月前", "三月前", "六月前"} ;

	/**
	 * Static and parallel by index: regionIds.get(i) is the id for regionNames.get(i). initViews
	 * clears both and seeds index 0 before the region response appends to them.
	 */
	private final static ArrayList<String> regionNames = new ArrayList<String>() ;
	private final static ArrayList<String> regionIds = new ArrayList<String>() ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_list) ;
		instance = this ;

		// The handler must exist before any PostThread is created, and initViews creates
		// progressDialog, which the next line uses.
		initHandler() ;
		initViews() ;

		progressDialog.setMessage(getString(R.string.loadingMessage)) ;
		progressDialog.show() ;

		// The two requests run on separate threads, so the region and record responses can arrive
		// in either order.
		requestRegions() ;
		loadPage(String.valueOf(pageNumber));
	}

	private void requestRegions() {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>() ;
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid",UserPrefs.getUser(context).userid));
		// What code 2 routes this response to parseRegions in the handler.
		Thread requestThread = new PostThread(context,handler,2 ,"http://risk-api.example/aqyh/android/wgqy/getAllWg" , params);
		requestThread.start() ;
		return ;

	}


	private void initHandler() {
		handler = new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Runs for every message, including the region response, so the pull-to-refresh
				// and load-more indicators stop even if no records arrived.
				finishLoading() ;
				// -999: request failed, 0: risk list loaded, 2: region list loaded
				switch (msg.what) {

					case -999 :
						// Undoes the increment from onLoadMore so the next pull-up asks for the
						// same page again; page 1 is never lowered.
						if (pageNumber > 1) pageNumber-- ;
						if (riskList.size() <= 0) {
							setListVisible(false);
						}
						progressDialog.dismiss() ;
						break;

					case 0:

						parseRiskList(msg) ;
						progressDialog.dismiss() ;
						break;

					case 2:

						// The progress dialog is left open here; only the record response or a
						// failure dismisses it.
						parseRegions(msg) ;

						break;

				}
			}
		} ;
	}

	/**
	 * Parses one page of records and appends them to riskList, then toggles between the list and
	 * the empty view. A missing required key makes getInt or getString throw, which lands in the
	 * catch block.
	 */
	private void parseRiskList(Message msg) {

		String message = (String) msg.obj ;
		try {

			JSONObject jObject = new JSONObject(message) ;
			String result = jObject.getString("result") ;
			String resultMessage = jObject.getString("msg") ;
			// Any result other than "ok" shows the server's msg text as a toast and keeps the rows
			// already loaded.
			if ("ok".equals(result)) {
				JSONArray riskListArray = jObject.getJSONArray("datalist") ;
				for (int i = 0; i < riskListArray.length(); i++) {
					JSONObject itemObject = riskListArray.getJSONObject(i) ;
					XcBean bean = new XcBean() ;
					bean.setId(itemObject.getInt("id"));
					bean.setType(itemObject.getInt("type"));
					bean.setStatus(itemObject.getInt("status"));
					bean.setNext(itemObject.getString("next"));
					bean.setStatus_cn(itemObject.getString("status_cn"));
					bean.setTypeid(itemObject.getString("typeid"));
					bean.setCreated_at(itemObject.getString("created_at"));
					bean.setArea(itemObject.getString("area"));
					// typeInfo is optional; when absent the bean keeps no TypeInfo, and the
					// adapter then shows an empty title, hides the type label and hides the image.
					if (itemObject.has("typeInfo")) {
						JSONObject typeInfoObject = itemObject.getJSONObject("typeInfo") ;
						XcBean.TypeInfoBean typeInfoBean = new XcBean.TypeInfoBean() ;
						typeInfoBean.setTypename(typeInfoObject.getString("typename"));
						typeInfoBean.setRiskdetail(typeInfoObject.getString("riskdetail"));
						typeInfoBean.setRisktitle(typeInfoObject.getString("risktitle"));
						typeInfoBean.setSmallimage(typeInfoObject.getString("smallimage"));
						bean.setTypeInfo(typeInfoBean);
					}
					// Rows are appended, never replaced; only onRefresh clears the list, which is
					// how later pages add to earlier ones.
					riskList.add(bean) ;
				}
				// A short page means the server has no more rows; with pageSize 10, a page that
				// returns 4 items turns pull-up loading off, and one that returns 10 leaves it on.
				if (riskListArray.length() < 10) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}

				if (riskList.size() > 0) {
					setListVisible(true);
				} else {
					setListVisible(false);
				}

			} else {
				Toast.makeText(context,resultMessage,Toast.LENGTH_SHORT).show();
				if (riskList.size() <= 0) {
					setListVisible(false);
				}
			}

			// Called on both the ok and the error path so the list redraws after any response that
			// parsed as JSON.
			riskAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
			// A page that cannot be parsed is rolled back like a network failure, and the list is
			// hidden even if earlier pages were shown.
			if (pageNumber > 1) pageNumber-- ;
			setListVisible(false);
		}

	}
	/**
	 * Builds the form parameters from the current filters and user profile and posts them on a
	 * background thread; the reply comes back to the handler with what code 0.
	 */
	private void loadPage(String currentPage) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>() ;
		params.add(new BasicNameValuePair("userid",UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("page",currentPage));
		// Must stay in step with the fewer-than-10 check in parseRiskList, which decides whether
		// pull-up loading stays on.
		params.add(new BasicNameValuePair("pageSize","10"));
		params.add(new BasicNameValuePair("riskTitle",searchTitle));
		params.add(new BasicNameValuePair("beginDate",beginDate));
		params.add(new BasicNameValuePair("endDate",endDate));
		params.add(new BasicNameValuePair("status",status));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("gbmb",UserPrefs.getUser(context).gbmb));
		params.add(new BasicNameValuePair("qyid",regionId));
		try {
			// The search text is also sent URL-decoded as keyword; if decoding throws, the
			// exception is swallowed and keyword is simply left out of the request.
			params.add(new BasicNameValuePair("keyword",URLDecoder.decode(searchTitle,"UTF-8")));
		} catch (Exception e) {
		}
		Thread requestThread = new PostThread(context,handler,0,"http://risk-api.example/aqyh/android/yhcj/receivePatrol",params);
		requestThread.start() ;
	}

	private void finishLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Shows the current time as the list's last-refresh label, with the weekday first.
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	private void initViews() {

		progressDialog = new ProgressDialog(context) ;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		// Status spinner: a new position picks the matching statusValues entry and reloads from
		// page 1.
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusNames);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner = (Spinner)findViewById(R.id.spinner1);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Skips reselection of the current position, which also covers the callback fired
				// when the adapter is first set.
				if (statusIndex == position) return  ;
				statusIndex = position ;

				progressDialog.setMessage(getString(R.string.loadingMessage));
				progressDialog.show();
				status = statusValues[position] ;
				onRefresh() ;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dateNames);
		dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateSpinner = (Spinner) findViewById(R.id.spinner2);
		dateSpinner.setAdapter(dateAdapter);
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (dateIndex == position) return;
				dateIndex = position ;

				// Each age choice leaves beginDate empty and sets endDate from DateUtils.daysAgo
				// with a negative day count, for example position 2 passes -30; position 0 clears
				// both.
				switch (position) {

					case 0:
						beginDate = "" ;
						endDate = "" ;
						break;
					case 1:
						beginDate = "" ;
						endDate = DateUtils.daysAgo(-7) ;
						break;
					case 2:
						beginDate = "" ;
						endDate = DateUtils.daysAgo(-30) ;
						break;
					case 3:
						beginDate = "" ;
						endDate = DateUtils.daysAgo(-90) ;
						break;
					case 4:
						beginDate = "" ;
						endDate = DateUtils.daysAgo(-180) ;
						break;
				}
				progressDialog.setMessage(getString(R.string.loadingMessage));
				progressDialog.show();
				onRefresh() ;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The lists are static, so they are cleared here to drop regions added by an earlier
		// instance before the "all" entry is re-added.
		regionNames.clear() ;
		regionIds.clear() ;
		regionNames.add("全部区域");
		// The empty id at index 0 pairs with the "all regions" label, so choosing it sends an
		// empty qyid.
		regionIds.add("");
		regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner = (Spinner)findViewById(R.id.spinner3);
		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (regionIndex == position) return ;
				regionIndex = position ;
				progressDialog.setMessage(getString(R.string.loadingMessage));
				progressDialog.show();
				// Relies on regionIds staying index-aligned with regionNames, which the spinner's
				// adapter displays.
				regionId = regionIds.get(position) ;
				onRefresh() ;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		searchEditText = (EditText) findViewById(R.id.searchET);
		searchEditText.setHint("请输入巡查隐患标题");
		titleBackView = (ImageView) findViewById(R.id.titleBackIV);
		titleBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleRightButton = (Button) findViewById(R.id.titleRightBtn);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setText("搜索");
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
				progressDialog.show() ;
				// An empty search box sends an empty riskTitle, so the reload is no longer
				// filtered by title.
				searchTitle = searchEditText.getText().toString() ;
				onRefresh();
			}
		});

		listView = (XListView) findViewById(R.id.xListView) ;
		riskAdapter = new RiskAdapter(context,riskList) ;
		listView.setAdapter(riskAdapter);
		// Pull-up loading stays off until parseRiskList sees a full page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	    noDataView = findViewById(R.id.no_datalay);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {

		// The list is cleared and redrawn before the request so stale rows do not show while the
		// new first page loads.
		pageNumber = 1 ;
		riskList.clear();
		riskAdapter.notifyDataSetChanged();
		loadPage(String.valueOf(pageNumber));
	}

	@Override
	public void onLoadMore() {

		// Optimistic increment; the handler's failure branch and the parse-error branch decrement
		// it again.
		pageNumber ++ ;
		loadPage(String.valueOf(pageNumber));
	}

	/**
	 * Exactly one of the list and the no-data layout is visible at a time.
	 */
	private void setListVisible(boolean visible){
		if (visible){
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not
	 * each time it is recycled.
	 */
	static class RiskViewHolder {

		ImageView imageView ;
		ImageView statusIconView;
		ImageView abolishIconView;
		TextView riskTitleView ;
		TextView areaView ;
		TextView managerView ;
		TextView typeView ;
		TextView checkPersonView ;
		TextView addDayView ;
		TextView statusView ;
		LinearLayout monthLayout;
		TextView monthView ;
		View dividerView;
		public RelativeLayout imageLayout;
		public View nextDivideView;

	}
	/**
	 * Non-static inner adapter, so startActivity inside its click listener runs on the enclosing
	 * activity.
	 */
	class RiskAdapter extends BaseAdapter {

		Context context ;
		List<XcBean> beans ;
		public RiskAdapter(Context context,List<XcBean> beans) {
			this.context = context ;
			this.beans = beans ;
		}

		public XcBean getBean(int position) {
			return beans.get(position) ;
		}
		@Override
		public int getCount() {
			return beans.size() ;
		}

		@Override
		public Object getItem(int position) {
			return getBean(position) ;
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id; rows have no stable ids, and positions change after a
			// refresh.
			return position ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RiskViewHolder holder ;
			// Recycled rows reuse the holder stored in the tag; new rows inflate the layout and
			// store their holder there.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_risk_list,null) ;
				holder = new RiskViewHolder() ;
				holder.riskTitleView = (TextView) convertView.findViewById(R.id.risktitle);
				holder.areaView = (TextView) convertView.findViewById(R.id.qymc);
				holder.managerView = (TextView) convertView.findViewById(R.id.riskmanageperson);
				holder.typeView = (TextView) convertView.findViewById(R.id.risktype);
				holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imgLayout);
				holder.checkPersonView = (TextView) convertView.findViewById(R.id.riskcheckperson);
				holder.addDayView = (TextView) convertView.findViewById(R.id.riskaddday);
				holder.statusView = (TextView) convertView.findViewById(R.id.txtStatus);
				holder.statusIconView = (ImageView) convertView.findViewById(R.id.imgViStatus);
				holder.dividerView = convertView.findViewById(R.id.divide_id);
				holder.monthLayout = (LinearLayout)convertView.findViewById(R.id.month_lay);
				holder.monthView = (TextView) convertView.findViewById(R.id.month);
				holder.abolishIconView = (ImageView) convertView.findViewById(R.id.abolishType);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img);
				holder.nextDivideView = convertView.findViewById(R.id.nextpeople_divide_line);
				convertView.setTag(holder);
			} else {
				holder = (RiskViewHolder) convertView.getTag();
			}
			final XcBean bean = beans.get(position) ;
			// A month header is shown on the first row and on any row whose created_at month
			// (yyyy-MM) differs from the row above it; for example, if rows 4 and 5 fall in the
			// same month, row 5 hides its header and shows a divider instead. Both branches set
			// every view, because recycled rows keep their old visibility.
			if (position!=0) {
				String previousMonth = CommonUtils.formatDate(beans.get(position - 1).getCreated_at(), "yyyy-MM");
				String month = CommonUtils.formatDate(bean.getCreated_at(), "yyyy-MM");
				if (previousMonth.equals(month)) {
					holder.monthLayout.setVisibility(View.GONE);
					holder.monthView.setVisibility(View.GONE);
					holder.monthView.setText(CommonUtils.friendlyDate(bean.getCreated_at()));
					holder.dividerView.setVisibility(View.VISIBLE);
				} else {
					holder.dividerView.setVisibility(View.GONE);
					holder.monthLayout.setVisibility(View.VISIBLE);
					holder.monthView.setText(CommonUtils.friendlyDate(bean.getCreated_at()));
					holder.monthView.setVisibility(View.VISIBLE);
				}
			}else {
				holder.dividerView.setVisibility(View.GONE);
				holder.monthLayout.setVisibility(View.VISIBLE);
				holder.monthView.setText(CommonUtils.friendlyDate(bean.getCreated_at()));
				holder.monthView.setVisibility(View.VISIBLE);
			}
			// The title is rendered as HTML; beans without typeInfo get an empty title.
			holder.riskTitleView.setText(bean.getTypeInfo() == null ? "" : Html.fromHtml(bean.getTypeInfo().getRisktitle()));
			holder.areaView.setText(bean.getArea());
			// With no type name the type label is hidden and the title uses the blue color;
			// otherwise the label is shown and the title turns grey.
			if (bean.getTypeInfo() == null || TextUtils.isEmpty(bean.getTypeInfo().getTypename())) {
				holder.typeView.setVisibility(View.GONE);
				holder.riskTitleView.setTextColor(Color.parseColor("#0989cb"));
			} else {
				holder.typeView.setVisibility(View.VISIBLE);
				holder.typeView.setText(bean.getTypeInfo().getTypename());
				holder.riskTitleView.setTextColor(Color.parseColor("#c0c0c0"));
			}
			holder.addDayView.setText(CommonUtils.friendlyTime(bean.getCreated_at()));
			holder.statusView.setText(bean.getStatus_cn());
			holder.statusView.setTextColor(Color.WHITE);
			applyStatusColor(holder, bean);
			// The next-step line and its divider appear only when next is non-empty.
			if (TextUtils.isEmpty(bean.getNext())){
				holder.checkPersonView.setVisibility(View.GONE);
				holder.nextDivideView.setVisibility(View.GONE);
			}else{
				holder.checkPersonView.setText("下一个节点: "+bean.getNext());
				holder.checkPersonView.setVisibility(View.VISIBLE);
				holder.nextDivideView.setVisibility(View.VISIBLE);
			}
			// The listener is replaced on each bind, so a recycled row always opens the bean it
			// currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Type 1 opens the patrol detail screen and type 2 opens the risk detail
					// screen, each with the bean as the "Hidden" extra; any other type does
					// nothing on click.
					if (bean.getType() == 1) {
						Intent intent = new Intent();
						intent.setClass(context, RiskClueDetailWithDealActivity.class);
						intent.putExtra("titleName", "巡查详情");
						intent.putExtra("Hidden", bean);
						startActivity(intent);
					} else if (bean.getType() == 2) {
						Intent intent = new Intent();
						intent.setClass(context, RiskDetailWithDealActivity.class);
						intent.putExtra("titleName", "隐患详情");
						intent.putExtra("Hidden", bean);
						startActivity(intent);
					}
				}
			});
			String[] strings;
			// smallimage holds comma-separated relative paths; only the first one is shown,
			// prefixed with the server's base address.
			if (bean.getTypeInfo() == null || CommonUtils.isEmpty(bean.getTypeInfo().getSmallimage())){
				strings = new String[]{};
			}else {
				strings = bean.getTypeInfo().getSmallimage().split(",");
			}
			String image = "";
			if (strings.length>0){
				image = "http://risk-api.example/aqyh/" + strings[0];
			}
			if(TextUtils.isEmpty(image)){
				holder.imageLayout.setVisibility(View.GONE);
			}else {
				holder.imageLayout.setVisibility(View.VISIBLE);
			}
			// The load runs even when image is empty, so a recycled row's image view is always
			// reassigned. Corners are rounded, with one drawable shown while loading and another
			// on error.
			Glide.with(context).load(image).transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, 6)}).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(holder.imageView);
			return convertView ;
		}
		
	}

	/**
	 * Picks the status badge background from the numeric status code. Codes 1 and 4 are green
	 * unless status_cn contains the 待 character, in which case they are red.
	 */
	private void applyStatusColor(RiskViewHolder holder, XcBean bean) {
		switch (bean.getStatus()) {

			case 0:
				holder.statusView.setBackgroundColor(Color.parseColor("#FF6C6C"));
				break;
			case 1:
				holder.statusView.setBackgroundColor(Color.parseColor("#6FD441"));
				if (bean.getStatus_cn().contains("待")){
					holder.statusView.setBackgroundColor(Color.parseColor("#FF6C6C"));
				}
				break;
			case 2:
				holder.statusView.setBackgroundColor(Color.parseColor("#fac915"));
				break;
			case 3:
				holder.statusView.setBackgroundColor(Color.parseColor("#6FD441"));
				break;
			case 4:
				holder.statusView.setBackgroundColor(Color.parseColor("#6FD441"));
				if (bean.getStatus_cn().contains("待")){
					holder.statusView.setBackgroundColor(Color.parseColor("#FF6C6C"));
				}
				break;
			case 9:
				holder.statusView.setBackgroundColor(Color.parseColor("#6FD441"));
				break;
			case 11:
				holder.statusView.setBackgroundColor(Color.parseColor("#6FD441"));
				break;
			case 21:
				holder.statusView.setBackgroundColor(Color.parseColor("#FAC915"));
				break;
			// Unlisted status codes get a plain red background.
			default:
				holder.statusView.setTextColor(Color.WHITE);
				holder.statusView.setBackgroundColor(Color.RED);
				break;
		}
	}

	/**
	 * Appends each region from wgqyList to meshRegions, then adds its name and id to the static
	 * parallel lists the region spinner shows. Parse errors are only logged, so the spinner keeps
	 * just the "all regions" entry.
	 */
	private void parseRegions(Message msg) {
		String message = (String) msg.obj ;
		try {

			JSONObject jObject = new JSONObject(message) ;
			String result = jObject.getString("result") ;
			String resultMessage = jObject.getString("msg") ;
			if ("ok".equals(result)){

				JSONArray wgqyList = jObject.getJSONArray("wgqyList");
				for (int i = 0; i < wgqyList.length(); i++) {
					JSONObject wgqyObject = wgqyList.getJSONObject(i) ;
					MeshRegion region = new MeshRegion() ;
					region.name = wgqyObject.getString("QYMC");
					region.id = wgqyObject.getString("ID");
					// USERIDS is optional and is left unset when absent.
					if (wgqyObject.has("USERIDS")) {
						region.userIds = wgqyObject.getString("USERIDS");
					}
					meshRegions.add(region) ;
				}
				// Regions with an empty name are skipped, so regionNames and regionIds gain
				// entries together and stay index-aligned.
				for (MeshRegion region : meshRegions) {
					if (!TextUtils.isEmpty(region.name) && !TextUtils.isEmpty(region.name)) {
						regionNames.add(region.name) ;
						regionIds.add(region.id) ;
					}
					regionAdapter.notifyDataSetChanged() ;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
