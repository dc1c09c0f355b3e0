/*
 * Detects the campus Wi-Fi kind from the current SSID and runs the matching portal authentication
 * through AppApi. It also steers repeating alarms aimed at PollingReceiver under three actions:
 * plain polling, sync polling and heart polling. authenticateWifi stores the IS_WIFI_AUTOED flag,
 * which onConnectivityChanged later reads together with the login status to decide whether polling
 * restarts. Outcomes are reported through toasts and EventBus events with id 3, and the type codes
 * from getWifiType drive both connectWifi and onConnectivityChanged.
 */
package com.alreto.ycsafehelper.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.user.api.BaseApi;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.WifiAutoResultCallback;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.domain.WifiAutoResult_HW;
import com.alreto.ycsafehelper.util.AlarmHelper;
import com.alreto.ycsafehelper.util.DeviceInfo;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.receiver.PollingReceiver;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Locale;

public class WifiAutoManager {
	/**
	 * Returns the detected type right away; the outcome of the authentication request surfaces
	 * only through the callbacks below.
	 */
	public static int connectWifi(final Context context, final BaseApi.ApiCallback l) {
		int value = getWifiType(context);
		switch (value) {
		case 1:
			// 信锐Wifi
			Logger.info("WifiAutoManager", ">>>>>>>>是信锐Wifi");
			// Any result reaching this callback shows the success toast and cancels all three
			// polling alarms; the returned string is not examined.
			AppApi.getInstance(context).requestWxAuth(new BaseApi.ApiCallback() {

				@Override
				public void onResult(String result) {
					ToastHelper.showLongToast(context, context.getString(R.string.wifi_auth_success));
					stopPollingReceivers(context);
				}
			});
			break;
		case 2:
			// 华为Wifi
			Logger.info("WifiAutoManager", ">>>>>>>>是华为Wifi");
			AppApi.getInstance(context).portalLogin(context, new WifiAutoResultCallback() {

				@Override
				public void onWifiAutoResult(WifiAutoResult_HW result) {
					StringBuffer sb = new StringBuffer();
					sb.append("result:" + result.toString());
					// 认证接口调用成功
					if (result.getResultCode() == 0 && result.getStatusCode() == 1000) {
						Logger.info("WifiAutoManager", ">>>>>>>>华为Wifi认证成功");
						sb.append("\n华为Wifi认证接口-成功\nWebPortalOvertimePeriod：" + result.getWebPortalOvertimePeriod());
						// 保存认证结果
						ObjectPrefs.saveObject(context, result);
						// 停止服务
						// 重启定时器
						AlarmHelper.cancelAlarm(context, PollingReceiver.class, "com.alreto.ycsafehelper.ACTION_WIFI_POLLING");
						AlarmHelper.startRepeatingAlarm(BaseApplication.getInstance().getApplicationContext(), result.getWebPortalOvertimePeriod() / 1000, PollingReceiver.class,
								"com.alreto.ycsafehelper.ACTION_WIFI_SYNC_POLLING");// 开启新的轮询

						ToastHelper.showLongToast(context, context.getString(R.string.wifi_auth_success));
					}
					// 发送认证结果
					EventBus.getDefault().post(new EventBus_Event(3, sb.toString()));
				}
			});
			break;
		default:
			// 其他Wifi
			Logger.info("WifiAutoManager", ">>>>>>>>其他Wifi");
			stopPollingReceivers(context);

			break;
		}

		return value;
	}

	/**
	 * Returns the first scan result whose SSID contains XYTJY_WIFI, matched case-sensitively, or
	 * an empty string when none does. The dialog is shown while Wi-Fi is not enabled and dismissed
	 * once it is.
	 */
	public static String findXytjyWifi(Context context, AlertDialog mDialog) {
		String xytjyWifi = "";
		DeviceInfo deviceInfo = new DeviceInfo(context);
		if (deviceInfo.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			// 创建Wifi Dialog
			if (mDialog != null && !mDialog.isShowing())
				mDialog.show();
		} else {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		}
		List<ScanResult> mScanResults = deviceInfo.getScanResults();
		
		// 循环遍历扫描结果
		for (ScanResult result : mScanResults) {
			String SSID = result.SSID;
			Logger.info("WifiAutoManager", ">>>>>>>>SSID：" + SSID);
			
			if (SSID.contains("XYTJY_WIFI_XR")) {
				xytjyWifi = SSID;
				break;
			}
			if (SSID.contains("XYTJY_WIFI")) {
				xytjyWifi = SSID;
				break;
			}
		}
		return xytjyWifi;
	}

