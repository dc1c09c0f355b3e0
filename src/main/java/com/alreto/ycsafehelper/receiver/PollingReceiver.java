/*
 * Handles three polling actions that alarms deliver to this receiver. The plain polling action
 * asks WifiAutoManager to connect. The sync action reads the saved WifiAutoResult_HW and calls
 * syncPortalAuthResult with its session id; on result code 0 it cancels the sync alarm and starts
 * a repeating heartbeat alarm. The heartbeat action sends a heartbeat with the same saved session
 * id. Both server callbacks post their result text as an EventBus_Event of type 3, whether or not
 * they succeed.
 */
package com.alreto.ycsafehelper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.WifiSyncPortalResultCallback;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.domain.WifiAutoResult_HW;
import com.alreto.ycsafehelper.domain.WifiSyncPortalResult_HW;
import com.alreto.ycsafehelper.util.AlarmHelper;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.wifi.WifiAutoManager;

import org.greenrobot.eventbus.EventBus;

public class PollingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.info("PollingReceiver", "onReceive");
		if (intent.getAction().equals("com.alreto.ycsafehelper.ACTION_WIFI_POLLING")) {
			WifiAutoManager.connectWifi(context,null);

		}else if (intent.getAction().equals("com.alreto.ycsafehelper.ACTION_WIFI_SYNC_POLLING")) {
			Logger.info("PollingReceiver", ">>>>>>>>"+"华为wifi认证结果同步");
			// The session id and heartbeat period come from the WifiAutoResult_HW saved in
			// ObjectPrefs, not from this broadcast.
			WifiAutoResult_HW autoResult = (WifiAutoResult_HW)ObjectPrefs.loadObject(context,new WifiAutoResult_HW());
			final String sessionId = autoResult.getSessionId();
			// Declared final because the anonymous callback below reads it when it builds the
			// success text and schedules the heartbeat.
			final int webHeartbeatPeriod =	autoResult.getWebHeartbeatPeriod();
			 AppApi.getInstance(context).syncPortalAuthResult(context,sessionId,new WifiSyncPortalResultCallback() {
                @Override
                public void onWifiSyncPortalResult(WifiSyncPortalResult_HW result) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("result:" + result.toString());
                    if(result.getResultCode()==0){
						Logger.info("PollingReceiver", ">>>>>>>>"+"华为Wifi认证结果同步-成功");
						sb.append("\n华为Wifi认证结果同步-成功\nwebHeartbeatPeriod:"+webHeartbeatPeriod);
						// Stops the sync polling once the portal reports success, so the heartbeat
						// alarm replaces it rather than running beside it.
						AlarmHelper.cancelAlarm(context, PollingReceiver.class, "com.alreto.ycsafehelper.ACTION_WIFI_SYNC_POLLING");
						// The period is divided by 1000 with integer division, so 60000 becomes
						// 60, 90500 becomes 90, and any period under 1000 becomes 0.
						AlarmHelper.startRepeatingAlarm(BaseApplication.getInstance().getApplicationContext(),webHeartbeatPeriod/1000, PollingReceiver.class,"com.alreto.ycsafehelper.ACTION_WIFI_HEART_POLLING");
                    }
					// Posted for failed results too, so subscribers see every sync attempt; only
					// the text differs.
					EventBus.getDefault().post(new EventBus_Event(3,sb.toString()));
                }
            });
		}else if (intent.getAction().equals("com.alreto.ycsafehelper.ACTION_WIFI_HEART_POLLING")) {
			Logger.info("PollingReceiver", ">>>>>>>>"+"华为Wifi心跳接口调用");
			WifiAutoResult_HW autoResult = (WifiAutoResult_HW)ObjectPrefs.loadObject(context,new WifiAutoResult_HW());
			String sessionId = autoResult.getSessionId();
			 // No alarm is changed here; the repeating heartbeat alarm started after a successful
			 // sync keeps bringing this action back.
			 AppApi.getInstance(context).sendHeartBeat(context,sessionId, new WifiSyncPortalResultCallback() {
				@Override
				public void onWifiSyncPortalResult(WifiSyncPortalResult_HW result) {
					StringBuffer sb = new StringBuffer();
					sb.append("result:" + result.toString());
					if(result.getResultCode()==0){
						Logger.info("PollingReceiver", ">>>>>>>>"+"华为Wifi心跳接口调用——成功");
						sb.append("\n华为Wifi心跳接口调用——成功");
					}
					// Like the sync result, each heartbeat result is posted with event type 3,
					// with a success line only when the result code is 0.
					EventBus.getDefault().post(new EventBus_Event(3,sb.toString()));
				}
			});
		}
	}
}
