/*
 * Tests the rectification notices, the hazard statistics charts and the unit ranking under
 * Robolectric, with helpers that look inside the stub server's backend. notice() and hazards()
 * read the backend's own data, so each test can compare what the screens show with the server's
 * records. For the bar chart, the chart is rendered to a bitmap to find where the last bar is
 * drawn. A real touch is then sent at that point, so the tap goes through the chart's own hit
 * testing. Both tests log in, open a screen from the work menu, and wait for loads that finish
 * later before asserting.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.assertListInStep;
import static com.alreto.ycsafehelper.AppDriver.click;
import static com.alreto.ycsafehelper.AppDriver.login;
import static com.alreto.ycsafehelper.AppDriver.next;
import static com.alreto.ycsafehelper.AppDriver.server;
import static com.alreto.ycsafehelper.AppDriver.waitUntil;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.menu;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.rows;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.risks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.CountRiskActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RankingListActivity;
import com.alreto.ycsafehelper.activity.RectifyNoticeActivity;
import com.alreto.ycsafehelper.activity.RectifyNoticeDedailActivity;
import com.alreto.ycsafehelper.domain.Ranking;
import com.alreto.ycsafehelper.domain.RectifyNotice;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@SuppressWarnings("unchecked")
	static Map<String, Object> notice(String id) throws ReflectiveOperationException {
		// The backend keeps its notices in a private field, so reflection is the only way to reach
		// them here.
		Field f = server().backend.getClass().getDeclaredField("rectifyNotices");
		f.setAccessible(true);
		// The map returned is the backend's own element, not a copy, so writing to it changes what
		// the server holds; get() throws if no notice has that ID.
		return ((List<Map<String, Object>>) f.get(server().backend)).stream().filter(n -> id.equals(n.get("ID"))).findFirst().get();
	}

	/**
	 * Java serialization; used with an ObjectInputStream to copy an object the way extras are
	 * copied on a device, and it throws if the object is not Serializable.
	 */
	static byte[] bytes(Object o) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ObjectOutputStream(out).writeObject(o);
		return out.toByteArray();
	}

	/**
	 * Adds up the values of every slice in the pie's single data set, giving 0 for an empty set;
	 * small whole counts stay exact as a float, so the result can be compared with a long count.
	 */
	static float pieTotal(PieChart pie) {
		float sum = 0;
		for (int i = 0; i < ((PieData) pie.getData()).getDataSet().getEntryCount(); i++) {
			sum += ((PieData) pie.getData()).getDataSet().getEntryForIndex(i).getY();
		}
		return sum;
	}

	/** A point inside the rightmost bar the chart draws (in the bars' colour, near its foot). */
	static float[] rightmostBar(BarChart chart) {
		// The chart must already be laid out, because a bitmap with zero width or height cannot be
		// created.
		Bitmap shot = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(shot));
		// The colour of the first bar in the first data set is the colour searched for; an exact
		// pixel match is required.
		int colour = ((BarData) chart.getData()).getDataSetByIndex(0).getColor(0);
		// Columns are scanned from right to left, and each one from the bottom up to the middle.
		// The first hit is therefore near the foot of the rightmost bar, away from labels drawn
		// higher up.
		for (int x = shot.getWidth() - 1; x >= 0; x--) {
			for (int y = shot.getHeight() - 1; y >= shot.getHeight() / 2; y--) {
				// For example, a hit at (900, 700) gives a tap at (898, 698), two pixels up and to
				// the left, inside the bar.
				if (shot.getPixel(x, y) == colour) return new float[] { x - 2, y - 2 };
			}
		}
		throw new AssertionError("no bar drawn");
	}

	/** A finger put down and lifted at that point of the view. */
	static void tap(View view, float[] at) {
		long t = SystemClock.uptimeMillis();
		// A down event, then an up event 50 ms later at the same point, so the chart reads it as a
		// tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
	}

	static long hazards(String month) {
		// The backend's list is read while holding the lock on the backend object, so the read
		// does not overlap other code that locks the same object.
		synchronized (server().backend) {
			// Counts risks whose type is 2 and whose riskaddday starts with the given month; the
			// empty string matches all of them, giving the total.
			return risks().stream().filter(k -> "2".equals(k.get("type")) && k.get("riskaddday").toString().startsWith(month)).count();
		}
	}

	/** The rectification notices list from the work menu; opening one marks it read on the server and on screen. */
	@Test
	public void openARectifyNoticeAndItIsRead() throws Exception {
		// The notice's readers value is saved now and restored in finally, so other tests still
		// see the notice as unread.
		Map<String, Object> n = notice("2");
		Object readers = n.get("readers");
		try {
			MainActivity main = login("leader", "123456");
			menu(main, "整改通知");
			RectifyNoticeActivity list = next(RectifyNoticeActivity.class);
			ListView lv = (ListView) list.findViewById(R.id.xListView);
			waitUntil("the notices", () -> rows(list).getCount() == 2);
			// The order of the two notices is not fixed, so the row is chosen by the notice's id.
			int row = ((RectifyNotice) rows(list).getItem(0)).id == 2 ? 0 : 1;
			View cell = rows(list).getView(row, null, lv);
			// An unread notice shows its status marker.
			assertEquals(View.VISIBLE, cell.findViewById(R.id.status).getVisibility());
			// on a device the extras are copied when the activity is started, before the row marks the notice read
			RectifyNotice sent = (RectifyNotice) new ObjectInputStream(new ByteArrayInputStream(bytes(rows(list).getItem(row)))).readObject();
			cell.performClick();
			assertEquals(View.INVISIBLE, cell.findViewById(R.id.status).getVisibility());
			Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(RectifyNoticeDedailActivity.class.getName(), started.getComponent().getClassName());
			// Robolectric records started activities but does not launch them, so the detail
			// screen is built from the recorded intent with the copied notice.
			RectifyNoticeDedailActivity detail = Robolectric.buildActivity(RectifyNoticeDedailActivity.class,
					started.putExtra("RectifyNotice", sent)).setup().get();
			assertEquals("开展校园周边交通安全排查", ((TextView) detail.findViewById(R.id.title)).getText().toString());
			assertEquals(View.GONE, detail.findViewById(R.id.attachmentLL).getVisibility());
			// The detail screen reports the read to the server, and the server adds the reader to
			// the notice's readers.
			waitUntil("read on the server", () -> String.valueOf(n.get("readers")).contains("1001"));
			list.onRefresh(); // as the pull does
			assertListInStep(lv);
			waitUntil("the list again", () -> rows(list).getCount() == 2);
			// After a refresh, the same row now reports the server's read status, not just the
			// change made on screen.
			assertEquals("1", ((RectifyNotice) rows(list).getItem(row)).status);
		} finally {
			// A missing key is removed rather than set to null, so the map returns to how it was.
			if (readers == null) n.remove("readers"); else n.put("readers", readers);
		}
	}

	/** Bars by month and the pie by category, counted by the server; a bar tap loads that month's pie. The ranking. */
	@Test
	public void statisticsByMonthAndCategoryAndTheUnitRanking() throws Exception {
		MainActivity main = login("leader", "123456");
		menu(main, "统计");
		CountRiskActivity stats = next(CountRiskActivity.class);
		BarChart bars = (BarChart) stats.findViewById(R.id.chart1);
		PieChart pie = (PieChart) stats.findViewById(R.id.chart2);
		// Both charts load later; the chart layout becoming visible and the pie having data mark
		// the end of that load.
		waitUntil("the charts", () -> stats.findViewById(R.id.chartlay).getVisibility() == View.VISIBLE && pie.getData() != null);
		// At first the pie covers every hazard, so its total equals hazards(""), the count with no
		// month filter.
		assertEquals(hazards(""), (long) pieTotal(pie));
		// The last entry is the rightmost bar, so its index is the entry count minus one.
		int last = ((BarData) bars.getData()).getDataSetByIndex(0).getEntryCount() - 1;
		Entry bar = ((BarData) bars.getData()).getDataSetByIndex(0).getEntryForIndex(last);
		String month;
		synchronized (server().backend) {
			// Takes the greatest seven-character prefix of riskaddday in string order; this is the
			// month the last bar's height is compared with.
			month = risks().stream().filter(k -> "2".equals(k.get("type"))).map(k -> k.get("riskaddday").toString().substring(0, 7))
					.max(String::compareTo).get();
		}
		assertEquals(hazards(month), (long) bar.getY());

		// a tap on the last month's bar, where the chart draws it, selects it; a tap on it again clears the selection
		float[] lastBar = rightmostBar(bars);
		tap(bars, lastBar);
		waitUntil("the month's pie", () -> pieTotal(pie) == hazards(month));
		// The month must hold fewer hazards than the total, or the waits around this line could
		// not tell the month's pie from the whole pie.
		assertTrue(hazards(month) < hazards(""));
		tap(bars, lastBar);
		waitUntil("the whole pie again", () -> pieTotal(pie) == hazards(""));
		stats.loadMonthData("1/2000"); // what a bar's tap asks for its month, here one without hazards
		waitUntil("the empty month's pie", () -> pieTotal(pie) == 0);

		// the ranking, from the head of the work tab
		click(main, R.id.head_top);
		RankingListActivity ranking = next(RankingListActivity.class);
		// The ranking has four units; the wait, then a refresh and a second wait, check that the
		// list survives a reload and stays in step with its adapter.
		waitUntil("the units", () -> rows(ranking).getCount() == 4);
		ranking.onRefresh();
		AppDriver.assertListInStep((ListView) ranking.findViewById(R.id.xListView));
		waitUntil("the units again", () -> rows(ranking).getCount() == 4);
		Ranking first = (Ranking) rows(ranking).getItem(0);
		assertEquals("1", first.sort);
		for (int i = 0; i < rows(ranking).getCount(); i++) {
			Ranking r = (Ranking) rows(ranking).getItem(i);
			// The rank the work tab shows for this unit must equal its sort value in the ranking
			// list.
			if ("示例第一中学".equals(r.unitName)) assertEquals(((TextView) main.findViewById(R.id.ranking)).getText().toString(), r.sort);
		}
	}
}
