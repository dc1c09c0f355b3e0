/*
 * Drives the patrol workflow end to end against the server object that AppDriver.server() exposes.
 * Patrols are seeded and deleted by calling Backend's private handle method with the same paths
 * the app posts to. The list helpers read rows through the unwrapped adapter, so positions ignore
 * header views and each row is matched by its XcBean title. One test pages, filters and searches
 * the patrol lists and opens the detail screens; the other assigns a patrol as the safety officer
 * and then, logged in as the patrol user, rectifies it with a photo. Both depend on steps running
 * in order, because each screen comes from AppDriver.next after the click that started it.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.assertListInStep;
import static com.alreto.ycsafehelper.AppDriver.click;
import static com.alreto.ycsafehelper.AppDriver.lastToast;
import static com.alreto.ycsafehelper.AppDriver.login;
import static com.alreto.ycsafehelper.AppDriver.next;
import static com.alreto.ycsafehelper.AppDriver.server;
import static com.alreto.ycsafehelper.AppDriver.type;
import static com.alreto.ycsafehelper.AppDriver.waitUntil;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.pickPhoto;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RiskClueDealActivity;
import com.alreto.ycsafehelper.activity.RiskClueDedailActivity;
import com.alreto.ycsafehelper.activity.RiskClueDedailActivity_old;
import com.alreto.ycsafehelper.activity.RiskClueDetailWithDealActivity;
import com.alreto.ycsafehelper.activity.RiskCluesListActivity;
import com.alreto.ycsafehelper.activity.RiskCluesListActivity_old;
import com.alreto.ycsafehelper.activity.RiskListActivity;
import com.alreto.ycsafehelper.domain.CustomMenu;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import stubserver.Backend;

/**
 * Helpers here are also used by MessagesTest (newPatrol). Patrols a test adds stay in the server's
 * store unless it deletes them, as the paging test does.
 */
@RunWith(RobolectricTestRunner.class)
public class PatrolDealTest {

	/** A patrol of the test's own, stored through the server's own save handler. */
	static String newPatrol(String userid, String title) {
		try {
			// handle is private, so it is reached by reflection with its exact parameter types:
			// path, parameter map and file map.
			Method handle = Backend.class.getDeclaredMethod("handle", String.class, Map.class, Map.class);
			handle.setAccessible(true);
			// The map is copied into a LinkedHashMap because Map.of is immutable and keeps no
			// order.
			Map<String, String> p = new LinkedHashMap<>(Map.of("userid", userid, "riskTitle", title, "riskDetail", title, "qyid", "2"));
			// One upload named a.png holding a single byte stands as the patrol's photo file.
			Map<String, Backend.Upload> f = Map.of("files0", new Backend.Upload("a.png", new byte[] {1}, null));
			handle.invoke(server().backend, "/aqyh/android/yhcj/save", p, f);
			// The new id is read back by title through PatrolsTest.stored, so each patrol is given
			// a distinct title.
			return stored(title).get("id").toString();
		} catch (ReflectiveOperationException e) {
			// Reflection failures, including an exception thrown inside handle, are turned into a
			// test failure.
			throw new AssertionError(e);
		}
	}

	static void deletePatrol(String userid, String id) throws ReflectiveOperationException {
		Method handle = Backend.class.getDeclaredMethod("handle", String.class, Map.class, Map.class);
		handle.setAccessible(true);
		// Deletion goes through the same handler, with the owner's user id and the patrol's id.
		handle.invoke(server().backend, "/aqyh/android/yhcj/delete", new LinkedHashMap<>(Map.of("userid", userid, "riskid", id)), Map.of());
	}

