/*
 * Tests hazards under Robolectric, from reporting a patrol with a category through the detail
 * screen and the statistics pie to closing out or abolishing a hazard. Patrols and hazards are set
 * up through helpers shared with the patrol tests. newHazard goes further and calls the stub
 * backend's private request handler by reflection, as if the app had posted a save. The helpers in
 * this class open a patrol from the inbox and press report, choose a category from its dialog, and
 * search the old list's adapter for a title. Each test then checks the server's stored records
 * with stored() and the screens' text after waiting for loads that finish later.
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
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.confirm;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.menu;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.newPatrol;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.rows;
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.tapRow;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.pickPhoto;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.CountRiskActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RiskAddActivity;
import com.alreto.ycsafehelper.activity.RiskClueDetailWithDealActivity;
import com.alreto.ycsafehelper.activity.RiskDetailWithDealActivity;
import com.alreto.ycsafehelper.activity.RiskListActivity;
import com.alreto.ycsafehelper.activity.RiskListActivity_old;
import com.alreto.ycsafehelper.activity.RiskRemoveActivity;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class RisksTest {

	/** A hazard of the test's own, reported by userid from a fresh patrol through the server's own handlers. */
	static void newHazard(String userid, String title) throws ReflectiveOperationException {
		// The hazard is reported from a fresh patrol made by user 1004, and the patrol's returned
		// id is sent as riskid.
		String patrol = newPatrol("1004", title + "（巡查）");
		// handle takes the request path, a map of parameters and a second map, here empty; it is
		// private, so it is opened by reflection.
		Method handle = Backend.class.getDeclaredMethod("handle", String.class, Map.class, Map.class);
		handle.setAccessible(true);
		// The parameters are copied into a LinkedHashMap so the handler gets a map that can be
		// changed, unlike Map.of. A failure inside the handler comes back wrapped in
		// InvocationTargetException.
		handle.invoke(server().backend, "/aqyh/android/risk/save", new LinkedHashMap<>(Map.of("userid", userid, "riskid", patrol,
				"riskTitle", title, "riskDetail", title)), Map.of());
	}

	static String text(android.app.Activity a, int id) {
		// Fails with ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the patrol with that title from the inbox and taps its report button. */
	static RiskClueDetailWithDealActivity reportPatrol(RiskListActivity inbox, String title) {
		tapRow(inbox, title);
		RiskClueDetailWithDealActivity patrol = next(RiskClueDetailWithDealActivity.class);
		// The detail screen shows its report button only after it has loaded, so the button is
		// waited for before the tap.
		waitUntil("the report button", () -> patrol.findViewById(R.id.upBtn).getVisibility() == View.VISIBLE);
		click(patrol, R.id.upBtn);
		// The patrol screen is returned so the caller can hand RiskAddActivity's result back to
		// it.
		return patrol;
	}

	/** Whether the old hazards list shows a row with that title. */
	static boolean oldRow(android.app.Activity list, String title) {
		// A plain scan of the adapter; each item is cast to Risk and matched on the exact title.
		for (int i = 0; i < rows(list).getCount(); i++) if (title.equals(((Risk) rows(list).getItem(i)).risktitle)) return true;
		return false;
	}

	/** Taps the category field and picks the category with that name from the list it shows. */
	static void pickCategory(RiskAddActivity add, String name) {
		click(add, R.id.riskTypeET);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The category is found by exact name among the dialog's items; a missing name gives -1,
		// which fails the assertion with the name in its message.
		int which = Arrays.asList(Shadows.shadowOf(list).getItems()).indexOf(name);
		assertTrue("category " + name, which >= 0);
		Shadows.shadowOf(list).clickOnItem(which);
	}

	/**
	 * Report two patrols as hazards of two categories (RiskAddActivity), open each from the inbox with its category,
	 * then find both categories in the leader's statistics pie.
	 */
	@Test
	public void reportHazardsWithTheirCategoriesThenOpenAndCountThem() throws Exception {
		newPatrol("1004", "食堂冰柜温度过高");
		newPatrol("1004", "校门口车辆乱停");
		MainActivity main = login("safety", "123456");
		menu(main, "巡查处理");
		RiskListActivity inbox = next(RiskListActivity.class);
		RiskClueDetailWithDealActivity patrol = reportPatrol(inbox, "食堂冰柜温度过高");
		RiskAddActivity add = next(RiskAddActivity.class);
		// The report screen starts with the patrol's title filled in.
		assertEquals("食堂冰柜温度过高", text(add, R.id.riskTitleET));
		// With an empty title, submit shows the title hint. Once a title is given, the category is
		// checked next, so the title is checked first.
		type(add, R.id.riskTitleET, "");
		click(add, R.id.submitBtn);
		assertEquals(add.getString(R.string.risk_title_hint), lastToast());
		type(add, R.id.riskTitleET, "冰柜温度过高隐患");
		click(add, R.id.submitBtn);
		assertEquals(add.getString(R.string.risk_type_hint), lastToast());
		pickCategory(add, "食品安全");
		assertEquals("食品安全", text(add, R.id.riskTypeET));
		type(add, R.id.reportRemark, "需要专业维修");
		click(add, R.id.submitBtn);
		waitUntil("the hazard stored", () -> stored("冰柜温度过高隐患") != null);
		// The new hazard and the patrol it came from each carry the status the server gives on a
		// report.
		assertEquals("21", stored("冰柜温度过高隐患").get("status"));
		assertEquals("2", stored("食堂冰柜温度过高").get("status"));
		waitUntil("the report screen closes", add::isFinishing);
		// Result code 1 from the report screen makes the patrol detail finish; the test builds the
		// intent because Robolectric does not return it.
		Shadows.shadowOf(patrol).receiveResult(new Intent(patrol, RiskAddActivity.class), 1, null);
		assertTrue(patrol.isFinishing());

		RiskClueDetailWithDealActivity other = reportPatrol(inbox, "校门口车辆乱停");
		RiskAddActivity second = next(RiskAddActivity.class);
		type(second, R.id.riskTitleET, "校门口车辆乱停隐患");
		pickCategory(second, "交通安全");
		click(second, R.id.submitBtn);
		waitUntil("the second report screen closes", second::isFinishing);
		Shadows.shadowOf(other).receiveResult(new Intent(other, RiskAddActivity.class), 1, null);

		// The inbox now lists the hazards under their new titles, not the patrol titles.
		tapRow(inbox, "冰柜温度过高隐患");
		RiskDetailWithDealActivity detail = next(RiskDetailWithDealActivity.class);
		waitUntil("the detail", () -> "冰柜温度过高隐患".equals(text(detail, R.id.risktitle)));
		assertTrue(text(detail, R.id.typename).contains("食品安全"));
		assertTrue(text(detail, R.id.riskcheckperson).contains("李安全"));
		assertTrue(text(detail, R.id.reserved1).contains("需要专业维修"));
		tapRow(inbox, "校门口车辆乱停隐患");
		RiskDetailWithDealActivity detail2 = next(RiskDetailWithDealActivity.class);
		waitUntil("the second detail", () -> "校门口车辆乱停隐患".equals(text(detail2, R.id.risktitle)));
		assertTrue(text(detail2, R.id.typename).contains("交通安全"));

		// A second login as the leader, whose statistics pie must have a slice for each category
		// just used.
		menu(login("leader", "123456"), "统计");
		CountRiskActivity stats = next(CountRiskActivity.class);
		PieChart pie = (PieChart) stats.findViewById(R.id.chart2);
		waitUntil("the pie", () -> pie.getData() != null);
		List<String> slices = new ArrayList<>();
		IPieDataSet set = ((PieData) pie.getData()).getDataSet();
		for (int i = 0; i < set.getEntryCount(); i++) slices.add(set.getEntryForIndex(i).getLabel());
		// Slices are matched by label, so other categories already on the server do not matter.
		assertTrue(slices.toString(), slices.containsAll(List.of("食品安全", "交通安全")));
	}

	/**
	 * Close out (销号) a hazard with a description and a photo; abolish another as a user with hasUKey. The old
	 * hazards list (nothing in the app opens it) refreshes in step.
	 */
	@Test
	public void closeOutOneHazardAndAbolishAnother() throws Exception {
		// Both hazards are reported by user 1002 through the backend, so they are waiting when the
		// safety user opens the inbox.
		newHazard("1002", "围墙裂缝");
		PhotoPickerUtil.selectedImages.clear(); // the picker's selection is static: none left by an earlier test
		newHazard("1002", "旗杆松动");
		MainActivity main = login("safety", "123456");
		menu(main, "巡查处理");
		RiskListActivity inbox = next(RiskListActivity.class);
		tapRow(inbox, "围墙裂缝");
		RiskDetailWithDealActivity detail = next(RiskDetailWithDealActivity.class);
		waitUntil("the deal button", () -> detail.findViewById(R.id.deal_Btn).getVisibility() == View.VISIBLE);
		click(detail, R.id.deal_Btn);
		RiskRemoveActivity remove = next(RiskRemoveActivity.class);
		// Submitting with nothing filled in still asks for confirmation, and then refuses with the
		// required-fields toast.
		click(remove, R.id.submitBtn);
		confirm();
		assertEquals("请完善必填项！", lastToast());
		type(remove, R.id.riskFinishDetailET, "已加固并重新粉刷");
		pickPhoto(remove, R.id.imgGridView);
		click(remove, R.id.submitBtn);
		confirm();
		// After closing out, the server holds the description and an uploaded .jpg in fileid1.
		waitUntil("closed out on the server", () -> "9".equals(stored("围墙裂缝").get("status")));
		assertEquals("已加固并重新粉刷", stored("围墙裂缝").get("riskfinishdetail"));
		assertTrue(stored("围墙裂缝").get("fileid1").toString().endsWith(".jpg"));
		waitUntil("the close-out screen closes", remove::isFinishing);
		// The detail screen closes together with the close-out screen.
		assertTrue(detail.isFinishing());

		tapRow(inbox, "旗杆松动");
		RiskDetailWithDealActivity other = next(RiskDetailWithDealActivity.class);
		// The abolish button shows only after the detail has loaded for this user.
		waitUntil("the abolish button", () -> other.findViewById(R.id.titleRightBtn1).getVisibility() == View.VISIBLE);
		click(other, R.id.titleRightBtn1);
		confirm();
		waitUntil("abolished on the server", () -> "1".equals(stored("旗杆松动").get("abolish")));
		waitUntil("the toast", () -> "废除成功".equals(lastToast()));

		// Nothing in the app opens the old list, so it is built straight from an empty intent.
		RiskListActivity_old old = Robolectric.buildActivity(RiskListActivity_old.class, new Intent()).setup().get();
		waitUntil("the old list", () -> oldRow(old, "旗杆松动"));
		old.onRefresh(); // as the pull does
		// The refresh must keep the ListView in step with its adapter, and the abolished hazard
		// must still be listed afterwards.
		assertListInStep((ListView) old.findViewById(R.id.xListView));
		waitUntil("the old list again", () -> oldRow(old, "旗杆松动"));
	}
}
