/*
 * Creates a group from a name and three checkbox options, posting them with the saved user's
 * userid and schoolid. When the reply's result is ok, the handler asks the group list reached
 * through GroupFragment.instance to reload, then closes this screen. The server message is toasted
 * for every parsed reply, so the same toast reports both success and rejection.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 */
public class NewGroupActivity extends BaseActivity {
	TextView titleView;
	View backView;
	EditText groupNameEdit;
	CheckBox publicCheckBox, findCheckBox, chatCheckBox;
	Button submitButton;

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

		groupNameEdit = (EditText) findViewById(R.id.edit_group_name);
		publicCheckBox = (CheckBox) findViewById(R.id.cb_public);
		findCheckBox = (CheckBox) findViewById(R.id.cb_all_find);
		chatCheckBox = (CheckBox) findViewById(R.id.cb_can_chat);
		submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
	}

	private void createGroup() {
		String groupName = groupNameEdit.getText().toString().trim();
		// The name is trimmed first, so input made only of spaces counts as empty and nothing is
		// sent.
		if (CommonUtils.isEmpty(groupName)) {
			ToastHelper.showShortToast(context, "请填写群组名称！");
			return;
		}
		// The dialog appears only after validation passes, and the handler dismisses it for any
		// message.
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupName", groupName));
		// Each option is sent as "1" when checked and "0" otherwise.
		params.add(new BasicNameValuePair("type", publicCheckBox.isChecked() ? "1" : "0"));
		params.add(new BasicNameValuePair("canFind", findCheckBox.isChecked() ? "1" : "0"));
		params.add(new BasicNameValuePair("canChat", chatCheckBox.isChecked() ? "1" : "0"));
		// Request code 0 matches the case 0 branch in the handler.
		new PostThread(context, handler, 0, "http://server.example/aqyh/android/group/addGroup", params).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_group);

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
							// A null instance means there is no list to refresh, so that step is
							// skipped.
							if (GroupFragment.instance != null) {
								GroupFragment.instance.onRefresh();
							}
							finish();
						}
						// Runs after finish as well; a toast still shows once the activity is
						// closing.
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
}
