/*
 * Shows one group's detail screen and acts on the group's title-bar menu, notice fragment, chat
 * button and binding to an institution. onCreate takes the group from the Intent, either passed
 * whole or looked up by id, and draws it at once if it can. It then always posts a detail request
 * to the server. Every server reply comes back on the shared handler, keyed by the what code given
 * to PostThread; the handler overwrites or edits the shared group field and redraws the views.
 * Menu entries, child activities, onActivityResult, onNewIntent and updateGroup all read and
 * change that same group object.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.db.InviteMessgeDao;
import com.easemob.chatuidemo.ui.ChatActivity;
import com.easemob.chatuidemo.ui.GroupPickContactsActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.data.GroupDao;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupNoticeTag;
import com.alreto.ycsafehelper.domain.PopMenu;
import com.alreto.ycsafehelper.domain.Unit;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.fragment.GroupNoticeFragment;
import com.alreto.ycsafehelper.widget.BorderCircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组管理界面
 */
public class GroupDetailManagerActivity extends BaseFragmentActivity {

	/**
	 * Static reference to the live screen, set in onCreate and cleared in onDestroy; code in this
	 * class also uses it as the Context for toasts, Glide and sharing.
	 */
	public static GroupDetailManagerActivity instance = null;

	TextView titleView;
	ImageView backButton;

	TextView rightButton;
	TextView bindSchoolView;

	ImageButton newNoticeButton;// 发布通知
	ImageButton settingButton;// 群组设置
	TextView groupChatButton;// 群聊按钮

	BorderCircleImageView avatarView;
	TextView masterNameView, groupNoView;// 组长，群号

	List<PopMenu> menuItems;
	PopMenuWindow popupMenu;
	
	/**
	 * Current group shown on screen; the detail reply replaces it wholesale, while menu results
	 * and onNewIntent edit its fields in place.
	 */
	public Group group;// 群实体

	String groupId;

	public ProgressDialog progressDialog;

	/**
	 * Receives PostThread replies on the UI thread; what 0 is group detail, 5 is add members, 7 is
	 * unbind institution.
	 */
	Handler handler;
	
