/*
 * Shows a full-screen splash with a two-second fade-in, then routes the user onward once at least
 * two seconds have passed since startTime. navigateAfterSplash either sleeps on a worker thread
 * for the remaining time or posts at once; both paths send message 0 to the handler built in
 * onCreate. The handler opens the guide screen while the per-version guide flag is still true.
 * Otherwise it opens the main screen when auto-login is on and a stored name and password exist,
 * and the login index screen in every other case. Page start and end are reported to the analytics
 * agent in onResume and onStop.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.DateUtils;
import com.alreto.ycsafehelper.util.Logger;

/**
 * 开屏页
 * 
 */
public class SplashActivity extends BaseActivity {
	final String logTag = getClass().getSimpleName();
	View splashView;
	LinearLayout splashLayout;
	
	String loginName = "";
	String loginPassword = "";

	/**
	 * Set just before navigateAfterSplash, which measures elapsedTime from it.
	 */
	long startTime;
	long elapsedTime;
	
	private void navigateAfterSplash() {
		elapsedTime = System.currentTimeMillis() - startTime;
		// Example: an elapsedTime of 300 ms makes the thread sleep 1700 ms, while 2000 ms or more
		// posts immediately.
		if (2000 - elapsedTime > 0) {//使得SplashActivity至少显示满2秒钟
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// Sleeping on a separate thread keeps the UI thread free to run the fade
						// animation.
						sleep(2000 - elapsedTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// An interrupt falls through to this send too, so navigation comes early
					// rather than never.
					handler.sendEmptyMessage(0);
				}
			}.start();
		} else {//超过两秒钟，直接跳转
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logDebug(logTag, "onCreate()");

		// Window flags and the no-title feature come before setContentView, because Android
		// requires requestWindowFeature to be called before content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
		setContentView(splashView);
		
		if ("分享".equals(getIntent().getStringExtra(Intent.EXTRA_SUBJECT))) {
			Logger.info(logTag, ">>>>>>>>来自第三方分享");
		}
		
		// Must exist before navigateAfterSplash runs, because that method may send message 0 right
		// away.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case 0:// 2秒后，显示导航引导页或登录页，或是直接登录进入主页面
					String strVersion = "";
					try {
						strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// The key includes the version name, so each new version shows the guide once;
					// the default of true shows it when nothing is stored yet.
					if (SafeHelperPrefs.getBoolean(context, "isGuide" + strVersion, true)) {
						startActivity(new Intent(context, AppGuideActivity.class));
						finish();
					} else {// 已显示过引导页，不需要重复显示
						loginName = UserPrefs.getUser(context).loginName;
						loginPassword = UserPrefs.getUser(context).loginPwd;
						boolean isAuto = UserPrefs.getUser(context).isAuto;
						
						// Auto-login needs the isAuto flag plus a non-empty stored name and
						// password; if any is missing the user goes to the login choice screen.
						if (isAuto && !CommonUtils.isEmpty(loginName) && !CommonUtils.isEmpty(loginPassword)) {// 直接让用户登录
							startActivity(new Intent(context, MainActivity.class));
							finish();
						} else {
							// 不能自动登录时，跳转到登录选择页面
							Bundle bundle = new Bundle();
							Intent loginIndex = new Intent(SplashActivity.this,LoginIndexActivity.class);// 后续要登录的分支页面
							// The bundle is empty, so the login index screen receives no extras.
							loginIndex.putExtras(bundle);
							startActivity(loginIndex);
							finish();
						}
					}
					break;
				default:
					break;
				}

			}
		};

		splashLayout = (LinearLayout) findViewById(R.id.splash);
		// Picks the splash background by comparing the current time with a fixed cutoff.
		if (DateUtils.isBeforeDate("2016-3-11 00:00:00")) {
			splashLayout.setBackgroundResource(R.drawable.splash);
		} else {
			splashLayout.setBackgroundResource(R.drawable.splash_new_year);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		AlphaAnimation start_anima = new AlphaAnimation(0.3f, 1.0f);
		start_anima.setDuration(2000);
		splashView.startAnimation(start_anima);
		
		// Recorded after the fade starts and right before navigation, so the two-second minimum
		// counts from here.
		startTime = System.currentTimeMillis();
		navigateAfterSplash();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		splashView = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logDebug(logTag, "onNewIntent()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.logDebug(logTag, "onSaveInstanceState()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MobclickAgent.onPageEnd("SplashScreen");
	}

}
