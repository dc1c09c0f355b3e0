package com.alreto.ycsafehelper.jobs;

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
import static com.alreto.ycsafehelper.jobs.PatrolDealTest.tapRow;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.pickPhoto;
import static com.alreto.ycsafehelper.jobs.PatrolsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RiskAddActivity;
import com.alreto.ycsafehelper.activity.RiskClueDetailWithDealActivity;
import com.alreto.ycsafehelper.activity.RiskDetailWithDealActivity;
import com.alreto.ycsafehelper.activity.RiskListActivity;
import com.alreto.ycsafehelper.activity.RiskRemoveActivity;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;

import stubserver.Backend;

@RunWith(RobolectricTestRunner.class)
public class RisksTest {

	/** A hazard of the test's own, reported by userid from a fresh patrol through the server's own handlers. */
	static void newHazard(String userid, String title) throws ReflectiveOperationException {
		String patrol = newPatrol("1004", title + "（巡查）");
		Method handle = Backend.class.getDeclaredMethod("handle", String.class, Map.class, Map.class);
		handle.setAccessible(true);
		handle.invoke(server().backend, "/aqyh/android/risk/save", new LinkedHashMap<>(Map.of("userid", userid, "riskid", patrol,
				"riskTitle", title, "riskDetail", title)), Map.of());
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Report a hazard from a patrol (RiskAddActivity), then open it from the inbox (loaded from the server). */
	@Test
	public void reportAHazardFromAPatrolThenOpenItFromTheInbox() throws Exception {
		newPatrol("1004", "消防栓漏水");
		MainActivity main = login("safety", "123456");
		menu(main, "巡查处理");
		RiskListActivity inbox = next(RiskListActivity.class);
		tapRow(inbox, "消防栓漏水");
		RiskClueDetailWithDealActivity patrol = next(RiskClueDetailWithDealActivity.class);
		waitUntil("the report button", () -> patrol.findViewById(R.id.upBtn).getVisibility() == View.VISIBLE);
		click(patrol, R.id.upBtn);
		RiskAddActivity add = next(RiskAddActivity.class);
		assertEquals("消防栓漏水", text(add, R.id.riskTitleET));
		type(add, R.id.riskTitleET, "");
		click(add, R.id.submitBtn);
		assertEquals(add.getString(R.string.risk_title_hint), lastToast());
		type(add, R.id.riskTitleET, "消防栓漏水隐患");
		type(add, R.id.reportRemark, "需要专业维修");
		click(add, R.id.submitBtn);
		waitUntil("the hazard stored", () -> stored("消防栓漏水隐患") != null);
		assertEquals("21", stored("消防栓漏水隐患").get("status"));
		assertEquals("2", stored("消防栓漏水").get("status"));
		waitUntil("the report screen closes", add::isFinishing);
		Shadows.shadowOf(patrol).receiveResult(new Intent(patrol, RiskAddActivity.class), 1, null);
		assertTrue(patrol.isFinishing());

		tapRow(inbox, "消防栓漏水隐患");
		RiskDetailWithDealActivity detail = next(RiskDetailWithDealActivity.class);
		waitUntil("the detail", () -> "消防栓漏水隐患".equals(text(detail, R.id.risktitle)));
		assertTrue(text(detail, R.id.riskcheckperson).contains("李安全"));
		assertTrue(text(detail, R.id.reserved1).contains("需要专业维修"));
	}

	/** Close out (销号) a hazard with a description and a photo; abolish another as a user with hasUKey. */
	@Test
	public void closeOutOneHazardAndAbolishAnother() throws Exception {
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
		click(remove, R.id.submitBtn);
		confirm();
		assertEquals("请完善必填项！", lastToast());
		type(remove, R.id.riskFinishDetailET, "已加固并重新粉刷");
		pickPhoto(remove, R.id.imgGridView);
		click(remove, R.id.submitBtn);
		confirm();
		waitUntil("closed out on the server", () -> "9".equals(stored("围墙裂缝").get("status")));
		assertEquals("已加固并重新粉刷", stored("围墙裂缝").get("riskfinishdetail"));
		assertTrue(stored("围墙裂缝").get("fileid1").toString().endsWith(".jpg"));
		waitUntil("the close-out screen closes", remove::isFinishing);
		assertTrue(detail.isFinishing());

		tapRow(inbox, "旗杆松动");
		RiskDetailWithDealActivity other = next(RiskDetailWithDealActivity.class);
		waitUntil("the abolish button", () -> other.findViewById(R.id.titleRightBtn1).getVisibility() == View.VISIBLE);
		click(other, R.id.titleRightBtn1);
		confirm();
		waitUntil("abolished on the server", () -> "1".equals(stored("旗杆松动").get("abolish")));
		waitUntil("the toast", () -> "废除成功".equals(lastToast()));
	}
}
