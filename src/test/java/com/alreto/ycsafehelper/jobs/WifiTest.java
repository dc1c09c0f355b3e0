/*
 * Tests the campus Wi-Fi flow under Robolectric, with a faked WifiManager and the shadow
 * AlarmManager. The app schedules repeating alarms identified by intent action, and the test fires
 * each one by hand to step from portal login to sync to heartbeat. Progress is read from toasts,
 * the event bus, the server and logs. After the connected network changes, a connectivity
 * broadcast makes the app clear or reschedule its alarms.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.WifiActivity;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.fragment.MineFragment;

/** Campus Wi-Fi: the portal login, its sync and heartbeat until the network changes; a user without a school refused. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/**
	 * Intent actions of the app's alarms; alarm() matches scheduled alarms against them.
	 */
	private static final String POLL = "com.alreto.ycsafehelper.ACTION_WIFI_POLLING";
	private static final String SYNC = "com.alreto.ycsafehelper.ACTION_WIFI_SYNC_POLLING";
	private static final String HEART = "com.alreto.ycsafehelper.ACTION_WIFI_HEART_POLLING";

	/** What the Wi-Fi code reports on its event bus. */
	public static class Reports {
		/**
		 * Starts empty so contains checks simply fail before any report arrives.
		 */
		String last = "";

		@Subscribe
		public void onEvent(EventBus_Event event) {
			// Keeps only the message of events with what 3 and a non-null message.
			if (event.getWhat() == 3 && event.getMsg() != null) {
				last = event.getMsg();
			}
		}
	}

	@Test
	public void thePortalLoginThenSyncsAndBeatsUntilTheNetworkChanges() throws Exception {
		MainActivity main = AppDriver.login("safety", "123456");
		// Waits until the login has stored the IS_SEND_ALARM flag before any Wi-Fi step.
		AppDriver.waitUntil("the alarm rights", () -> ObjectPrefs.getBoolean(main, "IS_SEND_ALARM", false));
		connectTo("XYTJY_WIFI");

		WifiActivity wifi = openWifi(main);
		String status = ((TextView) wifi.findViewById(R.id.wifiStatusText)).getText().toString();
		// The connected SSID is XYTJY_WIFI, yet the status is expected to read CAMPUS_WIFI.
		assertTrue(status, status.contains("CAMPUS_WIFI") && status.contains("已连接"));
		assertEquals("认证上网", ((TextView) wifi.findViewById(R.id.titleRightBtn)).getText().toString());

		Reports reports = new Reports();
		// Unregistered in finally so a failure does not leave the listener on the shared default
		// bus.
		EventBus.getDefault().register(reports);
		try {
			AppDriver.click(wifi, R.id.titleRightBtn);
			// The click only schedules POLL; firing it runs the portal login. After that POLL is
			// gone and SYNC repeats every 600 000 ms.
			alarms().fireAlarm(alarm(POLL));
			AppDriver.waitUntil("the portal login", () -> alarm(SYNC) != null);
			assertEquals("WiFi认证成功", AppDriver.lastToast());
			assertNull(alarm(POLL));
			assertEquals(600 * 1000L, alarm(SYNC).interval);

			// SYNC is in turn replaced by HEART, repeating every 300 000 ms.
			alarms().fireAlarm(alarm(SYNC));
			AppDriver.waitUntil("the sync", () -> alarm(HEART) != null);
			assertNull(alarm(SYNC));
			assertEquals(300 * 1000L, alarm(HEART).interval);

			alarms().fireAlarm(alarm(HEART));
			AppDriver.waitUntil("the heartbeat", () -> reports.last.contains("心跳接口调用——成功"));
			// The portal auth path must be absent from the server's inClear collection.
			assertFalse(AppDriver.server().inClear.contains("/PortalServer/AppPortalAuth"));
		} finally {
			EventBus.getDefault().unregister(reports);
		}

		// leaving the campus network stops the polls
		connectTo("HOME");
		// Changing the connection info alone is not noticed; the broadcast makes the app react,
		// after which no alarm may remain.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.waitUntil("the polls stop", () -> alarms().getScheduledAlarms().isEmpty());

		// on the other campus network the poll authenticates through WeChat, at the fixed address
		ShadowToast.reset();
		connectTo("XYTJY_WIFI_XR");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// On this network the broadcast itself schedules POLL, with no button click.
		AppDriver.waitUntil("the poll", () -> alarm(POLL) != null);
		alarms().fireAlarm(alarm(POLL));
		AppDriver.waitUntil("the WeChat auth", () -> "WiFi认证成功".equals(AppDriver.lastToast()));
		assertTrue(ShadowLog.getLogsForTag("BaseApi").stream().anyMatch(l -> l.msg.contains("认证成功\"")));
		String token = UserPrefs.getUser(main).token;
		// The token must be non-empty, or noneMatch would pass for any logs.
		assertTrue(!token.isEmpty() && ShadowLog.getLogsForTag("geturl").stream().noneMatch(l -> l.msg.contains(token)));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void aUserWithoutSchoolIsRefusedWithItsMessage() {
		// Opening the Wi-Fi screen as parent shows the refusal dialog at once. The title button
		// then only repeats it as a toast, and no alarm is scheduled.
		MainActivity main = AppDriver.login("parent", "123456");
		connectTo("XYTJY_WIFI");
		WifiActivity wifi = openWifi(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("请先认证学校", Shadows.shadowOf(dialog).getMessage().toString());
		AppDriver.click(wifi, R.id.titleRightBtn);
		assertEquals("请先认证学校", AppDriver.lastToast());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	/** The Mine tab's 我要上网 item. */
	private static WifiActivity openWifi(MainActivity main) {
		AppDriver.click(main, R.id.btn_tab_mine);
		// The fragment is reached through its static instance, waited for until its view exists.
		AppDriver.waitUntil("the Mine tab", () -> MineFragment.instance != null && MineFragment.instance.getView() != null);
		MineFragment.instance.getView().findViewById(R.id.txtWifi).performClick();
		return AppDriver.next(WifiActivity.class);
	}

	/** The phone's Wi-Fi on, seeing the campus network, and connected to the named one. */
	private static void connectTo(String ssid) {
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		Shadows.shadowOf(manager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		// The scan list always holds XYTJY_WIFI whatever ssid is connected, so HOME is joined
		// while the campus network is still in range.
		Shadows.shadowOf(manager).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("XYTJY_WIFI", "00:11:22:33:44:55", "[ESS]", -50, 2412)));
		WifiInfo info = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(info).setSSID(ssid);
		try {
			Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Shadows.shadowOf(manager).setConnectionInfo(info);
	}

	private static ShadowAlarmManager alarms() {
		// Looked up on each call, so it reflects the current schedule.
		return Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Returns the first scheduled alarm whose PendingIntent's saved intent has this action, or
		// null, which the tests treat as not scheduled.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (action.equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}
}
