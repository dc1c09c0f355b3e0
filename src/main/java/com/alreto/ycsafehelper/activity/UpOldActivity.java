/*
 * Upgrades an existing account by binding a verified mobile number and a name to the User passed
 * in the launching Intent, then signs that user into the chat server. Each server call runs on a
 * PostThread that reports back to the handler built in onCreate, and the message code picks the
 * step: 0 answers the code request, 2 the code check and 4 the profile submission, while 11 is the
 * local countdown tick. A successful check triggers the submission, and a successful submission
 * triggers the chat login, which opens MainActivity in a cleared task and saves the user. The
 * handler must exist before initViews wires the buttons, which is why onCreate builds it first.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级老账号
 */
public class UpOldActivity extends BaseActivity {
	TextView titleView;
	ImageView titleBackView;
	TextView loginNameView;
	EditText nameEdit;
	EditText phoneEdit;
	EditText codeEdit;
	Button getCodeButton;
	Button submitButton;
	Timer countdownTimer;
	CountdownTask countdownTask;
	User user;
	/**
	 * Seconds left before the code button is enabled again; startCountdown resets it to 60 and the
	 * timer thread decrements it once per second.
	 */
	int secondsLeft = 60;
	/**
	 * Last number read by requestCode or verifyCode; submitUserInfo sends this stored value
	 * instead of rereading the field, so the submitted mobile is the one just verified.
	 */
	String phoneNumber = "";
	String nickName = "";
	/**
	 * Set when a chat login starts and cleared if its dialog is cancelled; both login callbacks
	 * return early when it is false, so a cancelled login neither navigates nor shows an error.
	 */
	private boolean loginPending;
	String inputCode = "";
	private void initViews(){
		// The launching Intent is expected to carry the User under the "user" key; its loginName,
		// schoolid and userid are sent on submission, and its userid becomes the chat login name.
		user = (User) getIntent().getSerializableExtra("user");
		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleBackView = (ImageView) findViewById(R.id.titleBackIV);
		titleView.setText("升级账号");
		titleBackView.setVisibility(View.GONE);
		// One non-cancellable spinner is reused by all three server requests; the handler
		// dismisses it for every message except the countdown tick.
		progressDialog=new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		loginNameView = (TextView)findViewById(R.id.loginName);
		loginNameView.setText(user.loginName);
		nameEdit = (EditText) findViewById(R.id.name);
		phoneEdit = (EditText)findViewById(R.id.phone);
		codeEdit = (EditText)findViewById(R.id.yzCode);
		
		getCodeButton = (Button)findViewById(R.id.getyzCode);
		submitButton = (Button) findViewById(R.id.submitBtn);
		
		getCodeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestCode();
			}
		});
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				verifyCode();
			}
		});
	}
	/**
	 * 获取验证码
	 */
	private void requestCode(){
		phoneNumber = phoneEdit.getText().toString().trim();
		// An invalid number only shows a toast: no request is sent and the countdown does not
		// start.
		if (!CommonUtils.isMobileNumber(phoneNumber)) {
			Toast.makeText(context, "请填写正确的手机号！", Toast.LENGTH_SHORT).show();
		}else {
			progressDialog.setMessage("正在获取，请稍候。。。");
			progressDialog.show();
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("mobile", phoneNumber));
			// Code 0 routes the reply to the handler case that starts the countdown when the
			// server's flag is "1".
			PostThread thread = new PostThread(context, handler, 0, "http://server.example/aqyh/android/login/sendYzcode", list);
			thread.start();
		}
	}
	/**
	 * 验证短信验证码
	 */
	private void verifyCode(){
		// No local check is made on the number or the code; the server's verdict arrives as
		// message code 2.
		phoneNumber = phoneEdit.getText().toString().trim();
		inputCode = codeEdit.getText().toString().trim();
		progressDialog.setMessage("正在验证，请稍候。。。");
		progressDialog.show();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("mobile", phoneNumber));
		list.add(new BasicNameValuePair("yzcode", inputCode));
		PostThread thread = new PostThread(context, handler, 2, "http://server.example/aqyh/android/login/valitYzcode", list);
		thread.start();
	}
	/**
	 * 提交备案信息到后端
	 */
	private void submitUserInfo(){
		nickName = nameEdit.getText().toString().trim();
		// An empty name stops here with a toast, and a null user sends nothing, so in both cases
		// the chain ends before the chat login.
		if (CommonUtils.isEmpty(nickName)) {
			Toast.makeText(context, "请填写姓名！", Toast.LENGTH_SHORT).show();
		}else if (null!=user) {
			progressDialog.setMessage(getString(R.string.loadingAddMessage));
			progressDialog.show();
			List<NameValuePair> list =new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("username", user.loginName));
			list.add(new BasicNameValuePair("nickname", nickName));
			list.add(new BasicNameValuePair("mobile", phoneNumber));
			list.add(new BasicNameValuePair("schoolid", user.schoolid));
			list.add(new BasicNameValuePair("userid", user.userid));
			// Code 4 replies are judged by a "result" field equal to "ok", unlike the "flag" equal
			// to "1" used for codes 0 and 2.
			PostThread thread = new PostThread(context, handler, 4, "http://server.example/aqyh/android/login/bqxx", list);
			thread.start();
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_old);
		handler=new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what != 11) { // 倒计时每秒一次，不关掉等待服务器回复的加载框
					progressDialog.dismiss();
				}
				switch (msg.what) {
				case 0:
					String srtResult = (String) msg.obj;
					try {
						JSONObject jsonObject = new JSONObject(srtResult);
						String result = jsonObject.getString("flag");
						String message = jsonObject.getString("msg");
						// The server message is toasted whether or not the request succeeded; only
						// flag "1" starts the countdown.
						if ("1".equals(result)) {
							startCountdown();
						}
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					String verifyReply = (String) msg.obj;
					try {
						JSONObject verifyJson = new JSONObject(verifyReply);
						String result = verifyJson.getString("flag");
						String message = verifyJson.getString("msg");
						if ("1".equals(result)) {
							// On success no toast is shown; the flow goes straight into the
							// submission, which shows again the dialog just dismissed above.
							submitUserInfo();
						}else {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 11:
					getCodeButton.setText(secondsLeft+"");
					// Trace from 60: the 60th tick shows 0 and keeps the button disabled, and the
					// 61st makes it -1, which stops the timer and restores the label, so the
					// button stays locked for about 61 seconds.
					if (secondsLeft < 0) {
						countdownTimer.cancel();
						getCodeButton.setEnabled(true);
						getCodeButton.setText("获取验证码");
					}else {
						getCodeButton.setEnabled(false);
					}
					break;
				case 4:
					String submitReply = (String)msg.obj;
					try {
						JSONObject submitJson = new JSONObject(submitReply);
						String result = submitJson.getString("result");
						String message = submitJson.getString("msg");
						if ("ok".equals(result)) {
							//注册、备案成功后自动登录
							user.name = nickName;
							// Name and mobile are written onto the user before the login, so the
							// chat profile and the saved prefs both carry the new values.
							user.mobile = phoneNumber;
							loginChat();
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
		initViews();
	}
	/**
	 * 登录环信
	 */
	public void loginChat(){
		// Without a network this only toasts and returns, leaving loginPending unchanged and
		// showing no dialog.
		if (!EaseCommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		loginPending = true;
		// A local dialog that hides the shared field; it is not made non-cancelable, so back can
		// cancel it, which fires the listener below.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				loginPending = false;
			}
		});
		progressDialog.setMessage(getString(R.string.Is_landing));
		progressDialog.show();
		final long start = System.currentTimeMillis();
		// 调用sdk登陆方法登陆聊天服务器
		final String currentUsername = user.userid;
		EMChatManager.getInstance().login(currentUsername,"CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
			@Override
			public void onSuccess() {
				if (!loginPending) {
					return;
				}
				DemoHelper.getInstance().setCurrentUserName(currentUsername);
				DemoHelper.getInstance().registerGroupAndContactListener();
				EMGroupManager.getInstance().loadAllGroups();
				EMChatManager.getInstance().loadAllConversations();

				// BaseApplication.cachedText becomes the chat nickname; a failed update is only
				// logged and the login goes on.
				boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(
						BaseApplication.cachedText.trim());
				if (!updatenick) {
					Logger.logError("LoginActivity", "update current user nick fail");
				}
				DemoHelper.getInstance().getUserProfileManager().setHXCurrentUserInfo(user.name,user.faceImagePath);
				// isFinishing keeps the dismiss from running on an activity that is already
				// closing.
				if (!isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// 跳转到主界面
				Intent intent = new Intent(context, MainActivity.class);
				// NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so
				// back from MainActivity cannot return to the upgrade screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// The user, with its new name and mobile, is saved only after a successful chat
				// login.
				UserPrefs.saveUser(context, user);
				finish();
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(final int code, final String message) {
				if (!loginPending) {
					return;
				} 
				// Dismissal and the toast are posted through runOnUiThread so these view calls run
				// on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();

						Toast.makeText(getApplicationContext(),
								getString(R.string.Login_failed) + message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	//倒计时器
	public void startCountdown(){
		// Each call makes a new Timer and resets the count to 60; any previous task is cancelled
		// before the new one is scheduled with a one-second delay and a one-second period.
		countdownTimer = new Timer();
		secondsLeft = 60;
		if (countdownTimer != null) {
			if (countdownTask != null) {
				countdownTask.cancel();
			}
			countdownTask = new CountdownTask();
			countdownTimer.schedule(countdownTask, 1000, 1000);
		}
	}
	class CountdownTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the Timer's thread, so it only decrements the count and posts code 11; all
			// view updates happen in the handler.
			secondsLeft--;
			Message message = new Message();
			message.what = 11;
			handler.sendMessage(message);
		}
	}
}
