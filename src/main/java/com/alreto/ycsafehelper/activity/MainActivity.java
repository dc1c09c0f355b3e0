package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.chatuidemo.db.InviteMessgeDao;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.ui.GroupsActivity;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.util.EMLog;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.MainPagerAdapter;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.data.AppPrefs;
import com.alreto.ycsafehelper.data.ContactRequester;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UpdateChecker;
import com.alreto.ycsafehelper.data.UserInfoHelper;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.domain.PushNotify;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.NoticeDialog;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.fragment.MainDrawerMenuFragment;
import com.alreto.ycsafehelper.fragment.MsgManagerFragment;
import com.alreto.ycsafehelper.fragment.MessageFragment;
import com.alreto.ycsafehelper.fragment.MineFragment;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.receiver.PushDemoReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, EMEventListener {
	
	public static MainActivity instance = null;
	
	// 账号在别处登录
	public boolean isConflict = false;
	// 账号被移除
	private boolean isAccountRemoved = false;
	
	int screenWidth = 0;
	private ViewPager viewPager;
	private View guideView;
	private int currentTabIndex = 0;
	private int selectedIndex = 0;
	private ArrayList<Fragment> fragments;
	private MainPagerAdapter pagerAdapter;
	private Button[] tabButtons;
	private TextView mineBadge;
	private TextView workBadge;
	private TextView contactBadge;
	
	private boolean conflictHandled;
	private boolean removedHandled;
	
	private AlertDialog.Builder conflictDialogBuilder;
	private AlertDialog.Builder removedDialogBuilder;
	private AlertDialog.Builder stateDialogBuilder;
	private AlertDialog.Builder addContactDialogBuilder;

	public MessageFragment messageFragment;
	public WorkFragment workFragment;
	public MsgManagerFragment conManagerFragment;
	public MineFragment personalFragment;
	private Button plusCheckButton;
	private BroadcastReceiver connectionReceiver;
	private BroadcastReceiver contactReceiver;
	private LocalBroadcastManager broadcastManager;
	private UpdateResponse updateResponse;
	private InviteMessgeDao inviteMessgeDao;
	private UserDao userDao;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("MainActivity", "onCreate()");
		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		//app可用区域宽高度
		screenWidth = dm.widthPixels;
		SafeHelperPrefs.putInt(this, "MOBILE_SIZE_W", screenWidth);
		if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
			DemoHelper.getInstance().logout(true,null);
			BaseApplication.instance.logout(this);
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			BaseApplication.instance.logout(this);
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		registerPushReceiver();
		setContentView(R.layout.activity_main_drawer);
		instance = this;

		//初始化个推
 		PushManager.getInstance().initialize(this.getApplicationContext());
		Logger.info("MainActivity", "PushManager.getInstance().initialize");
		handler = new ToastHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2:
					dealUserRelation(msg);
					break;
				case 12:
					EaseUser user = (EaseUser) msg.obj;
					showAddContactDialog(user);
					break;
				default:
					break;
				}
			}
		};
		
		// 初始化ui
		initViews();
		
		initUpdateAgent();// 初始化更新监听
		
		UmengUpdateAgent.update(this);
		
		if (getIntent().getBooleanExtra("conflict", false) && !conflictHandled) {
			showConflictDialog();
		} else if (getIntent().getBooleanExtra("account_removed", false) && !removedHandled) {
			showAccountRemovedDialog();
		} else if (getIntent().getIntExtra("showDialog", 0) == 1) {
			showStateDialog(getIntent().getStringExtra("msg"));
		}

		inviteMessgeDao = new InviteMessgeDao(this);
		userDao = new UserDao(this);
		
		DemoHelper.getInstance().registerGroupAndContactListener();

		registerContactReceiver();// 注册显示红色小圆点
		
		//首次登录，提示用户认证
		if (4 == UserPrefs.getUser(MainActivity.instance).roleid
				&& ObjectPrefs.getBoolean(MainActivity.instance, "IS_FIRST_LOGIN", true)) {
			showCertificationDialog();
			ObjectPrefs.putBoolean(MainActivity.instance, "IS_FIRST_LOGIN", false);
		}
		
		// 检查版本更新
		new UpdateChecker(MainActivity.instance).checkUpdate(null);
		AppApi.getInstance(this).isNetworkUnavailable();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Logger.info("MainActivity", "onCreateContextMenu()");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			int currentIndex = intent.getIntExtra("currentIndex", 0);
			if(tabButtons != null && (currentIndex != 0)
					&& tabButtons.length > currentIndex && viewPager != null){
				if (selectedIndex != currentIndex) {
					viewPager.setCurrentItem(currentIndex);
					tabButtons[selectedIndex].setSelected(false);
				}
				tabButtons[currentIndex].setSelected(true);
				selectedIndex = currentIndex;
			}
		}
		Logger.info("MainActivity", "onNewIntent(Intent intent)");
		if (intent.getBooleanExtra("conflict", false) && !conflictHandled) {
			showConflictDialog();
		} else if (intent.getBooleanExtra("account_removed", false) && !removedHandled) {
			showAccountRemovedDialog();
		} else if (intent.getIntExtra("showDialog", 0) == 1) {
			showStateDialog(intent.getStringExtra("msg"));
		}
	}
	
	public void onMainMenu(View view){
	}
	
	/**
	 * 各页头像点击时打开侧栏，侧栏菜单选中后关闭侧栏
	 */
	public void toggleDrawer(){
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			drawer.openDrawer(GravityCompat.START);
		}
	}
	
	/**
	 * 捕获返回事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void back(View view){
		super.back(view);
	}

	private void initViews(){
		viewPager = (ViewPager) findViewById(R.id.mViewPager);
		viewPager.setOffscreenPageLimit(4);
		fragments = new ArrayList<Fragment>();
		workFragment = new WorkFragment();
		messageFragment = new MessageFragment();
		conManagerFragment = new MsgManagerFragment();
		personalFragment = new MineFragment();
		tabButtons = new Button[4];
		
		if (4 == UserPrefs.getUser(this).roleid) {
			findViewById(R.id.btn_container_work).setVisibility(View.GONE);
			findViewById(R.id.btn_container_check).setVisibility(View.GONE);
			tabButtons[0] = (Button) findViewById(R.id.btn_tab_conversation);
			tabButtons[1] = (Button) findViewById(R.id.btn_tab_contact);
			tabButtons[2] = (Button) findViewById(R.id.btn_tab_mine);
			fragments.add(messageFragment);
			fragments.add(conManagerFragment);
			fragments.add(personalFragment);
		} else {
			findViewById(R.id.btn_container_work).setVisibility(View.VISIBLE);
			plusCheckButton = (Button) findViewById(R.id.btn_tab_plus_check);
			plusCheckButton.setOnClickListener(this);
			tabButtons[0] = (Button) findViewById(R.id.btn_tab_work);
			tabButtons[1] = (Button) findViewById(R.id.btn_tab_conversation);
			tabButtons[2] = (Button) findViewById(R.id.btn_tab_contact);
			tabButtons[3] = (Button) findViewById(R.id.btn_tab_mine);
			tabButtons[3].setOnClickListener(this);
			fragments.add(workFragment);
			fragments.add(messageFragment);
			fragments.add(conManagerFragment);
			fragments.add(personalFragment);
		}
		
		tabButtons[0].setOnClickListener(this);
		tabButtons[1].setOnClickListener(this);
		tabButtons[2].setOnClickListener(this);
		
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(selectedIndex);
		tabButtons[selectedIndex].setSelected(true);
		
		contactBadge = (TextView) findViewById(R.id.unread_contact_number);
		workBadge = (TextView) findViewById(R.id.unread_work_number);
		mineBadge = (TextView) findViewById(R.id.unread_mine_number);
		
		guideView = findViewById(R.id.toplay);
		if(ObjectPrefs.getBoolean(this, "first_show_guide", true)){
			guideView.setVisibility(View.VISIBLE);
		} else {
			guideView.setVisibility(View.GONE);
		}
		findViewById(R.id.toplay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				findViewById(R.id.toplay).setVisibility(View.GONE);
				ObjectPrefs.putBoolean(MainActivity.this, "first_show_guide", false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(4 == UserPrefs.getUser(this).roleid) {
			if (R.id.btn_tab_conversation == v.getId()) {
				currentTabIndex = 0;
			} else if (R.id.btn_tab_contact == v.getId()) {
				currentTabIndex = 1;
			} else if (R.id.btn_tab_mine == v.getId()) {
				currentTabIndex = 2;
			}
			
			if (selectedIndex != currentTabIndex) {
				viewPager.setCurrentItem(currentTabIndex);
				tabButtons[selectedIndex].setSelected(false);
			}
			tabButtons[currentTabIndex].setSelected(true);
			selectedIndex = currentTabIndex;
		} else {
			if (R.id.btn_tab_conversation == v.getId()) {
				currentTabIndex = 1;
			} else if(R.id.btn_tab_work == v.getId()){
				currentTabIndex = 0;
			} else if (R.id.btn_tab_contact == v.getId()) {
				currentTabIndex = 2;
			} else if (R.id.btn_tab_mine == v.getId()) {
				currentTabIndex = 3;
			}
			
			if (selectedIndex != currentTabIndex) {
				viewPager.setCurrentItem(currentTabIndex);
				tabButtons[selectedIndex].setSelected(false);
			}
			tabButtons[currentTabIndex].setSelected(true);
			selectedIndex = currentTabIndex;
		}
		
		if (R.id.btn_tab_plus_check == v.getId()) {
			if(2 == UserPrefs.getUser(this).roleid) {
				ToastHelper.showShortToast(this, "领导无需录入巡查/隐患！");
			} else {
				Intent intent = new Intent();
				intent.setClass(this, DailyTaskManager.class);
				startActivity(intent);
			}
		}
	}
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int index) {
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			if (selectedIndex != index) {
				tabButtons[selectedIndex].setSelected(false);
			}
			tabButtons[index].setSelected(true);
			selectedIndex = index;
			
			if (((4 == UserPrefs.getUser(MainActivity.instance).roleid && index == 2)
					|| (4 != UserPrefs.getUser(MainActivity.instance).roleid 
					&& index == 3)) && MineFragment.instance != null
					&& MineFragment.instance.getActivity() != null) {
				ImageView imageView = (ImageView) MineFragment.instance
						.getActivity().findViewById(R.id.imgViUnread);
				if(AppPrefs.getBoolean(instance, "update_marker", false)){
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public void refreshUnreadBadges() {
		int unreadNum = getUnreadConversationCount() + getUnreadContactCount() + getNoticeCount();
		if (unreadNum > 0) {
			contactBadge.setText(String.valueOf(unreadNum));
			contactBadge.setVisibility(View.VISIBLE);
		} else {
			contactBadge.setVisibility(View.INVISIBLE);
		}
		
		if (conManagerFragment != null && MsgManagerFragment.instance != null 
				&& MsgManagerFragment.instance.conversationFragment != null) {
			MsgManagerFragment.instance.conversationFragment.refresh();// 联系人
		}
	}
	
	public void refreshContactBadge() {
		runOnUiThread(new Runnable() {
			public void run() {
				// 消息
				int unreadNumChat = getUnreadMessageCount();
				// 没有邀请时不隐藏：同一角标还显示 refreshUnreadBadges 算出的未读消息数
				if (conManagerFragment != null) {
					if (unreadNumChat > 0) {
						contactBadge.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	public void updateUnreadBadges() {
		Logger.info("MainActivity", "updateUnreadMine()");
		int enpectionCount = MsgNoticeDaoProvider.getDao(this).getUnreadCountByType(5);
		int troubleCount = MsgNoticeDaoProvider.getDao(this).getUnreadCountByType(1);
		if (workFragment != null) {
			workFragment.setUnreadBadge(enpectionCount+troubleCount);
		}
		if (conManagerFragment != null) {
			conManagerFragment.setUnreadMineCount(enpectionCount+troubleCount);
		}
		if (MainDrawerMenuFragment.instance != null) {
			MainDrawerMenuFragment.instance.refreshSysNoticeBadge();
			MainDrawerMenuFragment.instance.refreshDutyBadge();
		}
	}
	
	public void refresh() {
	}
	
	/**
	 * 获取未读邀请消息数
	 */
	public int getUnreadMessageCount() {
		return inviteMessgeDao.getUnreadMessagesCount();
	}
	
	/**
	 * 获取未读联系人通知数
	 */
	public int getUnreadContactCount() {
		return MsgNoticeDaoProvider.getDao(instance)
				.getUnreadCountByType(2)
				+ getRoleUnreadCount();
	}
	
	/**
	 * 获取未读消息数
	 */
	public int getUnreadConversationCount() {
		// 去掉聊天室未读数量
		int count = EMChatManager.getInstance().getUnreadMsgsCount();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                count -= conversation.getUnreadMsgCount();
            }
        }

        return count;
	}
	
	private int getRoleUnreadCount() {
		return MsgNoticeDaoProvider.getDao(instance)
				.getUnreadCountByType(7);
	}
	
	public int getNoticeCount() {
		return MsgNoticeDaoProvider.getDao(this).getUnreadCountByType(8);
	}
	
	/**
	 * 处理用户身份关系返回信息
	 */
	private void dealUserRelation(Message msg) {
		try {
			String value = (String)msg.obj;
			Log.d("", "====dealUserRelation=" + value);
			JSONObject obj = new JSONObject(value);
			String result = obj.getString("result");
			obj.getString("msg");
			if ("ok".equals(result)) {
				if (obj.has("data")) {
					JSONObject data = obj.getJSONObject("data");
					JSONArray wgArr = data.getJSONArray("wg");
					JSONArray saferArr = data.getJSONArray("safer");
					JSONArray ldArr = data.getJSONArray("ld");
					
					if (wgArr != null && wgArr.length() > 0) {
						JSONObject jobj = (JSONObject)wgArr.get(0);
						ObjectPrefs.putString(this, "xuncha_userid", jobj.get("userid").toString());
						ObjectPrefs.putString(this, "xuncha_username", jobj.get("othername").toString());
					}
					
					if (saferArr != null && saferArr.length() > 0) {
						JSONObject jobj = (JSONObject)saferArr.get(0);
						ObjectPrefs.putString(this, "safe_userid", jobj.get("userid").toString());
						ObjectPrefs.putString(this, "safe_username", jobj.get("othername").toString());
					}
					
					if (ldArr != null && ldArr.length() > 0) {
						JSONObject jobj = (JSONObject)ldArr.get(0);
						ObjectPrefs.putString(this, "ld_userid", jobj.get("userid").toString());
						ObjectPrefs.putString(this, "ld_uername", jobj.get("othername").toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 显示添加好友对话框
	 */
	private void showAddContactDialog(final EaseUser user) {
		if (user == null) {
			Logger.info("MainActivity", "showAddContactDialog:user=null");
			return;
		}
		if (instance == null || instance.isFinishing()) {
			Logger.info("MainActivity", "showAddContactDialog:instance=null");
			return;
		}
		try {
			if (addContactDialogBuilder == null) {
				addContactDialogBuilder = new AlertDialog.Builder(this);
				addContactDialogBuilder.setTitle("好友添加");
				addContactDialogBuilder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								addContactDialogBuilder = null;
							}
						});
				addContactDialogBuilder.setCancelable(false);
			}
			final String displayName = user.getNick() == null ? user.getUsername() : user.getNick();
			addContactDialogBuilder.setMessage("是否添加好友" + displayName);
			addContactDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactRequester.addFriend(instance, user.getUsername(), displayName);
					dialog.dismiss();
					addContactDialogBuilder = null;
				}
			});
			addContactDialogBuilder.create().show();
		} catch (Exception e) {
			EMLog.e("MainActivity", "---------color mainAddContactBuilder error" + e.getMessage());
		}

	}

	/**
	 * 显示弹出框
	 */
	private void showStateDialog(String msg) {
		if (!isFinishing()) {
			try {
				if (stateDialogBuilder == null)
					stateDialogBuilder = new AlertDialog.Builder(this);
				stateDialogBuilder.setTitle(R.string.prompt);
				stateDialogBuilder.setMessage(msg);
				stateDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						stateDialogBuilder = null;
					}
				});
				stateDialogBuilder.setCancelable(false);
				stateDialogBuilder.create().show();
			} catch (Exception e) {
				EMLog.e("MainActivity", "---------color mainStateBuilder error" + e.getMessage());
			}

		}

	}
	
	/**
	 * 发送url签名请求
	 */
	private void sendHrefRequest() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String paramStr = "n=" + UserPrefs.getUser(instance).loginName
						+ "&u=openid&t=" +  
						CommonUtils.formatNow("yyyy-MM-dd HH:mm:ss");
		paramStr += "&l=" + paramStr.length();
		
		Logger.info("MainActivity", "href:" + paramStr);
		String href = CommonUtils.bytesToHex(paramStr);
		params.add(new BasicNameValuePair("href", href));
		params.add(new BasicNameValuePair("id", "abcd"));
		String urlStr = "http://203.0.113.1/wx.html";
		new RequestThread(instance, handler, 4, urlStr, params).start();
	}
	
	/**
	 * 注册动态监听
	 */
	private void registerPushReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alreto.safe_helper_repush");
		filter.addAction("com.alreto.safe_helper_savepush");
		filter.addAction("com.alreto.main_refresh");
		filter.addAction("com.alreto.main_add_cantact");
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
	}
	
	private void registerContactReceiver() {
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_contact_changed");
		filter.addAction("action_group_changed");
		contactReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.info("MainActivity", "broadcastReceiver:onReceive()");
				refreshUnreadBadges();
				refreshContactBadge();
				if (conManagerFragment != null && MsgManagerFragment.instance != null
						&& MsgManagerFragment.instance.conversationFragment != null) {
					MsgManagerFragment.instance.conversationFragment.refresh();// 联系人
				}
				String action = intent.getAction();
				if(action.equals("action_group_changed")){
					if (EaseCommonUtils.getTopActivity(MainActivity.this).equals(GroupsActivity.class.getName())) {
						GroupsActivity.instance.onResume();
					}
				}
			}
		};
		broadcastManager.registerReceiver(contactReceiver, filter);
	}
	
	public boolean isAccountRemoved() {
		return isAccountRemoved;
	}
	
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("MainActivity", "receiveBroadCast:onReceive()");
			Log.d("", "=======onReceive intent="+intent);
			if("com.alreto.safe_helper_repush".equals(intent.getAction())){
				PushNotify pushNotify = (PushNotify)intent.getSerializableExtra("PushNotify");
				try {
					if ("1".equals(pushNotify.type)) {
						if (workFragment != null) {
							workFragment.loadFirstPage();
						}
					} else if ("2".equals(pushNotify.type)) {
					} else if ("3".equals(pushNotify.type)) {
					} else if ("4".equals(pushNotify.type)) {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if("com.alreto.safe_helper_savepush".equals(intent.getAction())){
				String clientId = intent.getStringExtra("clientId");
				bindPushClient(clientId);
			} else if("com.alreto.main_refresh".equals(intent.getAction())){
				finish();
				Intent nextIntent = new Intent(context,LoginActivity.class);
				nextIntent.putExtra("isReLogin", true);
				if (intent.getIntExtra("showDialog", 0) == 1) {
					nextIntent.putExtra("showDialog", 1);
					nextIntent.putExtra("msg", intent.getStringExtra("msg"));
				}
				startActivity(nextIntent);
			} else if("com.alreto.main_add_cantact".equals(intent.getAction())){
				String username = intent.getStringExtra("username");
				if (TextUtils.isEmpty(username)) {
					Logger.info("MainActivity", "ACTION_MAIN_ADD_CONTACT:username=null or ''");
					return;
				}
				UserInfoHelper.getInstance().getUserInfo(username, new EMValueCallBack() {

					@Override
					public void onSuccess(Object object) {
						handleUserInfo((EaseUser) object);
					}

					private void handleUserInfo(EaseUser user) {
						Logger.info("MainActivity", "asyncGetUserInfo:onSuccess");
						Message msg = handler.obtainMessage();
						msg.what = 12;
						msg.obj = user;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(int code, String error) {
						Logger.info("MainActivity", "asyncGetUserInfo:onError");
					}
				});
			}
		}
	};
	
	private void showConflictDialog() {
		conflictHandled = true;
		BaseApplication.instance.logout(this);
		DemoHelper.getInstance().logout(false,null);
        String title = getResources().getString(R.string.Logoff_notification);
		if (!isFinishing()) {
			try {
				if (conflictDialogBuilder == null)
					conflictDialogBuilder = new AlertDialog.Builder(this);
				conflictDialogBuilder.setTitle(title);
				conflictDialogBuilder.setMessage(R.string.connect_conflict);
				conflictDialogBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								conflictDialogBuilder = null;
								finish();
								Intent intent = new Intent(MainActivity.this, LoginActivity.class);
								startActivity(intent);
							}
						});
				conflictDialogBuilder.setCancelable(false);
				conflictDialogBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
				EMLog.e("MainActivity", "---------color conflictBuilder error" + e.getMessage());
			}

		}

	}
	
	/** 账号被移除的dialog */
	private void showAccountRemovedDialog() {
		removedHandled = true;
		DemoHelper.getInstance().logout(true, null);
        String title = getResources().getString(R.string.Logoff_notification);
		if (!isFinishing()) {
			try {
				if (removedDialogBuilder == null)
					removedDialogBuilder = new AlertDialog.Builder(this);
				removedDialogBuilder.setTitle(title);
				removedDialogBuilder.setMessage(R.string.em_user_remove);
				removedDialogBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								removedDialogBuilder = null;
								BaseApplication.instance.logout(MainActivity.this);
								finish();
								Intent intent = new Intent(MainActivity.this, LoginActivity.class);
								startActivity(intent);
							}
						});
				removedDialogBuilder.setCancelable(false);
				removedDialogBuilder.create().show();
				isAccountRemoved = true;
			} catch (Exception e) {
				EMLog.e("MainActivity", "---------color userRemovedBuilder error" + e.getMessage());
			}

		}

	}
	
	/**
	 * 初始化更新监听
	 */
	private void initUpdateAgent() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
				updateResponse =updateInfo;
			}
		});
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			@Override
			public void onClick(int status) {
				switch (status) {
				case 5:
					AppPrefs.putString(instance,"known_ver",updateResponse.version);
					AppPrefs.putBoolean(instance,"update_marker", false);
					break;
				case 6:
					if(AppPrefs.getString(instance,"known_ver", "1.0").equals(updateResponse.version)){
						AppPrefs.putBoolean(instance,"update_marker", false);
					}else{
						AppPrefs.putBoolean(instance,"update_marker",true);
					} 
					break;
				case 7:
					AppPrefs.putString(instance,"known_ver",updateResponse.version);
					AppPrefs.putBoolean(instance,"update_marker", false);
					break;
				default:
					AppPrefs.putBoolean(instance,"update_marker",true);
					break;
				}
			}
		});
	}
	
	private void showCertificationDialog() {
		new AlertDialog.Builder(MainActivity.instance)
				.setTitle(R.string.prompt)
				.setMessage("您还没有认证网格巡查人员，是否去申请认证？")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								User user = UserPrefs.getUser(instance);
								Navigator.openBindSchool(MainActivity.instance, user);
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 绑定个推cid
	 */
	public void bindPushClient(String clientId){
		//绑定别名
		PushManager.getInstance().bindAlias(this, UserPrefs.getUser(instance).userid);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(MainActivity.instance).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(MainActivity.instance).schoolid));
		params.add(new BasicNameValuePair("clientId", clientId));
		new PostThread(MainActivity.instance, handler, 
				0, "http://api.example/aqyh/android/push/save", params).start();
	}
	
	/**
	 * 总体消息监听，显示未读数
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		Logger.info("MainActivity", "onEvent()");
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
		{
			EMMessage message = (EMMessage) event.getData();
			DemoHelper.getInstance().getNotifier().onNewMsg(message);
            refreshOnUiThread();
			break;
		}
		case EventOfflineMessage: // 离线消息
			refreshOnUiThread();
			break;
		case EventConversationListChanged:
			refreshOnUiThread();
			break;
		default:
			break;
		}
	}
	
	private void refreshOnUiThread(){
		runOnUiThread(new Runnable() {
			public void run() {
				refreshUnreadBadges();

				// 联系人
				if (conManagerFragment != null
						&& MsgManagerFragment.instance != null
						&& MsgManagerFragment.instance.conversationFragment != null) {
					MsgManagerFragment.instance.conversationFragment.refresh();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info("MainActivity", "onActivityResult()");
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				Logger.info("MainActivity", "显示扫描到的内容：" + extras.getString("result"));
				String result = extras.getString("result");
				boolean isAppCode = false;
				String id = "";
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						id = obj.getString("id");
						if ("xytApp".equals(obj.getString("code"))) {
							isAppCode = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (isAppCode) {
						Intent intent = new Intent(instance, WebView1.class);
						intent.putExtra("titleName", "设备信息");
						String query = "userid=" + UserPrefs.getUser(instance).userid
								+ "&schoolid=" + UserPrefs.getUser(instance).schoolid + "&id=" + id;
						intent.putExtra("url", "http://api.example/aqyh/equipment/qredit?" + query
								+ "&_Md5Code=" + CommonUtils.md5(query + "SALT_PLACEHOLDER"));
						startActivity(intent);
						break;
					}
					// 非本应用二维码，直接显示扫描内容
					View view = View.inflate(this, R.layout.view_code_scan_message, null);
					((TextView) view.findViewById(R.id.message)).setText("" + result);
					new AlertDialog.Builder(instance).setTitle("扫描信息").setView(view)
							.setPositiveButton(R.string.ok, null).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("MainActivity", "onResume()");
		NoticeDialog.getInstance().showSystemNotice(this);
		
		//添加消息统计
		MobclickAgent.onPageStart("MainScreen");
		if(!isConflict && !isAccountRemoved){
			refreshUnreadBadges();
			refreshContactBadge();
			updateUnreadBadges();
		}
		
		DemoHelper.getInstance().pushActivity(this);
		// register the event listener when enter the foreground
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] {
				EMNotifierEvent.Event.EventNewMessage,
				EMNotifierEvent.Event.EventOfflineMessage,
				EMNotifierEvent.Event.EventConversationListChanged });
		requestUserRelation();
	}
	
	/**
	 * 请求用户角色关系
	 */
	private void requestUserRelation() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", UserPrefs.getUser(this).userid));
		String url = "http://api.example/aqyh/android/risk/getUserLd";
		new PostThread(this, handler, 2, url, params).start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.info("MainActivity", "onSaveInstanceState()");
		outState.putBoolean("isConflict", isConflict);
		outState.putBoolean("account_removed", isAccountRemoved);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		Logger.info("MainActivity", "onStop()");
		EMChatManager.getInstance().unregisterEventListener(this);
		DemoHelper.getInstance().popActivity(this);
		//添加消息统计
		MobclickAgent.onPageEnd("MainScreen");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("MainActivity", "onDestroy()");
		PushDemoReceiver.log.delete(0, PushDemoReceiver.log.length());
		// 从保存状态恢复时 onCreate 直接退出，接收器未注册：LocalBroadcastManager 忽略未注册的接收器
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		if (conflictDialogBuilder != null) {
			conflictDialogBuilder.create().dismiss();
			conflictDialogBuilder = null;
		}
		if (stateDialogBuilder != null) {
			stateDialogBuilder.create().dismiss();
			stateDialogBuilder = null;
		}

		unregisterContactReceiver();
		try {
			unregisterReceiver(this.connectionReceiver);
		} catch (Exception e) {
		}
	}
	
	private void unregisterContactReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
	}
}
