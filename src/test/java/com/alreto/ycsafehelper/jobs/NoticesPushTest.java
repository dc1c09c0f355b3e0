/*
 * Feeds pass-through push messages to the app as broadcasts and checks what each message type
 * does: the notice row it records by unread tag, the badges, the notification and the activity
 * that notification opens, plus any change to the stored user. Helpers shared with other job tests
 * build the payload JSON, deliver it, read the posted notifications and their target intents, read
 * unread counts from the notice DAO, and read the server's lists by reflection. Because the notice
 * table persists across tests in the JVM, every count is taken as a baseline first and compared by
 * difference. The system-notice test also walks the notice list screen, marking notices read,
 * reusing row views and refreshing.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.GroupsNoticeActivity;
import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.SysNoticeActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Notice;
import com.alreto.ycsafehelper.fragment.MainDrawerMenuFragment;

/** System notices listed and marked read; push messages of each type recorded, notified and cleared. */
@RunWith(RobolectricTestRunner.class)
public class NoticesPushTest {

	/** Delivers a pass-through message as the Getui service does: its broadcast with action 10001 and the payload. */
	static void push(String json) {
		// The broadcast goes through the real application, so only receivers the app registered
		// for this action hear it.
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.igexin.sdk.action.ycsafehelper");
		// Limiting the intent to the app's own package keeps it addressed to the app's receivers.
		intent.setPackage(app.getPackageName());
		Bundle extras = new Bundle();
		// The action code and the payload bytes are the extras the receiver reads; taskid and
		// messageid are fixed because the checks here don't depend on them.
		extras.putInt("action", 10001);
		extras.putByteArray("payload", json.getBytes());
		extras.putString("taskid", "task1");
		extras.putString("messageid", "msg1");
		intent.putExtras(extras);
		app.sendBroadcast(intent);
		// Idling runs the receiver and whatever it posts, so the asserts that follow see its
		// effects.
		ShadowLooper.idleMainLooper();
	}

	static String payload(String type, String more) {
		// The title and content end in the type, so type "8" gives the title 标题8 that the dialog
		// assert expects. more is spliced in before the closing brace and must begin with a comma;
		// tests swap fields such as id or number with String.replace.
		return "{\"title\":\"标题" + type + "\",\"content\":\"内容" + type + "\",\"createTime\":\"2026-12-13 10:00:00\",\"type\":\""
				+ type + "\",\"number\":\"\",\"receiveUserId\":\"1002\",\"id\":\"1\"" + more + "}";
	}

