/*
 * Lists the user's goods orders in a pull-to-refresh XListView, ten per page. onCreate builds the
 * handler, sets up the views, shows the loading indicators and requests page 1. Replies arrive on
 * one handler keyed by what-code: 0 appends a page of orders, 5 is a cancel result that triggers a
 * refresh, and 8999/9000 carry payment result text. The orders list is shared by reference with
 * the adapter, so parsed rows appear after notifyDataSetChanged. page, orders and the load-more
 * switch are shared by onRefresh, onLoadMore and the handler.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.GoodsOrder;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.pay.AlipayHelper;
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

/**
 * 商品订单列表
 */
public class GoodOrderListActivity extends BaseActivity implements OnClickListener, XListView.XListViewListener {
	/**
	 * Set to the newest instance in onCreate and never cleared in this class.
	 */
	public static GoodOrderListActivity instance = null;
	
	TextView titleView;	ImageView backButton;
	XListView listView;
	LinearLayout progressLayout;
	
	GoodOrderAdapter adapter;
	
	/**
	 * The adapter holds this same list object, so the handler's appends and onRefresh's clear show
	 * up in the list.
	 */
	List<GoodsOrder> orders = new ArrayList<GoodsOrder>();
	/**
	 * 1-based; onRefresh resets it to 1 and onLoadMore increments it before each request.
	 */
	int page = 1;//页码
	
