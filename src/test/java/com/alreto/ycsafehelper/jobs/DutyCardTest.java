/*
 * Walks a parent account through its duty cards. The test opens the card tabs from the side
 * drawer, reads one card's attendance timeline, then adds two cards, renames one and deletes it.
 * Expected counts come from the server backend's private cards list, read by reflection, so the
 * tab count follows however many cards the seed gives user 1003. Activities started for a result
 * are finished by the test, and their intents and result codes are handed back to the manager with
 * receiveResult, which makes it reload its tabs. shownCard and timeline find DutyFragment pages by
 * the DutyCard in their arguments rather than by position.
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
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DutyCardAddActivity;
import com.alreto.ycsafehelper.activity.DutyFragmentManager;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.domain.DutyCard;
import com.alreto.ycsafehelper.fragment.DutyFragment;

import stubserver.Backend;

/** A parent's duty cards, reached from the side drawer; each card's tab shows its attendance. */
@RunWith(RobolectricTestRunner.class)
public class DutyCardTest {

	@Test
	public void parentAddsEditsAndDeletesACardAndSeesTheAttendanceTimeline() throws Exception {
		MainActivity main = login("parent", "123456");
		click(main, R.id.dutyRL);
		DutyFragmentManager manager = next(DutyFragmentManager.class);
		RadioGroup tabs = (RadioGroup) manager.findViewById(R.id.mTabsGroup);
		// The count comes from the backend's own records for user 1003, so the test holds whatever
		// the seed contains.
		int before = cardsOf("1003");
		waitUntil("a tab per card", () -> tabs.getChildCount() == before);
		assertEquals("张小明", ((TextView) tabs.getChildAt(0)).getText().toString());
		// the seeded card A0001 has three swipes: its tab's timeline lists them, newest first
		waitUntil("the attendance timeline", () -> timeline(manager, "A0001") != null
				&& timeline(manager, "A0001").getAdapter().getCount() == 3 + 2);
		ListView timeline = timeline(manager, "A0001");
		View newest = timeline.getAdapter().getView(1, null, timeline);
		assertEquals("进校", ((TextView) newest.findViewById(R.id.optType)).getText().toString());
		assertEquals("7:39:12", ((TextView) newest.findViewById(R.id.hourText)).getText().toString());
		// pulling down reloads the timeline in place of what was shown; the list is told at once
		for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
			if (f instanceof DutyFragment && f.getView() != null && f.getView().findViewById(R.id.xListView) == timeline) {
				((DutyFragment) f).onRefresh();
			}
		}
		assertListInStep(timeline);
		waitUntil("the timeline again", () -> timeline.getAdapter().getCount() == 3 + 2);

		// add: an empty name is refused, then name, card number and a group from the groups list
		click(manager, R.id.menusShow);
		// menusShow opens the menu and menuNew starts the add screen for a result; its intent is
		// kept for receiveResult.
		click(manager, R.id.menuNew);
		Intent addIntent = Shadows.shadowOf(manager).getNextStartedActivityForResult().intent;
		DutyCardAddActivity add = next(DutyCardAddActivity.class);
		click(add, R.id.submitBtn);
		assertEquals("姓名不能为空", lastToast());
		type(add, R.id.nameET, "李小华");
		type(add, R.id.cardIdET, "B0012");
		click(add, R.id.groupET);
		AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 of the groups dialog is the group whose id, 1, is checked on the saved card.
		Shadows.shadowOf(groups).clickOnItem(0);
		assertEquals("初一(1)班家校群", ((EditText) add.findViewById(R.id.groupET)).getText().toString());
		click(add, R.id.submitBtn);
		// The add screen finishes itself once the server has saved the card.
		waitUntil("the card saved", add::isFinishing);
		Map<String, Object> card = card("B0012");
		assertEquals("李小华", card.get("stuName"));
		assertEquals("1", card.get("groupId"));

		// The manager reloads only when it gets this result, so the tab count changes after this
		// call.
		Shadows.shadowOf(manager).receiveResult(addIntent, Shadows.shadowOf(add).getResultCode(), null);
		waitUntil("a tab more", () -> tabs.getChildCount() == before + 1);
		// New cards go to the end, so the first one added sits at index before.
		int added = before; // cards are listed in the order they were added
		assertEquals("李小华", ((TextView) tabs.getChildAt(added)).getText().toString());

		// a second card, added with the screen still open
		click(manager, R.id.menusShow);
		click(manager, R.id.menuNew);
		Intent secondIntent = Shadows.shadowOf(manager).getNextStartedActivityForResult().intent;
		DutyCardAddActivity second = next(DutyCardAddActivity.class);
		type(second, R.id.nameET, "王小丽");
		type(second, R.id.cardIdET, "B0013");
		click(second, R.id.submitBtn);
		waitUntil("the second card saved", second::isFinishing);
		Shadows.shadowOf(manager).receiveResult(secondIntent, Shadows.shadowOf(second).getResultCode(), null);
		waitUntil("two tabs more", () -> tabs.getChildCount() == before + 2);
		assertEquals("B0013", shownCard(manager, added + 1).cardId);

