/*
 * Signs a user in, in two stages: a POST of name and password to the app server, then a login to
 * the chat service with the returned userid. The handler parses the reply into the user field and
 * sends accounts without a mobile number to UpOldActivity instead of the chat login. Only after
 * the chat login succeeds does enterMain save the user, refresh the alarm state and open
 * MainActivity as a new task. A failed chat login therefore leaves nothing saved.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 * 入参（均可选）：loginName、loginPassword（预填）；isReLogin（用已保存的账号自动重新登录）；
 * showDialog=1 与 msg（登录后交给主界面显示）
 */
public class LoginActivity extends BaseActivity {
	final String logTag = getClass().getSimpleName();
	TextView titleView;
	View backView;
	EditText nameEdit;
	EditText passwordEdit;
	Button loginButton;

	String loginName = "";
	String loginPassword = "";
	User user;

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleView.setText("登录");
		backView = findViewById(R.id.titleBackIV);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nameEdit = (EditText) findViewById(R.id.loginName);
		passwordEdit = (EditText) findViewById(R.id.loginPwd);
		loginButton = (Button) findViewById(R.id.loginBtn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// 预填：优先用传入的账号密码，否则用已保存的
		User saved = UserPrefs.getUser(context);
		// Only null falls back to the saved account, so an empty-string extra still overrides it.
		String name = getIntent().getStringExtra("loginName");
		String password = getIntent().getStringExtra("loginPassword");
		nameEdit.setText(name != null ? name : saved.loginName);
		passwordEdit.setText(password != null ? password : saved.loginPwd);
	}

	/**
	 * 登录
	 */
	private void login() {
		// Trimmed values are kept in fields because parseUser copies them into the saved user, so
		// leading or trailing spaces in a password are dropped.
		loginName = nameEdit.getText().toString().trim();
		loginPassword = passwordEdit.getText().toString().trim();
		if (CommonUtils.isEmpty(loginName)) {
			ToastHelper.showShortToast(context, "请输入用户名！");
			return;
		}
		if (CommonUtils.isEmpty(loginPassword)) {
			ToastHelper.showShortToast(context, "请输入密码！");
			return;
		}
		progressDialog.setMessage("正在登录，请稍候。。。");
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginName", loginName));
		params.add(new BasicNameValuePair("loginPwd", loginPassword));
		// The reply reaches the handler in onCreate as what 0.
		new PostThread(context, handler, 0, "https://server.example/aqyh/android/login/login", params).start();
	}

	/**
	 * 解析登录返回的用户信息
	 */
	private User parseUser(JSONObject json) throws JSONException {
		// Keys read with get are required and throw JSONException when absent, which the handler
		// only logs. opt keys fall back to defaults; e.g. a missing unitGrade becomes "0" and a
		// missing hasBind becomes true.
		User parsed = new User();
		parsed.loginName = loginName;
		parsed.loginPwd = loginPassword;
		// Every saved login is marked for automatic login and a remembered password.
		parsed.isAuto = true;
		parsed.isRememberPwd = true;
		parsed.userid = json.getString("userid");
		parsed.schoolid = json.getString("schoolid");
		parsed.roleid = json.getInt("roleid");
		parsed.name = json.getString("name");
		parsed.token = json.optString("token", "");
		parsed.mobile = json.optString("mobile", "");
		parsed.unitName = json.optString("unitName", "");
		parsed.unitCode = json.optString("unitCode", "");
		parsed.unitFatherName = json.optString("unitFatherName", "");
		parsed.unitAddress = json.optString("unitAddress", "");
		parsed.unitGrade = json.optString("unitGrade", "0");
		parsed.faceImagePath = json.optString("faceImagePath", "");
		parsed.hasUKey = json.optString("hasUKey", "0");
		parsed.integral = json.optString("integral", "0");
		parsed.gbmb = json.optString("gbmb", "");
		parsed.isHasSon = json.optInt("isHasSon", 0);
		parsed.hasApply = json.optInt("hasApply", 0);
		parsed.hasBind = json.optBoolean("hasBind", true);
		return parsed;
	}

	/**
	 * 登录环信，成功后保存用户并进入主界面
	 */
	private void loginChat() {
		// Without a network it returns at once; the handler has already dismissed the first dialog
		// before calling here.
		if (!EaseCommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.setMessage(getString(R.string.Is_landing));
		progressDialog.show();
		// Copied to a final local so the anonymous callback can use it.
		final String currentUsername = user.userid;
		EMChatManager.getInstance().login(currentUsername, "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
			@Override
			public void onSuccess() {
				// Setup runs inside the callback, and only enterMain is posted to the UI thread
				// because it touches views and starts an activity.
				DemoHelper.getInstance().setCurrentUserName(currentUsername);
				DemoHelper.getInstance().registerGroupAndContactListener();
				EMGroupManager.getInstance().loadAllGroups();
				EMChatManager.getInstance().loadAllConversations();
				// A failed nickname update is only logged and does not stop the login.
				if (!EMChatManager.getInstance().updateCurrentUserNick(user.name)) {
					Logger.logError(logTag, "update current user nick fail");
				}
				DemoHelper.getInstance().getUserProfileManager().setHXCurrentUserInfo(user.name, user.faceImagePath);
				runOnUiThread(new Runnable() {
					public void run() {
						enterMain();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(final int code, final String message) {
				// The dialog and toast are posted with runOnUiThread because the callback may not
				// run on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private void enterMain() {
		// isFinishing guards against dismissing a dialog whose window is already going away.
		if (!isFinishing() && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// 先保存用户（ObjectPrefs按登录名分文件），再刷新报警权限
		UserPrefs.saveUser(context, user);
		AppApi.getInstance(getApplicationContext()).refreshViewAlarmState();

		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK with CLEAR_TASK removes this screen and everything below it, so back from the
		// main screen does not return to login.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The dialog request is forwarded only when showDialog is 1; msg may be null if it was not
		// supplied.
		if (getIntent().getIntExtra("showDialog", 0) == 1) {
			intent.putExtra("showDialog", 1);
			intent.putExtra("msg", getIntent().getStringExtra("msg"));
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					String response = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(response);
						String result = json.getString("result");
						String message = json.getString("msg");
						if ("ok".equals(result)) {
							user = parseUser(json);
							// An empty mobile number marks an old account. The parsed user is
							// handed on unsaved, and this screen closes.
							if (CommonUtils.isEmpty(user.mobile)) {
								// 老账号：先补充姓名和手机号
								Intent intent = new Intent(context, UpOldActivity.class);
								intent.putExtra("user", user);
								startActivity(intent);
								finish();
							} else {
								loginChat();
							}
						} else {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		initViews();

		// 身份变更后重新登录：用已保存的账号自动登录
		if (getIntent().getBooleanExtra("isReLogin", false)) {
			// Runs after initViews so the fields are already prefilled; if both are empty, login
			// only shows the validation toast.
			login();
		}
	}
}