	/**
	 * 启动Wifi认证轮询定时器
	 */
	public static void startWifiPolling() {
		Logger.info("WifiAutoManager", ">>>>>>>>开启wifi认证轮询服务");
		// Repeats with interval 60 under the plain polling action, which the type-2 success path
		// in connectWifi later swaps for sync polling.
		AlarmHelper.startRepeatingAlarm(BaseApplication.getInstance().getApplicationContext(), 60, PollingReceiver.class,
				"com.alreto.ycsafehelper.ACTION_WIFI_POLLING");
	}

	/**
	 * 停止轮询定时器
	 */
	public static void stopPollingReceivers(Context context) {
		Logger.logDebug("WifiAutoManager", "stopPollingReceiver");

		// 停止定时器
		AlarmHelper.cancelAlarm(context, PollingReceiver.class, "com.alreto.ycsafehelper.ACTION_WIFI_POLLING");
		// All three actions are cancelled, including heart polling, which nothing in this class
		// starts.
		AlarmHelper.cancelAlarm(context, PollingReceiver.class, "com.alreto.ycsafehelper.ACTION_WIFI_SYNC_POLLING");
		AlarmHelper.cancelAlarm(context, PollingReceiver.class, "com.alreto.ycsafehelper.ACTION_WIFI_HEART_POLLING");
	}

	/**
	 * 是否已自动认证Wifi
	 */
	public static boolean isWifiAutoed(Context context) {
		return ObjectPrefs.getBoolean(context, "IS_WIFI_AUTOED", false);
	}

	/**
	 * @return 0：其他Wifi，1：信锐Wifi，2：华为Wifi
	 */
	public static int getWifiType(Context context) {
		// 是否信锐Wifi
		int wifiType = 0;
		DeviceInfo deviceInfo = new DeviceInfo(context);
		Logger.info("WifiAutoManager", ">>>>>>>>" + deviceInfo.getWifiInfo());
		Logger.info("WifiAutoManager", ">>>>>>>>IPAddress：" + deviceInfo.getIpAddress());
		String SSID = deviceInfo.getSsid().toString().trim().toUpperCase(Locale.ENGLISH);
		Logger.info("WifiAutoManager", ">>>>>>>>SSID：" + SSID);
		// The XR check must come first because any SSID containing XYTJY_WIFI_XR also contains
		// XYTJY_WIFI. Example: a network named xytjy_wifi_xr is uppercased to XYTJY_WIFI_XR and
		// gives 1, while XYTJY_WIFI_A gives 2.
		if (SSID.contains("XYTJY_WIFI_XR")) {
			wifiType = 1;
		} else if (SSID.contains("XYTJY_WIFI")) {
			wifiType = 2;
		} else {
			wifiType = 0;

		}

		return wifiType;

	}

	/**
	 * Marks auto-authentication on, clears every polling alarm and posts event 3. It then restarts
	 * plain polling only for status 0 and otherwise shows the matching toast; the result is true
	 * on every path.
	 */
	public static boolean authenticateWifi(Context context) {
		ObjectPrefs.putBoolean(context, "IS_WIFI_AUTOED", true);
		stopPollingReceivers(BaseApplication.getInstance().getApplicationContext());
		EventBus.getDefault().post(new EventBus_Event(3));
		int state = LoginStateChecker.getLoginStatus(context);
		switch (state) {
		// 已登录并认证（开启定时器轮询）
		case 0:
			startWifiPolling();
			break;
		// 未登录
		case 1:
			ToastHelper.showLongToast(context, context.getString(R.string.wifi_toast_unlogin));
			break;
		// 未认证学校
		case 2:
			ToastHelper.showLongToast(context, context.getString(R.string.wifi_toast_unschool));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 网络变化：已开启自动认证、已登录并认证学校且连着校园Wifi时开启认证轮询，否则停止轮询
	 */
	public static void onConnectivityChanged(Context context) {
		// Short-circuit order means getWifiType, with its logging, runs only once the flag is set
		// and the status is 0.
		if (isWifiAutoed(context) && LoginStateChecker.getLoginStatus(context) == 0 && getWifiType(context) != 0) {
			startWifiPolling();
		} else {
			stopPollingReceivers(context);
		}
	}

}
