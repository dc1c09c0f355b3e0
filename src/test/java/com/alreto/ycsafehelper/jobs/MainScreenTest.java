/*
 * Logs in with seeded accounts of different roles and checks what MainActivity builds for each:
 * how many tab pages there are, which buttons show, the work menu entries, what the "+" button
 * does, and the drawer's contents. The helpers are shared with other job tests. menuTitles and
 * clickMenu go through the work grid's adapter; openDrawer clicks an avatar view and then settle
 * steps the drawer's animation frame by frame until it rests. Every test starts with
 * AppDriver.login, and clicks that start activities are followed by a looper idle so
 * AppDriver.next or the shadow application can see the started intent.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DailyTaskManager;
import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.domain.CustomMenu;

/** The main screen by role, its tabs, the work menu, the "+" button, the side drawer and "my QR code". */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Titles are read from the adapter's CustomMenu items, not from the rendered views, so they
	 * list every entry even if none is drawn.
	 */
	static List<String> menuTitles(MainActivity main) {
		GridView grid = (GridView) main.workFragment.getView().findViewById(R.id.mGridView);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((CustomMenu) grid.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	/** Clicks the work menu row with that title, as the grid shows it. */
	static void clickMenu(MainActivity main, String title) {
		GridView grid = (GridView) main.workFragment.getView().findViewById(R.id.mGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((CustomMenu) grid.getAdapter().getItem(i)).title)) {
				// A view for the item is built through the adapter and clicked, which runs the
				// click handling that item's view carries.
				grid.getAdapter().getView(i, null, grid).performClick();
				// Idling lets the activity start the click posted be recorded before the caller's
				// AppDriver.next looks for it.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// The failure message lists every menu title, so a role without the entry shows what it
		// had instead.
		throw new AssertionError("no menu " + title + " in " + menuTitles(main));
	}

	/**
	 * Lets the drawer's slide run to its end. The drawer moves in computeScroll(), which a device calls from each
	 * frame's draw; Robolectric draws no frames, so the test calls it once a frame.
	 */
	static void settle(DrawerLayout drawer) {
		// 60 frames of 16 ms each advance the clock 960 ms, with computeScroll called after each
		// one.
		for (int frame = 0; frame < 60; frame++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	static DrawerLayout openDrawer(MainActivity main, View avatar) {
		final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The avatar's click handler is what opens the drawer; settle then moves it fully open
		// before the assert.
		avatar.performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		return drawer;
	}

	@Test
	public void staffGetFourTabsWorkMenuPlusAndDrawerWithQrCode() {
		MainActivity main = AppDriver.login("safety", "123456");
		ViewPager pager = (ViewPager) main.findViewById(R.id.mViewPager);
		// The safety role gets four pages, and the work and check buttons are shown.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_container_work).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_container_check).getVisibility());
		assertTrue(menuTitles(main).containsAll(java.util.Arrays.asList("我的巡查", "巡查处理", "整改通知", "统计")));

		AppDriver.click(main, R.id.btn_tab_contact);
		// Pages are ordered work 0, conversation 1, contact 2 and mine 3 for this role.
		assertEquals(2, pager.getCurrentItem());
		AppDriver.click(main, R.id.btn_tab_mine);
		assertEquals(3, pager.getCurrentItem());
		// The selected tab's button is marked selected and the previous one is cleared.
		assertTrue(main.findViewById(R.id.btn_tab_mine).isSelected());
		assertTrue(!main.findViewById(R.id.btn_tab_contact).isSelected());
		AppDriver.click(main, R.id.btn_tab_work);
		assertEquals(0, pager.getCurrentItem());

		AppDriver.click(main, R.id.btn_tab_plus_check);
		// The intent is read from the application's shadow, which records activity starts made
		// through the app context.
		Intent plus = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DailyTaskManager.class.getName(), plus.getComponent().getClassName());

		DrawerLayout drawer = openDrawer(main, main.workFragment.getView().findViewById(R.id.mainLogoImg));
		assertEquals("李安全", ((TextView) main.findViewById(R.id.real_name)).getText().toString());
		assertEquals("单位信息", ((TextView) main.findViewById(R.id.txtSchoolInfo)).getText().toString());
		assertNotNull(main.findViewById(R.id.sysNoticeRL));
		assertNotNull(main.findViewById(R.id.dutyRL));
		assertNotNull(main.findViewById(R.id.laytSetting));

		main.findViewById(R.id.myCodeBtn).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView code = (ImageView) dialog.findViewById(R.id.codeImg);
		// A bitmap with positive width in the dialog's image shows that a code was actually drawn.
		assertTrue(((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() > 0);
		// Showing the code closes the drawer; settle lets that slide finish before the closed
		// state is checked.
		settle(drawer);
		assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void parentGetsThreeTabsAndLeaderIsToldOffAtPlus() {
		MainActivity parent = AppDriver.login("parent", "123456");
		ViewPager pager = (ViewPager) parent.findViewById(R.id.mViewPager);
		// The parent role gets three pages, so Mine sits at index 2, and the work and check
		// buttons are GONE.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.GONE, parent.findViewById(R.id.btn_container_work).getVisibility());
		assertEquals(View.GONE, parent.findViewById(R.id.btn_container_check).getVisibility());
		AppDriver.click(parent, R.id.btn_tab_mine);
		assertEquals(2, pager.getCurrentItem());
		// With no work buttons, the drawer is opened from the logo in the personal fragment
		// instead.
		DrawerLayout drawer = openDrawer(parent, parent.personalFragment.getView().findViewById(R.id.mainLogoImg));
		assertEquals("我要认证网格巡查员", ((TextView) parent.findViewById(R.id.txtSchoolInfo)).getText().toString());
		parent.finish();

		MainActivity leader = AppDriver.login("leader", "123456");
		AppDriver.click(leader, R.id.btn_tab_plus_check);
		// For the leader, "+" starts no screen; it only shows this toast.
		assertEquals("领导无需录入巡查/隐患！", AppDriver.lastToast());
	}

	/** Restored after the account was logged in elsewhere, the main screen sends the user to login and closes. */
	@Test
	public void restoredAfterAConflictItGoesToLoginAndIsDestroyedCleanly() {
		// A logged-in session exists first, so restoring the screen has an account to treat as
		// logged in elsewhere.
		AppDriver.login("safety", "123456");
		Bundle saved = new Bundle();
		saved.putBoolean("isConflict", true);
		// Passing isConflict in the saved state makes the screen behave as if it were restored
		// after the conflict. destroy() must then complete without error.
		Robolectric.buildActivity(MainActivity.class).create(saved).destroy();
		// next fails unless LoginActivity was started during the restore.
		AppDriver.next(LoginActivity.class);
	}
}
