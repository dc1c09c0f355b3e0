/*
 * Tests the settings screens, the update check and the feedback screen under Robolectric. The
 * update test lowers the installed version name so the server offers an update. It then follows
 * the update through the dialog, the started DownloadService, the DownloadManager request and the
 * completion broadcast, running each step by hand where Robolectric would not. The feedback test
 * reaches the feedback screen through a group's popup menu, then checks the length rule and the
 * record the server stores. dialogTitled and clickMenuItem find a dialog or a menu row by its
 * text, not by its position.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.FeedBack;
import com.alreto.ycsafehelper.activity.FunctionIntroActivity;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.SettingActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.service.DownloadService;

/** Settings (function intro, update check both ways, the download an update starts) and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The shadow of this application records started services and holds the package info that the
	 * update test edits.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void functionIntroAndNoUpdateForTheInstalledVersion() {
		MainActivity main = AppDriver.login("leader", "123456");
		AppDriver.click(main, R.id.laytSetting);
		SettingActivity setting = AppDriver.next(SettingActivity.class);
		assertEquals("V 1.0", ((TextView) setting.findViewById(R.id.txtCurrentVer)).getText().toString());

		AppDriver.click(setting, R.id.laytFunctionIntro);
		FunctionIntroActivity intro = AppDriver.next(FunctionIntroActivity.class);
		assertEquals("功能介绍", ((TextView) intro.findViewById(R.id.titleNameTV)).getText().toString());

		AppDriver.click(setting, R.id.laytCheckUpdate);
		AppDriver.waitUntil("the server's answer", () -> "已是最新版本".equals(AppDriver.lastToast()));
		// When there is no update, no update dialog is showing; dialogTitled returns null when
		// nothing matches.
		assertEquals(null, dialogTitled("版本更新"));
		assertFalse(AppDriver.server().inClear.contains("/app/android/login/checkUpdate"));
	}

	@Test
	public void anOlderInstalledVersionIsOfferedTheUpdateWhichDownloads() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		AppDriver.click(main, R.id.laytSetting);
		SettingActivity setting = AppDriver.next(SettingActivity.class);
		// Setting the installed version name to 0.9 makes the check see an older version than the
		// server offers.
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";

		AppDriver.click(setting, R.id.laytCheckUpdate);
		AppDriver.waitUntil("the update dialog", () -> dialogTitled("版本更新") != null);
		AlertDialog update = dialogTitled("版本更新");
		assertEquals("修复若干问题", String.valueOf(Shadows.shadowOf(update).getMessage()));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the service start is recorded.
		ShadowLooper.idleMainLooper();
		Intent download = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://updates.example/download/ycsafehelper.apk", download.getStringExtra("DownloadUrl"));

		// Robolectric only records started services, so the service is built from the recorded
		// intent and given a start with flags 0 and startId 1.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		assertEquals("开始下载ycsafehelper.apk", AppDriver.lastToast());
		// The download id kept by the application is the one looked up in the shadow
		// DownloadManager and carried by the completion broadcast.
		long id = BaseApplication.instance.currentDownFile.downId;
		DownloadManager.Request request = Shadows.shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).getRequest(id);
		assertEquals("http://updates.example/download/ycsafehelper.apk", Shadows.shadowOf(request).getUri().toString());

		// Only a broadcast carrying this id leads to the completion toast.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		ShadowLooper.idleMainLooper();
		assertEquals("《ycsafehelper.apk》下载完成！", AppDriver.lastToast());
	}

	@Test
	public void feedbackNeedsTenCharactersAndIsStored() {
		MainActivity main = AppDriver.login("safety", "123456");
		// GroupFragment.instance is static and set only once the fragment exists, so it is checked
		// for null before its list is read.
		AppDriver.waitUntil("the group list", () -> GroupFragment.instance != null && groupList().getCount() > 0);
		// Clicks the first group in the list; no view is passed, and position and id are both 0.
		groupList().performItemClick(null, 0, 0);
		GroupDetailManagerActivity group = AppDriver.next(GroupDetailManagerActivity.class);
		AppDriver.click(group, R.id.titleRightBtn);
		ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listView);
		clickMenuItem(menu, "意见反馈");
		FeedBack feedback = AppDriver.next(FeedBack.class);
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.titleNameTV)).getText().toString());

		Button submit = (Button) feedback.findViewById(R.id.titleRightBtn);
		AppDriver.type(feedback, R.id.content, "太短了");
		// Three characters keep submit disabled, and the counter shows the number the screen
		// computes for them.
		assertFalse(submit.isEnabled());
		assertEquals("197", ((TextView) feedback.findViewById(R.id.contentWarning)).getText().toString());
		AppDriver.type(feedback, R.id.content, "巡查记录页面希望能按区域筛选");
		assertTrue(submit.isEnabled());
		AppDriver.click(feedback, R.id.titleRightBtn);
		AppDriver.waitUntil("the feedback sent", feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈", AppDriver.lastToast());
		// The first stored feedback is read, so the server must hold no earlier feedback when this
		// test runs.
		Map<?, ?> stored = (Map<?, ?>) NoticesPushTest.seeded("feedbacks").get(0);
		assertEquals("1002", stored.get("userid"));
		assertEquals("巡查记录页面希望能按区域筛选", stored.get("content"));
	}

	private static ListView groupList() {
		return (ListView) GroupFragment.instance.getView().findViewById(R.id.listView);
	}

	private static void clickMenuItem(ListView menu, String title) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each row is built from the adapter, not read from the list's children, and matched
			// on the text of its title view.
			View row = menu.getAdapter().getView(i, null, menu);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static AlertDialog dialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only alert dialogs still showing are matched. The title goes through String.valueOf,
			// so a dialog with no title compares as "null".
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
