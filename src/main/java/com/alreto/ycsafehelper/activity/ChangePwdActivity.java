/*
 * Lets the signed-in user change their password: submit validates three fields, and the new
 * password and its repeat are filtered to characters in the range 0–255 as they are typed. A
 * RequestThread posts the change with request code 2. The reply reaches the ToastHandler built in
 * onCreate. On success it signs out of both the chat helper and the application, closes the
 * settings and main screens through their static instance fields, and opens the login screen. The
 * user id comes from the "userid" intent extra, which the launching screen must supply for submit
 * to send anything.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.DemoHelper;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {

	private TextView titleView;

	private ImageView backButton;

	public static ChangePwdActivity instance = null;

	/**
	 * Read from the "userid" extra in onCreate; while it is null, submit still validates but sends
	 * no request.
	 */
	private String userId;

	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText rePwdEdit;

	/**
	 * 过滤字符串中\x00-\xff以外的字符（如中文、表情等），并去除首尾空白
	 *
	 * @param string
	 *            需要过滤的字符串
	 * @return 过滤后的字符串
	 */
	private String stripNonAscii(String string) {
		// Any character above U+00FF matches, so "ab中c" becomes "abc"; the trim then also drops
		// leading and trailing whitespace, such as a space just typed at the end.
		Pattern pattern = Pattern.compile("[^\\x00-\\xff]");
		Matcher matcher = pattern.matcher(string);
		return matcher.replaceAll("").trim();
	}

	/**
	 * 密码监听，限制只能输入单字节字符
	 */
	private class PasswordWatcher implements TextWatcher {
		private EditText editText;

		public PasswordWatcher(EditText editText) {
			super();
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Replacing the text fires this listener again, but the second pass finds nothing left
			// to strip and stops, so comparing against the original is what ends the recursion;
			// the caret is then put at the end so typing continues after the kept characters.
			String text = editText.getText().toString();
			String stripped = stripNonAscii(text);
			if (!text.equals(stripped)) {
				editText.setText(stripped);
				editText.setSelection(stripped.length());
			}
		}

	};

	private void initViews() {
		// 设置标题栏相关内容
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleView.setText("修改密码");
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		oldPwdEdit = (EditText) findViewById(R.id.edtTxtOldPwd);
		newPwdEdit = (EditText) findViewById(R.id.edtTxtNewPwd);
		rePwdEdit = (EditText) findViewById(R.id.edtTxtRePwd);

		// 限制只能输入单字节字符
		newPwdEdit.addTextChangedListener(new PasswordWatcher(newPwdEdit));
		// Only the new and repeated fields are filtered; the old password is sent as typed, apart
		// from the trim in submit.
		rePwdEdit.addTextChangedListener(new PasswordWatcher(rePwdEdit));

		// One dialog is shown by submit and dismissed by the handler for every reply, whatever its
		// code.
		progressDialog = new ProgressDialog(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		instance = this;
		initViews();
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			userId = extras.getString("userid");
		}
		// msg.what matches the request code passed in submit, and only code 2 is acted on, after
		// the base ToastHandler has handled the message.
		handler = new ToastHandler(context) {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 2:
					String jsonData = (String) msg.obj;
					JSONObject res;
					try {
						res = new JSONObject(jsonData);
						// On "ok" both sessions are ended before the settings and main screens
						// close and login opens, and this screen finishes last.
						if (res.getString("result").equals("ok")) {
							Toast.makeText(ChangePwdActivity.this, "修改密码成功，请重新登录", Toast.LENGTH_LONG).show();
							DemoHelper.getInstance().logout(false, null);
							BaseApplication.instance.logout(ChangePwdActivity.this);
							SettingActivity.instance.finish();
							MainActivity.instance.finish();
							startActivity(new Intent(ChangePwdActivity.this, LoginActivity.class));
							finish();
						} else {
							// A failed change keeps the user on this screen and shows the server's
							// "msg" text.
							String errorMsg = res.getString("msg");
							Toast.makeText(ChangePwdActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or lacks "result" or "msg", ends here with a
						// generic retry toast.
						e.printStackTrace();
						Toast.makeText(instance, "修改密码失败，请重试", Toast.LENGTH_SHORT).show();
					}

					break;
				}
			};

		};
	}

	/**
	 * 提交按钮
	 */
	public void submit(View v) {
		// 判断输入是否合理
		String oldPwd = oldPwdEdit.getText().toString().trim();
		String newPwd = newPwdEdit.getText().toString().trim();
		String rePwd = rePwdEdit.getText().toString().trim();

		// Checks run in order and stop at the first failure, which gets an inline error and focus;
		// for example a new password "12345" (length 5 after trimming) fails the 6-character
		// minimum even if the repeat matches.
		if (TextUtils.isEmpty(oldPwd)) {
			oldPwdEdit.setError("请输入原密码");
			oldPwdEdit.requestFocus();
		} else if (TextUtils.isEmpty(newPwd)) {
			newPwdEdit.setError("请输入新密码");
			newPwdEdit.requestFocus();
		} else if (newPwd.length() < 6) {
			newPwdEdit.setError("新密码不能少于6位");
			newPwdEdit.requestFocus();
		} else if (!rePwd.equals(newPwd)) {
			rePwdEdit.setError("两次输入的新密码不相同");
			rePwdEdit.requestFocus();
		} else if (userId != null) {
			progressDialog.setMessage("正在提交，请稍后....");
			progressDialog.show();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("password", newPwd));
			params.add(new BasicNameValuePair("oldPassword", oldPwd));
			params.add(new BasicNameValuePair("userid", userId));
			// The school id comes from the stored user profile, not from the intent.
			params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(instance).schoolid));
			RequestThread modifyPwdThread = new RequestThread(this, handler,
					2, "https://school-safety.example/aqyh/android/user/updatePwd", params);
			modifyPwdThread.start();
		}
	}

}