	/** Taps the work menu item with that title. */
	static void menu(MainActivity main, String title) {
		// Unlike MainScreenTest.clickMenu, this finds the grid from the activity, does not idle
		// the looper, and its failure message lists no titles.
		GridView grid = (GridView) main.findViewById(R.id.mGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((CustomMenu) grid.getAdapter().getItem(i)).title)) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no menu " + title);
	}

	static Adapter rows(Activity list) {
		Adapter a = ((ListView) list.findViewById(R.id.xListView)).getAdapter();
		// Unwrapping the HeaderViewListAdapter means index 0 is the first data row, with no header
		// offset.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static List<String> titles(Activity list) {
		List<String> out = new ArrayList<>();
		Adapter a = rows(list);
		// Each item must be an XcBean; the old list holds Risk items, so its checks use rows
		// rather than titles.
		for (int i = 0; i < a.getCount(); i++) out.add(((XcBean) a.getItem(i)).getTypeInfo().getRisktitle());
		return out;
	}

	/** Taps the list row whose title is given. */
	static void tapRow(Activity list, String title) {
		// Waits until the row has loaded, then clicks the first row with that title.
		waitUntil("row " + title, () -> titles(list).contains(title));
		Adapter a = rows(list);
		ListView lv = (ListView) list.findViewById(R.id.xListView);
		a.getView(titles(list).indexOf(title), null, lv).performClick();
	}

	/** A load-more (as the list's footer asks) that fails with no network, then one with the network back. */
	static void loadMoreOnceOffline(Activity list) {
		ConnectivityManager net = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing old toasts keeps an earlier network-failure toast from satisfying the wait
		// below.
		ShadowToast.reset();
		// Turning off background data is what makes the app report the network as down, as the
		// toast check confirms.
		Shadows.shadowOf(net).setBackgroundDataSetting(false);
		((XListView.XListViewListener) list).onLoadMore();
		// The failed load must show its toast before the network is restored and the load is tried
		// again.
		waitUntil("the network failure", () -> "网络连接失败，请检查网络".equals(lastToast()));
		Shadows.shadowOf(net).setBackgroundDataSetting(true);
		((XListView.XListViewListener) list).onLoadMore();
	}

	/**
	 * Presses the positive button of the latest alert dialog and runs what it posted. It fails if
	 * no alert dialog has been shown.
	 */
	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** "我的巡查" with its status filter, paging and search; a row opens the detail with its step timeline. */
	@Test
	public void myPatrolsFilterPageAndOpenTheTimeline() throws Exception {
		List<String> mine = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		// Eleven patrols for user 1004 fill more than one page of 10, so a second page exists.
		for (int i = 0; i < 11; i++) {
			mine.add("分页巡查" + i);
			ids.add(newPatrol("1004", "分页巡查" + i));
		}
		try {
			MainActivity main = login("patrol", "123456");
			menu(main, "我的巡查");
			RiskCluesListActivity list = next(RiskCluesListActivity.class);
			// The first page holds exactly 10 rows, one page's worth.
			waitUntil("the first page", () -> titles(list).size() == 10);
			loadMoreOnceOffline(list);
			// After the failed attempt and the retry, the second page is appended, and all eleven
			// seeded titles must be listed.
			waitUntil("the second page", () -> titles(list).size() > 10);
			assertTrue(titles(list).containsAll(mine));
			list.onRefresh(); // as the pull does
			assertListInStep((ListView) list.findViewById(R.id.xListView));
			// The refresh replaces what was shown with page 1 only, back to 10 rows.
			waitUntil("the first page again", () -> titles(list).size() == 10);

			((Spinner) list.findViewById(R.id.spinner1)).setSelection(4); // 已整改
			// The filter leaves a single patrol, and its status code is 3.
			waitUntil("only rectified patrols", () -> titles(list).size() == 1);
			assertEquals(3, ((XcBean) rows(list).getItem(0)).getStatus());
			String rectified = titles(list).get(0);
			tapRow(list, rectified);
			RiskClueDedailActivity detail = next(RiskClueDedailActivity.class);
			// The detail's main layout becomes visible once the patrol has loaded, so the asserts
			// wait for it.
			waitUntil("the detail", () -> detail.findViewById(R.id.risk_clue_lay).getVisibility() == View.VISIBLE);
			assertEquals(rectified, ((TextView) detail.findViewById(R.id.risktitle)).getText().toString());
			assertEquals("赵巡查", ((TextView) detail.findViewById(R.id.riskcheckperson)).getText().toString());
			assertEquals(View.VISIBLE, detail.findViewById(R.id.step_assign).getVisibility());
			assertEquals(View.VISIBLE, detail.findViewById(R.id.step_rectify).getVisibility());
			// For a rectified patrol, the assign and rectify steps show and the step_qrr entry
			// stays hidden.
			assertEquals(View.GONE, detail.findViewById(R.id.step_qrr).getVisibility());
			assertEquals("已整改", ((TextView) detail.findViewById(R.id.currentState)).getText().toString());

			((Spinner) list.findViewById(R.id.spinner1)).setSelection(0);
			waitUntil("all statuses again", () -> titles(list).size() == 10);
			type(list, R.id.searchET, "没有这种巡查");
			click(list, R.id.titleRightBtn);
			// A search matching nothing shows the no-data view.
			waitUntil("the no-data view", () -> list.findViewById(R.id.no_datalay).getVisibility() == View.VISIBLE);

			// the inbox pages and refreshes the same way
			menu(main, "巡查处理");
			RiskListActivity inbox = next(RiskListActivity.class);
			waitUntil("the inbox's first page", () -> titles(inbox).size() == 10);
			loadMoreOnceOffline(inbox);
			// The inbox must reach every seeded title after the retried load-more.
			waitUntil("the inbox's second page", () -> titles(inbox).containsAll(mine));
			inbox.onRefresh();
			assertListInStep((ListView) inbox.findViewById(R.id.xListView));
			waitUntil("the inbox's first page again", () -> titles(inbox).size() == 10);

			// the old list (nothing in the app opens it) refreshes in step, and a row opens its own detail screen
			RiskCluesListActivity_old old = Robolectric.buildActivity(RiskCluesListActivity_old.class, new Intent()).setup().get();
			ListView oldList = (ListView) old.findViewById(R.id.xListView);
			waitUntil("the old list", () -> rows(old).getCount() == 10);
			old.onRefresh();
			assertListInStep(oldList);
			waitUntil("the old list again", () -> rows(old).getCount() == 10);
			rows(old).getView(0, null, oldList).performClick();
			RiskClueDedailActivity_old oldDetail = next(RiskClueDedailActivity_old.class);
			// The old detail shows the risk title of the row that was clicked.
			assertEquals(((Risk) rows(old).getItem(0)).risktitle, ((TextView) oldDetail.findViewById(R.id.risktitle)).getText().toString());
		} finally {
			// Deleting in finally keeps the eleven patrols from changing counts in later tests,
			// even if an assert failed.
			for (String id : ids) deletePatrol("1004", id);
		}
	}

	/** From the "巡查处理" list, the safety officer assigns a patrol, the rectifier submits it with a photo. */
	@Test
	public void assignAPatrolThenTheRectifierSubmitsItWithAPhoto() throws Exception {
		newPatrol("1004", "窗户玻璃破损");
		// Clearing the static selection means only the photo picked below is submitted.
		PhotoPickerUtil.selectedImages.clear(); // the picker's selection is static: none left by an earlier test
		MainActivity main = login("safety", "123456");
		menu(main, "巡查处理");
		RiskListActivity inbox = next(RiskListActivity.class);
		tapRow(inbox, "窗户玻璃破损");
		RiskClueDetailWithDealActivity detail = next(RiskClueDetailWithDealActivity.class);
		// Once the patrol has loaded, the detail's button reads 指派 for a patrol not yet assigned.
		waitUntil("the 指派 button", () -> "指派".equals(((TextView) detail.findViewById(R.id.submitBtn)).getText().toString()));
		click(detail, R.id.submitBtn);
		RiskClueDealActivity deal = next(RiskClueDealActivity.class);
		click(deal, R.id.designateBtn);
		// The list of people arrives from the server, so the test waits for the dialog to show.
		waitUntil("the rectifiers", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog people = ShadowAlertDialog.getLatestAlertDialog();
		int who = -1;
		for (int i = 0; i < people.getListView().getCount(); i++) {
			if ("赵巡查".equals(people.getListView().getItemAtPosition(i))) who = i;
		}
		// who stays -1 if the person is missing, and clicking position -1 then fails the test.
		org.robolectric.Shadows.shadowOf(people).clickOnItem(who);
		assertEquals("赵巡查", ((TextView) deal.findViewById(R.id.rectifyPeopleET)).getText().toString());
		type(deal, R.id.qrxxET, "请尽快更换");
		click(deal, R.id.submitBtn);
		confirm();
		// Status 4 on the server means assigned, and the rectifier's id 1004 is stored with it.
		waitUntil("assigned on the server", () -> "4".equals(stored("窗户玻璃破损").get("status")));
		assertEquals("1004", stored("窗户玻璃破损").get("rectifyuserid"));
		waitUntil("the deal screen closes", deal::isFinishing);
		// The inbox must show the patrol's new status, 4, without being reopened.
		waitUntil("the inbox shows it assigned", () -> titles(inbox).contains("窗户玻璃破损")
				&& ((XcBean) rows(inbox).getItem(titles(inbox).indexOf("窗户玻璃破损"))).getStatus() == 4);

		// A controller is kept so the second main screen's lifecycle can be driven later, at the
		// pause and resume below.
		ActivityController<MainActivity> mainScreen2 = AppDriver.loginKeepingMain("patrol", "123456");
		MainActivity main2 = mainScreen2.get();
		// The patrol user has a case waiting, so the badge on the menu item becomes VISIBLE.
		waitUntil("the badge on 巡查处理", () -> badge(main2) == View.VISIBLE);
		menu(main2, "巡查处理");
		RiskListActivity inbox2 = next(RiskListActivity.class);
		tapRow(inbox2, "窗户玻璃破损");
		RiskClueDetailWithDealActivity detail2 = next(RiskClueDetailWithDealActivity.class);
		waitUntil("the 整改完成 button", () -> "整改完成".equals(((TextView) detail2.findViewById(R.id.submitBtn)).getText().toString()));
		click(detail2, R.id.submitBtn);
		RiskClueDealActivity rectify = next(RiskClueDealActivity.class);
		click(rectify, R.id.submitBtn);
		confirm();
		// Submitting without a description or photo is refused with this toast, and the rectify
		// screen stays open.
		waitUntil("the server's refusal", () -> "请填写整改说明".equals(lastToast()));
		assertFalse(rectify.isFinishing());
		pickPhoto(rectify, R.id.hidImgGridView);
		click(rectify, R.id.submitBtn);
		confirm();
		waitUntil("rectified on the server", () -> "3".equals(stored("窗户玻璃破损").get("status")));
		// Status 3 means rectified, and the stored image name ends in .jpg from the picked photo.
		assertTrue(stored("窗户玻璃破损").get("rectifyimg").toString().endsWith(".jpg"));
		waitUntil("the rectify screen closes", rectify::isFinishing);
		// back on the main screen, with no case left for the rectifier, the badge goes
		mainScreen2.pause().resume();
		waitUntil("no badge on 巡查处理", () -> badge(main2) == View.GONE);
	}

	/** The visibility of the unread badge on the "巡查处理" work menu item, as the grid shows it. */
	static int badge(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.mGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("巡查处理".equals(((CustomMenu) grid.getAdapter().getItem(i)).title)) {
				// A newly built view of the item reports the badge's visibility, VISIBLE or GONE.
				return grid.getAdapter().getView(i, null, grid).findViewById(R.id.unread_deal_number).getVisibility();
			}
		}
		// -1 matches no View visibility constant, so a wait for VISIBLE or GONE keeps polling if
		// the item is missing.
		return -1;
	}
}