	private void loadOrders(String page) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		//通用参数
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("page", page));
		// The page size of 10 matches the handler's check that turns load-more off when fewer than
		// 10 rows come back.
		params.add(new BasicNameValuePair("pageSize", "10"));
		// What-code 0 sends the reply to the handler's list-parsing case.
		new PostThread(context, handler, 0, "http://service.example/aqyh/android/pay/orderHistory", params).start();
	}
	
	private void initViews() {
		progressDialog = new ProgressDialog(context);//初始化提示层
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置提示框样式为：圆圈。"STYLE_SPINNER"就是圆圈，"STYLE_HORIZONTAL"就是水平的进度条
		progressDialog.setCanceledOnTouchOutside(false);//触摸屏幕时是否取消提示框，false为点击屏幕的时候不取消，true反之
		
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView)findViewById(R.id.titleBackIV);
		titleView.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(this);
		
		/*页面配置*/
		listView = (XListView)findViewById(R.id.xListView);
		// The grey activity background shows through the transparent, divider-free list between
		// the order cards.
		findViewById(R.id.app_activity).setBackgroundResource(R.color.common_bg_gray);
		listView.setBackgroundResource(R.color.transparent);
		listView.setDivider(null);
		adapter = new GoodOrderAdapter(context, orders);
		listView.setAdapter(adapter);
		// Load-more stays off until a reply returns a full page; pull-to-refresh is always on.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		
		
		/*添加空View*/
		View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
		// This progress area sits inside the empty view; onCreate shows it for the first load and
		// any handler reply hides it.
		progressLayout = (LinearLayout)emptyView.findViewById(R.id.progressBarLL);
		((ViewGroup) listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// The empty view was added to the list's parent at full size, so it takes the list's place
		// whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
	}
	
	/*删除、取消订单*/
	private void cancel(String orderId) {
		// Same common ids as loadOrders plus the order id; what-code 5 sends the reply to the
		// cancel case.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		//通用参数
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("orderId", orderId));
		new PostThread(context, handler, 5, "http://service.example/aqyh/android/pay/cancel", params).start();
	}
	
	/*加载结束*/
	private void finishLoading() {
		// The handler calls this on every reply, so the refresh header and load-more footer stop
		// whichever reply type comes back.
		listView.stopRefresh();
		listView.stopLoadMore();
		// Records the current time as the last refresh time shown in the list header.
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}
	
	@Override
	public void onRefresh() {
		// Page goes back to 1 and the list is emptied before the request, because the handler only
		// appends rows.
		page = 1;
		if(orders!=null){
			orders.clear();
			adapter.notifyDataSetChanged();
			loadOrders(String.valueOf(page));
		}
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request, so after the first page a load-more asks for page 2.
		page++;
		loadOrders(String.valueOf(page));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackIV:
			finish();
			break;
			
		}
	}
	
	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView, priceView, numView, totalFeeView, statusView;
		TextView cancelButton, okButton, payButton;
		ImageView pictureView;
	}
	
	/*商品订单适配器，需要显示商品图片*/
	class GoodOrderAdapter extends BaseAdapter {
		/**
		 * context is used for inflating, Glide and dialogs; orders is the activity's own list.
		 */
		Context context;
		List<GoodsOrder> orders;
		
		public GoodOrderAdapter(Context context, List<GoodsOrder> orders) {
			this.context = context;
			this.orders = orders;
		}
		
		public GoodsOrder getOrder(int position) {
			return orders.get(position);
		}
		
		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return getOrder(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is no recycled view to reuse; its holder is kept
			// in the tag for later calls.
			if(null==convertView){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_good_order_list, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.priceView = (TextView)convertView.findViewById(R.id.price);
				holder.numView = (TextView)convertView.findViewById(R.id.num);
				holder.totalFeeView = (TextView)convertView.findViewById(R.id.total_fee);
				holder.statusView = (TextView)convertView.findViewById(R.id.status);
				holder.cancelButton = (TextView)convertView.findViewById(R.id.cancelBtn);
				holder.okButton = (TextView)convertView.findViewById(R.id.okBtn);
				holder.payButton = (TextView)convertView.findViewById(R.id.payBtn);
				holder.pictureView = (ImageView)convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			// final so the click listeners below capture this row's order.
			final GoodsOrder order = orders.get(position);
			//为每个字段填充内容
			if(order.good!=null){
				holder.nameView.setText(order.good.name);
				// Unit price is rounded to two decimals, while total_fee is shown as the raw
				// string the server sent.
				holder.priceView.setText(String.format("￥%.2f", order.good.price));
				holder.numView.setText("×" + order.good.num);
				Glide.with(context).load(order.good.picture).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(holder.pictureView);
			}
			holder.totalFeeView.setText("￥" + order.total_fee);
			holder.statusView.setText(order.getStatusStr());
			// Listeners are set again on every call because recycled rows must point at the order
			// now bound to them.
			holder.cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					// The cancel request goes out only from the dialog's positive button; the
					// negative button just closes it.
					new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(R.string.good_order_cancel_hint).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							cancel(order.id);
						}
					}).setNegativeButton(R.string.cancel, null).show();
				}
			});
			// Status "1" shows cancel and pay; every other status, including unknown ones, hides
			// all three buttons. No branch makes okButton visible.
			if("1".equals(order.status)){
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.VISIBLE);
			}else if("2".equals(order.status)){
				holder.cancelButton.setVisibility(View.GONE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.GONE);
			}else if("3".equals(order.status)){
				holder.cancelButton.setVisibility(View.GONE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.GONE);
			}else if("4".equals(order.status)){
				holder.cancelButton.setVisibility(View.GONE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.GONE);
			}else if("5".equals(order.status)){
				holder.cancelButton.setVisibility(View.GONE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.GONE);
			}else {
				holder.cancelButton.setVisibility(View.GONE);
				holder.okButton.setVisibility(View.GONE);
				holder.payButton.setVisibility(View.GONE);
			}
			holder.okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
				}
			});
			holder.payButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					// The activity handler is passed along; its 8999 and 9000 cases show payment
					// result text.
					AlipayHelper.getInstance().pay(context, order.subject,order.body,order.total_fee,order.notify_url,order.out_trade_no,handler);
				}
			});
			holder.nameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					// Tapping the name or the picture opens that order's good through Navigator.
					Navigator.openGoodDetail(context,order.good);
				}
			});
			holder.pictureView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					Navigator.openGoodDetail(context,order.good);
				}
			});
			
			// Tapping the rest of the row opens the detail screen, which reads the order from the
			// "GoodsOrder" extra.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					Intent intent = new Intent(context, GoodOrderDetailActivity.class);
					intent.putExtra("titleName", getString(R.string.good_order_detail_title));
					intent.putExtra("GoodsOrder", order);//传递网络参数实体
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_layout1);
		instance = this;
		
		//实例化消息处理器、初始化界面
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply, success or not, clears the dialog, the progress area and the
				// refresh/load-more state before the what-code is checked.
				progressDialog.dismiss();
				progressLayout.setVisibility(View.GONE);
				finishLoading();
				switch (msg.what) {
					
				// Each entry of dataList becomes a new GoodsOrder; server keys are upper case and
				// map onto the order and its nested good, invoice and address objects.
				case 0://获取订单列表
				{
					String str = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(str);
						String result = json.getString("result");
						String resultMsg = json.getString("msg");
						if("ok".equals(result)){
							final JSONArray dataArray = json.getJSONArray("dataList");
							for(int i=0;i<dataArray.length();i++){
								final JSONObject dataJSON = dataArray.getJSONObject(i);
								GoodsOrder order = new GoodsOrder();
								order.id = dataJSON.getString("ID");
								order.subject = dataJSON.getString("SUBJECT");
								order.addTime = dataJSON.getString("ADD_TIME");
								order.status = dataJSON.getString("STATUS");
								order.out_trade_no = dataJSON.getString("OUT_TRADE_NO");
								order.notify_url = dataJSON.getString("NOTIFY_URL");
								order.total_fee = dataJSON.getString("TOTAL_FEE");
								order.body = dataJSON.getString("BODY");
								order.count = dataJSON.getString("COUNT");
								order.bindAccount = dataJSON.getString("BINDACCOUNT");
								order.hasInvoice = dataJSON.getString("HASINVOICE");
								order.good.id = dataJSON.getString("GOODSID");
								order.good.goodsType = dataJSON.getString("GOODSTYPE");
								order.good.introduce = dataJSON.getString("INTRODUCE");
								// The good's name is taken from SUBJECT, the same value as the
								// order subject.
								order.good.name = dataJSON.getString("SUBJECT");
								// Empty COUNT, PICTURE or PRICE values are skipped so the defaults
								// stay; a non-empty PICTURE gets the server base prefix.
								if(TextUtils.isEmpty(dataJSON.getString("COUNT")))
									;
								else 
									order.good.num = Integer.valueOf(dataJSON.getString("COUNT"));
								if(TextUtils.isEmpty(dataJSON.getString("PICTURE")))
									;
								else 
									order.good.picture = "http://service.example/aqyh" + dataJSON.getString("PICTURE");
								if(TextUtils.isEmpty(dataJSON.getString("PRICE")))
									;
								else 
									order.good.price = Double.valueOf(dataJSON.getString("PRICE"));

								order.invoice.unitName = dataJSON.getString("UNITNAME");
								order.invoice.dutyParagraph = dataJSON.getString("DUTYPARAGRAPH");
								order.goodReceiverAddress.address = dataJSON.getString("ADDRESS");
								order.goodReceiverAddress.linkman = dataJSON.getString("LINKMAN");
								order.goodReceiverAddress.linkphone = dataJSON.getString("LINKPHONE");
								order.goodReceiverAddress.linkunit = dataJSON.getString("LINKUNIT");
								// Rows are appended to what earlier pages loaded; only onRefresh
								// clears the list.
								orders.add(order);
							}
							// Fewer than 10 rows means the last page: 10 rows turn load-more on,
							// and a following page of 3 turns it off. A last page of exactly 10
							// leaves it on until the next request returns fewer.
							if(dataArray.length()<10){
								listView.setPullLoadEnable(false);
							}else {
								listView.setPullLoadEnable(true);
							}
							adapter.notifyDataSetChanged();
						}else {
							// On a result other than "ok", the server's msg is shown and nothing
							// is added.
							Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A JSON parse failure is only printed; rows appended before the failing
						// entry stay in the list.
						e.printStackTrace();
					}
				}
					break;
					
				case 5://根据订单ID删除订单
				{
					String str = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(str);
						String result = json.getString("result");
						String resultMsg = json.getString("msg");
						if("ok".equals(result)){
							// A successful cancel reloads from page 1; the server's msg is shown
							// whether or not the cancel succeeded.
							onRefresh();
						}
						Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					break;
					
				// 8999 only shows the payment result text; 9000 shows it and then closes the
				// activity.
				case 8999://支付结果提示
				{
					String str = (String) msg.obj;
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
				}
					break;
					
				case 9000://支付结果提示后关闭页面
				{
					String str = (String) msg.obj;
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
					finish();
				}
					break;

				default:
					break;
				}
			}
		};
		// The handler is built first, so every request below has a handler to reply to.
		initViews();
		
		// The first load shows both the dialog and the empty view's progress area; the handler
		// hides both when the reply comes.
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		progressLayout.setVisibility(View.VISIBLE);
		loadOrders(String.valueOf(page));
	}
}
