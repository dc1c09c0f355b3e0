/*
 * Shows a school's registered details next to the device's current location. onCreate reads the
 * User from the "user" extra and sets up the views. It then configures an AMap client for repeated
 * high-accuracy fixes with addresses and starts locating after a 1.5 s delay. Next it installs the
 * handler and, if the user has a schoolid, requests the school info. Reply id 2 fills the text
 * fields. Location callbacks show coordinates and stop the client once a fix with an address
 * arrives or an error is reported. The refresh button destroys and nulls the client, so the
 * delayed start builds a fresh one with the saved option.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInfoActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener{

	TextView titleText;
	ImageView backButton;
	
	/**
	 * Set in onCreate; used as the Context for UserPrefs and for the error toast in the handler.
	 */
	public static SchoolInfoActivity instance = null;

	private final String tag = getClass().getSimpleName();
	// 定位相关
	private AMapLocationClient locationClient = null;

	/**
	 * Kept in a field so that a client recreated after a refresh gets the same settings.
	 */
	private AMapLocationClientOption locationOption = null;
	private ImageView refreshButton;

	private double latitude;
	private double longitude;
	private String address;
	/**
	 * Spins the refresh icon while locating; cleared when a fix with an address arrives or
	 * locating fails.
	 */
	private Animation rotateAnimation;

	private TextView unitCodeText;
	private TextView unitNameText;
	private TextView unitAddressText;
	private TextView locationText;
	private TextView unitContactText;
	private TextView unitPhoneText;
	private TextView staffNumText;
	private TextView studentNumText;
	private TextView dangerText;
	private TextView introText;
	private TextView areaText;
	private TextView coordinateText;
	private TextView districtText;
	private User user;
	
	private void initViews() {
		titleText = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleText.setText(R.string.schoolInfo);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		unitCodeText = (TextView) findViewById(R.id.txtUnitCode);
		unitNameText = (TextView) findViewById(R.id.txtUnitName);
		unitAddressText = (TextView) findViewById(R.id.txtUnitAddr);
		locationText = (TextView) findViewById(R.id.txtLocation);
		refreshButton = (ImageView) findViewById(R.id.imgViRefresh);
		unitContactText = (TextView) findViewById(R.id.txtUnitContact);
		unitPhoneText = (TextView) findViewById(R.id.txtUnitPhone);
		staffNumText = (TextView) findViewById(R.id.txtStaffNum);
		studentNumText = (TextView) findViewById(R.id.txtStudentNum);
		dangerText = (TextView) findViewById(R.id.txtDanger);
		introText = (TextView) findViewById(R.id.txtUnitIntro);
		areaText = (TextView) findViewById(R.id.txtArea);
		coordinateText = (TextView) findViewById(R.id.txtCoordinate);
		districtText = (TextView) findViewById(R.id.txtDistrict);
		
		refreshButton.setOnClickListener(this);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Shown by requestSchoolInfo and dismissed by the handler on any message.
		progressDialog.setMessage("正在加载，请稍后....");

		// 加载动画
		rotateAnimation = AnimationUtils
				.loadAnimation(this, R.anim.locating_rotate);
	}
	
	/**
	 * 初始化定位
	 */
	private void initLocation() {
		locationClient = new AMapLocationClient(this);
		locationClient.setLocationListener(this);
		
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		
		// Addresses are needed because onLocationChanged treats a fix as final only when its
		// address is non-empty.
		locationOption.setNeedAddress(true);
		
		// Continuous mode with the 5000 ms interval below delivers a fix about every 5 s until
		// onLocationChanged calls stopLocation.
		locationOption.setOnceLocation(false);
		
		locationOption.setWifiActiveScan(true);
		
		// Mock locations are not accepted.
		locationOption.setMockEnable(false);
		
		locationOption.setInterval(5000L);
		
		locationClient.setLocationOption(locationOption);
	}
	
	/**
	 * 启动定位
	 */
	private void startLocating() {
		locationText.setText("正在定位中....");
		refreshButton.startAnimation(rotateAnimation);
		Handler handler = new Handler();
		// The start waits 1500 ms. If a refresh has nulled the client, the task first creates a
		// new one with the same listener and saved option.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (null == locationClient) {
					locationClient = new AMapLocationClient(SchoolInfoActivity.this);
					locationClient.setLocationListener(SchoolInfoActivity.this);
					/** 设置定位参数 */
					locationClient.setLocationOption(locationOption);
				}
				locationClient.startLocation();
			}
		}, 1500);
	}

	private void requestSchoolInfo() {
		progressDialog.show();
		ArrayList<NameValuePair> paraList = new ArrayList<NameValuePair>();
		// The school id comes from the User passed in the intent, and the user id from the stored
		// login user.
		paraList.add(new BasicNameValuePair("schoolid", user.schoolid));
		paraList.add(new BasicNameValuePair("userid", UserPrefs.getUser(instance).userid));
		// Request id 2 matches case 2 in the handler.
		RequestThread thread = new RequestThread(this, handler, 2,
				"http://server.example/aqyh/android/school/schoolInfo", paraList);
		thread.start();
	}
	
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			// An AMap error code of 0 means the fix succeeded; any other code takes the failure
			// branch.
			if (amapLocation.getErrorCode()== 0) {
				latitude = amapLocation.getLatitude();
				longitude = amapLocation.getLongitude();
				address = amapLocation.getAddress();
				// A fix without an address is only logged; locating continues and the next fix
				// comes about 5 s later.
				if (!TextUtils.isEmpty(address)) {
					refreshButton.clearAnimation();
					locationText.setText("经度: " + longitude
							+ "\n" + "纬度: " + latitude);
					locationText.append("\n" + address);
					// Stopping after the first fix with an address freezes the display until the
					// user taps refresh.
					locationClient.stopLocation();
				}
				Logger.info(tag, "onLocationChanged:经度: " + longitude
						+ "\n" + "纬度: " + latitude);

			} else {
				// 定位失败时显示错误信息
				refreshButton.clearAnimation();
				locationText.setText("定位失败: " + amapLocation.getErrorInfo());
				locationClient.stopLocation();
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_info);
		
		instance = this;
		
		Intent intent = getIntent();
		if (intent != null) {
			user = (User) intent.getSerializableExtra("user");
		}
		
		initViews();
		
		// Must follow initViews, because startLocating uses locationText, refreshButton and
		// rotateAnimation, and the delayed task uses locationOption.
		initLocation();
		
		startLocating();
		
		// Must be assigned before requestSchoolInfo, which hands this handler field to the
		// RequestThread.
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 2:
					String result = (String) msg.obj;
					Logger.logError("SchoolInfo", result);
					try {
						JSONObject json  = new JSONObject(result);
						// getString throws if any key is missing; the catch below then shows a
						// load-failure toast and leaves the earlier fields as already set.
						if (json.getString("result").equals("ok")) {
							
							unitCodeText.setText(json.getString("unitCode"));
							unitNameText.setText(json.getString("unitName"));
							unitAddressText.setText(json.getString("unitAddress"));
							coordinateText.setText(json.getString("coordinate"));
							unitContactText.setText(json.getString("unitContact"));
							unitPhoneText.setText(json.getString("unitPhone"));
							introText.setText(json.getString("introduction"));
							areaText.setText(json.getString("area"));
							// The unit suffix is added only when a value is present; for example,
							// an area of "1200" shows as 1200, two spaces, then the square-metre
							// unit in grey #999999.
							if (!TextUtils.isEmpty(areaText.getText().toString().trim())) {
								areaText.append("  ");
								areaText.append(Html.fromHtml("<font color='#999999'>平方米</font>"));
							}
							staffNumText.setText(json.getString("staffNum"));
							if (!TextUtils.isEmpty(staffNumText.getText().toString().trim())) {
								staffNumText.append("  ");
								staffNumText.append(Html.fromHtml("<font color='#999999'>（含临时）</font>"));
							}
							studentNumText.setText(json.getString("studentsNum"));
							districtText.setText(json.getString("district"));
							dangerText.setText(json.getString("danger"));
							
						} else {
							String resultError = json.getString("msg");
							Toast.makeText(instance, resultError, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SchoolInfoActivity.this, "加载失败，请重试", Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
				}
			}

		};
		// The school info is requested only when the passed user has a schoolid.
		if (null != user.schoolid) {
			requestSchoolInfo();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 刷新后延迟创建客户端之前可能为空
		if (locationClient != null) {
			locationClient.onDestroy();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgViRefresh:
			// Destroying and nulling the client makes startLocating's delayed task build a new
			// one, restarting the spinner and the "locating" text.
			if (locationClient != null) {
				locationClient.onDestroy();
			}
			locationClient = null;
			startLocating();
			break;

		default:
			break;
		}
	}
	
}