	static List<Notification> notifications() {
		// The shadow notification manager returns every notification currently posted, so a cancel
		// removes one from this list.
		return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The activity the latest notification opens when tapped. */
	static Intent lastNotificationTarget() {
		List<Notification> all = notifications();
		// The last posted notification's PendingIntent gives back the intent it wraps. With no
		// notifications, all.get(-1) throws.
		return Shadows.shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
	}

	/** A list of the server's store, read for the assert. */
	static List<?> seeded(String field) {
		try {
			// The field is looked up by name on Backend, so a renamed field fails with an
			// AssertionError here.
			java.lang.reflect.Field f = stubserver.Backend.class.getDeclaredField(field);
			f.setAccessible(true);
			// The list object itself is returned, so reading it again after a request shows the
			// server's later changes.
			return (List<?>) f.get(AppDriver.server().backend);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int unread(int tag) {
		// The count comes from the notice DAO for one type tag, across all notices stored so far.
		return MsgNoticeDaoProvider.getDao(RuntimeEnvironment.getApplication()).getUnreadCountByType(tag);
	}

	@Test
	public void systemNoticePushBadgesAndOpeningTheListClearsIt() {
		MainActivity main = AppDriver.login("safety", "123456");
		View workBadge = main.workFragment.getView().findViewById(R.id.unread_mine_number);
		TextView drawerBadge = (TextView) main.findViewById(R.id.sysNot_unRead);
		// Taken before the push, so the assert below checks the rise by one.
		int before = unread(1); // the notice table outlives a test in this JVM

		push(payload("1", ""));
		assertEquals(before + 1, unread(1));
		assertEquals(View.VISIBLE, workBadge.getVisibility());
		assertEquals(View.VISIBLE, drawerBadge.getVisibility());
		// The drawer badge shows the number of unread system notices, baseline included.
		assertEquals(String.valueOf(before + 1), drawerBadge.getText().toString());
		Intent target = lastNotificationTarget();
		assertEquals(SysNoticeActivity.class.getName(), target.getComponent().getClassName());
		// The notification opens SysNoticeActivity with its title passed as an extra.
		assertEquals("系统通知", target.getStringExtra("titleName"));

		// opened from the drawer's 系统通知 row
		main.findViewById(R.id.sysNoticeRL).performClick();
		// The list screen here is opened from the drawer, not from the notification.
		SysNoticeActivity notices = AppDriver.next(SysNoticeActivity.class);
		assertEquals("系统通知", ((TextView) notices.findViewById(R.id.titleNameTV)).getText().toString());
		ListView list = (ListView) notices.findViewById(R.id.xListView);
		AppDriver.waitUntil("the notices", () -> list.getAdapter().getCount() > 2);
		int n = seeded("sysNotices").size();
		// Every seeded system notice is listed, plus the list's header and footer views.
		assertEquals(n + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
		// Opening the list marks every system notice read and cancels the notifications.
		assertEquals(0, unread(1));
		assertTrue(notifications().isEmpty());
		// the avatar's badge counts system and duty notices together
		assertEquals(unread(5) > 0 ? View.VISIBLE : View.INVISIBLE, workBadge.getVisibility());
		// With nothing unread, the drawer badge is GONE, while the avatar badge above uses
		// INVISIBLE.
		assertEquals(View.GONE, drawerBadge.getVisibility());

		// a row that showed the notice with a link, reused for one without: a tap on it opens nothing
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The loop keeps the last index of each kind; both start at 0.
		int linked = 0, plain = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			if (((Notice) rows.getItem(i)).linkUrl.isEmpty()) plain = i; else linked = i;
		}
		// The view built for the linked row is kept, so the plain row below is bound onto that
		// same view.
		View row = rows.getView(linked, null, list);
		row.performClick();
		assertEquals(WebView1.class.getName(), Shadows.shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
		// Passing that view as convertView rebinds it to a notice without a link. The click must
		// then start nothing, so the link is not left over from the earlier binding.
		rows.getView(plain, row, list).performClick();
		assertNull(Shadows.shadowOf(notices).getNextStartedActivity());

		// pulled to refresh: the list is told at once, and the notices come back
		notices.onRefresh();
		AppDriver.assertListInStep(list);
		// After the refresh the count returns to the seeded notices plus the header and footer
		// views.
		AppDriver.waitUntil("the notices again", () -> list.getAdapter().getCount() == n + list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	@Test
	public void eachPushTypeRecordsItsNoticeAndNotifies() {
		MainActivity main = AppDriver.login("safety", "123456");
		// A baseline for each unread tag the pushes below touch.
		int sys = unread(1), duty = unread(5), alarms = unread(8), groups = unread(7), group = unread(2);

		push(payload("10", ""));
		// Type 10 is counted as a system notice, but its notification opens the main screen at
		// page index 1.
		assertEquals(sys + 1, unread(1));
		assertEquals(MainActivity.class.getName(), lastNotificationTarget().getComponent().getClassName());
		assertEquals(1, lastNotificationTarget().getIntExtra("currentIndex", 0));

		push(payload("5", ""));
		assertEquals(duty + 1, unread(5));
		// Type 5 raises the duty tag and the drawer's duty badge shows the new count.
		assertEquals(String.valueOf(duty + 1), ((TextView) main.findViewById(R.id.duty_unRead)).getText().toString());

		push(payload("7", ""));
		// Type 7 is stored under tag 8, and its notification opens WebView1 on the alarm notice
		// page for user 1002.
		assertEquals(alarms + 1, unread(8));
		assertEquals(WebView1.class.getName(), lastNotificationTarget().getComponent().getClassName());
		assertEquals("https://portal.example/oka_center/alarmNoticeApi/listNoticePage?userId=1002",
				lastNotificationTarget().getStringExtra("url"));

		push(payload("9", ",\"groupState\":1"));
		// Type 9 raises tag 7, and its notification opens the groups notice screen.
		assertEquals(groups + 1, unread(7));
		assertEquals(GroupsNoticeActivity.class.getName(), lastNotificationTarget().getComponent().getClassName());

		push(payload("4", ",\"groupId\":\"1\",\"groupName\":\"一班\",\"groupState\":8,\"eaGroupId\":\"ea1\""));
		// Type 4 with group fields raises both the system and the groups counts, so system is now
		// baseline + 2.
		assertEquals(sys + 2, unread(1));
		assertEquals(groups + 2, unread(7));
		assertEquals(GroupsNoticeActivity.class.getName(), lastNotificationTarget().getComponent().getClassName());

		push(payload("2", "").replace("\"id\":\"1\"", "\"id\":\"77\""));
		assertEquals(group + 1, unread(2));
		assertEquals(GroupDetailManagerActivity.class.getName(), lastNotificationTarget().getComponent().getClassName());
		// Type 2 sets the payload's id, here 77, as the groupId extra of the notification.
		assertEquals("77", lastNotificationTarget().getStringExtra("groupId"));

		int shown = notifications().size();
		// Only the number field is swapped in, so this type-6 push carries the value 88.
		push(payload("6", "").replace("\"number\":\"\"", "\"number\":\"88\""));
		// The number is stored as the user's integral.
		assertEquals("88", UserPrefs.getUser(main).integral);
		// Type 6 posts no notification, so the count taken before is unchanged.
		assertEquals(shown, notifications().size());

		push(payload("8", ""));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Type 8 shows a dialog titled with the payload's title, and it also posts a notification
		// for the main screen.
		assertEquals("标题8", Shadows.shadowOf(dialog).getTitle().toString());
		assertEquals(MainActivity.class.getName(), lastNotificationTarget().getComponent().getClassName());

		push(payload("3", ",\"state\":1,\"roleid\":5"));
		// Type 3 with state 1 stores the new role id 5 for the user and is counted as a system
		// notice.
		assertEquals(5, UserPrefs.getUser(main).roleid);
		assertEquals(sys + 3, unread(1));
		// The main screen then finishes and starts login with isReLogin set and the payload's
		// content as msg.
		assertTrue(main.isFinishing());
		LoginActivity login = AppDriver.next(LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("isReLogin", false));
		assertEquals("内容3", login.getIntent().getStringExtra("msg"));
	}

	/** The main screen takes its push actions from the app's own receiver only: another app's broadcast is not heard. */
	@Test
	public void aBroadcastFromAnotherAppDoesNotLogTheUserOut() {
		MainActivity main = AppDriver.login("safety", "123456");
		// This intent has no package set. The assert shows it does not finish the main screen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.alreto.main_refresh"));
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
	}
}
