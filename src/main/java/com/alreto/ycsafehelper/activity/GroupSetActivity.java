/*
 * Lets the user view and edit one group's settings, or leave or dismiss the group, by posting to
 * the server through PostThread and handling the replies on one shared handler. The Group arrives
 * as an intent extra. bindGroupData copies it into the name field and three check boxes, and
 * unless isMine is "0" it locks them and makes the title button a quit action. Saving posts with
 * code 5, while quitting and dismissing both post with code 7, so one handler branch closes the
 * screen for either. Avatar changes go through the camera or gallery, then CutImageActivity, and a
 * changed avatar is reported to the caller as result 702.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.GroupFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetActivity extends BaseActivity{	
	/**
	 * Static reference set in onCreate so other code can reach the live screen; inside this class
	 * it also serves as the Context for Glide, Toasts and intents.
	 */
	public static GroupSetActivity instance = null;
	TextView titleNameView;
	ImageView titleBackView;
	ImageView avatarView;
	Button rightButton, saveButton;
	Group group;
	private EditText groupNameEdit;
	private CheckBox publicCheckBox, findCheckBox, chatCheckBox;
	/**
	 * Set once a cropped avatar comes back; the back arrow, the back key and a successful save all
	 * check it and return result 702.
	 */
	private boolean avatarChanged = false;
	/**
	 * Target file for the camera shot. It is kept in the saved state so it is still known if the
	 * activity is recreated while the camera app is in front.
	 */
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_set);
		instance = this;
		// Replies from PostThread arrive here keyed by the what value given when the thread was
		// started: 5 for saveGroup, 7 for quitGroup and dismissGroup.
		handler = new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply ends the spinner that was shown before its request, whatever its
				// code.
				progressDialog.dismiss();

				switch (msg.what) {
				case 5:
					String response = (String)msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(response);
						// getString throws JSONException if result or msg is missing, which skips
						// everything after it, including the toast.
						String result = jsonObj.getString("result");
						String message = jsonObj.getString("msg");
						if ("ok".equals(result)) {
							// The chat-server group is renamed only when the trimmed name differs
							// from the one still stored in group. The call runs on its own thread,
							// and an EaseMobException there is only printed.
							if (!groupNameEdit.getText().toString().trim().equals(group.groupName)) {
								new Thread(new Runnable() {
									public void run() {
										try {
											EMGroupManager.getInstance().changeGroupName(group.eaGroupId, groupNameEdit.getText().toString().trim());
										} catch (EaseMobException e) {
											e.printStackTrace();
										}
									}
								}).start(); 
							}
							if (avatarChanged) {
								setResult(702);
							}
							finish();
							// group keeps the old name until this point, which the comparison
							// above relies on; the updated copy is then passed to the detail
							// screen and the group list is refreshed.
							group.groupName = groupNameEdit.getText().toString().trim();
							group.canChat = chatCheckBox.isChecked()?"1":"0";
							group.canFind = findCheckBox.isChecked()?"1":"0";
							group.type = publicCheckBox.isChecked()?"1":"0";
							GroupDetailManagerActivity.instance.updateGroup(group);
							GroupFragment.instance.onRefresh();
						}
						// The server's msg is shown for success and failure alike.
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 7:
					response = (String)msg.obj;
					try {
						JSONObject jsonObj = new JSONObject(response);
						String result = jsonObj.getString("result");
						String message = jsonObj.getString("msg");
						if ("ok".equals(result)) {
							// After a successful quit or dismiss, the detail screen is closed as
							// well, and the group list is refreshed.
							finish();
							GroupDetailManagerActivity.instance.finish();
							GroupFragment.instance.onRefresh();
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
		// Group must be present as a Serializable extra under "Group"; bindGroupData reads its
		// fields directly.
		group = (Group) getIntent().getSerializableExtra("Group");
		// Restores the camera target on recreation, so onActivityResult for request 101 can still
		// find the photo.
		if (savedInstanceState != null)
			cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
		initViews();
		bindGroupData();
	}

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		titleNameView = (TextView) findViewById(R.id.titleNameTV);
		titleBackView = (ImageView) findViewById(R.id.titleBackIV);
		rightButton = (Button) findViewById(R.id.titleRightBtn);
		// This label is replaced by bindGroupData with the quit or dismiss text.
		rightButton.setText("完成");
		String titleName = getIntent().getStringExtra("titleName");
		titleNameView.setText(titleName);
		titleBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (avatarChanged) {
					setResult(702);
				}
				finish();
			}
		});
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (group != null) {
					// An isMine of "0" gets the dismiss flow and anything else the quit flow,
					// matching the label bindGroupData put on this button.
					if ("0".equals(group.isMine)) {
						new AlertDialog.Builder(context).setTitle(R.string.prompt)
								.setMessage("确定解散该群组吗？")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dismissGroup();
									}
								}).setNegativeButton(R.string.cancel, null)
								.show();

					} else {
						new AlertDialog.Builder(context).setTitle(R.string.prompt)
						.setMessage("确定退出该群组吗？")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								quitGroup();
							}
						}).setNegativeButton(R.string.cancel, null)
						.show();
					}

				}
			}
		});
		avatarView = (ImageView) findViewById(R.id.imgViAvatar);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarPicker();
			}
		});
		saveButton = (Button) findViewById(R.id.btn_exitdel_grp);
		// Saving starts disabled, and the watcher enables it only while the trimmed name is
		// non-empty. setText in bindGroupData fires the watcher, so a stored name " a " enables it
		// at once, while "   " leaves it off.
		saveButton.setEnabled(false);
		groupNameEdit = (EditText) findViewById(R.id.edit_group_name);
		publicCheckBox = (CheckBox) findViewById(R.id.cb_public);
		findCheckBox = (CheckBox) findViewById(R.id.cb_all_find);
		chatCheckBox = (CheckBox) findViewById(R.id.cb_can_chat);
		groupNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length() > 0) {
					saveButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void bindGroupData() {
		// An empty avatar path skips loading and keeps the layout's image; otherwise the stored
		// path is appended to the server root.
		if (!group.avatar.equals("")) {
			Glide.with(instance).load("http://safety.example" + group.avatar).dontAnimate()
			.placeholder(R.drawable.class_group_avatar_default)
			.into(avatarView);
		}
		groupNameEdit.setText(group.groupName);

		// Each flag unchecks its box only when it is "0"; any other value, null included, checks
		// it.
		if ("0".equals(group.type)) {
			publicCheckBox.setChecked(false);
		} else {
			publicCheckBox.setChecked(true);
		}
		if ("0".equals(group.canFind)) {
			findCheckBox.setChecked(false);
		} else {
			findCheckBox.setChecked(true);
		}
		if ("0".equals(group.canChat)) {
			chatCheckBox.setChecked(false);
		} else {
			chatCheckBox.setChecked(true);
		}
		// For any isMine other than "0", the form is read-only: inputs are disabled, the save
		// button is hidden and the title button is relabelled for quitting.
		if (!"0".equals(group.isMine)) {
			avatarView.setEnabled(false);
			groupNameEdit.setEnabled(false);
			findCheckBox.setEnabled(false);
			publicCheckBox.setEnabled(false);
			chatCheckBox.setEnabled(false);
			findCheckBox.setButtonDrawable(R.drawable.radio_btn);
			publicCheckBox.setButtonDrawable(R.drawable.radio_btn);
			chatCheckBox.setButtonDrawable(R.drawable.radio_btn);
			saveButton.setVisibility(View.GONE);
			rightButton.setText(getString(R.string.group_quit_sh));
		} else {
			rightButton.setText(getString(R.string.group_dismiss_sh));
		}
	}

	/**
	 * Posts the current user, school and group id; the reply comes back to the handler as what 7.
	 */
	private void quitGroup() {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		new PostThread(context, handler, 7, "http://safety.example/aqyh/android/group/quit", params).start();
	}

	/**
	 * Same request shape as quitGroup except for the endpoint; the shared code 7 makes both end
	 * the same way on success.
	 */
	private void dismissGroup() {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		new PostThread(context, handler, 7, "http://safety.example/aqyh/android/group/dismiss", params).start();
	}

	/**
	 * Offers the camera or the gallery; the chosen app's result returns to onActivityResult as
	 * request 101 or 102.
	 */
	private void showAvatarPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = { "拍照", "从相册选择"};
		builder.setTitle("更改头像").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
								// Names the photo after the current time formatted to seconds,
								// under DCIM/Camera on shared external storage.
								SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
								String name = df.format(new Date(System.currentTimeMillis()));//新建文件名
								File picPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
								cameraFile = new File(picPath.getPath()+"/Camera", name+".jpg");
								intent.setAction("android.media.action.IMAGE_CAPTURE");
								// The camera writes straight to cameraFile, so onActivityResult
								// checks that file rather than the returned intent.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
								startActivityForResult(intent, 101);
							} else {
								Toast.makeText(instance, "SD卡不可用，请检查SD卡状态", Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							intent.setAction(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, 102);
							break;
						default:
							break;
						}
					}

				});
		builder.show();
	}

	/**
	 * Takes a View like a click handler and asks for confirmation before calling saveGroup.
	 */
	public void exitDeleteGroup(View view) {
		if (group != null) {
			new AlertDialog.Builder(context).setTitle(R.string.prompt)
			.setMessage("确定要修改吗？")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveGroup();
				}
			}).setNegativeButton(R.string.cancel, null)
			.show();
		}
	}

	private void saveGroup() {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		params.add(new BasicNameValuePair("groupName", groupNameEdit.getText().toString().trim()));
		// The check-box flags are written into group before the request is sent, but the name is
		// not, because the handler compares against the old name.
		group.type = publicCheckBox.isChecked()?"1":"0";
		group.canFind = findCheckBox.isChecked()?"1":"0";
		group.canChat = chatCheckBox.isChecked()?"1":"0";
		params.add(new BasicNameValuePair("type", group.type));
		params.add(new BasicNameValuePair("canFind", group.canFind));
		params.add(new BasicNameValuePair("canChat", group.canChat));
		new PostThread(context, handler, 5, "http://safety.example/aqyh/android/group/editGroup", params).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both picker paths hand the image to CutImageActivity under request code 0, so its result
		// lands in the final branch.
		if (requestCode == 101) { // 照相
			if (cameraFile.exists()) {
				Intent intent = new Intent(instance, CutImageActivity.class);
				intent.putExtra("path", cameraFile.getPath());
				intent.putExtra("imgType", 1);
				intent.putExtra("groupId", group.id);
				startActivityForResult(intent, 0);
			}
		} else if (requestCode == 102) { //相册
			if (data != null) {
				Uri selectedImage = data.getData();
				// The gallery returns a Uri, which CommonUtils resolves to a file path; an empty
				// path or a missing file drops the pick without a message.
				String imagePath = CommonUtils.getFilePathFromUri(instance, selectedImage);
				if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
					Intent intent = new Intent(instance, CutImageActivity.class);
					intent.putExtra("path", imagePath);
					intent.putExtra("imgType", 1);
					intent.putExtra("groupId", group.id);
					startActivityForResult(intent, 0);
				}
			}
		} else { // back 
			// Only result 702 from the crop screen is handled. It carries the uploaded image URL,
			// which is shown at once and marks the avatar as changed.
			switch (resultCode) {
			case 702:
				String imgUrl = data.getStringExtra("imgUrl");
				Glide.with(instance).load(imgUrl).into(avatarView);
				avatarChanged = true;
				if (GroupFragment.instance != null) {
					GroupFragment.instance.onRefresh();
				}
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a pending camera shot is not lost.
		outState.putSerializable("cameraFile", cameraFile);
	}

	@Override
	public void onBackPressed() {
		// Like the back arrow, sets result 702 before closing so the caller learns of the avatar
		// change.
		if (avatarChanged) {
			setResult(702);
		}
		super.onBackPressed();
	}
}
