/*
 * Lets the user request binding to a school by submitting a name and a school code along with the
 * stored user id. submitBind validates the input, shows a non-cancelable progress dialog and posts
 * the form on a PostThread. The response reaches the handler as message 0, which dismisses the
 * dialog and then either shows a confirmation that closes the screen or toasts the server's
 * message. The handler is created in onCreate before any submit can happen, and the user is loaded
 * before initViews because that fills the phone field.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BindSchoolActivity extends BaseActivity {

	ImageView backButton;
	TextView titleView;
	TextView phoneView;
	EditText nameInput;
	EditText schoolCodeInput;
	Button submitButton;
	User user;

	/**
	 * The dialog cannot be cancelled, so the only way out is the OK button, which finishes the
	 * activity.
	 */
	private void showSubmittedDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.prompt)
				.setMessage("已向学校安全员提交申请，请线下告知安全员进行审核！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
									finish();
							}
						}).setCancelable(false).show();
	}
	
	
	/**
	 * Checks run in order: user id, then name, then school code. The first failure shows a toast
	 * and returns before any network call. Name and code are trimmed, so input that is only
	 * whitespace counts as empty.
	 */
	private void submitBind() {

		if (CommonUtils.isEmpty(user.userid)) {
			toast = Toast.makeText(context, "参数错误，请联系管理员！", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		if (CommonUtils.isEmpty(nameInput.getText().toString().trim())) {
			toast = Toast.makeText(context, "请输入您的姓名！", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		if (CommonUtils.isEmpty(schoolCodeInput.getText().toString().trim())) {
			toast = Toast.makeText(context, "请输入学校代码！", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", user.userid));
		params.add(new BasicNameValuePair("nickname", nameInput.getText().toString().trim()));
		params.add(new BasicNameValuePair("schoolcode", schoolCodeInput.getText().toString().trim()));
		// The response comes back to the handler as message what 0.
		PostThread postThread = new PostThread(context, handler, 0, "https://school-safety.example/aqyh/android/login/bindSchool", params);
		postThread.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_school);
		handler = new ToastHandler(context) {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// The dialog is dismissed for any message, before the message kind is checked.
				progressDialog.dismiss();
				switch (msg.what) {
				case 0: {
					final String res = (String) msg.obj;
					try {
						// Both "result" and "msg" must be present. If either is missing, the
						// JSONException is only printed, and the user sees no message after the
						// dialog closes.
						JSONObject obj = new JSONObject(res);
						String result = obj.getString("result");
						String msgStr = obj.getString("msg");
						if ("ok".equals(result)) {
							showSubmittedDialog();
						} else {
							Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				}
			};
		};
		
		// Loaded before initViews, which reads user.mobile for the phone field.
		user = UserPrefs.getUser(this);
		initViews();
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				submitBind();
			}
		});
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		// The title comes from the launching intent's "titleName" extra.
		titleView.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		phoneView = (TextView)findViewById(R.id.phone);
		phoneView.setText(user.mobile);
		nameInput = (EditText)findViewById(R.id.name);
		schoolCodeInput = (EditText)findViewById(R.id.schoolcode);
		submitButton = (Button)findViewById(R.id.submitBtn);
	}
}
