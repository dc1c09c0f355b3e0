/*
 * Drives a patrol record through its whole life in the app under Robolectric: the add pager is
 * filled in, given an area and a photo, backdated on the calendar and submitted, then the record
 * is renamed and deleted through the editor. Results are checked against the fake server's
 * backend, whose private "risks" list of row maps is read by reflection while holding the
 * backend's monitor. Because the server's work lands asynchronously, each check polls with
 * waitUntil rather than reading once. PhotoPickerUtil.selectedImages is static and shared with the
 * app screens, so the test clears it before picking.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.click;
import static com.alreto.ycsafehelper.AppDriver.lastToast;
import static com.alreto.ycsafehelper.AppDriver.login;
import static com.alreto.ycsafehelper.AppDriver.next;
import static com.alreto.ycsafehelper.AppDriver.server;
import static com.alreto.ycsafehelper.AppDriver.type;
import static com.alreto.ycsafehelper.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DailyTaskManager;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RiskClueAddActivity;
import com.alreto.ycsafehelper.activity.RiskClueDedailActivity_old;
import com.alreto.ycsafehelper.activity.SelectedCheckAreaActivity;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;

@RunWith(RobolectricTestRunner.class)
public class PatrolsTest {

	/**
	 * Returns the backend's own list object, not a snapshot, so callers must hold the backend's
	 * monitor while iterating. A renamed or inaccessible field surfaces as an AssertionError and
	 * fails the test.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> risks() {
		try {
			Field f = server().backend.getClass().getDeclaredField("risks");
			f.setAccessible(true);
			return (List<Map<String, Object>>) f.get(server().backend);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Gives the first row whose "risktitle" equals the title, or null when there is none; the
	 * delete check relies on that null.
	 */
	static Map<String, Object> stored(String title) {
		synchronized (server().backend) {
			return risks().stream().filter(k -> title.equals(k.get("risktitle"))).findFirst().orElse(null);
		}
	}

	/** Taps the grid's trailing "add" cell, picks a real image file in the picker and confirms it. */
	static void pickPhoto(Activity host, int gridId) throws Exception {
		// The adapter's last position is the trailing add cell, so count - 1 reaches it whatever
		// photos are already attached.
		GridView grid = (GridView) host.findViewById(gridId);
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.img).performClick();
		PhotoPickerActivity picker = next(PhotoPickerActivity.class);
		// A real 16×16 JPEG is written so that the selected path points at a decodable file.
		File img = File.createTempFile("pick", ".jpg");
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", img);
		ImageItem item = new ImageItem();
		item.imagePath = img.getPath();
		PhotoPickerUtil.selectedImages.add(item); // as the picker's check box adds it
		click(picker, R.id.titleRightBtn);
		assertTrue(picker.isFinishing());
		// Finishing the picker does not deliver its result here, so the host receives result code
		// 1 directly, and idling the looper runs the UI updates it posts.
		Shadows.shadowOf(host).receiveResult(new Intent(host, PhotoPickerActivity.class), 1, null);
		ShadowLooper.idleMainLooper();
	}

	static String cell(GridView grid, int pos) {
		// Each calendar cell's view must itself be a TextView; the day number and the day's state
		// share its text, separated by a newline.
		return ((TextView) grid.getAdapter().getView(pos, null, grid)).getText().toString();
	}

	/** RiskClueDedailActivity_old's 编辑 opens the editor; nothing in the app opens _old itself. */
	static RiskClueAddActivity openEditor(Risk risk) {
		// The detail screen is built directly with the Risk under the "Hidden" extra, and setup()
		// runs it through create, start and resume.
		RiskClueDedailActivity_old detail = Robolectric.buildActivity(RiskClueDedailActivity_old.class,
				new Intent().putExtra("titleName", "巡查详情").putExtra("Hidden", risk)).setup().get();
		click(detail, R.id.titleRightBtn);
		return next(RiskClueAddActivity.class);
	}

	/** The plus tab opens the daily-task pager; a day picked on the calendar fills the add page. */
	@Test
	public void addAPatrolBackdatedFromTheCalendarThenEditAndDeleteIt() throws Exception {
		MainActivity main = login("patrol", "123456");
		click(main, R.id.btn_tab_plus_check);
		DailyTaskManager pager = next(DailyTaskManager.class);
		// The selection is static and would otherwise carry photos over from earlier runs.
		PhotoPickerUtil.selectedImages.clear();

		// Validation runs in a fixed order: required fields first, then the photo, then the
		// backfill date, and each submit here hits the next gate.
		click(pager, R.id.submitBtn);
		assertEquals("请完善必填项！", lastToast());

		type(pager, R.id.riskTitleET, "楼道灯不亮");
		type(pager, R.id.riskDetailET, "三楼东侧楼道灯损坏");
		click(pager, R.id.qyET);
		SelectedCheckAreaActivity areas = next(SelectedCheckAreaActivity.class);
		ListView list = (ListView) areas.findViewById(R.id.check_list);
		// The area list loads from the server, so the test waits for its four rows before clicking
		// the first.
		waitUntil("the areas", () -> list.getCount() == 4);
		list.performItemClick(null, 0, 0);
		areas.onBackPressed();
		Intent result = Shadows.shadowOf(areas).getResultIntent();
		// The request intent carries an empty "check_area_name" array, and the result code and
		// intent are passed on from the area screen.
		Shadows.shadowOf(pager).receiveResult(new Intent(pager, SelectedCheckAreaActivity.class).putExtra("check_area_name", new String[0]),
				Shadows.shadowOf(areas).getResultCode(), result);
		assertEquals("教学楼", ((TextView) pager.findViewById(R.id.qyET)).getText().toString());

		click(pager, R.id.submitBtn);
		assertEquals("请附加图片!！", lastToast());
		pickPhoto(pager, R.id.hidImgGridView);

		// the calendar: the server's state per day; yesterday (or today on the 1st) is picked
		click(pager, R.id.supplementBtn);
		assertEquals("请选择补录日期！", lastToast());
		GridView calendar = (GridView) pager.findViewById(R.id.calendarGrid);
		// Yesterday is used unless today is the 1st, which keeps the picked day inside the month
		// the grid shows.
		LocalDate day = LocalDate.now().getDayOfMonth() == 1 ? LocalDate.now() : LocalDate.now().minusDays(1);
		// getValue() runs from Monday = 1 to Sunday = 7, so % 7 gives the column of the 1st in a
		// Sunday-first grid. For a month starting on Wednesday, first = 3, and the 10th sits at 3
		// + 10 - 1 = 12.
		int first = LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue() % 7;
		int pos = first + day.getDayOfMonth() - 1;
		boolean patrolled;
		// Computes the state the cell should show: the first state when the backend already holds
		// a type "1" row for userid "1004" added that day, the second otherwise.
		synchronized (server().backend) {
			patrolled = risks().stream().anyMatch(k -> "1".equals(k.get("type")) && "1004".equals(k.get("userid"))
					&& k.get("riskaddday").toString().startsWith(day.toString()));
		}
		String state = patrolled ? "\n正常" : "\n未巡查";
		waitUntil("the month's states", () -> cell(calendar, pos).endsWith(state));
		// Position first + today's day number is tomorrow, which exists in this month's grid only
		// when today isn't the month's last day.
		if (LocalDate.now().getDayOfMonth() < LocalDate.now().lengthOfMonth()) {
			calendar.performItemClick(null, first + LocalDate.now().getDayOfMonth(), 0);
			assertEquals("不能选择今天以后的日期！", lastToast());
		}
		calendar.performItemClick(null, pos, 0);
		assertEquals(day.toString(), ((TextView) pager.findViewById(R.id.checkDateText)).getText().toString());

		// Submitting sends the record, and the stored row should carry the picked day, area id "1"
		// from the first list row, and the uploaded .jpg.
		click(pager, R.id.submitBtn);
		waitUntil("the patrol stored", () -> stored("楼道灯不亮") != null);
		Map<String, Object> k = stored("楼道灯不亮");
		assertTrue(k.get("riskaddday").toString().startsWith(day.toString()));
		assertEquals("1", k.get("qyid"));
		assertTrue(k.get("image").toString().endsWith(".jpg"));
		waitUntil("the pager closes", pager::isFinishing);
		assertEquals("巡查提交成功", lastToast());

		// edit, then delete
		Risk risk = new Risk();
		risk.id = k.get("id").toString();
		risk.userid = "1004";
		risk.status = "0";
		risk.risktitle = "楼道灯不亮";
		risk.riskdetail = k.get("riskdetail").toString();
		risk.qyid = "1";
		risk.qymc = "教学楼";
		risk.image = k.get("image").toString();
		RiskClueAddActivity edit = openEditor(risk);
		// An empty title is refused with the title hint string as the toast, before anything is
		// sent.
		type(edit, R.id.riskTitleET, "");
		click(edit, R.id.titleRightBtn);
		assertEquals(edit.getString(R.string.risk_title_hint), lastToast());
		type(edit, R.id.riskTitleET, "楼道灯已报修");
		click(edit, R.id.titleRightBtn);
		waitUntil("the edit stored", () -> stored("楼道灯已报修") != null);
		waitUntil("the editor closes", edit::isFinishing);

		// The editor is opened again under the new title, and the second right button asks for
		// confirmation before deleting.
		risk.risktitle = "楼道灯已报修";
		edit = openEditor(risk);
		click(edit, R.id.titleRightBtn1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the patrol deleted", () -> stored("楼道灯已报修") == null);
		waitUntil("the toast", () -> "删除成功".equals(lastToast()));
	}
}
