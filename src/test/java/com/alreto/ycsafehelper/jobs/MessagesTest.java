package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RiskClueDedailActivity;
import com.alreto.ycsafehelper.fragment.MessageFragment;
import com.alreto.ycsafehelper.fragment.NewsFragment;

/** The messages tab lists the patrols from the server a page at a time and opens one; the news feed and its praise. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Data rows only: the adapter count less the header and footer views.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void messagesTabListsPatrolsPagedAndOpensOne() {
		// Eleven patrols, one more than a page of 10, so a second page exists whatever else is
		// seeded.
		for (int i = 0; i < 11; i++) {
			PatrolDealTest.newPatrol("1004", "消息分页巡查" + i);
		}
		MainActivity main = AppDriver.login("safety", "123456");
		AppDriver.click(main, R.id.btn_tab_conversation);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.mViewPager)).getCurrentItem());
		MessageFragment messages = main.messageFragment;
		ListView list = (ListView) messages.getView().findViewById(R.id.xListView);
		AppDriver.waitUntil("the first page", () -> rows(list) == 10);

		// the list's footer loads the next page below the first
		long patrols = NoticesPushTest.seeded("risks").stream().filter(k -> "1".equals(((Map<?, ?>) k).get("type"))).count();
		ListAdapter all = list.getAdapter();
		// The last adapter position is the footer; clicking it asks for the next page.
		all.getView(all.getCount() - 1, null, list).performClick();
		AppDriver.waitUntil("the second page", () -> rows(list) == Math.min(patrols, 20));
		// Position 10 past the headers is the first row of page two, and holds the first patrol
		// this test added.
		assertEquals("消息分页巡查0", ((TextView) all.getView(list.getHeaderViewsCount() + 10, null, list)
				.findViewById(R.id.title)).getText().toString());

		// pulling down reloads page 1 in place of what was shown
		messages.onRefresh();
		AppDriver.assertListInStep(list);
		AppDriver.waitUntil("page 1 again", () -> rows(list) == 10);

		// A fresh view of the first data row; its title is kept to check the detail screen
		// against.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		String title = ((TextView) first.findViewById(R.id.title)).getText().toString();
		assertTrue(((TextView) first.findViewById(R.id.state)).getText().toString().startsWith("当前状态:"));
		first.performClick();
		RiskClueDedailActivity detail = AppDriver.next(RiskClueDedailActivity.class);
		assertEquals("巡查详情", ((TextView) detail.findViewById(R.id.titleNameTV)).getText().toString());
		TextView riskTitle = (TextView) detail.findViewById(R.id.risktitle);
		// The detail fills in from the server after it opens, hence the wait.
		AppDriver.waitUntil("the patrol's title", () -> title.equals(riskTitle.getText().toString()));
	}

	/**
	 * Nothing in the app starts NewsFragment (its newInstance has no caller), so it is hosted here in a bare
	 * FragmentActivity after a real login. Praising raises the count on the server and on screen; praising
	 * again takes it back, which leaves the shared news as they were.
	 */
	@Test
	public void newsFeedListsRisksAndPraiseRaisesTheCount() {
		AppDriver.login("safety", "123456").finish();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		NewsFragment news = NewsFragment.newInstance(true);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commit();
		// Runs the commit now, so the fragment's view exists before it is read.
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) news.getView().findViewById(R.id.xListView);
		AppDriver.waitUntil("the news", () -> rows(list) > 0);
		List<?> seeded = NoticesPushTest.seeded("news");
		// One row per seeded news item.
		assertEquals(seeded.size(), rows(list));

		Map<?, ?> first = (Map<?, ?>) seeded.get(0);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(((TextView) row.findViewById(R.id.content)).getText().toString().startsWith((String) first.get("risktitle")));
		TextView praise = (TextView) row.findViewById(R.id.praise);
		// The count shown before praising; it must parse as a plain integer.
		int count = Integer.parseInt(praise.getText().toString());

		praise.performClick();
		// Waited on until enabled again, the sign the praise request has been answered.
		AppDriver.waitUntil("the praise", () -> praise.isEnabled());
		// first is the server's own map, so this reads the stored praisers; 1002 is the safety
		// user.
		assertTrue(String.valueOf(first.get("praisers")).contains("1002"));
		// The row is fetched again because the list rebuilds it with the new count.
		TextView after = (TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.praise);
		assertEquals(String.valueOf(count + 1), after.getText().toString());
		assertTrue(after.isSelected());

		after.performClick();
		AppDriver.waitUntil("the praise taken back", () -> after.isEnabled());
		assertTrue(!String.valueOf(first.get("praisers")).contains("1002"));
		assertEquals(String.valueOf(count), ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
				.findViewById(R.id.praise)).getText().toString());

		// pulling down reloads the news in place of what was shown
		news.onRefresh();
		AppDriver.assertListInStep(list);
		AppDriver.waitUntil("the news again", () -> rows(list) == seeded.size());
	}
}