	/**
	 * Created lazily on the first refreshDetailViews call, so it stays null until a group is
	 * known.
	 */
	public GroupNoticeFragment noticeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail_manager);
		instance = this;

		// The handler is built before initViews, but progressDialog is only read when a reply
		// arrives, which is after initViews has created it.
		handler = new ToastHandler(instance) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply, success or failure, closes the spinner opened by the request that
				// caused it.
				progressDialog.dismiss();
				switch (msg.what) {
				case 0: {
					String result = (String) msg.obj;
					Logger.logError("GroupDetail", result);
					try {
						// Each key is read with getString, so one missing key throws
						// JSONException; the catch then leaves the old group and views unchanged.
						JSONObject json = new JSONObject(result);
						String success = json.getString("result");
						String message = json.getString("msg");
						if ("ok".equals(success)) {
							Group detail = new Group();
							detail.id = json.getString("id");
							detail.creator = json.getString("creator");
							detail.groupName = json.getString("groupName");
							detail.groupNo = json.getString("groupNo");
							detail.notRead = json.getString("notRead");
							detail.type = json.getString("type");
							detail.canFind = json.getString("canFind");
							detail.avatar = json.getString("avatar");
							detail.shareAddr = json.getString("shareAddr");
							detail.isMine = json.getString("isMine");
							detail.eaGroupId = json.getString("eaGroupId");
							detail.canChat = json.getString("canChat");
							detail.isBindSchool = json.getString("isBindUnit");
							detail.bindSchoolId = json.getString("unitId");
							detail.bindSchoolName = json.getString("unitName");
							detail.sendCount = json.getString("sendCount");
							// The field is replaced only after every key parsed, so a partly
							// filled Group is never shown.
							group = detail;
							// The reply arrives asynchronously, so views are not touched once the
							// screen is finishing.
							if (!isFinishing())
								refreshDetailViews();
						} else {
							Toast.makeText(GroupDetailManagerActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 5: {
					String result = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(result);
						String success = json.getString("result");
						String message = json.getString("msg");
						if ("ok".equals(success)) {
						}
						// The server's message is toasted whether or not the add succeeded.
						Toast.makeText(GroupDetailManagerActivity.this, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 7: {
					String result = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(result);
						String success = json.getString("result");
						String message = json.getString("msg");
						if ("ok".equals(success)) {
							if (GroupFragment.instance != null)
								GroupFragment.instance.onRefresh();
							// The binding fields are cleared before showBindSchool, because that
							// method reads group.isBindSchool to decide whether to hide the label.
							group.isBindSchool = "0";
							group.bindSchoolId = "";
							group.bindSchoolName = "";
							showBindSchool("", "");
						}
						Toast.makeText(GroupDetailManagerActivity.this, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
				default:
					break;
				}
			}
		};

		initViews();

		// A Group passed whole is drawn straight away. With only an id, the cached copy is drawn
		// only if the lookup finds it and its id matches. Otherwise the screen waits for the
		// detail reply.
		Intent intent = getIntent();
		if (intent.hasExtra("Group")) {
			group = (Group) intent.getSerializableExtra("Group");
			groupId = group.id;
			refreshDetailViews();
		} else if (intent.hasExtra("groupId")) {
			groupId = intent.getStringExtra("groupId");
			group = GroupDao.getInstance().findById(groupId);
			if ((group != null) && (groupId.equals(group.id)))
				refreshDetailViews();
		}
		// Always asked for, even when the Intent already carried a group, so the cached or passed
		// copy is refreshed from the server.
		requestGroupDetail();

		// Clears any pending notification for this group now that its screen is open.
		MsgNoticeDaoProvider.getDao(this).cancelMsgNotice(groupId);
	}

	/**
	 * Redraws every group-dependent view from the group field; group must be non-null, because its
	 * fields are read from the first line.
	 */
	private void refreshDetailViews() {
		titleView.setText(group.groupName + "通知");

		// The avatar is a relative path joined onto the server host; an empty path keeps the
		// layout's default image.
		if (!group.avatar.equals("")) {
			Glide.with(instance)
					.load("http://server.example" + group.avatar).dontAnimate()
					.placeholder(R.drawable.class_group_avatar_default)
					.into(avatarView);
		}

		showBindSchool(group.bindSchoolName,group.bindSchoolId);
		// When isMine is not "0", the publish button depends on type and is hidden for type "0";
		// when isMine is "0" it is always shown.
		if (!"0".equals(group.isMine)) {
			if ((group == null) || ("0".equals(group.type))) {
				newNoticeButton.setVisibility(View.GONE);
			} else {
				newNoticeButton.setVisibility(View.VISIBLE);
			}
		} else {
			newNoticeButton.setVisibility(View.VISIBLE);
		}

		// The menu is rebuilt here as well as on click, so the popup matches the newly loaded
		// group.
		buildMenuItems();
		popupMenu.refreshData();// 刷新popupMenu数据

		masterNameView.setText(group.creator);
		groupNoView.setText(group.groupNo);

		// Chat needs both a chat group id and canChat equal to "1"; either missing disables the
		// button.
		if (CommonUtils.isEmpty(group.eaGroupId)||(!"1".equals(group.canChat))) {
			groupChatButton.setText("未开通群聊");
			groupChatButton.setEnabled(false);
		} else {
			groupChatButton.setText("进入群聊");
			groupChatButton.setEnabled(true);
		}
		// The fragment is added only once. Later redraws re-add it if it has been detached, and
		// pass the new type so its empty view can change.
		if(group!=null&&noticeFragment==null){
			noticeFragment = GroupNoticeFragment.newInstance(group, new GroupNoticeTag(), "");
			getSupportFragmentManager().beginTransaction()
			.add(R.id.fragment_container, noticeFragment)
			.show(noticeFragment).commit();
		}else{
			if (!noticeFragment.isAdded())
				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, noticeFragment).show(noticeFragment).commit();
			noticeFragment.updateEmptyView(group.type);
		}
	}

	private void initViews() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		// Provisional title from the caller; refreshDetailViews overwrites it with the group name
		// plus a suffix.
		titleView.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton = (TextView) findViewById(R.id.titleRightBtn);
		bindSchoolView = (TextView) findViewById(R.id.bindSchoolText);
		newNoticeButton = (ImageButton) findViewById(R.id.newNoticeBtn);
		settingButton = (ImageButton) findViewById(R.id.setBtn);
		groupChatButton = (TextView) findViewById(R.id.groupChatBtn);

		avatarView = (BorderCircleImageView) findViewById(R.id.avatar);
		masterNameView = (TextView) findViewById(R.id.masterName);
		groupNoView = (TextView) findViewById(R.id.groupNo);

		menuItems = new ArrayList<PopMenu>();
		popupMenu = new PopMenuWindow(this, menuItems);
		popupMenu.setOnImageClickListener(new PopMenuWindow.OnImageClickListener() {

			@Override
			public void onImageClick(PopMenu item, int position) {
				Intent intent;
				// The switch uses item.tag, not position, because the list leaves out some entries
				// depending on the group; see buildMenuItems.
				switch (item.tag) {
				case 0:// 添加成员
					intent = new Intent(GroupDetailManagerActivity.this, GroupPickContactsActivity.class);
					intent.putExtra("groupName", group.groupName);
					intent.putExtra("groupId", group.id);
					intent.putExtra("type", 1);
					// Request code 0 is read back in onActivityResult as a list of picked member
					// ids.
					startActivityForResult(intent, 0);
					break;
				case 1:// 邀请好友
					CommonUtils.shareToSocial(instance,getString(R.string.group_share_sh),group.shareAddr,"",1);
					break;
				case 2:
					intent = new Intent(GroupDetailManagerActivity.this, FeedBack.class);
					intent.putExtra("titleName", item.title);
					startActivity(intent);
					break;
				case 3:// 群组成员
					intent = new Intent(GroupDetailManagerActivity.this, GroupMemberActivity.class);
					intent.putExtra("titleName", item.title);
					intent.putExtra("Group", group);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(GroupDetailManagerActivity.this, ClassBindSchoolActivity.class);
					intent.putExtra("titleName", "机构搜索");
					intent.putExtra("Group", group);
					// Request code 2 returns the chosen Unit, which is applied locally in
					// onActivityResult.
					startActivityForResult(intent, 2);
					break;
				case 5:
					new AlertDialog.Builder(GroupDetailManagerActivity.this)
					.setTitle(R.string.prompt).setMessage("确定要解绑" + group.bindSchoolName + "吗？")
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(android.content.DialogInterface dialog,int which) {
							// The unbind request goes out only after the user confirms; cancel
							// does nothing.
							unbindSchool();
						}
					}).setNegativeButton(R.string.cancel, null).show();
					break;
				case 6:// 我的通知
					GroupNoticeTag notice = new GroupNoticeTag();
					intent = new Intent(GroupDetailManagerActivity.this, FragmentInToActivity.class);
					intent.putExtra("what", 1);
					intent.putExtra("titleName", item.title);
					intent.putExtra("GroupNoticeTag", notice);
					intent.putExtra("Group", group);
					// Passes the logged-in user's id so the opened page can filter notices by
					// sender.
					intent.putExtra("senderId", UserPrefs.getUser(instance).userid);
					startActivity(intent);
					break;
				case 7://　群组考勤
					intent = new Intent(GroupDetailManagerActivity.this,GroupDutyActivity.class);
					intent.putExtra("titleName", item.title);
					intent.putExtra("Group", group);
					startActivity(intent);
					break;
				default:
					break;
				}
				// The popup is closed after every tap, including tags that do nothing.
				popupMenu.dismiss();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilt on each open so entries follow any local change, such as a bind or
				// unbind since the last load.
				buildMenuItems();
				popupMenu.refreshData();// 刷新popupMenu数据
				popupMenu.showAsDropDown(findViewById(R.id.conTitle));
			}
		});
		newNoticeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailManagerActivity.this,GroupNoticeNewActivity.class);
				intent.putExtra("titleName", getString(R.string.notice_new));
				intent.putExtra("Group", group);
				// Request code 1 with result code 1 tells onActivityResult to refresh the notice
				// list.
				startActivityForResult(intent, 1);
			}
		});
		settingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailManagerActivity.this,GroupSetActivity.class);
				intent.putExtra("titleName", getString(R.string.group_set));
				intent.putExtra("Group", group);
				// Shares request code 0 with the member picker, so its result goes through the
				// same RESULT_OK branch in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		groupChatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(instance, ChatActivity.class);
				intent.putExtra("chatType", 2);
				intent.putExtra("userId", group.eaGroupId);
				// Chat type 2 with the chat group id as userId opens the group conversation.
				startActivityForResult(intent, 3);
			}
		});
	}

	/**
	 * 请求群组详情信息
	 */
	private void requestGroupDetail() {
		// The spinner stays up until the handler receives the what 0 reply.
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(GroupDetailManagerActivity.this).userid));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(GroupDetailManagerActivity.this).schoolid));
		params.add(new BasicNameValuePair("groupId", groupId));
		// The detail reply is delivered to handler with what 0.
		new PostThread(GroupDetailManagerActivity.this, handler,
				0, "http://server.example/aqyh/android/group/detail",
				params).start();
	}

	/**
	 * Clears and refills the list shared with popupMenu, so the caller must call refreshData
	 * afterwards. The order is fixed: add member only when isMine is "0"; then invite, members and
	 * attendance; then my notices when isMine is "0" or type is "1"; then bind or unbind when
	 * isMine is "0"; feedback always comes last. For example, isMine "1" with type "0" gives tags
	 * 1, 3, 7, 2.
	 */
	private void buildMenuItems() {
		menuItems.clear();
		
		PopMenu popMenu0 = new PopMenu();
		if("0".equals(group.isMine)){
			popMenu0.imgUrlId = R.drawable.class_group_add_member;
			popMenu0.title = "添加成员";
			popMenu0.tag = 0;
			menuItems.add(popMenu0);
		}

		PopMenu popMenu1 = new PopMenu();
		popMenu1.imgUrlId = R.drawable.class_group_invite;
		popMenu1.title = "邀请好友";
		popMenu1.tag = 1;
		menuItems.add(popMenu1);

		PopMenu popMenu3 = new PopMenu();
		popMenu3.imgUrlId = R.drawable.class_group_member;
		popMenu3.title = "群组成员";
		popMenu3.tag = 3;
		menuItems.add(popMenu3);
		
		PopMenu popMenu7 = new PopMenu();
		popMenu7.imgUrlId = R.drawable.class_group_kaoqin_class;
		popMenu7.title = "群组考勤";
		popMenu7.tag = 7;
		menuItems.add(popMenu7);
		
		if("0".equals(group.isMine)||"1".equals(group.type)){
			PopMenu popMenu6 = new PopMenu();
			popMenu6.imgUrlId = R.drawable.class_group_my_msg;
			popMenu6.title = "我的通知";
			popMenu6.tag = 6;
			menuItems.add(popMenu6);
		}
		
		if("0".equals(group.isMine)){
			// Exactly one of bind (4) or unbind (5) appears, chosen by isBindSchool being "0".
			if("0".equals(group.isBindSchool)){
				PopMenu popMenu4 = new PopMenu();
				popMenu4.imgUrlId = R.drawable.class_group_link;
				popMenu4.title = "绑定机构";
				popMenu4.tag = 4;
				menuItems.add(popMenu4);
			}else{
				PopMenu popMenu5 = new PopMenu();
				popMenu5.imgUrlId = R.drawable.class_group_un_link;
				popMenu5.title = "解绑机构";
				popMenu5.tag = 5;
				menuItems.add(popMenu5);
			}
		}

		PopMenu popMenu2 = new PopMenu();
		popMenu2.imgUrlId = R.drawable.class_group_help;
		popMenu2.title = "意见反馈";
		popMenu2.tag = 2;
		menuItems.add(popMenu2);
	}

	/**
	 * Shows the label only when group.isBindSchool is not "0" and an id is given; callers
	 * therefore update group.isBindSchool first.
	 */
	private void showBindSchool(String bindSchoolName,String bindSchoolId) {
		if(!"0".equals(group.isBindSchool) && !TextUtils.isEmpty(bindSchoolId)){
			bindSchoolView.setText(bindSchoolName);
			bindSchoolView.setVisibility(View.VISIBLE);
		} else {
			bindSchoolView.setVisibility(View.GONE);
		}
	}

	/**
	 * Public so other screens can push an edited group. When canChat changes and chat ends up
	 * unavailable, the local conversation and invite messages for the old chat group id are
	 * deleted. The title becomes the plain group name, without the suffix that refreshDetailViews
	 * adds.
	 */
	public void updateGroup(Group edited){
		if (!edited.canChat.equals(group.canChat)) {
			if (CommonUtils.isEmpty(group.eaGroupId)||(!"1".equals(edited.canChat))) {
				groupChatButton.setText("未开通群聊");
				groupChatButton.setEnabled(false);
				EMChatManager.getInstance().deleteConversation(
						group.eaGroupId, true, true);
				new InviteMessgeDao(GroupDetailManagerActivity.this)
						.deleteMessage(group.eaGroupId);
			} else {
				groupChatButton.setText("进入群聊");
				groupChatButton.setEnabled(true);
			}
		}
		group = edited;
		titleView.setText(group.groupName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picked ids are joined with commas, e.g. {"a","b","c"} becomes "a,b,c"; an empty array
		// sends an empty string.
		if (resultCode == RESULT_OK && requestCode == 0) {// 添加群成员
			String[] newMembers = data.getStringArrayExtra("newmembers");
			String ids = "";
			for (int i = 0; i < newMembers.length; i++) {
				if (CommonUtils.isEmpty(ids))
					ids = newMembers[i];
				else
					ids += "," + newMembers[i];
			}
			addMembers(ids);
		} else if (resultCode == 1 && requestCode == 1) {// 发布通知的返回
			noticeFragment.onRefresh();
		} else if (resultCode == 1 && requestCode == 2) {// 绑定机构的返回
			if(GroupFragment.instance!=null)
				GroupFragment.instance.onRefresh();
			// The Unit extra is read only after the result code check; a null Unit leaves the
			// local binding unchanged.
			Unit bindSchool = (Unit)data.getSerializableExtra("Unit");
			if(bindSchool!=null){
				group.isBindSchool = "1";
				group.bindSchoolId = bindSchool.id;
				group.bindSchoolName = bindSchool.name;
				showBindSchool(bindSchool.name,bindSchool.id);
			}
		} else if(resultCode == 702){
			requestGroupDetail();
		}
	}
	
	@Override
	protected void onDestroy() {
		instance = null;
		// Empties the static selection shared with the photo picker so it does not carry over to
		// the next screen.
		PhotoPickerUtil.selectedImages.clear();
		super.onDestroy();
	}

	public void onMainMenu(View view) {
	}

	private void addMembers(String members) {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(GroupDetailManagerActivity.this).userid));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(GroupDetailManagerActivity.this).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		params.add(new BasicNameValuePair("userids", members));
		// The add reply comes back as what 5 and only shows a toast; the group is not reloaded.
		new PostThread(GroupDetailManagerActivity.this, handler,
				5,
				"http://server.example/aqyh/android/group/addMember",
				params).start();
	}

	/**
	 * 解绑机构
	 */
	private void unbindSchool() {
		progressDialog.setMessage("正在解绑，请稍候。。。");
		progressDialog.show();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(GroupDetailManagerActivity.this).userid));
		params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(GroupDetailManagerActivity.this).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		// The unbind reply comes back as what 7, which clears the local binding fields on success.
		new PostThread(GroupDetailManagerActivity.this, handler,
				7, "http://server.example/aqyh/android/group/unBindSchool", params)
				.start();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Handles re-delivery to the existing screen. The what extra picks the action: 1 applies
		// new settings and reloads, 2 refreshes notices, 3 closes the screen.
		switch (intent.getIntExtra("what", 0)) {
			case 1:
				if(!"0".equals(group.isMine)){
					// Applies only when isMine is not "0"; a missing extra falls back to the
					// current type, so the state stays as it was.
					boolean canPublish = intent.getBooleanExtra("isAddNotice","1".equals(group.type));
					if(canPublish){
						group.type = "1";
						newNoticeButton.setVisibility(View.VISIBLE);
					}else{
						group.type = "0";
						newNoticeButton.setVisibility(View.GONE);
					}
				}
				
				// Chat can be enabled only when a chat group id exists; without one, canChat is
				// forced to "0" whatever the extra says.
				if(!CommonUtils.isEmpty(group.eaGroupId)){
					boolean canChat = intent.getBooleanExtra("isCanChat","1".equals(group.canChat));
					if(canChat){
						group.canChat = "1";
						groupChatButton.setText("进入群聊");
						groupChatButton.setEnabled(true);
					}else{
						group.canChat = "0";
						groupChatButton.setText("未开通群聊");
						groupChatButton.setEnabled(false);
					}
				}else{
					group.canChat = "0";
					groupChatButton.setText("未开通群聊");
					groupChatButton.setEnabled(false);
				}
				// After the local update, the server copy is fetched to confirm it.
				requestGroupDetail();
				break;
			case 2:
				if(noticeFragment!=null)
					noticeFragment.onRefresh();
				break;
			case 3:
				finish();
				break;
			default:
				break;
		}
	}

}
