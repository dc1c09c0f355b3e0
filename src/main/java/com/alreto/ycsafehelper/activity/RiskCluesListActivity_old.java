/*
 * Shows a paged, filterable list of risk records fetched from a server, using the XListView's
 * pull-to-refresh and pull-to-load gestures. loadPage posts the current filter fields and page
 * number through PostThread. The handler built in initHandler parses the JSON reply into Risk
 * objects, appends them to riskList and notifies RiskAdapter, which reads that same list object.
 * Spinner changes and the search button update the filter fields and call onRefresh, which resets
 * to page 1 and clears the list before loading. onCreate must build the handler and the views
 * before the first loadPage, because the request replies to that handler and the reply code
 * touches those views.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.easemob.chatuidemo.ui.UserProfileActivity;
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
 * Registers itself as the XListView listener in initViews, so pull-down calls onRefresh and
 * pull-up calls onLoadMore.
 */
public class RiskCluesListActivity_old extends BaseActivity implements
		XListView.XListViewListener {
	XListView listView;
	ImageView backImage;
	Button rightButton;

	/**
	 * Set in onCreate to the most recently created instance; RiskAdapter.getView reads the current
	 * user through it.
	 */
	public static RiskCluesListActivity_old instance = null;
	RiskAdapter adapter;
	/**
	 * The same list object is handed to RiskAdapter, so clearing or appending here changes what
	 * the list shows after notifyDataSetChanged.
	 */
	List<Risk> riskList = new ArrayList<Risk>();
	/**
	 * One-based page number sent with each request; onRefresh resets it to 1 and onLoadMore
	 * increments it.
	 */
	int page=1;
	EditText searchEditText;
	LinearLayout progressLayout;
	/**
	 * The filter values are sent with every page request; an empty string is sent when a filter is
	 * not set.
	 */
	String searchKeyword="";
	String startDate="";
	String endDate="";
	private Spinner statusSpinner;
	private Spinner timeSpinner;
	private Spinner typeSpinner;
	
	/**
	 * These start at 0, matching each spinner's initial selection, so the callback fired when an
	 * adapter is attached does not reload on top of the load in onCreate.
	 */
	int statusPosition=0;
	int timePosition=0;
	int typePosition=0;
	/**
	 * Besides labelling the spinner, indices 1 to 4 of this array label each row's status in
	 * RiskAdapter.getView.
	 */
	private static final String[] statusNames={"全部状态","未处理","已处理","已上报","未确认","已指派","待整改"};
	private static final String[] timeNames={"全部时间","一周前","一月前","三月前","六月前"};
	private static final String[] typeNames={"全部类型","基础设施"};
	/**
	 * Parallel to statusNames by index; position 0 sends an empty status, and selecting position 3
	 * sends status "2".
	 */
	private static final String[] statusValues={"","0","1","2","3","4","4"};
	String statusFilter="";

	/**
	 * Page size is fixed at 10, which the handler relies on to decide whether more pages exist;
	 * the reply arrives later on handler with what 0.
	 */
	private  void loadPage(String pg){
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid",UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("page",pg));
		params.add(new BasicNameValuePair("pageSize","10"));
		params.add(new BasicNameValuePair("riskTitle",searchKeyword));
		params.add(new BasicNameValuePair("riskAddDayStart",startDate));
		params.add(new BasicNameValuePair("riskAddDayEnd",endDate));
		params.add(new BasicNameValuePair("status",statusFilter));
		PostThread thread= new PostThread(context,handler,0, "http://server.example/aqyh/android/yhcj/list", params);
		thread.start();
	}
	/**
	 * 初始化handler
	 */
	private void initHandler(){
		// Every reply, whether or not it parses, first dismisses the dialog, hides the empty
		// view's progress bar and stops the list's refresh and load-more animations.
		handler=new ToastHandler(context){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				progressLayout.setVisibility(View.GONE);
				finishListRefresh();
				switch (msg.what) {
				case 0:
					String json=(String)msg.obj;
					try {
						JSONObject jo=new JSONObject(json);
						String result=jo.getString("result");//ok 或者fail,如果返回fail，msg设置失败原因
						// This key is read before the result is checked, so a reply without msg
						// throws JSONException even when the result is ok.
						String mgs=jo.getString("msg");//失败原因
						// Rows are appended rather than replacing the list; a fresh first page
						// relies on onRefresh or onCreate starting from an empty list.
						if ("ok".equals(result)) {// 如果成功
							JSONArray ja=jo.getJSONArray("datalist");
							for(int i=0;i<ja.length();i++){
								JSONObject obj=ja.getJSONObject(i);
								Risk risk=new Risk();
								// risktitle,riskaddday,image,qymc,riskdetail,riskcheckperson,status
								risk.id = obj.getString("id");
								risk.risktitle = obj.getString("risktitle");
								risk.riskaddday = obj.getString("riskaddday");
								risk.image = obj.getString("image");
								risk.noRisk = obj.getString("norisk");// 是否 无隐患
																	// 1是0否
								if ("1".equals(risk.noRisk)) {// 如果是无隐患，则取base2字段为隐患点
									if (!obj.isNull("base2")) {
										risk.qymc = obj.getString("base2");
									}
								} else {
									if (!obj.isNull("qymc")) {
										risk.qymc = obj.getString("qymc");
									}
								}
								risk.qyid = obj.getString("qyid");
								risk.riskdetail = obj.getString("riskdetail");
								risk.riskcheckperson = obj.getString("othername");
								risk.status = obj.getString("status");
								risk.userid = obj.getString("userid");
								risk.qrxx = obj.getString("qrxx");
								risk.rectifyPeople = obj.getString("rectifypeople");// 整改人
								risk.rectifyuserid = obj.getString("rectifyuserid");// 整改人id
								// These three keys are optional and checked with has(); getString
								// on the other keys throws JSONException when a key is absent,
								// ending the loop in the catch below.
								if (obj.has("rectifyremark"))
									risk.rectifyRemark = obj
											.getString("rectifyremark");// 整改步骤
								if (obj.has("rectifyimg"))
									risk.rectifyImg = obj.getString("rectifyimg");// 整改图片
								if (obj.has("qrrid")) {
									risk.qrrid = obj.getString("qrrid");
								}
								
								riskList.add(risk);
							}
							
							// A page shorter than 10 rows is taken as the last, so pull-up loading
							// is turned off; exactly 10 rows keeps it on even if the next page
							// turns out empty.
							if(ja.length()<10){
								listView.setPullLoadEnable(false);
						    }else{
						    	listView.setPullLoadEnable(true);
						    }
							
						}else{
							Toast.makeText(context, mgs, Toast.LENGTH_SHORT).show();
						}
						// Runs on both branches, so a list cleared by onRefresh is redrawn even
						// when the server reports failure.
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}
	
	private void initViews(){
		// One dialog is shared by every loader: each caller sets its message and shows it, and the
		// handler dismisses it on the reply.
		progressDialog=new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		ArrayAdapter<String> statusAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusNames); 
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner=(Spinner)findViewById(R.id.spinner1);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Reselecting the current position does nothing; only a change stores the position
				// and reloads.
				if(statusPosition!=position){
					statusPosition=position;
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					statusFilter=statusValues[position];
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		ArrayAdapter<String> timeAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeNames); 
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner=(Spinner)findViewById(R.id.spinner2);
		timeSpinner.setAdapter(timeAdapter);
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				if(timePosition!=position){
					timePosition=position;
					// Positions 1 to 4 pass 7, 30, 90 and 180 days, negated, to DateUtils.daysAgo
					// and send the result as the end date with no start date; position 0 clears
					// both dates.
					switch (position) {
					case 0:
						startDate="";
						endDate="";
						break;
					case 1:
						startDate="";
						endDate=DateUtils.daysAgo(-7);
						break;
					case 2:
						startDate="";
						endDate=DateUtils.daysAgo(-30);
						break;
					case 3:
						startDate="";
						endDate=DateUtils.daysAgo(-90);
						break;
					case 4:
						startDate="";
						endDate=DateUtils.daysAgo(-180);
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
		ArrayAdapter<String> typeAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNames); 
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner=(Spinner)findViewById(R.id.spinner3);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Only the position is stored before reloading; loadPage's parameters include no
				// value taken from typePosition.
				if(typePosition!=position){
					typePosition=position;
					progressDialog.setMessage(getString(R.string.loadingMessage));
					progressDialog.show();
					onRefresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		searchEditText=(EditText) findViewById(R.id.searchET);
		backImage=(ImageView) findViewById(R.id.titleBackIV);
		backImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		rightButton=(Button) findViewById(R.id.titleRightBtn);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("搜索");
		rightButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
						progressDialog.show();
						// The keyword is captured only when this button is pressed; a later
						// pull-to-refresh reuses the last submitted keyword, not whatever is typed
						// now.
						searchKeyword=searchEditText.getText().toString();
						onRefresh();
						
					}
				});
		listView = (XListView) findViewById(R.id.xListView);
		this.adapter = new RiskAdapter(context, riskList);
		listView.setAdapter(this.adapter);
		
		// Pull-up loading stays off until the handler sees a full page of 10 rows.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		
		// The empty view is added to the list's parent and registered, so it shows whenever
		// riskList is empty; onCreate shows its progress bar for the first load and each reply
		// hides it.
		View emptyView = LayoutInflater.from(context).inflate(
				R.layout.empty_view, null);
		progressLayout = (LinearLayout)emptyView.findViewById(R.id.progressBarLL);
		((ViewGroup)listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setEmptyView(emptyView);
	}
	/**
	 * Called from the handler on every reply, so the list's gesture animations stop whatever the
	 * outcome.
	 */
	private void finishListRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The refresh time label shows the current weekday, date and time in the given pattern.
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}
	@Override
	public void onRefresh() {
		// The list is cleared and redrawn at once, so the empty view shows until the new first
		// page arrives.
		page=1;
		riskList.clear();
		adapter.notifyDataSetChanged();
		loadPage(String.valueOf(page));
	}
	@Override
	public void onLoadMore() {
		// The page is incremented before the request, so after page 1 is loaded the next pull-up
		// asks for page 2.
		page++;
		loadPage(String.valueOf(page));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_list);
		// Set before any row is drawn, because getView reads the user through this static field.
		instance = this;
		// The handler must exist before loadPage starts a request that replies to it, and
		// initViews must run before the progress dialog and layout are used below.
		initHandler();
		initViews();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		progressLayout.setVisibility(View.VISIBLE);
		loadPage(String.valueOf(page));

	}
	
	/**
	 * Holds a reference to the activity's riskList rather than a copy; item ids are simply the row
	 * positions.
	 */
	class RiskAdapter extends BaseAdapter{
		Context context;
		List<Risk> risks;
		
		public RiskAdapter(Context context, List<Risk> risks) {
			this.context=context;
			this.risks=risks;
		}
		
		public Risk getRisk(int position) {
			return risks.get(position);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			if (convertView == null) {
				// A view holder is built only for newly inflated rows and stored as the view's
				// tag; recycled rows reuse it.
				convertView =LayoutInflater.from(context).inflate(R.layout.item_risk_list, null);
				viewHolder=new ViewHolder();
				viewHolder.imageView=(ImageView)convertView.findViewById(R.id.img);
				viewHolder.titleView=(TextView)convertView.findViewById(R.id.risktitle);
				viewHolder.companyView=(TextView)convertView.findViewById(R.id.qymc);
				viewHolder.checkPersonView=(TextView)convertView.findViewById(R.id.riskcheckperson);
				viewHolder.dateView=(TextView)convertView.findViewById(R.id.riskaddday);
				viewHolder.statusView=(TextView)convertView.findViewById(R.id.txtStatus);
				viewHolder.statusImageView=(ImageView)convertView.findViewById(R.id.imgViStatus);
				viewHolder.dividerView=convertView.findViewById(R.id.divide_id);
				viewHolder.monthLayout=(LinearLayout)convertView.findViewById(R.id.month_lay);
				viewHolder.monthView=(TextView)convertView.findViewById(R.id.month);
				viewHolder.managePersonView=(TextView)convertView.findViewById(R.id.riskmanageperson);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			final Risk risk=risks.get(position);
			viewHolder.managePersonView.setText("@"+risk.rectifyPeople);
			// For role id 3, and only when a rectify user id is set, tapping the name opens
			// UserProfileActivity with that id as the username and chat and add-friend enabled.
			if (3 == UserPrefs.getUser(RiskCluesListActivity_old.this.context).roleid) {// 如果是领导
				if (!CommonUtils.isEmpty(risk.rectifyuserid)) {// 如果有整改人
					viewHolder.managePersonView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,
											UserProfileActivity.class);
									intent.putExtra("username",
											risk.rectifyuserid);
									intent.putExtra("isCanChat", true);
									intent.putExtra("isCanAddFriend", true);
									startActivity(intent);
								}
							});
				}

			}
			// The rectify name is hidden when no rectify person is set or the current user, read
			// through the static instance, is that person.
			if (CommonUtils.isEmpty(risk.rectifyPeople)
					|| risk.rectifyuserid
							.equals(UserPrefs.getUser(
									RiskCluesListActivity_old.instance).userid)) {// 无整改人或整改人为自己时不显示
				viewHolder.managePersonView.setVisibility(View.GONE);
			} else {
				viewHolder.managePersonView.setVisibility(View.VISIBLE);
			}
			// A month header shows on the first row and wherever the year-month differs from the
			// row above; if rows 0 and 1 share a month and row 2 starts a new one, headers show on
			// rows 0 and 2 and a divider on row 1.
			if (position!=0

					&& CommonUtils.formatDate(
							risks.get(position - 1).riskaddday, "yyyy-MM")
							.equals(CommonUtils.formatDate(
									risk.riskaddday, "yyyy-MM"))) {
				viewHolder.monthLayout.setVisibility(View.GONE);
				viewHolder.monthView.setVisibility(View.GONE);
				viewHolder.monthView.setText(CommonUtils.friendlyDate(risk.riskaddday));
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dividerView.setVisibility(View.GONE);
				viewHolder.monthLayout.setVisibility(View.VISIBLE);
				viewHolder.monthView.setText(CommonUtils.friendlyDate(risk.riskaddday));
				viewHolder.monthView.setVisibility(View.VISIBLE);
			}
			viewHolder.titleView.setText(Html.fromHtml(risk.risktitle));
			viewHolder.companyView.setText(risk.qymc);
			viewHolder.checkPersonView.setText(risk.riskcheckperson);
			viewHolder.dateView.setText(CommonUtils.friendlyTime(risk.riskaddday));
			// Status codes "1" to "3" map to statusNames indices 2 to 4; "0" and any unrecognised
			// code fall to the final branch.
			if ("1".equals(risk.status)) {// 已处理
				viewHolder.statusView.setText(statusNames[2]);
				viewHolder.statusImageView.setImageResource(R.drawable.risk_clues_status1);
			} else if ("2".equals(risk.status)) {// 已上报
				viewHolder.statusView.setText(statusNames[3]);
				viewHolder.statusImageView.setImageResource(R.drawable.risk_clues_status2);
			} else if ("3".equals(risk.status)) {// 未确认
				viewHolder.statusView.setText(statusNames[4]);
				viewHolder.statusImageView.setImageResource( R.drawable.risk_clues_status3);
			} else if ("4".equals(risk.status)) {// 已指派
				// For status "4" the label and icon depend on whether the row has no rectify user
				// or the current user is that user, as opposed to someone else.
				if (TextUtils.isEmpty(risk.rectifyuserid)||risk.rectifyuserid.equals(UserPrefs.getUser(context).userid)) {// 无整改人或整改人为自己
					viewHolder.statusView.setText("未整改");
					viewHolder.statusImageView.setImageResource( R.drawable.risk_clues_status4_1);
				}else{
					viewHolder.statusView.setText("已指派");
					viewHolder.statusImageView.setImageResource( R.drawable.risk_clues_status4);
				}
			} else {// 未处理
				viewHolder.statusView.setText(statusNames[1]);
				viewHolder.statusImageView.setImageResource(R.drawable.risk_clues_status0);
			}
			// The whole Risk goes to the detail screen as the "Hidden" extra, so that screen works
			// on the same record data without another request.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context,
								RiskClueDedailActivity_old.class);
						intent.putExtra("titleName", "巡查详情");
						intent.putExtra("Hidden", risk);
						startActivity(intent);
					

				}
			});
			// The image field holds comma-separated relative paths, and only the first is loaded,
			// appended to the server base path; an empty field leaves the URL empty.
			String imgs[] = null;
			if (CommonUtils.isEmpty(risk.image)) {
				imgs = new String[0];
			} else {
				imgs = risk.image.split(",");
			}

			String url = "";
			if (imgs.length > 0) {
				url = "http://server.example/aqyh/" + imgs[0];
			}
			// Images get corners rounded with radius 6, the default placeholder while loading, and
			// a separate drawable on error.
			Glide.with(context).load(url).transform(new BitmapTransformation[]{new RoundedCornersTransformation(context, 6)}).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(viewHolder.imageView);
			
			return convertView;
		}
		
	}
	/**
	 * Caches each row's child views once per inflated row so getView skips findViewById on
	 * recycled rows.
	 */
	static class ViewHolder{
		ImageView imageView,statusImageView;
		TextView titleView,dateView,statusView,companyView,checkPersonView,monthView,managePersonView;
		LinearLayout monthLayout;
		View dividerView;
	}

}
