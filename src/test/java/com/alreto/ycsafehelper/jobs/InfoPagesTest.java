/*
 * Drives the app under Robolectric from a real login to the school and unit information screens,
 * the in-app web pages, the unit search and a rectify notice's attachment download. The helper
 * page takes the URL the WebView was last told to load and fetches it over HTTP, so each URL
 * assert also shows the server answers that address with an HTML page. Navigation reuses helpers
 * from the other job tests: MainScreenTest for the drawer and work menu, NoticesPushTest for
 * pushes, unread counts and the server's lists, and MessagesTest for row counts. Each step relies
 * on AppDriver.next to pick up the activity the previous click started, so clicks and next calls
 * must stay in that order.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.CountRiskActivity;
import com.alreto.ycsafehelper.activity.EditViewActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RectifyNoticeActivity;
import com.alreto.ycsafehelper.activity.RectifyNoticeDedailActivity;
import com.alreto.ycsafehelper.activity.SchoolInfoActivity;
import com.alreto.ycsafehelper.activity.UnitInfoActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.amap.api.location.AMapLocationClient;

/** School or unit information from the drawer; in-app web pages; a notice's attachment download. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	/**
	 * An id missing from the layout makes findViewById return null, so the call fails with a
	 * NullPointerException rather than an assertion message.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The page the WebView was told to load, as the server serves it. */
	static String page(WebView1 web) {
		// Robolectric's WebView fetches nothing; its shadow only records the last URL passed to
		// it, and this line reads that URL.
		String url = Shadows.shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		try {
			// The URL is fetched over a real connection, so the test fails if nothing answers at
			// that address.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The URL is the assertion message, so a failure names the page that did not answer
			// 200.
			assertEquals(url, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				// A 200 alone is not enough; the body must contain an html tag, which rules out an
				// empty or non-page reply.
				assertTrue(url, new String(in.readAllBytes(), "UTF-8").contains("<html"));
			}
		} catch (java.io.IOException e) {
			// Rethrown as an AssertionError so callers need no throws clause and a network failure
			// fails the test.
			throw new AssertionError(e);
		}
		// The URL is returned so the caller can compare it, user id included, with the exact
		// address expected.
		return url;
	}

	@Test
	public void schoolInfoForASchoolUserAndUnitInfoForAUnit() {
		// Location permissions are granted before login, so the school screen can go on to the
		// locating attempt that the test later waits for.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity leader = AppDriver.login("leader", "123456");
		// The drawer opens from the logo image on the work tab, which is where openDrawer expects
		// the click.
		MainScreenTest.openDrawer(leader, leader.workFragment.getView().findViewById(R.id.mainLogoImg));
		assertEquals("学校信息", text(leader, R.id.txtSchoolInfo));
		leader.findViewById(R.id.txtSchoolInfo).performClick();
		SchoolInfoActivity school = AppDriver.next(SchoolInfoActivity.class);
		// The school's details come from the server asynchronously, so the test polls instead of
		// asserting at once.
		AppDriver.waitUntil("the school", () -> "示例第一中学".equals(text(school, R.id.txtUnitName)));
		assertEquals("XX0001", text(school, R.id.txtUnitCode));
		// Right after loading, the location line still shows its placeholder text, which the loop
		// below watches for.
		assertEquals("正在定位中....", text(school, R.id.txtLocation));
		// locating starts 1.5 s later; AMap answers on its own thread
		for (int i = 0; i < 10 && "正在定位中....".equals(text(school, R.id.txtLocation)); i++) {
			// Each round moves the main looper's clock 2 s and then sleeps 500 ms of real time for
			// the location thread. At most 10 rounds gives about 20 s of looper time and 5 s of
			// wall time.
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
			try { Thread.sleep(500); } catch (InterruptedException e) { }
		}
		// AMap's client finds no cell or Wi-Fi data to locate by under Robolectric (#1302): the screen says so
		assertTrue(text(school, R.id.txtLocation), text(school, R.id.txtLocation).startsWith("定位失败: "));
		// refresh tapped again while locating: the running client is let go of, not left running
		school.findViewById(R.id.imgViRefresh).performClick();
		// 1500 ms is the delay before locating starts, so after this idle the client exists and
		// has been started.
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		// The private client is read by reflection and kept in a local. After the second tap the
		// test checks this same instance, even if the field then points to a new one.
		AMapLocationClient running = (AMapLocationClient) field(school, "locationClient");
		AppDriver.waitUntil("locating", running::isStarted);
		school.findViewById(R.id.imgViRefresh).performClick();
		AppDriver.waitUntil("the running client let go of", () -> !running.isStarted());
		// The leader's screen is closed before the second login, so AppDriver.next below finds the
		// safety user's screens.
		leader.finish();

		MainActivity safety = AppDriver.login("safety", "123456");
		MainScreenTest.openDrawer(safety, safety.workFragment.getView().findViewById(R.id.mainLogoImg));
		// With the same view id, the safety account sees the unit label and is taken to
		// UnitInfoActivity instead of the school screen.
		assertEquals("单位信息", text(safety, R.id.txtSchoolInfo));
		safety.findViewById(R.id.txtSchoolInfo).performClick();
		UnitInfoActivity unit = AppDriver.next(UnitInfoActivity.class);
		AppDriver.waitUntil("the unit", () -> "保卫处".equals(text(unit, R.id.txtUnitName)));
		// The unit's code is the school's code with a suffix added.
		assertEquals("XX0001-01", text(unit, R.id.txtUnitCode));
	}

	@Test
	public void webPagesFromMineTabWorkMenuAndAlarmPushWhichClearsItsBadge() throws Exception {
		MainActivity main = AppDriver.login("safety", "123456");
		AppDriver.click(main, R.id.btn_tab_mine);
		// The discovery button lives in the Mine tab's fragment, so that tab is selected first.
		main.personalFragment.getView().findViewById(R.id.discoveryBtn).performClick();
		WebView1 discovery = AppDriver.next(WebView1.class);
		assertEquals("隐患大发现", text(discovery, R.id.titleNameTV));
		// The query carries the logged-in safety user's id, 1002, which is also the receiver id
		// used in NoticesPushTest's payloads.
		assertEquals("http://platform.example/aqyh/qs?userid=1002", page(discovery));

		MainScreenTest.clickMenu(main, "报警列表");
		WebView1 alarms = AppDriver.next(WebView1.class);
		assertEquals("报警列表", text(alarms, R.id.titleNameTV));
		assertEquals("http://app-server.example/oka_center/alarmApi/listAlarmPage?userId=1002", page(alarms));
		// a link on the page: to the page's own site it opens here, to another site in the phone's browser
		WebView alarmsView = (WebView) alarms.findViewById(R.id.webView);
		// Calling the activity's own WebViewClient directly stands in for a link tap, since
		// Robolectric renders no page to tap on.
		WebViewClient client = Shadows.shadowOf(alarmsView).getWebViewClient();
		String own = "http://app-server.example/oka_center/alarmApi/listAlarmPage?userId=1002&page=2";
		client.shouldOverrideUrlLoading(alarmsView, own);
		// A link on the page's own site is loaded in the same WebView, so it becomes the last
		// loaded URL.
		assertEquals(own, Shadows.shadowOf(alarmsView).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(alarmsView, "http://news.example/safety.html");
		// A link to another site leaves the WebView's last URL unchanged; the activity starts an
		// ACTION_VIEW intent instead, checked next.
		assertEquals(own, Shadows.shadowOf(alarmsView).getLastLoadedUrl());
		Intent browser = Shadows.shadowOf(alarms).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/safety.html", browser.getDataString());

		// The count is taken first because the notice table outlives a test in this JVM, so only
		// the change can be asserted.
		int before = NoticesPushTest.unread(8);
		// Push type 7 is recorded under unread tag 8, which is why the count for 8 rises by one.
		NoticesPushTest.push(NoticesPushTest.payload("7", ""));
		assertEquals(before + 1, NoticesPushTest.unread(8));
		Intent tapped = NoticesPushTest.lastNotificationTarget();
		// The WebView is started directly from the notification's saved intent, just as tapping
		// the notification would start it.
		WebView1 alarmNotices = Robolectric.buildActivity(WebView1.class, tapped).setup().get();
		assertEquals("报警信息", text(alarmNotices, R.id.titleNameTV));
		WebView view = (WebView) alarmNotices.findViewById(R.id.webView);
		ShadowWebView shadow = Shadows.shadowOf(view);
		// Robolectric's WebView loads nothing: the page start it reports is played here
		shadow.getWebViewClient().onPageStarted(view, page(alarmNotices), null);
		// Zero, not before, is expected: opening the page clears every type-8 notice, not only the
		// one just pushed.
		assertEquals(0, NoticesPushTest.unread(8));
	}

	/** The unit search (no screen opens it yet): the units found listed; pulled to refresh, the list is told at once. */
	@Test
	public void unitSearchListsTheUnitsFoundAndRefreshes() {
		AppDriver.login("leader", "123456");
		// The status and titleName extras are supplied here as a caller would pass them, since the
		// test launches the screen itself.
		Intent intent = new Intent().putExtra("status", 1).putExtra("titleName", "单位编号或名称");
		EditViewActivity search = AppDriver.launch(EditViewActivity.class, intent);
		AppDriver.type(search, R.id.searchET, "XX0001-0");
		// The search runs from the title bar's right button after the query is typed.
		AppDriver.click(search, R.id.titleRightBtn);
		ListView list = (ListView) search.findViewById(R.id.xListView);
		// The adapter count includes the list's header and footer views, so three units found make
		// 3 + 2.
		AppDriver.waitUntil("the units", () -> list.getAdapter().getCount() == 3 + 2);
		search.onRefresh();
		// onRefresh stands in for the pull. assertListInStep checks that the list's adapter was
		// notified at once, before the reload answers.
		AppDriver.assertListInStep(list);
		AppDriver.waitUntil("the units again", () -> list.getAdapter().getCount() == 3 + 2);
	}

	@Test
	public void leaderStatisticsMoreAndRectifyNoticeAttachmentDownload() {
		MainActivity leader = AppDriver.login("leader", "123456");
		MainScreenTest.clickMenu(leader, "统计");
		CountRiskActivity count = AppDriver.next(CountRiskActivity.class);
		// The title bar's right button on the statistics screen opens the further statistics page
		// in WebView1.
		AppDriver.click(count, R.id.titleRightBtn);
		WebView1 more = AppDriver.next(WebView1.class);
		assertEquals("更多统计", text(more, R.id.titleNameTV));
		// The leader's id, 1001, is the one carried in this page's query.
		assertEquals("http://safety-platform.example/aqyh/android/workStationStatistics/statisticsPage?userid=1001", page(more));

		MainScreenTest.clickMenu(leader, "整改通知");
		RectifyNoticeActivity notices = AppDriver.next(RectifyNoticeActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.xListView);
		// Waits until at least one data row has loaded, excluding the header and footer.
		AppDriver.waitUntil("the notices", () -> MessagesTest.rows(list) > 0);
		// The first seeded notice with a non-empty FILEID is the one that has an attachment. get()
		// throws if no notice has one.
		Map<?, ?> seeded = (Map<?, ?>) NoticesPushTest.seeded("rectifyNotices").stream()
				.filter(n -> !"".equals(((Map<?, ?>) n).get("FILEID"))).findFirst().get();
		// row stays -1 unless a rendered title matches, and the assert below reports the missing
		// title.
		int row = -1;
		for (int i = 0; i < MessagesTest.rows(list); i++) {
			// Adapter positions include the header views, so each data index is offset by
			// getHeaderViewsCount.
			TextView t = (TextView) list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(R.id.title);
			// Later matches overwrite earlier ones, so if titles repeat, the last row is used.
			if (t != null && seeded.get("TITLE").equals(t.getText().toString())) row = i;
		}
		assertTrue("row of " + seeded.get("TITLE"), row >= 0);
		// The click goes to a newly built view of that row, which carries the row's click
		// handling.
		list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).performClick();
		RectifyNoticeDedailActivity detail = AppDriver.next(RectifyNoticeDedailActivity.class);
		assertEquals("整改通知详情", text(detail, R.id.titleNameTV));
		// The detail screen shows the attachment's original file name from the seeded FILEOLDNAME.
		assertEquals(seeded.get("FILEOLDNAME"), text(detail, R.id.fileoldname));

		AppDriver.click(detail, R.id.docLL);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The download starts only after the confirmation dialog's positive button is pressed.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted to the main thread before the download manager is
		// read.
		ShadowLooper.idleMainLooper();
		ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request must have been queued, so a duplicate enqueue would fail here.
		assertEquals(1, downloads.getRequestCount());
		// The request is found by the id the app saved in BaseApplication's current download
		// record, so this also checks that the id was kept.
		DownloadManager.Request request = downloads.getRequest(
				com.alreto.ycsafehelper.base.BaseApplication.instance.currentDownFile.downId);
		// The queued URI is the seeded FILEID unchanged, so FILEID holds the whole download
		// address.
		assertEquals(seeded.get("FILEID"), Shadows.shadowOf(request).getUri().toString());
	}
}
