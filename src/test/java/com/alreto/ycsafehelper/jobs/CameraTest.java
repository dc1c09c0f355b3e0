/*
 * Drives the app from login to the camera list and checks the recorder SDK state the screen leaves
 * behind. The first test reads VedioListActivity's playId and loginId through AppDriver.field, and
 * TalkController's static talkHandle by reflection. It then asks HCNetSDK whether old talk and
 * login handles can still be stopped or logged out; a false answer shows the screen already
 * released them. The second test empties the seeded recorder's channels in place and restores them
 * in a finally block, so later tests see the original record. It then removes the active network
 * to reach the failure toast.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.VedioListActivity;
import com.alreto.ycsafehelper.vedio.TalkController;
import com.hikvision.netsdk.HCNetSDK;

/**
 * School cameras: the school's recorder channels listed, the first playing with its talk, talk toggled,
 * another channel played (the talk moved with it), the recorder logged out on leaving; a recorder with no channels.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void aChannelLogsInPlaysAndTalks() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		// The menu is filled after login, so the click waits until the title is present.
		AppDriver.waitUntil("the work menu", () -> MainScreenTest.menuTitles(main).contains("视频监控"));
		MainScreenTest.clickMenu(main, "视频监控");
		// The controller is kept, not just the activity, so the test can run the screen's teardown
		// at the end.
		ActivityController<VedioListActivity> screen = AppDriver.nextController(VedioListActivity.class);
		VedioListActivity cameras = screen.get();
		GridView channels = (GridView) cameras.findViewById(R.id.vedio_mGridView);
		AppDriver.waitUntil("the channel list", () -> channels.getAdapter() != null);
		// The seeded recorder has two channels, and the adapter holds one item per channel.
		assertEquals(2, channels.getAdapter().getCount());
		assertFalse(AppDriver.server().inClear.contains("/oka_center/alarmApi/getDeviceList"));
		// Row 1 is the second channel, bound into a fresh view; its label sits in
		// btn_vedio_adapter.
		assertEquals("操场", ((TextView) channels.getAdapter().getView(1, null, channels)
				.findViewById(R.id.btn_vedio_adapter)).getText().toString());
		// the first channel was logged in and is playing; its talk started with it, and the button shows so
		int firstPlay = (Integer) field(cameras, "playId");
		// SDK handles are non-negative while live; -1 marks no handle, as the talk toggle below
		// shows.
		assertTrue(firstPlay >= 0);
		View talk = cameras.findViewById(R.id.btn_talk);
		assertTrue(talkHandle() >= 0);
		// getCreatedFromResId names the drawable the background was built from: vedio_stop while
		// talking, vedio_open while silent.
		assertEquals(R.drawable.vedio_stop, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());
		talk.performClick();
		assertEquals(-1, talkHandle());
		assertEquals(R.drawable.vedio_open, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());
		talk.performClick();
		assertEquals(R.drawable.vedio_stop, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());

		// another channel: the talk stops with the device it went to and starts with the new one
		int firstTalk = talkHandle();
		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		int secondPlay = (Integer) field(cameras, "playId");
		assertTrue(secondPlay >= 0);
		assertNotEquals(firstPlay, secondPlay);
		// Stopping the saved handle again fails, which proves the switch already stopped the old
		// talk.
		assertFalse(HCNetSDK.getInstance().NET_DVR_StopVoiceCom(firstTalk));
		assertTrue(talkHandle() >= 0);
		assertEquals(R.drawable.vedio_stop, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());

		// leaving the screen while talking: talk stopped and the recorder logged out
		int login = (Integer) field(cameras, "loginId");
		// The full pause, stop and destroy sequence runs the screen's release code.
		screen.pause().stop().destroy();
		assertEquals(-1, talkHandle());
		// Logging out the saved id fails, which shows the recorder was already logged out on
		// destroy.
		assertFalse(HCNetSDK.getInstance().NET_DVR_Logout_V30(login));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRecorderWithNoChannelsOrNoNetworkShowsNoDevices() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		// The seeded record is the same map the server answers from, so emptying a_channels
		// changes the next reply.
		Map<String, Object> recorder = (Map<String, Object>) NoticesPushTest.seeded("cameras").get(0);
		Object channels = recorder.get("a_channels");
		recorder.put("a_channels", new ArrayList<Object>());
		try {
			AlarmTest.openWorkMenu(main, "视频监控", VedioListActivity.class);
			AppDriver.waitUntil("the answer", () -> "暂无视频设备！".equals(AppDriver.lastToast()));
		} finally {
			// Restored even if the wait fails, so other tests still get two channels.
			recorder.put("a_channels", channels);
		}

		// A null active network makes the app see no connection, which gives the request-failure
		// toast.
		Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlarmTest.openWorkMenu(main, "视频监控", VedioListActivity.class);
		AppDriver.waitUntil("the answer", () -> "网络请求失败，请稍后再试！".equals(AppDriver.lastToast()));
	}

	/**
	 * talkHandle is a static field, so get(null) reads it without an instance.
	 */
	private static int talkHandle() throws Exception {
		Field field = TalkController.class.getDeclaredField("talkHandle");
		field.setAccessible(true);
		return (Integer) field.get(null);
	}
}
