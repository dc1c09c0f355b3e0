/*
 * Lists goods for the user's school in a pull-to-refresh list that shows two goods per row and
 * pages ten at a time. loadGoods posts school id, user id, page and page size to the goods list
 * URL on a PostThread, and the reply arrives as message 0 on the handler. The handler parses the
 * JSON, appends the goods to the list it shares with the adapter, and notifies the adapter.
 * onRefresh restarts at page 1 with an empty list, and onLoadMore asks for the next page. Load
 * more stays enabled only while the last page came back full.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Good;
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

/**
 * 商品选购
 */
public class GoodShoppingActivity extends BaseActivity implements OnClickListener,XListView.XListViewListener{

	TextView titleView;
	ImageView backView;
	Button rightButton;
	LinearLayout loadingLayout;
	XListView listView;
	
	/**
	 * The adapter holds this same list object, so changes made to goods show after
	 * notifyDataSetChanged.
	 */
	GoodsAdapter adapter;
	List<Good> goods = new ArrayList<Good>();
	/**
	 * Page number of the most recent request, starting at 1.
	 */
	int pageNo = 1;
	
	/**
	 * User ids come from UserPrefs on every call; the reply is always delivered to the handler
	 * with what = 0.
	 */
	private void loadGoods(String page){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("page", page));
		// The handler's check for fewer than 10 results relies on this page size to tell when the
		// last page has been reached.
		params.add(new BasicNameValuePair("pageSize", "10"));
		new PostThread(context, handler, 0,  "http://server.example/aqyh/android/pay/goodsList", params).start();
	}
	
	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		
		titleView = (TextView)findViewById(R.id.titleNameTV);
		backView = (ImageView)findViewById(R.id.titleBackIV);
		titleView.setText(getIntent().getStringExtra("titleName"));

		rightButton = (Button)findViewById(R.id.titleRightBtn);
		rightButton.setText("我的订单");
		rightButton.setVisibility(View.VISIBLE);
		
		backView.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		listView = (XListView)findViewById(R.id.xListView);
		findViewById(R.id.app_activity).setBackgroundResource(R.color.common_bg_gray);
		listView.setBackgroundResource(R.color.transparent);
		listView.setDivider(null);
		adapter = new GoodsAdapter(context, goods);
		listView.setAdapter(adapter);
		// Load more stays off until a first page comes back full.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		
		//填充空视图
		View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
		// The empty view is added to the list's parent so that setEmptyView can show it in place
		// of the list; its progress area is shown during the first load.
		loadingLayout = (LinearLayout)emptyView.findViewById(R.id.progressBarLL);
		((ViewGroup)listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setEmptyView(emptyView);
	}

	/**
	 * Stops both indicators, because the same handler path ends a refresh and a load-more alike.
	 */
	private void onLoadFinished(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}
	@Override
	public void onRefresh() {
		// The list is cleared and the adapter notified before the request, so old rows disappear
		// right away instead of being appended to.
		pageNo = 1;
		if(goods!=null){
			goods.clear();
			adapter.notifyDataSetChanged();
			loadGoods(String.valueOf(pageNo));
		}
	}
	@Override
	public void onLoadMore() {
		// The page is advanced before the request; for example, after a full first page this asks
		// for page 2.
		pageNo ++;
		loadGoods(String.valueOf(pageNo));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackIV:
			finish();
			break;
		case R.id.titleRightBtn:
			Intent intent = new Intent(context,GoodOrderListActivity.class);
			intent.putExtra("titleName", getString(R.string.good_order_list_title));
			startActivity(intent);
			break;
		}
	}
	
	//当前Activity
	public static GoodShoppingActivity current = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xlistview_layout1);
		current = this;
		
		// Every message, including errors handled by ToastHandler, first clears the progress
		// dialog, the loading area and the list indicators.
		handler = new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				loadingLayout.setVisibility(View.GONE);
				onLoadFinished();
				switch (msg.what) {
				
				case 0:	// 返回商品列表结果
					String result = (String)msg.obj;
					try {
						JSONObject jo = new JSONObject(result);
						String ret = jo.getString("result");
						String resultMsg = jo.getString("msg");
						if("ok".equals(ret)){
							JSONArray goodArray = jo.getJSONArray("dataList");
							for(int i=0;i<goodArray.length();i++){
								JSONObject goodJSON = goodArray.getJSONObject(i);
								Good good = new Good();
								good.id = goodJSON.getString("id");
								good.introduce = goodJSON.getString("introduce");
								good.name = goodJSON.getString("name");
								// The server returns a relative picture path, which is joined onto
								// the base address here for Glide to load.
								good.picture = "http://server.example/aqyh" + (goodJSON.getString("picture"));
								good.price = Double.valueOf(goodJSON.getString("price"));
								// goodsType is optional in the reply and stays unset when missing.
								if(goodJSON.has("goodsType")){
									good.goodsType = goodJSON.getString("goodsType");
								}
								goods.add(good);
							}
							// A short page means no more data: 7 goods turn load more off, while
							// exactly 10 keep it on.
							if(goodArray.length()<10){
								listView.setPullLoadEnable(false);
							}else{
								listView.setPullLoadEnable(true);
							}
							adapter.notifyDataSetChanged();
						}else{
							// Any result other than "ok" shows the server's msg and leaves the
							// list as it was.
							Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		
		// initViews must run before loadGoods, because the handler uses progressDialog,
		// loadingLayout and listView, which are created there.
		initViews();
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		loadingLayout.setVisibility(View.VISIBLE);
		loadGoods(String.valueOf(pageNo));
	}
	
	/**
	 * Holds the views for both halves of a row, so a recycled row can fill its two goods without
	 * new lookups.
	 */
	static class ViewHolder{
		View itemView;
		TextView	nameView;
		TextView  	priceView;
		ImageView	imageView;
		
		View itemView2;
		TextView	nameView2;
		TextView  	priceView2;
		ImageView	imageView2;
	}
	
	class GoodsAdapter extends BaseAdapter{

		Context context;
		List<Good> goods;
		
		public GoodsAdapter(Context context, List<Good> goods) {
			this.context = context;
			this.goods = goods;
		}
		
		public Good getGood(int position){
			return this.goods.get(position);
		}
		
		@Override
		public int getCount() {
			// Rounds up so an odd last good still gets a row: 5 goods give 3 rows, and the last
			// row's second half is hidden.
			return (goods.size()+1)/2;//只返回可以两个一组的item数量
		}

		@Override
		public Object getItem(int position) {
			return getGood(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_good_shopping, null);
				holder = new ViewHolder();
				holder.itemView = convertView.findViewById(R.id.itemLayout);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.priceView = (TextView)convertView.findViewById(R.id.price);
				holder.imageView = (ImageView)convertView.findViewById(R.id.img);
				
				holder.itemView2 = convertView.findViewById(R.id.itemLayout2);
				holder.nameView2 = (TextView)convertView.findViewById(R.id.name2);
				holder.priceView2 = (TextView)convertView.findViewById(R.id.price2);
				holder.imageView2 = (ImageView)convertView.findViewById(R.id.img2);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// Row r shows goods 2r and 2r+1; for example, row 1 shows goods 2 and 3.
			final Good good = goods.get(position*2);
			holder.nameView.setText(good.name);
			holder.priceView.setText(String.format("￥%.2f", good.price));
			
			//动态设置图片的宽高
			WindowManager wm = getWindowManager();
			// 获取屏幕宽高
			DisplayMetrics displayMetric = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetric);
			// Each image is a square of half the screen width less 30 pixels: on a 1080-pixel
			// screen, (1080 - 30) / 2 = 525.
			int w = (displayMetric.widthPixels - 30)/2;
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
			params.height=w;
			params.width=w;
			holder.imageView.setLayoutParams(params);
			
			Glide.with(context)
			.load(good.picture)
			.placeholder(R.drawable.pic_default)
			.error(R.drawable.pic_no_default)
			.into(holder.imageView);
			
			// Listeners are set again on every bind, so a recycled row opens the good it now
			// shows.
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.openGoodDetail(context, good);
				}
			});

			//处理第二个item
			if(goods.size()>(position*2+1)){
				// Made visible again on every bind, because a recycled row may have had its second
				// half hidden.
				holder.itemView2.setVisibility(View.VISIBLE);
				final Good good2 = goods.get(position*2+1);
				holder.nameView2.setText(good2.name);
				holder.priceView2.setText(String.format("￥%.2f", good2.price));
				
				LinearLayout.LayoutParams params2 = (android.widget.LinearLayout.LayoutParams) holder.imageView2.getLayoutParams();
				params2.height=w;
				params2.width=w;
				holder.imageView2.setLayoutParams(params2);
				
				Glide.with(context)
				.load(good2.picture)
				.placeholder(R.drawable.pic_default)
				.error(R.drawable.pic_no_default)
				.into(holder.imageView2);
				holder.itemView2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Navigator.openGoodDetail(context, good2);
					}
				});
			}else{
				// INVISIBLE rather than GONE keeps the empty half's layout space in the row.
				holder.itemView2.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
	}
}
