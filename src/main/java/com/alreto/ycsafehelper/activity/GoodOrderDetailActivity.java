/*
 * Shows one goods order as read-only data, with no network calls. onCreate replaces the default
 * order with the "GoodsOrder" intent extra, finds the views, then runs bindData once. bindData
 * fills in the product summary. For goodsType "1" it adds the bound accounts, then the receiver
 * address. When hasInvoice is "1" it also shows the invoice title and tax number.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.domain.Good;
import com.alreto.ycsafehelper.domain.GoodReceiverAddress;
import com.alreto.ycsafehelper.domain.GoodReceiverInvoice;
import com.alreto.ycsafehelper.domain.GoodsOrder;

public class GoodOrderDetailActivity extends BaseActivity {
	/**
	 * Set to the newest instance in onCreate and never cleared in this class.
	 */
	public static GoodOrderDetailActivity instance = null;
	
	TextView titleView;	ImageView backButton;
	
	TextView nameView, priceView, countView, totalPriceView;
	ImageView pictureView;
	TextView bindAccountsView, linkManView, linkPhoneView, linkUnitView, addressView;
	/*是否需要电子发票*/
	CheckBox hasInvoiceBox;
	/*发票抬头、识别号*/
	TextView dutyParagraphView, unitNameView;
	/*传入的订单对象*/
	GoodsOrder order = new GoodsOrder();
	
	/**
	 * Must run before bindData, since bindData writes into the views found here.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(context);//初始化提示层
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置提示框样式为：圆圈。"STYLE_SPINNER"就是圆圈，"STYLE_HORIZONTAL"就是水平的进度条
		progressDialog.setCanceledOnTouchOutside(false);//触摸屏幕时是否取消提示框，false为点击屏幕的时候不取消，true反之
		
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView)findViewById(R.id.titleBackIV);
		// The title text comes from the caller's "titleName" extra.
		titleView.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		nameView = (TextView)findViewById(R.id.name);
		priceView = (TextView)findViewById(R.id.price);
		pictureView = (ImageView)findViewById(R.id.img);
		countView = (TextView)findViewById(R.id.count);
		totalPriceView = (TextView)findViewById(R.id.totalPrice);
		bindAccountsView = (TextView)findViewById(R.id.bindAccounts);
		linkManView = (TextView)findViewById(R.id.linkMan);
		linkPhoneView = (TextView)findViewById(R.id.linkPhone);
		linkUnitView = (TextView)findViewById(R.id.linkUnit);
		addressView = (TextView)findViewById(R.id.address);
		unitNameView = (TextView)findViewById(R.id.unitName);
		dutyParagraphView = (TextView)findViewById(R.id.dutyParagraph);
		hasInvoiceBox = (CheckBox)findViewById(R.id.hasinvoice);
	}
	
	/**
	 * Each part is filled only if it is non-null; views whose part is null keep their layout
	 * defaults.
	 */
	private void bindData() {
		if(order!=null){
			Good good = order.good;
			if(good!=null){
				nameView.setText(good.name);
				// The raw double is joined to the text without formatting, so 12.5 shows as
				// "￥12.5".
				priceView.setText("￥"+good.price);
				totalPriceView.setText("￥"+order.good.getTotalPriceStr());
				// Empty-string joining turns the int count into text, e.g. 3 becomes "3".
				countView.setText(""+good.num);
				Glide.with(context).load(good.picture).placeholder(R.drawable.pic_default).error(R.drawable.pic_no_default).into(pictureView);
			}
			// goodsType "1" shows the bound accounts; any other value hides that whole block with
			// GONE.
			if("1".equals(good.goodsType)){
				findViewById(R.id.bindAccountLayout).setVisibility(View.VISIBLE);
				// Accounts arrive comma-separated; each comma becomes a break so each one renders
				// on its own line, e.g. "a,b" becomes "a<br>b".
				String account = order.bindAccount.replace(",", "<br>");
				bindAccountsView.setText(Html.fromHtml(account));
			}else{
				findViewById(R.id.bindAccountLayout).setVisibility(View.GONE);
			}
			GoodReceiverAddress receiverAddress = order.goodReceiverAddress;
			if(receiverAddress!=null){
				linkManView.setText(receiverAddress.linkman);
				linkPhoneView.setText(receiverAddress.linkphone);
				linkUnitView.setText(receiverAddress.linkunit);
				addressView.setText(receiverAddress.address);
			}
			/*电子发票相关*/
			if("1".equals(order.hasInvoice)){
				// Only the "1" case is handled; for other values the checkbox and invoice rows
				// stay as the layout declares them.
				hasInvoiceBox.setChecked(true);
				updateInvoiceVisibility();
				GoodReceiverInvoice invoice = order.invoice;
				if(invoice!=null){
					dutyParagraphView.setText(invoice.dutyParagraph);
					unitNameView.setText(invoice.unitName);
				}
			}
		}
	}
	
	/*更新发票信息的显示与隐藏*/
	private void updateInvoiceVisibility() {
		// INVISIBLE hides the rows but keeps their space, unlike GONE.
		int visibility = "1".equals(order.hasInvoice) ? View.VISIBLE : View.INVISIBLE;
		findViewById(R.id.dutyParagraphLayout).setVisibility(visibility);
		findViewById(R.id.unitNameLayout).setVisibility(visibility);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_order_detail);
		instance = this;
		
		// Replaces the empty GoodsOrder the field started with; the order list passes it under
		// this key.
		order = (GoodsOrder)getIntent().getSerializableExtra("GoodsOrder");
		initViews();
		bindData();
	}
}
