/*
 * Shows one product's details. onCreate takes a partly filled Good from the "Good" intent extra,
 * finds the views and draws whatever that object already holds. It then posts a detail request;
 * the what-0 reply overwrites the same Good's fields and draws them again. The submit button hands
 * that same Good to GoodAddOrderActivity, so the order page gets the refreshed fields only if the
 * reply arrived first. handler and progressDialog are inherited fields. handler is assigned before
 * requestDetail starts the thread that posts to it.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Good;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Set to the newest instance in onCreate and never cleared in this class.
	 */
	public static GoodDetailActivity instance = null;
	
	TextView titleView;	ImageView backButton;
	Button submitButton;
	
	TextView nameView, priceView;
	WebView introduceView;
	ImageView pictureView;
	
	/*传入的商品对象，不完整，使用时可能需要再次加载*/
	Good good;

	/**
	 * Creates the progress dialog the handler dismisses on every reply, and finds the views that
	 * bindData fills.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(context);//初始化提示层
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置提示框样式为：圆圈。"STYLE_SPINNER"就是圆圈，"STYLE_HORIZONTAL"就是水平的进度条
		progressDialog.setCanceledOnTouchOutside(false);//触摸屏幕时是否取消提示框，false为点击屏幕的时候不取消，true反之
		
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView)findViewById(R.id.titleBackIV);
		// The caller supplies the title through the "titleName" extra.
		titleView.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		/*onClick*/
		submitButton = (Button)findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(this);
		
		nameView = (TextView)findViewById(R.id.name);
		priceView = (TextView)findViewById(R.id.price);
		introduceView = (WebView)findViewById(R.id.introduce);
		pictureView = (ImageView)findViewById(R.id.img);
	}
	
	/*获取商品详情*/
	private void requestDetail() {
		// The school and user ids come from the stored user; goodsId comes from the Good passed
		// in, so good must be set before this runs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		//通用参数
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("goodsId",good.id));
		// What-code 0 routes the reply to the detail-parsing case of the handler.
		new PostThread(context, handler, 0, "http://service.example/aqyh/android/pay/goodsDetail", params).start();
	}
	
	private void bindData() {
		nameView.setText(good.name);
		// Rounds to two decimals, so 12.5 shows as "￥12.50".
		priceView.setText(String.format("￥%.2f", good.price));
		// introduce is loaded as a URL, not as HTML text; the reply handler builds it from the
		// server base path.
		introduceView.loadUrl(good.introduce);
		// pic_default shows while loading and pic_no_default shows if the load fails.
		Glide.with(context).load(good.picture).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(pictureView);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitBtn:
			Intent intent = new Intent(context, GoodAddOrderActivity.class);
			intent.putExtra("titleName", getString(R.string.good_order_add_title));
			// The Good, as updated so far, goes to the order page as a serializable extra.
			intent.putExtra("Good", good);//传递网络参数实体
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_detail);
		instance = this;
		
		// Cast from the serializable extra; the handler later fills in the fields this object
		// lacks.
		good = (Good)getIntent().getSerializableExtra("Good");
		//实例化消息处理器、初始化界面
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {

				// The server answers with result, msg and a goods object; only result "ok" updates
				// the Good.
				case 0://获取商品详情
				{
					String str = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(str);
						String result = json.getString("result");
						String resultMsg = json.getString("msg");
						if("ok".equals(result)){
							final JSONObject goodJSON = json.getJSONObject("goods");
							good.id = goodJSON.getString("id");
							if(TextUtils.isEmpty(goodJSON.getString("introduce")))
								;
							else 
								good.introduce = "http://service.example/aqyh" + goodJSON.getString("introduce");
							good.name = goodJSON.getString("name");
							// picture follows the same rule: an empty value keeps the old picture,
							// a non-empty one gets the base prefix.
							if(TextUtils.isEmpty(goodJSON.getString("picture")))
								;
							else 
								good.picture = "http://service.example/aqyh" + goodJSON.getString("picture");
							good.price = Double.valueOf(goodJSON.getString("price"));
							bindData();
						}else {
							// On any result other than "ok", the server's msg is shown and the
							// view keeps its earlier data.
							Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// Malformed JSON is only printed; the screen keeps what bindData drew
						// before.
						e.printStackTrace();
					}
				}
					break;
					
				default:
					break;
				}
			}
		};
		initViews();
		// Draws the passed-in data at once, so the screen isn't blank while the request runs.
		bindData();
		//请求网络参数
		requestDetail();
	}
	
}
