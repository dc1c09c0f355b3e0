/*
 * Shows a pay screen for the goods order passed in the starting intent under "GoodsOrder", and
 * once the user confirms in a dialog, hands that order's subject, body, total fee, notify URL and
 * trade number to AlipayHelper along with a handler. onCreate reads the order, builds the handler,
 * then sets up the title bar. The handler dismisses the progress dialog on every message and
 * closes the screen only for result code 9000. The static current field holds the most recently
 * created instance, which is passed to the pay call as its host.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.domain.GoodsOrder;
import com.alreto.ycsafehelper.pay.AlipayHelper;
import com.alreto.ycsafehelper.util.ToastHandler;

/**
 * 订单支付
 */
public class GoodOrderPayActivity extends BaseActivity implements OnClickListener{

	TextView titleView;
	ImageView backView;
	Button rightButton;
	
	/**
	 * Set once in onCreate from the intent extra and read only by the confirm dialog's positive
	 * button.
	 */
	GoodsOrder order;
	
	private void initViews() {
		// The handler dismisses this dialog on every message, so it is created here, before the
		// pay button that can lead to a message is wired up.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		
		titleView = (TextView)findViewById(R.id.titleNameTV);
		backView = (ImageView)findViewById(R.id.titleBackIV);
		
		titleView.setText(getIntent().getStringExtra("titleName"));
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (Button)findViewById(R.id.titleRightBtn);
		// The title bar's right button is reused as the pay button, with this activity as its
		// listener.
		rightButton.setText("支付");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
	}
	
	private void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleRightBtn:
			// Paying takes two steps: this confirm dialog, then the Alipay call from its positive
			// button; the cancel button has no listener, so it only closes the dialog.
			new AlertDialog.Builder(context)
			.setTitle(R.string.prompt)
			.setMessage("确定要支付订单吗？")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//支付宝支付
					AlipayHelper.getInstance().pay(current, 
							order.subject, order.body, order.total_fee, 
							order.notify_url, order.out_trade_no, handler);
				}
			}).setNegativeButton(R.string.cancel, null).show();
			break;
		}
	}
	
	//当前Activity
	public static GoodOrderPayActivity current = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goodorder_pay);
		// Assigned before the handler and views exist, so the pay callback can pass this instance
		// as the host; it keeps pointing here until another instance is created.
		current = this;
		
		order = (GoodsOrder) getIntent().getSerializableExtra("GoodsOrder");
		if(order == null){
			this.finish();
		}

		// The handler must exist before the pay button can be pressed, because the Alipay call is
		// given the handler to report its result.
		handler = new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				// Lets ToastHandler process the message first, before this screen reacts to the
				// result code.
				super.handleMessage(msg);
				progressDialog.dismiss();
				// Only 9000 closes the screen, so for any other code the user stays here and can
				// press pay again.
				switch (msg.what) {
				
				// 支付宝支付结果
				case 9000:  // 支付成功
					finish();
					break;
				}
			}
		};
		
		initViews();
		initData();
	}
}
