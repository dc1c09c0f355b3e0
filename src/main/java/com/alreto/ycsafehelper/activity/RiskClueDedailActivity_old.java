/*
 * Shows the details of one Risk passed in the launching Intent under "Hidden": its text fields,
 * two grids of image URLs, a step timeline and bottom buttons. Which of these appear depends on
 * the risk's status and on the current user's id and role. onCreate reads the Risk and builds both
 * URL lists before initViews runs, because initViews reads the status and the size of the rectify
 * list; initViews then calls bindData. The buttons open other screens carrying the same Risk; the
 * confirm button instead posts to the server through submitSafeHandle, whose reply is handled in
 * the handler under code 5. A successful confirm, or result code 1 from the report screen,
 * refreshes the list and work screens through their static instances and closes this one.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlGridAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskClueDedailActivity_old extends BaseActivity {

	/**
	 * Set to the running activity in onCreate; it stays null until then.
	 */
	public static RiskClueDedailActivity_old instance = null;
	TextView titleNameTV;
	ImageView titleBackIV;
	Button titleRightBtn;
	/**
	 * Deserialized from the Intent in onCreate; view setup, data binding and the confirm request
	 * all dereference it.
	 */
	Risk risk;
	TextView riskCheckPersonTV; // 巡查人
	TextView riskTitleTV; // 巡查标题
	TextView companyTV; // 企业名称
	TextView riskAddDayTV; // 添加时间

	// 上报
	MyGridView imgGridView;
	ImageUrlGridAdapter imageAdapter;
	/**
	 * Full URLs of the reported images, built in onCreate from risk.image; shown by imageAdapter
	 * and passed on to the gallery and the report screen.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	// 整改
	MyGridView rectifyImgGridView;
	ImageUrlGridAdapter rectifyImageAdapter;
	/**
	 * Full URLs of the rectification images, built from risk.rectifyImg; whether it is empty helps
	 * decide if step 3 is shown.
	 */
	ArrayList<String> rectifyImagePaths = new ArrayList<String>();

	View step2Layout, step3Layout, step4Layout;
	ImageView step2IV, step3IV, step4IV;
	TextView rectifyPeopleTV; // 整改人
	TextView confirmInfoTV; // 确认信息
	TextView rectifyRemarkTV; // 整改备注
	TextView confirmTV; // 是否确认

	// 底部按钮
	Button submitBtn;
	Button upBtn;

	/**
	 * Finds views, wires listeners and sets visibility from risk and the stored user, then fills
	 * the text fields through bindData at the end. The progress dialog is created here, so
	 * submitSafeHandle and the handler rely on initViews having run.
	 */
	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false); // 设置是否可以通过点击Back键取消
		progressDialog.setCanceledOnTouchOutside(false); // 设置在点击Dialog外是否取消Dialog进度条
		titleNameTV = (TextView) findViewById(R.id.titleNameTV);
		titleBackIV = (ImageView) findViewById(R.id.titleBackIV);

		titleNameTV.setText(getIntent().getStringExtra("titleName"));
		titleBackIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The edit action appears only to the user whose userid matches the risk's, and only while
		// status is "0"; it opens the add screen with the same Risk and finishes this activity, so
		// Back from the editor does not return here.
		if (risk.userid.equals(UserPrefs.getUser(context).userid) && "0".equals(risk.status)) {
			titleRightBtn = (Button) findViewById(R.id.titleRightBtn);
			titleRightBtn.setVisibility(View.VISIBLE);
			titleRightBtn.setText("编辑");
			titleRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueAddActivity.class);
					intent.putExtra("titleName", "编辑巡查");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
					finish();
				}
			});
		}
		step2Layout = findViewById(R.id.step_layout2);
		step3Layout = findViewById(R.id.step_layout3);
		step4Layout = findViewById(R.id.step_layout4);
		step2IV = (ImageView) findViewById(R.id.step2);
		step3IV = (ImageView) findViewById(R.id.step3);
		step4IV = (ImageView) findViewById(R.id.step4);
		rectifyPeopleTV = (TextView) findViewById(R.id.rectifyPeople);
		rectifyRemarkTV = (TextView) findViewById(R.id.rectifyRemark);
		confirmInfoTV = (TextView) findViewById(R.id.qrxx);
		confirmTV = (TextView) findViewById(R.id.confirm);

		// Status "0" or "2" hides steps 2–4, and "4" shows only step 2. Any other status shows
		// steps 2 and 4, plus step 3 when there is a rectify remark or at least one rectify image.
		// Example: status "3" with an empty remark and no images shows steps 2 and 4, and step 4
		// reads unconfirmed.
		if ("0".equals(risk.status) || "2".equals(risk.status)) {
			step2Layout.setVisibility(View.GONE);
			step3Layout.setVisibility(View.GONE);
			step4Layout.setVisibility(View.GONE);
		}else if ("4".equals(risk.status)) {
			step2Layout.setVisibility(View.VISIBLE);
			step3Layout.setVisibility(View.GONE);
			step4Layout.setVisibility(View.GONE);
		} else {
			step2Layout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(risk.rectifyRemark) && rectifyImagePaths.size() <= 0) { // 未整改
				step3Layout.setVisibility(View.GONE);
			} else {
				step3Layout.setVisibility(View.VISIBLE);
			}
			step4Layout.setVisibility(View.VISIBLE);
			// Only status "1" gives step 4 the current-step icon and the confirmed label.
			if ("1".equals(risk.status)) {
				step4IV.setImageResource(R.drawable.timeline_icon_now);
				confirmTV.setText("已确认");
			} else {
				step4IV.setImageResource(R.drawable.risk_clues_status0);
				confirmTV.setText("未确认");
			}
		}

		submitBtn = (Button) findViewById(R.id.submitBtn);
		upBtn = (Button) findViewById(R.id.upBtn);
		// The branches are tested in order, so at most one applies. Role 3 with status "0" gets
		// the process and report buttons. Status "4" gets a rectify-complete button, either for
		// role 3 when no rectifier is set or for the user set as rectifier. Status "3" with role 3
		// gets a confirm button; otherwise both buttons are hidden.
		if ((UserPrefs.getUser(context).roleid == 3) && "0".equals(risk.status)) {
			submitBtn.setVisibility(View.VISIBLE);
			upBtn.setVisibility(View.VISIBLE);
			submitBtn.setText("处理");
			submitBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueDealActivity.class);
					intent.putExtra("titleName", "巡查处理");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});
			upBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskAddActivity.class);
					intent.putExtra("titleName", "上报隐患");
					intent.putExtra("Hidden", risk);// 传递整个参数
					intent.putExtra("imgStrings", imagePaths); // 传递图片
					// Started with request code 1, so onActivityResult can react when the report
					// screen answers with result code 1; the image URL list travels along with the
					// Risk.
					startActivityForResult(intent, 1);
				}
			});

		}else if("4".equals(risk.status) && ((UserPrefs.getUser(context).roleid == 3&&TextUtils.isEmpty(risk.rectifyuserid)) 
				                   || risk.rectifyuserid.equals(UserPrefs.getUser(context).userid))){
			submitBtn.setVisibility(View.VISIBLE);
			submitBtn.setText("整改完成");
			submitBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueDealActivity.class);
					intent.putExtra("titleName", "巡查整改");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});
		}else if("3".equals(risk.status)&&(UserPrefs.getUser(context).roleid == 3)) {
			submitBtn.setVisibility(View.VISIBLE);
			submitBtn.setText("确认");
			submitBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is sent only after the user accepts the dialog; Cancel does
					// nothing.
					new AlertDialog.Builder(context)
							.setTitle(R.string.prompt)
							.setMessage("确认已整改完成吗？")
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											submitSafeHandle();
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();

					
				}
			});
		}else {
			submitBtn.setVisibility(View.GONE);
			upBtn.setVisibility(View.GONE);
		}

		riskCheckPersonTV = (TextView) findViewById(R.id.riskcheckperson);
		riskAddDayTV = (TextView) findViewById(R.id.riskaddday);
		riskTitleTV = (TextView) findViewById(R.id.risktitle);
		companyTV = (TextView) findViewById(R.id.qyET);

		imgGridView = (MyGridView) findViewById(R.id.imgGridView);
		rectifyImgGridView = (MyGridView) findViewById(R.id.imgGridView_R);

		int screenWidth = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720);
		// Three columns share seven eighths of the screen width, less 20dp padding and four 2dp
		// gaps. At screenWidth = 720 with 1dp = 2px this gives (630 - 40 - 16) / 3 = 191.
		int itemWidth = (screenWidth * 7 / 8 - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(context, 2.0F) * 4) / 3;

		imageAdapter = new ImageUrlGridAdapter(context, imagePaths);
		imgGridView.setAdapter(imageAdapter);
		// Tapping an image opens the gallery at that position with isDo false, over the same URL
		// list; the rectify grid below does the same with its own list.
		imgGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", imagePaths);
				startActivity(intent);
			}
		});
		rectifyImageAdapter = new ImageUrlGridAdapter(context, rectifyImagePaths);
		rectifyImgGridView.setAdapter(rectifyImageAdapter);
		rectifyImgGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", rectifyImagePaths);
				startActivity(intent);
			}
		});

		bindData();
	}
	/**
	 * Shows the non-cancelable progress dialog, then posts the risk id with the current user's
	 * school and user ids on a PostThread. The code 5 passed here matches case 5 in the handler,
	 * which dismisses the dialog.
	 */
	private void submitSafeHandle() {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("riskid",risk.id + "")); //隐患Id
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		PostThread thread = new PostThread(context, handler, 5,
				"http://school-safety.example/aqyh/android/yhcl/saferUserHandle", params);
		thread.start();
		
	}
	

	/**
	 * Copies risk fields into the text views; the add date is passed through
	 * CommonUtils.friendlyTime instead of being shown as stored.
	 */
	private void bindData() {
		riskAddDayTV.setText(CommonUtils.friendlyTime(risk.riskaddday));
		riskCheckPersonTV.setText(risk.riskcheckperson);
		riskTitleTV.setText(risk.risktitle);
		companyTV.setText(risk.qymc);
		rectifyPeopleTV.setText(risk.rectifyPeople);
		confirmInfoTV.setText(risk.qrxx);
		rectifyRemarkTV.setText(risk.rectifyRemark);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the report screen started from upBtn, and only its result code 1
		// triggers the refresh. The list and work screens are reached through their static
		// instances and skipped when null; the work fragment reloads only while it is added.
		if (requestCode == 1 && resultCode == 1) {
			if (RiskCluesListActivity.instance != null) {
				RiskCluesListActivity.instance.onRefresh();
			}
			finish();
			if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
				WorkFragment.instance.loadFirstPage();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_clue_dedail);
		// Created before anything can post to it. Each message first goes through ToastHandler's
		// own handleMessage, then the progress dialog is dismissed whatever the outcome.
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				String resultJson;
				switch (msg.what) {
				case 5: // 确认
					resultJson = (String) msg.obj;
					try {
						JSONObject jsonObject = new JSONObject(resultJson);
						// Both "result" and "msg" must be present, or getString throws and the
						// catch only logs, so no toast appears. The msg text is toasted for any
						// result, but only "ok" refreshes the other screens and closes this one.
						String result = jsonObject.getString("result");
						String message = jsonObject.getString("msg");
						if ("ok".equals(result)) {
							if (RiskCluesListActivity.instance != null) {
								RiskCluesListActivity.instance.onRefresh();
							}
							finish();
							if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
								WorkFragment.instance.loadFirstPage();
							}
						}
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		instance = this;
		// Must come before initViews, which reads risk throughout.
		risk = (Risk) getIntent().getSerializableExtra("Hidden");
		// Each comma-separated relative path becomes a full URL with the server prefix; for
		// example "a.jpg,b.jpg" yields two entries ending in a.jpg and b.jpg. When
		// CommonUtils.isEmpty reports the field empty, the list stays empty.
		if (!CommonUtils.isEmpty(risk.image)) { // 上传展示
			String[] imgs = risk.image.split(",");
			for (int i = 0; i < imgs.length; i++) {
				imagePaths.add("http://school-safety.example/aqyh/" + imgs[i]);
			}
		}
		// Built before initViews because the step 3 visibility test reads this list's size.
		if (!CommonUtils.isEmpty(risk.rectifyImg)) { // 上传展示
			String[] imgs = risk.rectifyImg.split(",");
			for (int i = 0; i < imgs.length; i++) {
				rectifyImagePaths.add("http://school-safety.example/aqyh/" + imgs[i]);
			}
		}
		initViews();
	}
}
