/*
 * Collects the quantity, receiver details and optional invoice data for one Good passed in the
 * intent, posts them as an order, and on success opens the payment screen with the filled
 * GoodsOrder. onCreate reads the Good and installs the response handler before initViews and
 * bindData run, because the count watcher and bindData both dereference good. Editing the quantity
 * writes good.num and refreshes the total. submit copies every field into the shared order object,
 * validates it, then starts a PostThread, and the handler merges the reply into that same order.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Good;
import com.alreto.ycsafehelper.domain.GoodsOrder;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写订单：数量、收货地址、发票，提交后进入支付
 */
public class GoodAddOrderActivity extends BaseActivity {
	TextView titleView;
	View backView;
	Button submitButton;

	TextView nameView, priceView, totalPriceView;
	ImageView pictureView;
	EditText countEdit, bindAccountEdit;
	EditText linkManEdit, linkPhoneEdit, linkUnitEdit, addressEdit;
	CheckBox hasInvoiceBox;
	EditText unitNameEdit, dutyParagraphEdit;

	/*传入的商品*/
	Good good;
	/**
	 * One order object lives for the whole activity: submit fills in the user's fields, and the
	 * handler adds the server's payment fields before passing it on.
	 */
	GoodsOrder order = new GoodsOrder();

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleView.setText(getIntent().getStringExtra("titleName"));
		backView = findViewById(R.id.titleBackIV);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		nameView = (TextView) findViewById(R.id.name);
		priceView = (TextView) findViewById(R.id.price);
		totalPriceView = (TextView) findViewById(R.id.totalPrice);
		pictureView = (ImageView) findViewById(R.id.img);
		countEdit = (EditText) findViewById(R.id.count);
		bindAccountEdit = (EditText) findViewById(R.id.bindAccounts);
		linkManEdit = (EditText) findViewById(R.id.linkMan);
		linkPhoneEdit = (EditText) findViewById(R.id.linkPhone);
		linkUnitEdit = (EditText) findViewById(R.id.linkUnit);
		addressEdit = (EditText) findViewById(R.id.address);
		hasInvoiceBox = (CheckBox) findViewById(R.id.hasinvoice);
		unitNameEdit = (EditText) findViewById(R.id.unitName);
		dutyParagraphEdit = (EditText) findViewById(R.id.dutyParagraph);

		countEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including the setText in bindData; empty or non-numeric text
				// becomes 0, so the total shows zero instead of throwing.
				good.num = parseCount();
				totalPriceView.setText("￥" + good.getTotalPriceStr());
			}
		});
		hasInvoiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Hiding uses GONE, but submit still reads the invoice fields' text either way;
				// only hasInvoice records whether they apply.
				int visibility = isChecked ? View.VISIBLE : View.GONE;
				findViewById(R.id.unitNameLayout).setVisibility(visibility);
				findViewById(R.id.dutyParagraphLayout).setVisibility(visibility);
			}
		});
	}

	private void bindData() {
		nameView.setText(good.name);
		// Shows the unit price to two decimal places.
		priceView.setText(String.format("￥%.2f", good.price));
		countEdit.setText("" + good.num);
		totalPriceView.setText("￥" + good.getTotalPriceStr());
		Glide.with(context).load(good.picture).placeholder(R.drawable.pic_default)
				.error(R.drawable.pic_no_default).into(pictureView);
		// 实物（U盾）需填写绑定的账号
		findViewById(R.id.bindAccountLayout).setVisibility("1".equals(good.goodsType) ? View.VISIBLE : View.GONE);
		// Receiver fields are prefilled from the saved user and stay editable; submit reads
		// whatever they hold at that moment.
		User user = UserPrefs.getUser(context);
		linkManEdit.setText(user.name);
		linkPhoneEdit.setText(user.mobile);
		linkUnitEdit.setText(user.unitName);
	}

	/**
	 * Returns 0 for "" or "3a", and also for values beyond int range, which throw
	 * NumberFormatException; a negative such as "-2" parses and is rejected later by submit.
	 */
	private int parseCount() {
		try {
			return Integer.parseInt(countEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/*提交订单*/
	private void submit() {
		// The order is filled before validation, so a rejected submit leaves the typed values in
		// order; the next submit overwrites all of them.
		order.good = good;
		order.count = "" + parseCount();
		order.bindAccount = bindAccountEdit.getText().toString().trim();
		order.goodReceiverAddress.linkman = linkManEdit.getText().toString().trim();
		order.goodReceiverAddress.linkphone = linkPhoneEdit.getText().toString().trim();
		order.goodReceiverAddress.linkunit = linkUnitEdit.getText().toString().trim();
		order.goodReceiverAddress.address = addressEdit.getText().toString().trim();
		order.hasInvoice = hasInvoiceBox.isChecked() ? "1" : "0";
		order.invoice.unitName = unitNameEdit.getText().toString().trim();
		order.invoice.dutyParagraph = dutyParagraphEdit.getText().toString().trim();

		// Any count below 1 stops the submit, including the 0 returned for unparsable text.
		if (parseCount() < 1) {
			Toast.makeText(context, "请填写购买数量！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The unit field is optional; only linkman, phone and address are required.
		if (CommonUtils.isEmpty(order.goodReceiverAddress.linkman)
				|| CommonUtils.isEmpty(order.goodReceiverAddress.linkphone)
				|| CommonUtils.isEmpty(order.goodReceiverAddress.address)) {
			Toast.makeText(context, "请完善收货信息！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Unit name and duty paragraph are required only when the invoice box is checked.
		if ("1".equals(order.hasInvoice) && (CommonUtils.isEmpty(order.invoice.unitName)
				|| CommonUtils.isEmpty(order.invoice.dutyParagraph))) {
			Toast.makeText(context, "请完善发票信息！", Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("goodsId", good.id));
		params.add(new BasicNameValuePair("count", order.count));
		params.add(new BasicNameValuePair("bindAccount", order.bindAccount));
		params.add(new BasicNameValuePair("linkman", order.goodReceiverAddress.linkman));
		params.add(new BasicNameValuePair("linkphone", order.goodReceiverAddress.linkphone));
		params.add(new BasicNameValuePair("linkunit", order.goodReceiverAddress.linkunit));
		params.add(new BasicNameValuePair("address", order.goodReceiverAddress.address));
		params.add(new BasicNameValuePair("hasInvoice", order.hasInvoice));
		params.add(new BasicNameValuePair("unitName", order.invoice.unitName));
		params.add(new BasicNameValuePair("dutyParagraph", order.invoice.dutyParagraph));
		// Request code 0 is the case the handler below parses.
		new PostThread(context, handler, 0, "http://service.example/aqyh/android/pay/addOrder", params).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_add_order);

		good = (Good) getIntent().getSerializableExtra("Good");
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					// msg.obj is read as the raw JSON reply text.
					String str = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(str);
						String result = json.getString("result");
						String resultMsg = json.getString("msg");
						// A missing key inside the order object throws JSONException, which is
						// only logged, so neither navigation nor the toast happens.
						if ("ok".equals(result)) {
							JSONObject orderJSON = json.getJSONObject("order");
							order.id = orderJSON.getString("ID");
							order.subject = orderJSON.getString("SUBJECT");
							order.body = orderJSON.getString("BODY");
							order.out_trade_no = orderJSON.getString("OUT_TRADE_NO");
							order.total_fee = orderJSON.getString("TOTAL_FEE");
							order.notify_url = orderJSON.getString("NOTIFY_URL");
							// Status "1" is set locally, not read from the reply.
							order.status = "1";
							// 下单成功，进入支付
							Intent intent = new Intent(context, GoodOrderPayActivity.class);
							intent.putExtra("titleName", "订单支付");
							intent.putExtra("GoodsOrder", order);
							startActivity(intent);
							// Finishing removes this form, so going back from payment does not
							// return to an order already submitted.
							finish();
						}
						// The server message is toasted whether or not result is ok.
						Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		// initViews must come before bindData, which uses the views it looks up.
		initViews();
		bindData();
	}
}
