/*
 * Builds the settings screen and sends each row's click through this activity's switch: log out,
 * open chat settings, check for updates, change the password or show the feature intro. A stored
 * boolean flag decides whether the update red dot shows, and the version label comes from the
 * package manager. onCreate calls initViews first, then reads the optional userid extra, then
 * registers an update listener. That listener closes the progress dialog and shows a dialog or
 * toast. For "update" and "no update" results it also clears the flag and records the returned
 * version. The static instance points at the latest created screen.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.DemoHelper;
import com.easemob.chatuidemo.ui.SettingsActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.AppPrefs;
import com.alreto.ycsafehelper.data.UpdateChecker;
import com.alreto.ycsafehelper.util.ToastHelper;

/**
 * 类说明：设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate to the newest screen; the update-check click passes it to UpdateChecker as
	 * its context.
	 */
	public static SettingActivity instance = null;
	
	TextView titleView;
	ImageView backButton;
	private LinearLayout chatSettingLayout;
	private LinearLayout checkUpdateLayout;
	private LinearLayout changePwdLayout;
	private LinearLayout functionIntroLayout;
	private TextView logoutText;
	private TextView versionText;
	private LinearLayout messageNoteLayout;
	private String userId;
	private ImageView updateUnreadImage;//升级小红点
	/**
	 * Holds the last response handed to the update listener; markUpdateSeen reads its version, and
	 * the listener stores the response before it calls that method.
	 */
	private UpdateResponse updateResponse; 
    
	private void initViews() {
		titleView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleView.setText(R.string.setting);
		backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		logoutText = (TextView) findViewById(R.id.txtLogout);
		versionText = (TextView) findViewById(R.id.txtCurrentVer);
        checkUpdateLayout = (LinearLayout) findViewById(R.id.laytCheckUpdate);
        updateUnreadImage = (ImageView) findViewById(R.id.imgViUpdateUnread);
		changePwdLayout = (LinearLayout) findViewById(R.id.laytChangePwd);
        chatSettingLayout = (LinearLayout) findViewById(R.id.chatSetLL);
        functionIntroLayout = (LinearLayout) findViewById(R.id.laytFunctionIntro);
        messageNoteLayout = (LinearLayout)findViewById(R.id.messageNote_lay);
        
		logoutText.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		changePwdLayout.setOnClickListener(this);
		chatSettingLayout.setOnClickListener(this);
		functionIntroLayout.setOnClickListener(this);
		messageNoteLayout.setOnClickListener(this);
		
		// Prefixes the package version name, or "unknown" when the lookup fails; a version name of
		// 1.2, for example, shows as "V 1.2".
		versionText.setText("V " + getVersionName());

		// The flag defaults to false, so the dot stays hidden until something stores true under
		// this key.
		if (AppPrefs.getBoolean(SettingActivity.this, "update_marker", false)) {
	         // 有新版本
			updateUnreadImage.setVisibility(View.VISIBLE);
        } else {
        	// 已是最新版本
        	updateUnreadImage.setVisibility(View.INVISIBLE);
        }
		
		// Created here so the update listener in onCreate has a dialog to dismiss.
		progressDialog = new ProgressDialog(this);
	}
	
	/**
	 * 获取当前应用程序的版本名
	 */
	private String getVersionName() {
		// Fallback returned when the package lookup throws.
		String version = "unknown";
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = packageInfo.versionName;
		  } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		  }
		return version;
	}

	/**
	 * Hides the dot, stores the response's version under known_ver and clears update_marker, so
	 * the dot also stays hidden on later visits until the flag is set again.
	 */
	private void markUpdateSeen() {
        updateUnreadImage.setVisibility(View.INVISIBLE);
        AppPrefs.putString(SettingActivity.this, "known_ver", updateResponse.version);
        AppPrefs.putBoolean(SettingActivity.this, "update_marker", false);
    }

	/**
	 * 退出登录
	 */
	private void logout() {
		// Nothing is torn down until the user confirms; the cancel button only closes the dialog.
		AlertDialog.Builder dlgBuilder = new android.app.AlertDialog.Builder(this);
		dlgBuilder.setMessage("\n确定注销该账号登录吗？\n")		
				.setPositiveButton(	"确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,int i) {
											// Order of teardown: chat helper logout, app session
											// logout, close the main screen through its static
											// instance, open the login screen, then finish this
											// one.
											DemoHelper.getInstance().logout(false,null);				
											BaseApplication.instance.logout(SettingActivity.this);						
											MainActivity.instance.finish();					
											startActivity(new Intent(SettingActivity.this,LoginActivity.class));
											finish();
										}		
									})
				.setNegativeButton(	"取消", null).show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtLogout:// 注销账号
			logout();
			break;
		case R.id.chatSetLL://聊天设置
			startActivity(new Intent(this,SettingsActivity.class));
			break;
		case R.id.laytCheckUpdate:// 检测更新
			// Uses the static instance as context; the listener only toasts the message and
			// ignores the error code.
			UpdateChecker updateMgr = new UpdateChecker(instance);
	        updateMgr.checkUpdate(new UpdateChecker.UpdateListener(){
				@Override
				public void onUpdateResult(int errCode, String msg){
					ToastHelper.showShortToast(context, msg);
				}
			});
			break;
		case R.id.laytChangePwd://修改密码
			// Without a userid extra this row does nothing.
			if (userId != null) {
				Intent intent = new Intent(this, ChangePwdActivity.class);
				intent.putExtra("userid", userId);
				startActivity(intent);
			}
			break;
		case R.id.laytFunctionIntro://功能介绍
			startActivity(new Intent(this, FunctionIntroActivity.class));
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		instance = this;
		
		initViews();
		// The extras bundle may be absent, which leaves userId null and makes the change-password
		// row inert.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("userid");
		}
		
		// Clears any dialog listener, then replaces the global update listener with one bound to
		// this screen.
		UmengUpdateAgent.setDialogListener(null);
	    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
	        @Override
	        public void onUpdateReturned(int updateStatus, UpdateResponse updateResponse) {
	        	SettingActivity.this.updateResponse = updateResponse;
	        	
	            switch (updateStatus) {
	            // Status 0 shows the update agent's dialog, then marks the update seen so the red
	            // dot is cleared.
	            case 0: // has update
	                progressDialog.dismiss();
	                UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateResponse);
	                markUpdateSeen();
	                break;
	            case UpdateStatus.No: // has no update
	                progressDialog.dismiss();
	                Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
	                markUpdateSeen();
	                break;
	            // On timeout the flag is left as it is. The toast depends on whether an active
	            // network reports connected: a connected network gives the retry message, no
	            // network gives the check-network message.
	            case 3: // time out
	                progressDialog.dismiss();
	                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// 获取网络状态信息
					NetworkInfo networkInfo = conn.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) { // 有网络连接但连接超时
						Toast.makeText(SettingActivity.this, "连接超时，请重试", Toast.LENGTH_SHORT).show();
					} else { // 网络不可用
						Toast.makeText(SettingActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
	                break;
	            // Other statuses are ignored and leave the progress dialog as it is.
	            default:
	                break;
	            }
	        }
	    });
	}
}
