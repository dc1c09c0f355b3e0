/*
 * Lists the people who have confirmed one notice, whose id comes from the noticeId extra. onCreate
 * installs the handler, binds a simple list adapter to the people list and requests the data at
 * once. The handler refills that list in place and notifies the adapter. The empty-view text shows
 * whenever there are no rows, including before the reply arrives and after a failure.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知的确认列表（哪些人已确认）
 */
public class NoticeConfrimPeopleActivity extends BaseActivity {
	TextView titleView;
	View backView;
	ListView listView;
	TextView emptyText;
	ArrayAdapter<String> adapter;
	/**
	 * The adapter holds this same list object, so it must be cleared and refilled in place rather
	 * than replaced.
	 */
	ArrayList<String> people = new ArrayList<String>();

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

		listView = (ListView) findViewById(R.id.listView);
		emptyText = (TextView) findViewById(R.id.emptyText);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, people);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyText);
	}

	private void loadPeople() {
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The notice id is sent under the parameter name msgId.
		params.add(new BasicNameValuePair("msgId", getIntent().getStringExtra("noticeId")));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		new PostThread(context, handler, 0, "http://notice-server.example/aqyh/android/msg/confirmList", params).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_confrim_people);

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
							JSONArray array = json.getJSONArray("dataList");
							// Cleared before refilling so a repeated load does not duplicate rows.
							people.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								// Each row is the person's name and the confirm time as formatted
								// by CommonUtils.friendlyTime, separated by four spaces.
								people.add(item.getString("othername") + "    "
										+ CommonUtils.friendlyTime(item.getString("confirmTime")));
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed reply or item is only logged, and no toast is shown.
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		// initViews must run before loadPeople, which shows the dialog created there.
		initViews();
		loadPeople();
	}
}
