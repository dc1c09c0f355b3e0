/*
 * Shows the unit code and name for the school of a User passed in the intent. onCreate builds the
 * views and the progress dialog, reads the user extra and installs a handler. Only after that, and
 * only when the user has a school id, does it start the request, so the reply has a handler to
 * reach. The request runs on a RequestThread with message code 2. The handler dismisses the dialog
 * and fills both labels on an ok result; otherwise it toasts the server message or a generic
 * load-failure text.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 单位信息
 */
public class UnitInfoActivity extends BaseActivity {

	/**
	 * Latest created screen; used as the toast context and for the stored-user lookup.
	 */
	public static UnitInfoActivity instance = null;

	TextView titleView;
	ImageView backButton;

	private User user;

	private TextView unitCodeText;//单位编号
	private TextView unitNameText;//单位名称

	private void initViews() {
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleView.setText("单位信息");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		unitCodeText = (TextView) findViewById(R.id.txtUnitCode);
		unitNameText = (TextView) findViewById(R.id.txtUnitName);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载，请稍后....");
	}
	//加载单位信息
	private void requestUnitInfo() {
		// Shown here; the handler dismisses it on any message.
		progressDialog.show();
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", user.schoolid));
		// The school id comes from the user passed in the intent, but the user id comes from the
		// stored preferences.
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(instance).userid));
		RequestThread requestThread = new RequestThread(this,	handler, 2,"http://api.example/aqyh/android/school/schoolInfo", params);
		requestThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_info);
		instance = this;
		
		initViews();
		Intent intent = getIntent();
		if (intent != null) {
			user = (User) intent.getSerializableExtra("user");
		}
		
		// Must be assigned before requestUnitInfo runs, since the thread posts its result to this
		// handler.
		handler = new ToastHandler(context) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				
				switch (msg.what) {
				case 2:// 学校信息
					String result = (String) msg.obj;
					Logger.logError("SchoolInfo", result);
					try {
						JSONObject jsonObj = new JSONObject(result);
						// A non-ok result reads msg for the toast; a missing field on either path
						// throws and shows the generic failure toast.
						if (jsonObj.getString("result").equals("ok")) {
							unitCodeText.setText(jsonObj.getString("unitCode"));
							unitNameText.setText(jsonObj.getString("unitName"));
						} else {
							String resultMsg = jsonObj.getString("msg");
							Toast.makeText(UnitInfoActivity.instance, resultMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UnitInfoActivity.instance, "加载失败，请重试", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		
		// With no school id no request is made, so both labels stay unchanged.
		if (user.schoolid != null) {
			requestUnitInfo();
		}
	}
}