		// edit the first new card (its tab chosen): rename it; its tab shows the renamed card's page
		click(manager, R.id.menusShow);
		// Choosing the tab before menuEdit decides which card the edit screen opens.
		tabs.getChildAt(added).performClick();
		click(manager, R.id.menuEdit);
		Intent editIntent = Shadows.shadowOf(manager).getNextStartedActivityForResult().intent;
		DutyCardAddActivity edit = next(DutyCardAddActivity.class);
		assertEquals("李小华", ((EditText) edit.findViewById(R.id.nameET)).getText().toString());
		type(edit, R.id.nameET, "李小华2");
		click(edit, R.id.submitBtn);
		waitUntil("the card updated", edit::isFinishing);
		assertEquals("李小华2", card("B0012").get("stuName"));
		// Result code 1 is passed directly, as the edit screen's own code is not read here.
		Shadows.shadowOf(manager).receiveResult(editIntent, 1, null);
		waitUntil("the renamed tab", () -> tabs.getChildCount() == before + 2
				&& "李小华2".equals(((TextView) tabs.getChildAt(added)).getText().toString()));
		assertEquals("李小华2", shownCard(manager, added).stuName);

		// delete it (confirmed in the dialog); the second card's page moves under its tab
		click(manager, R.id.menusShow);
		tabs.getChildAt(added).performClick();
		click(manager, R.id.menuEdit);
		Intent deleteIntent = Shadows.shadowOf(manager).getNextStartedActivityForResult().intent;
		DutyCardAddActivity delete = next(DutyCardAddActivity.class);
		click(delete, R.id.titleRightBtn);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's posted work on the main looper before waiting on the finish.
		ShadowLooper.idleMainLooper();
		waitUntil("the card deleted", delete::isFinishing);
		// card returns null once the backend no longer holds that card number.
		assertEquals(null, card("B0012"));
		Shadows.shadowOf(manager).receiveResult(deleteIntent, 1, null);
		waitUntil("its tab gone", () -> tabs.getChildCount() == before + 1);
		// With the first new card gone, the second new card moves up into its index.
		assertEquals("王小丽", ((TextView) tabs.getChildAt(added)).getText().toString());
		assertEquals("B0013", shownCard(manager, added).cardId);
	}

	/** Taps the tab at that index and returns the card of the page in view once the pager has scrolled to it. */
	private static DutyCard shownCard(DutyFragmentManager manager, int tab) {
		((RadioGroup) manager.findViewById(R.id.mTabsGroup)).getChildAt(tab).performClick();
		ViewPager pager = (ViewPager) manager.findViewById(R.id.mViewPager);
		// Idling one second of main-looper time lets the pager's smooth scroll run its course.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.computeScroll(); // the next frame, after the scroll's time
		for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isAdded() && f.getView() != null && f.getView().getParent() == pager
					&& f.getView().getLeft() == pager.getScrollX()) {
				return (DutyCard) f.getArguments().getSerializable("DutyCard");
			}
		}
		// Fails the test when no attached page lines up with the scroll position.
		throw new AssertionError("no page in view for tab " + tab);
	}

	/** The attendance list of the tab (DutyFragment) showing the given card, once its view exists. */
	private static ListView timeline(DutyFragmentManager manager, String cardId) {
		for (Fragment f : manager.getSupportFragmentManager().getFragments()) {
			// Pages are matched by the card number in their DutyCard argument; pages without a
			// view yet are passed over, so callers poll until it appears.
			if (f instanceof DutyFragment && f.getView() != null
					&& cardId.equals(((DutyCard) f.getArguments().getSerializable("DutyCard")).cardId)) {
				return (ListView) f.getView().findViewById(R.id.xListView);
			}
		}
		return null;
	}

	private static int cardsOf(String userid) throws Exception {
		int n = 0;
		for (Map<String, Object> c : cards()) {
			// Only cards whose userid matches are counted.
			n += userid.equals(c.get("userid")) ? 1 : 0;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> cards() throws Exception {
		Field f = Backend.class.getDeclaredField("cards");
		f.setAccessible(true);
		// The cards list is private in Backend, so it is read by reflection from the running
		// server's backend.
		return (List<Map<String, Object>>) f.get(server().backend);
	}

	private static Map<String, Object> card(String cardId) throws Exception {
		for (Map<String, Object> c : cards()) {
			if (cardId.equals(c.get("cardId"))) {
				return c;
			}
		}
		// null means no card with that number, which the delete step relies on.
		return null;
	}
}
