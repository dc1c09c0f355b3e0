/*
 * Lets the user look up a group by the number typed in, shows its name, number and avatar, and
 * sends a request to join it after the user confirms. The search button starts searchGroup, whose
 * POST thread reports back to the handler with code 2, and a successful reply fills the shared
 * group object and reveals the join panel. The join button then calls joinGroup, which posts the
 * groupNo stored from that reply with code 0. onCreate creates the handler and sets the static
 * instance before initViews wires the listeners.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.RoundedCornersTransformation;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入圈子
 */
public class JoinGroupActivity extends BaseActivity {

	/**
	 * Set in onCreate and passed by showGroupInfo to the rounded-corner transformation, so it must
	 * be non-null before any search reply arrives.
	 */
	public static JoinGroupActivity instance = null;

	TextView titleName;
	ImageView titleBack;
	Button titleRightBtn;
	EditText searchEdit;

	LinearLayout groupJoinLayout;
	ImageView avatarIV;
	TextView nameTV;
	TextView numTV;
	Button joinBtn;
	/**
	 * Filled field by field from a successful search reply and read by showGroupInfo and
	 * joinGroup. Values from an earlier search stay until the next successful one overwrites them.
	 */
	Group group = new Group();

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		titleName = (TextView) findViewById(R.id.titleNameTV);
		titleName.setText(getIntent().getStringExtra("titleName"));
		titleBack = (ImageView) findViewById(R.id.titleBackIV);
		titleRightBtn = (Button) findViewById(R.id.titleRightBtn);

		titleRightBtn.setVisibility(View.VISIBLE);
		// Stays disabled until the text watcher sees non-blank input, so an empty group number is
		// never searched.
		titleRightBtn.setEnabled(false);
		titleRightBtn.setText("查找");

		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchGroup();
			}
		});

		searchEdit = (EditText) findViewById(R.id.editText);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed, so input of only spaces, such as "  ", gives length 0 and
				// keeps the button disabled.
				if (s.toString().trim().length() > 0) {
					titleRightBtn.setEnabled(true);
				} else {
					titleRightBtn.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		groupJoinLayout = (LinearLayout) findViewById(R.id.groupJoinLL);

		avatarIV = (ImageView) findViewById(R.id.avatar);
		nameTV = (TextView) findViewById(R.id.name);
		numTV = (TextView) findViewById(R.id.num);
		joinBtn = (Button) findViewById(R.id.joinBtn);
		joinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The join request is sent only after the user confirms, and cancel just closes
				// the dialog.
				new AlertDialog.Builder(context).setTitle(R.string.prompt)
						.setMessage(R.string.group_join_hint_sh)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								joinGroup();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});

	}

	private void showGroupInfo(boolean isExist) {
		// The join panel becomes visible only through this branch, so joinBtn can be reached only
		// after a successful search. A failed search hides the panel again.
		if (group != null && isExist) {
			groupJoinLayout.setVisibility(View.VISIBLE);

			nameTV.setText(group.groupName);
			numTV.setText(group.groupNo);
			Glide.with(JoinGroupActivity.this)
					.load("http://school-service.example" + group.avatar)
					.placeholder(R.drawable.class_group_avatar_default)
					.transform(new BitmapTransformation[] { new RoundedCornersTransformation(instance, 6) })
					.into(avatarIV);

		} else {
			groupJoinLayout.setVisibility(View.GONE);
		}
	}

	private void searchGroup() {
		progressDialog.setMessage(getString(R.string.loadingSearchMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupno", searchEdit.getText()
				.toString().trim()));
		// Request code 2 routes the reply to the search branch of the handler.
		new PostThread(context, handler, 2, "http://school-service.example/aqyh/android/group/getGroupByNo",
				params).start();
	}

	private void joinGroup() {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		// Uses the number from the last successful search reply, not the current text in the
		// search box, so editing the box after searching does not change which group is joined.
		params.add(new BasicNameValuePair("groupno", group.groupNo));
		// Request code 0 routes the reply to the join branch of the handler.
		new PostThread(context, handler, 0, "http://school-service.example/aqyh/android/group/joinGroup",
				params).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_group);

		// The POST threads deliver the raw response string in msg.obj and the request code in
		// msg.what.
		handler = new ToastHandler(context) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Runs for every reply whatever its code, so the spinner started by either request
				// always closes.
				progressDialog.dismiss();
				String result ;
				String resultMsg;
				JSONObject obj;
				switch (msg.what) {
				case 2:
					obj = null;
					result = (String) msg.obj;
					try {
						obj = new JSONObject(result);
						 result = obj.getString("result");
						 // Both keys are read before the result is checked, so a reply without
						 // "msg" goes to the catch even when result is "ok".
						 resultMsg = obj.getString("msg");
						if ("ok".equals(result)) {
							// If any of these keys is missing, the fields set before it keep their
							// new values and showGroupInfo is not called, so the panel stays as it
							// was.
							group.id=obj.getString("id");
							group.creator=obj.getString("creator");
							group.groupName=obj.getString("groupName");
							group.groupNo=obj.getString("groupNo");
							group.type=obj.getString("type");
							group.avatar=obj.getString("avatar");
							group.shareAddr=obj.getString("shareAddr");
							showGroupInfo(true);
						} else {
							showGroupInfo(false);
							Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT)
							.show();
						}
						
					} catch (JSONException e) {
						// A malformed reply only prints the stack trace, and the user sees no
						// toast.
						e.printStackTrace();
					}
					break;

				case 0:
					obj = null;
					result = (String) msg.obj;
					try {
						obj = new JSONObject(result);
						 result = obj.getString("result");
						 resultMsg = obj.getString("msg");
						// On success, finish only schedules the activity to close, so the group
						// list refresh and the toast below still run. The list is refreshed only
						// if its fragment instance exists.
						if ("ok".equals(result)) {
							// 成功后通知圈子列表界面刷新数据
							finish();
							// 刷新数据
							if (GroupFragment.instance != null) {
								GroupFragment.instance.onRefresh();
							}
						}
						// Shown on success and on failure alike, using the message text from the
						// server.
						Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}

			}

		};
		// Assigned before initViews, so the avatar transformation in showGroupInfo has a non-null
		// instance.
		instance = this;
		initViews();
	}

}
