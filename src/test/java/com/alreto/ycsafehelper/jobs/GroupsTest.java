/*
 * Drives the app's class-group screens end to end under Robolectric: creating, joining and
 * scanning from the messages hub menu, the group page as owner and as member, notices sent and
 * received, join requests, binding a group to a unit, attendance, and pages left before their
 * server answers arrive. Each test seeds data by posting to the server through AppDriver.post,
 * logs in as one user, taps views, then waits with waitUntil for a toast or list content before
 * checking the server's state with another post. Helpers find list rows by shown text, pick popup
 * rows by tag, and build each activity started for a result by hand, handing its result back to
 * the starter explicitly. Every test starts with external storage reported as mounted.
 */
package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.click;
import static com.alreto.ycsafehelper.AppDriver.field;
import static com.alreto.ycsafehelper.AppDriver.lastToast;
import static com.alreto.ycsafehelper.AppDriver.next;
import static com.alreto.ycsafehelper.AppDriver.post;
import static com.alreto.ycsafehelper.AppDriver.type;
import static com.alreto.ycsafehelper.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.DeviceProvider;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.ClassBindSchoolActivity;
import com.alreto.ycsafehelper.activity.CutImageActivity;
import com.alreto.ycsafehelper.activity.FragmentInToActivity;
import com.alreto.ycsafehelper.activity.GroupDetailActivity;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.GroupDutyActivity;
import com.alreto.ycsafehelper.activity.GroupMemberActivity;
import com.alreto.ycsafehelper.activity.GroupNoticeNewActivity;
import com.alreto.ycsafehelper.activity.GroupSetActivity;
import com.alreto.ycsafehelper.activity.GroupsNoticeActivity;
import com.alreto.ycsafehelper.activity.JoinGroupActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.MipcaActivityCapture;
import com.alreto.ycsafehelper.activity.NewGroupActivity;
import com.alreto.ycsafehelper.activity.NoticeConfrimPeopleActivity;
import com.alreto.ycsafehelper.activity.PopMenuWindow;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.PopMenu;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.fragment.MsgManagerFragment;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.ui.GroupPickContactsActivity;

/** Class groups in the messages hub, their page, notices, join requests, unit binding, attendance. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/** A phone with its SD card in, where photos and crops are kept. */
	@Before
	public void sdCardIn() {
		// Runs before every test, so each photo and crop step starts with the shadowed external
		// storage state set to MEDIA_MOUNTED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The device's media scanner, which the framework asks about a camera's file:// output; it knows no content Uri for it. */
	public static class MediaScanner extends DeviceProvider {
		/**
		 * Registered under MediaStore.AUTHORITY just before the photo picker opens in
		 * publishNoticeThenDeleteItAsOwner, so the framework's query for the camera file reaches
		 * this provider.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Any method name and argument gets the same empty Bundle back, so no content Uri can
			// be read from the answer.
			return new Bundle();
		}
	}

	/** A group of this test's own, made by the given owner; the server's answer (id, groupNo, shareAddr…). */
	private static JSONObject newGroup(String owner, String name, String type) throws Exception {
		// The suffix is System.nanoTime() % 100000, a number from 0 to 99999, so the name differs
		// between runs against one server; "设置群" might become "设置群42317". Tests read id, groupNo
		// and groupName from the returned answer, and pass type "0" or "1".
		return post("/aqyh/android/group/addGroup", "userid", owner, "groupName", name + System.nanoTime() % 100000,
				"type", type, "canFind", "1", "canChat", "1");
	}

	/**
	 * Lists a group's member user ids as the server reports them, so tests can check joins, adds,
	 * deletes and quits without going through the UI.
	 */
	private static List<String> memberIds(String groupId) throws Exception {
		// Asks as 1001, the owner of every group newGroup makes in these tests; the userid of each
		// dataList entry is collected in server order.
		JSONArray a = post("/aqyh/android/group/groupMember", "userid", "1001", "groupId", groupId).getJSONArray("dataList");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getString("userid"));
		}
		// An empty dataList gives an empty list, so a contains check simply fails.
		return ids;
	}

	/** Clicks the popup menu row with the given tag, as a tap on it does. */
	private static void pick(PopMenuWindow popup, int tag) {
		// Matches on each PopMenu item's tag rather than its position, so a test's tag number
		// still finds its row if rows are hidden or reordered for a role.
		ListAdapter a = popup.listView.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((PopMenu) a.getItem(i)).tag == tag) {
				// A fresh row view is made with a null convertView and clicked, which runs the row
				// view's own click listener; only the first row with that tag is clicked.
				a.getView(i, null, popup.listView).performClick();
				return;
			}
		}
		// Reached only when no item carries the tag, so the failure names the missing tag number.
		throw new AssertionError("no menu row " + tag);
	}

	/** The messages hub tab of the main screen, its title button pressed so that its popup menu shows. */
	private static PopMenuWindow hubMenu(MainActivity main) throws Exception {
		// The contact tab must be shown first so MsgManagerFragment.instance is the fragment on
		// screen before its title button is tapped.
		click(main, R.id.btn_tab_contact);
		MsgManagerFragment hub = MsgManagerFragment.instance;
		hub.getView().findViewById(R.id.titleRightBtn).performClick();
		// The popup lives in the fragment's popMenu field, read through AppDriver.field because
		// the screen gives no other handle to it.
		PopMenuWindow popup = (PopMenuWindow) field(hub, "popMenu");
		// Fails here, before pick, if the title button did not open the menu.
		assertTrue(popup.isShowing());
		return popup;
	}

	/** The row of a list whose R.id.name shows the text, or null. */
	private static View row(ListView list, String text) {
		// Used as a polling check inside waitUntil, so each call rebuilds the rows from the
		// adapter's current data.
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter inflate a new row, so what is read reflects the
			// item at i now, not a recycled view.
			View row = a.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			// Rows without an R.id.name view are skipped; the text must match exactly, unlike
			// rowWith's prefix match.
			if (name != null && text.equals(name.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** Opens a group of the logged-in user from the group list in the messages hub, as a tap on its row does. */
	private static GroupDetailManagerActivity openGroup(MainActivity main, JSONObject g) throws Exception {
		// Callers that never close the page use only the activity; openGroupKeeping is the one
		// that returns the controller.
		return openGroupKeeping(main, g).get();
	}

	/** As openGroup, keeping the page's controller to leave it as the device would. */
	private static ActivityController<GroupDetailManagerActivity> openGroupKeeping(MainActivity main, JSONObject g) throws Exception {
		// The group list sits on the contact tab, so it is shown before GroupFragment.instance is
		// read.
		click(main, R.id.btn_tab_contact);
		ListView list = (ListView) GroupFragment.instance.getView().findViewById(R.id.listView);
		String name = g.getString("groupName");
		// The list fills from a server answer, so the test waits until a row shows the group's
		// name before tapping it.
		waitUntil("the group in the list", () -> row(list, name) != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter position is found by the Group item's groupName so performItemClick gets
			// the same position and id the list would report for a tap.
			if (name.equals(((Group) list.getAdapter().getItem(i)).groupName)) {
				list.performItemClick(row(list, name), i, i);
			}
		}
		// Takes the controller of the GroupDetailManagerActivity the tap started, so a caller can
		// later pause, stop and destroy it.
		ActivityController<GroupDetailManagerActivity> page = AppDriver.nextController(GroupDetailManagerActivity.class);
		TextView no = (TextView) page.get().findViewById(R.id.groupNo);
		// The page counts as loaded only once its groupNo view shows the group's number, that is
		// once the detail answer has been applied; optString gives "" when groupNo is absent,
		// which would not match a loaded number.
		waitUntil("the group's page", () -> g.optString("groupNo").equals(no.getText().toString()));
		return page;
	}

	/**
	 * Builds the activity that the starter launched with startActivityForResult, after checking it
	 * is the expected class.
	 */
	private static <T extends Activity> T forResult(Activity from, Class<T> type) {
		// Consumes the recorded start, so the next call reads the start after it.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The same Intent object the starter sent is kept as the new activity's intent, which
		// returnTo relies on to find the request code.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands what the started activity set as its result back to the one that started it. */
	private static void returnTo(Activity from, Activity started) {
		// receiveResult looks up the request code by the request intent, so started.getIntent()
		// must be the intent forResult used; the code and data are whatever the started activity
		// passed to setResult.
		Shadows.shadowOf(from).receiveResult(started.getIntent(), Shadows.shadowOf(started).getResultCode(),
				Shadows.shadowOf(started).getResultIntent());
	}

	/** The list row whose view with the given id shows exactly the text (or starts with it), or null. */
	private static View rowWith(ListView list, int id, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			TextView t = (TextView) row.findViewById(id);
			if (t != null && t.getText().toString().startsWith(text)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Counts rows holding a view with that id; rows without it are not counted, so a count of 0
	 * means no row of that kind even while the adapter still holds other rows.
	 */
	private static int rows(ListView list, int id) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			n += list.getAdapter().getView(i, null, list).findViewById(id) != null ? 1 : 0;
		}
		return n;
	}

	/** The notice feed of a screen that hosts GroupNoticeFragment in fragment_container. */
	private static ListView feed(FragmentActivity host) {
		// Both GroupDetailManagerActivity and FragmentInToActivity host the feed fragment in
		// fragment_container, so one lookup serves the group page and the tag and sender filters.
		Fragment f = host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return (ListView) f.getView().findViewById(R.id.xListView);
	}

	private static JSONArray notices(String userid, String groupId) throws Exception {
		// Returns the notices as that user receives them, so a recipient left out of a notice sees
		// an empty dataList.
		return post("/aqyh/android/msg/list", "userid", userid, "groupId", groupId).getJSONArray("dataList");
	}

	private static void confirm() {
		// Acts on whichever AlertDialog was shown last, so it must follow directly after the step
		// that opened the dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the click posted, so the next step sees the dialog's
		// effect.
		ShadowLooper.idleMainLooper();
	}

	// a new group from the hub's menu, refused without a name, then listed
	@Test
	public void newGroupFromHubMenuShowsInGroupList() throws Exception {
		// Logging in as "leader" gives the main screen; the new group later appears in this user's
		// group list.
		MainActivity main = AppDriver.login("leader", "123456");
		// Tag 1 is the hub menu row that opens NewGroupActivity.
		pick(hubMenu(main), 1);
		NewGroupActivity form = next(NewGroupActivity.class);
		// The first submit, with the name still empty, must be refused with the toast below and
		// leave the form open.
		click(form, R.id.submitBtn);
		assertEquals("请填写群组名称！", lastToast());

		String name = "新建班级群" + System.nanoTime() % 100000;
		type(form, R.id.edit_group_name, name);
		click(form, R.id.submitBtn);
		// The form finishes only once the server has answered, so waiting on isFinishing waits for
		// the creation.
		waitUntil("created", form::isFinishing);
		assertEquals("创建成功", lastToast());
		ListView list = (ListView) GroupFragment.instance.getView().findViewById(R.id.listView);
		// The hub's group list refreshes from the server, so the new name is polled for instead of
		// being read at once.
		waitUntil("the new group in the list", () -> row(list, name) != null);
	}

	// joining a group found by its number, after an unknown number is refused
	@Test
	public void joinGroupByNumber() throws Exception {
		// Owned by 1001 and joined below by "patrol", whose id the last assertion expects to be
		// 1004.
		JSONObject byNo = newGroup("1001", "按号加入群", "1");
		MainActivity main = AppDriver.login("patrol", "123456");

		// Tag 0 is the hub menu row that opens JoinGroupActivity.
		pick(hubMenu(main), 0);
		JoinGroupActivity join = next(JoinGroupActivity.class);
		// A number no group here has, so the search must end in the not-found toast before the
		// real number is tried.
		type(join, R.id.editText, "999999");
		click(join, R.id.titleRightBtn);
		waitUntil("not found", () -> "未找到该群组".equals(lastToast()));
		type(join, R.id.editText, byNo.getString("groupNo"));
		click(join, R.id.titleRightBtn);
		// The group's card becomes visible only after the lookup by number answers.
		waitUntil("the group's card", () -> join.findViewById(R.id.groupJoinLL).getVisibility() == View.VISIBLE);
		assertEquals(byNo.getString("groupName"), ((TextView) join.findViewById(R.id.name)).getText().toString());
		click(join, R.id.joinBtn);
		// Joining asks for confirmation first; the form finishes after the server accepts.
		confirm();
		waitUntil("joined", join::isFinishing);
		assertEquals("加入成功", lastToast());
		assertTrue(memberIds(byNo.getString("id")).contains("1004"));
	}

	/** The hub's 扫一扫: an equipment code opens its page from the server; any other text is shown as it is. */
	@Test
	public void scanAnEquipmentCodeAndAnotherText() throws Exception {
		// Logs in as "patrol"; the equipment page URL below carries this user's userid 1004 and
		// schoolid 1.
		MainActivity main = AppDriver.login("patrol", "123456");
		// Tag 2 is the scan row, which starts MipcaActivityCapture for a result rather than
		// opening a page directly.
		pick(hubMenu(main), 2);
		Intent scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		// The scanner's answer is handed back by hand: a JSON text whose code is "xytApp" with an
		// id is treated as an equipment code.
		Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "{\"code\":\"xytApp\",\"id\":\"1\"}"));
		WebView1 equipment = next(WebView1.class);
		assertEquals("设备信息", ((TextView) equipment.findViewById(R.id.titleNameTV)).getText().toString());
		// The equipment page loads a server URL built from the logged-in user, the school and the
		// scanned id, followed by a _Md5Code parameter.
		assertTrue(InfoPagesTest.page(equipment).startsWith("http://api.example/aqyh/equipment/qredit?userid=1004&schoolid=1&id=1&_Md5Code="));

		// A second scan from the same menu, this time returning text that is not an equipment
		// code.
		pick(hubMenu(main), 2);
		scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "教学楼三楼灭火器"));
		// Plain text is not opened as a page; it is shown in a dialog titled "扫描信息" with the text
		// unchanged.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("扫描信息", Shadows.shadowOf(shown).getTitle().toString());
		assertEquals("教学楼三楼灭火器", ((TextView) shown.findViewById(R.id.message)).getText().toString());
	}

	// the group's page, as owner: members (add through the contact picker, list, delete), settings (avatar, name, switches), dismiss
	@Test
	public void groupPageAsOwner() throws Exception {
		// Type "0" here; the settings step below toggles cb_public and expects type "1"
		// afterwards.
		JSONObject g = newGroup("1001", "设置群", "0");
		String id = g.getString("id");
		// 1004 ("patrol", shown in lists as 赵巡查) is added directly on the server so the member
		// list has someone to delete.
		post("/aqyh/android/group/addMember", "userid", "1001", "groupId", id, "userids", "1004");
		// 1002 asks the leader to be a contact; the leader's request accepts it
		AppDriver.login("safety", "123456");
		// Each side adds the other as a contact, so 1002 is among the leader's contacts when the
		// contact picker opens.
		EMContactManager.getInstance().addContact("1001", "");
		MainActivity main = AppDriver.login("leader", "123456");
		EMContactManager.getInstance().addContact("1002", "");
		// From here the leader, owner of the group, acts on its page.
		GroupDetailManagerActivity page = openGroup(main, g);

		click(page, R.id.titleRightBtn);
		// Tag 0 of the group page's menu opens GroupPickContactsActivity for a result.
		pick((PopMenuWindow) field(page, "popupMenu"), 0);
		GroupPickContactsActivity picker = forResult(page, GroupPickContactsActivity.class);
		((CheckBox) picker.getWindow().getDecorView().findViewWithTag("1002")).setChecked(true);
		// The confirm button is found by its place in the layout: the third child of the first
		// child of the content view.
		Button ok = (Button) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		ok.performClick();
		// Handing back the picker's result is what makes the page send the add request, reported
		// by the toast that one member was added.
		returnTo(page, picker);
		waitUntil("added", () -> "已添加1位成员".equals(lastToast()));
		assertTrue(memberIds(id).contains("1002"));

		click(page, R.id.titleRightBtn);
		// Tag 3 of the page's menu opens the member list.
		pick((PopMenuWindow) field(page, "popupMenu"), 3);
		GroupMemberActivity members = next(GroupMemberActivity.class);
		ListView list = (ListView) members.findViewById(R.id.xListView);
		// Both members must be loaded: 赵巡查 (1004) and 李安全 (1002, added just above).
		waitUntil("the members", () -> row(list, "赵巡查") != null && row(list, "李安全") != null);
		click(members, R.id.titleRightBtn);
		// Delete with nothing chosen is refused with a toast before any dialog.
		assertEquals("请选择成员！", lastToast());
		row(list, "赵巡查").findViewById(R.id.isChose).performClick();
		click(members, R.id.titleRightBtn);
		confirm();
		waitUntil("deleted", () -> "删除成功".equals(lastToast()));
		// Deleting 赵巡查 removes 1004 from the server's member list.
		assertFalse(memberIds(id).contains("1004"));
		members.onRefresh();
		// After the refresh the list is checked with AppDriver.assertListInStep, then polled until
		// its rows are back.
		AppDriver.assertListInStep(list);
		waitUntil("the members again", () -> row(list, "李安全") != null);

		// the camera's photo is taken up after the settings screen was recreated meanwhile
		click(page, R.id.setBtn);
		// Built with its own controller instead of forResult so this settings screen can be
		// recreated while the camera is out.
		ActivityController<GroupSetActivity> shooting = Robolectric.buildActivity(GroupSetActivity.class,
				Shadows.shadowOf(page).getNextStartedActivityForResult().intent).setup();
		click(shooting.get(), R.id.imgViAvatar);
		// Item 0 of the avatar dialog starts the camera for a result with an EXTRA_OUTPUT file
		// Uri.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = Shadows.shadowOf(shooting.get()).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		// An empty file is created at the camera's output path, standing where the camera would
		// have written its photo.
		new FileOutputStream(shot).close();
		// Recreate destroys this instance and builds a new one, so the camera result reaches an
		// activity that never started the camera.
		shooting.recreate();
		Shadows.shadowOf(shooting.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The path sent to the next screen must equal the camera's output path, which shows the
		// path survived recreation.
		assertEquals(shot.getPath(), Shadows.shadowOf(shooting.get()).getNextStartedActivityForResult().intent.getStringExtra("path"));

		click(page, R.id.setBtn);
		GroupSetActivity set = forResult(page, GroupSetActivity.class);
		click(set, R.id.imgViAvatar);
		// Item 1 of the avatar dialog starts the gallery for a result.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 120 by 120 PNG is written so the crop screen has a decodable image.
			Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent gallery = Shadows.shadowOf(set).getNextStartedActivityForResult().intent;
		// The gallery's answer carries the file's Uri as its data, which leads the settings screen
		// to start CutImageActivity for a result.
		Shadows.shadowOf(set).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		CutImageActivity cut = forResult(set, CutImageActivity.class);
		click(cut, R.id.txtConfirm);
		click(cut, R.id.txtConfirm);
		// The crop screen finishes only once its upload has been answered.
		waitUntil("uploaded", cut::isFinishing);
		returnTo(set, cut);
		String avatar = post("/aqyh/android/group/detail", "userid", "1001", "groupId", id).getString("avatar");
		// The server stores the uploaded avatar under /aqyh/upload/; the message shows the value
		// actually stored.
		assertTrue(avatar, avatar.startsWith("/aqyh/upload/"));

		type(set, R.id.edit_group_name, "");
		// With an empty name the save button is disabled, so an empty name can never be sent.
		assertFalse(set.findViewById(R.id.btn_exitdel_grp).isEnabled());
		String name = "改名群" + System.nanoTime() % 100000;
		type(set, R.id.edit_group_name, name);
		// Tapping cb_public switches the group's type from "0" to "1", checked on the server
		// below.
		click(set, R.id.cb_public);
		click(set, R.id.btn_exitdel_grp);
		confirm();
		// The settings screen finishes after the server saves, and the page title is checked after
		// that.
		waitUntil("saved", set::isFinishing);
		JSONObject saved = post("/aqyh/android/group/detail", "userid", "1001", "groupId", id);
		assertEquals(name, saved.getString("groupName"));
		assertEquals("1", saved.getString("type"));
		assertEquals(name, ((TextView) page.findViewById(R.id.titleNameTV)).getText().toString());

		click(page, R.id.setBtn);
		GroupSetActivity set2 = forResult(page, GroupSetActivity.class);
		// For the owner the settings title button dismisses the group, after a confirmation.
		click(set2, R.id.titleRightBtn);
		confirm();
		// Dismissing also closes the group page behind the settings screen.
		waitUntil("dismissed", page::isFinishing);
		// Once the group is dismissed, the detail request is answered with the "群组不存在" message.
		assertEquals("群组不存在", post("/aqyh/android/group/detail", "userid", "1001", "groupId", id).getString("msg"));
	}

	// the group's page, as member: the settings are read-only and the right button quits
	@Test
	public void groupPageAsMemberQuits() throws Exception {
		JSONObject g = newGroup("1001", "退出群", "0");
		// 1004 is added directly so "patrol" opens the page as a plain member.
		post("/aqyh/android/group/addMember", "userid", "1001", "groupId", g.getString("id"), "userids", "1004");
		GroupDetailManagerActivity page = openGroup(AppDriver.login("patrol", "123456"), g);
		click(page, R.id.setBtn);
		GroupSetActivity set = forResult(page, GroupSetActivity.class);
		// For a member the name field is disabled and the title button reads "退出" instead of
		// dismissing.
		assertFalse(set.findViewById(R.id.edit_group_name).isEnabled());
		assertEquals("退出", ((TextView) set.findViewById(R.id.titleRightBtn)).getText().toString());
		click(set, R.id.titleRightBtn);
		confirm();
		// Quitting closes the group page too, and the server no longer lists 1004 below.
		waitUntil("quit", page::isFinishing);
		assertEquals("已退出群组", lastToast());
		assertFalse(memberIds(g.getString("id")).contains("1004"));
	}

	// notices, as owner: publish with a custom tag (server tags offered), chosen recipients and a photo; then delete it
	@Test
	public void publishNoticeThenDeleteItAsOwner() throws Exception {
		JSONObject g = newGroup("1001", "通知群", "0");
		String id = g.getString("id");
		// Both 1002 and 1004 are members, so the recipient choice below can leave one out.
		post("/aqyh/android/group/addMember", "userid", "1001", "groupId", id, "userids", "1002,1004");
		GroupDetailManagerActivity page = openGroup(AppDriver.login("leader", "123456"), g);
		click(page, R.id.newNoticeBtn);
		GroupNoticeNewActivity form = forResult(page, GroupNoticeNewActivity.class);
		ViewGroup tags = (ViewGroup) form.findViewById(R.id.tagsLayout);
		// Four tag slots once the server's tags arrive: index 1 is "作业" and index 3 holds the add
		// button used below.
		waitUntil("the server's tags", () -> tags.getChildCount() == 4);
		assertEquals("作业", ((TextView) tags.getChildAt(1).findViewById(R.id.tagName)).getText().toString());
		// Publishing stays disabled until the form is filled in.
		assertFalse(form.findViewById(R.id.titleRightBtn).isEnabled());

		tags.getChildAt(3).findViewById(R.id.addTagBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTagET)).setText("本周家长会通知");
		confirm();
		assertEquals("标签五个字以内", lastToast());
		tags.getChildAt(3).findViewById(R.id.addTagBtn).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTagET)).setText("家长会");
		// A three-character tag is accepted, takes slot 3 and is selected for the notice.
		confirm();
		assertEquals("家长会", ((TextView) tags.getChildAt(3).findViewById(R.id.tagName)).getText().toString());
		assertTrue(tags.getChildAt(3).findViewById(R.id.tagName).isSelected());

		click(form, R.id.membersET);
		GroupMemberActivity members = forResult(form, GroupMemberActivity.class);
		ListView list = (ListView) members.findViewById(R.id.xListView);
		waitUntil("the members to choose from", () -> row(list, "赵巡查") != null);
		// The rows start chosen here: tapping 赵巡查 leaves only 李安全, which the form shows, and 1004
		// receives nothing below.
		row(list, "赵巡查").findViewById(R.id.isChose).performClick();
		click(members, R.id.titleRightBtn);
		returnTo(form, members);
		assertEquals("李安全", ((TextView) form.findViewById(R.id.membersET)).getText().toString());

		GridView grid = (GridView) form.findViewById(R.id.imgGridView);
		// The first grid cell opens the photo picker for a result.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.img).performClick();
		// Registered before the picker starts, so the framework's scan query for the camera file
		// is answered.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		PhotoPickerActivity picker = forResult(form, PhotoPickerActivity.class);
		GridView photos = (GridView) picker.findViewById(R.id.gridView);
		((ViewGroup) photos.getAdapter().getView(0, null, photos)).getChildAt(0).performClick();
		Intent camera = Shadows.shadowOf(picker).getNextStartedActivityForResult().intent;
		// The camera output Uri is read from the picker's cameraUri field, and a 60 by 40 JPEG is
		// written there as the photo.
		Uri shot = (Uri) field(picker, "cameraUri");
		try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Shadows.shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
		returnTo(form, picker);
		// After the photo comes back, the form's image grid holds two cells.
		assertEquals(2, grid.getAdapter().getCount());

		type(form, R.id.content, "周五下午开家长会，请准时参加。");
		click(form, R.id.titleRightBtn);
		waitUntil("published", form::isFinishing);
		assertEquals("发布成功", lastToast());
		JSONObject sent = notices("1002", id).getJSONObject(0);
		assertEquals("家长会", sent.getString("tagName"));
		// A tag typed in by hand is sent with tagId "0", unlike the server's own tags.
		assertEquals("0", sent.getString("tagId"));
		assertTrue(sent.getString("imageUrl").startsWith("upload/"));
		// 1004 was left out of the recipients, so its notice list for the group is empty.
		assertEquals(0, notices("1004", id).length());

		// Handing the form's result back lets the group page's feed show the new notice.
		returnTo(page, form);
		ListView notices = feed(page);
		waitUntil("the notice in the feed", () -> rowWith(notices, R.id.content, "周五下午开家长会") != null);
		rowWith(notices, R.id.content, "周五下午开家长会").findViewById(R.id.deleteBtn).performClick();
		confirm();
		// After confirming the delete, no row with content remains, and the server's list is empty
		// too.
		waitUntil("deleted", () -> rows(notices, R.id.content) == 0);
		assertEquals(0, notices("1001", id).length());
	}

	// notices, as recipient: the feed, confirm, reply, the confirmed list, filters by tag and by sender
	@Test
	public void noticeAsRecipient() throws Exception {
		JSONObject g = newGroup("1001", "收通知群", "0");
		String id = g.getString("id");
		post("/aqyh/android/group/addMember", "userid", "1001", "groupId", id, "userids", "1002,1004");
		// Two notices from the owner: "请交数学作业" tagged 作业 and sent to 1002 only, and "明天放假" tagged
		// 通知 and sent to all.
		post("/aqyh/android/msg/save", "userid", "1001", "groupId", id, "content", "请交数学作业", "tagName", "作业",
				"tagId", "2", "style", "2", "receiveIds", "1002", "sendAll", "0");
		post("/aqyh/android/msg/save", "userid", "1001", "groupId", id, "content", "明天放假", "tagName", "通知",
				"tagId", "1", "style", "1", "receiveIds", "", "sendAll", "1");
		// "safety" (1002) opens the page as a recipient of both notices.
		GroupDetailManagerActivity page = openGroup(AppDriver.login("safety", "123456"), g);
		ListView notices = feed(page);
		waitUntil("the feed", () -> rows(notices, R.id.content) == 2);

		rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.confirmBtn).performClick();
		// Once confirmed, the confirm button is hidden and the confirmed count reads "已确认 1".
		waitUntil("confirmed", () -> rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.confirmBtn).getVisibility() == View.GONE);
		assertEquals("已确认 1", ((TextView) rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.confirmedBtn)).getText().toString());

		rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.replyBtn).performClick();
		click(page, R.id.txtSend);
		// An empty reply is refused with a toast before any request.
		assertEquals("回复内容不能为空", lastToast());
		type(page, R.id.edtTxtContent, "收到，已完成");
		click(page, R.id.txtSend);
		waitUntil("replied", () -> "回复成功".equals(lastToast()));
		ListView replies = (ListView) rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.lvReply);
		View reply = replies.getAdapter().getView(0, null, replies);
		assertEquals("李安全", ((TextView) reply.findViewById(R.id.txtReplyName)).getText().toString());
		// The reply row shows the replier's name 李安全 and the text after ": ".
		assertEquals(": 收到，已完成", ((TextView) reply.findViewById(R.id.txtContent)).getText().toString());

		rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.confirmedBtn).performClick();
		NoticeConfrimPeopleActivity confirmed = next(NoticeConfrimPeopleActivity.class);
		ListView people = (ListView) confirmed.findViewById(R.id.listView);
		waitUntil("the confirmed list", () -> people.getAdapter().getCount() == 1);
		// The confirmed list holds one entry, starting with the name of the user who confirmed.
		assertTrue(people.getAdapter().getItem(0).toString().startsWith("李安全"));

		// Tapping the tag icon opens a feed filtered to that tag, titled with its name.
		rowWith(notices, R.id.content, "请交数学作业").findViewById(R.id.imgTagStyle).performClick();
		FragmentInToActivity byTag = next(FragmentInToActivity.class);
		assertEquals("作业", ((TextView) byTag.findViewById(R.id.titleNameTV)).getText().toString());
		ListView tagged = feed(byTag);
		// Only the 作业 notice appears under its tag.
		waitUntil("the tag's notices", () -> rows(tagged, R.id.content) == 1 && rowWith(tagged, R.id.content, "请交数学作业") != null);

		// Tapping the sender's name opens that sender's notices, titled 王校长, with both notices.
		rowWith(notices, R.id.content, "明天放假").findViewById(R.id.name).performClick();
		FragmentInToActivity bySender = next(FragmentInToActivity.class);
		assertEquals("王校长", ((TextView) bySender.findViewById(R.id.titleNameTV)).getText().toString());
		ListView sent = feed(bySender);
		waitUntil("the sender's notices", () -> rows(sent, R.id.content) == 2);
	}

	// join requests from the hub's notices: one approved, one ignored
	@Test
	public void joinRequestsApprovedAndIgnored() throws Exception {
		JSONObject g = newGroup("1001", "审核群", "0");
		String name = g.getString("groupName");
		// Two requests to join by number, from 1004 (赵巡查) and 1003 (张家长), for the owner to review.
		post("/aqyh/android/group/joinGroup", "userid", "1004", "groupno", g.getString("groupNo"));
		post("/aqyh/android/group/joinGroup", "userid", "1003", "groupno", g.getString("groupNo"));
		MainActivity main = AppDriver.login("leader", "123456");
		click(main, R.id.btn_tab_contact);
		// The requests are reached from the notices row at the top of the hub's group list.
		GroupFragment.instance.getView().findViewById(R.id.groupsNoticeLayout).performClick();
		GroupsNoticeActivity requests = next(GroupsNoticeActivity.class);
		ListView list = (ListView) requests.findViewById(R.id.xListView);
		waitUntil("the requests", () -> request(list, "赵巡查", name) != null && request(list, "张家长", name) != null);
		// After the refresh the list is checked with AppDriver.assertListInStep, and both requests
		// must show again.
		requests.onRefresh();
		AppDriver.assertListInStep(list);
		waitUntil("the requests again", () -> request(list, "赵巡查", name) != null && request(list, "张家长", name) != null);

		// both tapped before either answer comes
		request(list, "赵巡查", name).findViewById(R.id.agreeBtn).performClick();
		request(list, "张家长", name).findViewById(R.id.refuseBtn).performClick();
		// Both rows report their outcome on agreeBtn: "已同意" for the approved one and "已忽略" for the
		// ignored one.
		waitUntil("approved", () -> "已同意".equals(((TextView) request(list, "赵巡查", name).findViewById(R.id.agreeBtn)).getText().toString()));
		waitUntil("ignored", () -> "已忽略".equals(((TextView) request(list, "张家长", name).findViewById(R.id.agreeBtn)).getText().toString()));
		assertTrue(memberIds(g.getString("id")).contains("1004"));
		// Only the approved requester becomes a member; ignoring leaves 1003 out.
		assertFalse(memberIds(g.getString("id")).contains("1003"));
	}

	/**
	 * Finds a request row by requester and group: the title must equal the requester's name and
	 * the content must end with the group's name.
	 */
	private static View request(ListView list, String who, String group) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.title);
			TextView content = (TextView) row.findViewById(R.id.content);
			// content is read only once a title matched; the group check is by suffix, so a longer
			// group name ending the same way would also match.
			if (title != null && who.equals(title.getText().toString()) && content.getText().toString().endsWith(group)) {
				return row;
			}
		}
		return null;
	}

	// binding a group to a unit found by search, after a search that finds none
	@Test
	public void bindGroupToUnitFoundBySearch() throws Exception {
		JSONObject g = newGroup("1001", "绑定群", "0");
		GroupDetailManagerActivity page = openGroup(AppDriver.login("leader", "123456"), g);
		// A new group has no bound unit, so its binding line is hidden until the binding below.
		assertEquals(View.GONE, page.findViewById(R.id.bindSchoolText).getVisibility());
		click(page, R.id.titleRightBtn);
		// Tag 4 of the page's menu opens ClassBindSchoolActivity for a result.
		pick((PopMenuWindow) field(page, "popupMenu"), 4);
		ClassBindSchoolActivity bind = forResult(page, ClassBindSchoolActivity.class);
		ListView units = (ListView) bind.findViewById(R.id.xListView);
		type(bind, R.id.searchET, "不存在的机构");
		click(bind, R.id.titleRightBtn);
		// The search that finds nothing is waited out by its progress dialog closing, then the
		// list must hold no unit rows.
		waitUntil("nothing found", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows(units, R.id.extra));
		type(bind, R.id.searchET, "保卫处");
		click(bind, R.id.titleRightBtn);
		// A search for "保卫处" brings its row, matched by name prefix.
		waitUntil("the unit found", () -> rowWith(units, R.id.name, "保卫处") != null);
		bind.onRefresh();
		AppDriver.assertListInStep(units);
		waitUntil("the unit found again", () -> rowWith(units, R.id.name, "保卫处") != null);
		// Tapping the row's indicator asks for confirmation, then the bind request is sent.
		rowWith(units, R.id.name, "保卫处").findViewById(R.id.indicator).performClick();
		confirm();
		waitUntil("bound", bind::isFinishing);
		assertEquals("绑定成功", lastToast());
		// Only after the bind result is handed back does the page show the unit name in its
		// binding line.
		returnTo(page, bind);
		TextView bound = (TextView) page.findViewById(R.id.bindSchoolText);
		assertEquals(View.VISIBLE, bound.getVisibility());
		assertEquals("保卫处", bound.getText().toString());
		assertEquals("保卫处", post("/aqyh/android/group/getSchool", "userid", "1001", "groupId", g.getString("id")).getString("unitName"));
	}

	// attendance: the seeded class group of the safety officer, with a duty card swiped in today and in and out yesterday
	@Test
	public void groupAttendanceForChosenDate() throws Exception {
		// The seeded class group is opened by name and number only; no group is created here.
		JSONObject g = new JSONObject().put("groupName", "初一(1)班家校群").put("groupNo", "100001");
		GroupDetailManagerActivity page = openGroup(AppDriver.login("safety", "123456"), g);
		click(page, R.id.titleRightBtn);
		// Tag 7 of the page's menu opens the attendance screen.
		pick((PopMenuWindow) field(page, "popupMenu"), 7);
		GroupDutyActivity duty = next(GroupDutyActivity.class);
		ListView list = (ListView) duty.findViewById(R.id.xListView);
		waitUntil("today's records", () -> rows(list, R.id.stuName) == 1);
		// Today has one record, a 进校 swipe by 张小明, and the rate reads 100%.
		assertEquals("100%", ((TextView) duty.findViewById(R.id.dutyPctText)).getText().toString());
		assertEquals("进校", ((TextView) rowWith(list, R.id.stuName, "张小明").findViewById(R.id.optType)).getText().toString());

		click(duty, R.id.dateSearchText);
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Stepping DAY_OF_MONTH back by one rolls over month and year, so on the first of a month
		// this gives the last day of the month before.
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Calendar.MONTH counts from 0, as updateDate expects, so no adjustment is needed.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The shown date uses yyyy-MM-dd, and the record times below are matched as that date plus
		// " 16:32".
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(date, ((TextView) duty.findViewById(R.id.dateSearchText)).getText().toString());
		// Yesterday has two records, and the one at 16:32 is a 出校 swipe.
		waitUntil("that day's records", () -> rows(list, R.id.stuName) == 2);
		assertEquals("出校", ((TextView) rowWith(list, R.id.startTime, date + " 16:32").findViewById(R.id.optType)).getText().toString());

		// the group dismissed meanwhile: a refresh is refused and empties the list, and the list view is told
		post("/aqyh/android/group/dismiss", "userid", "1002", "groupId", "1");
		duty.onRefresh();
		waitUntil("refused", () -> "群组不存在".equals(lastToast()));
		// After the refused refresh, the list is checked with AppDriver.assertListInStep.
		AppDriver.assertListInStep(list);
	}

	// the group's page left before its answers come: a pending detail is let be, a pending unbinding still reported
	@Test
	public void groupPageLeftBeforeItsAnswers() throws Exception {
		JSONObject g = newGroup("1001", "离开群", "0");
		// Bound to unit 11 first, so the unbind row of the page's menu has something to remove.
		post("/aqyh/android/group/joinSchool", "userid", "1001", "groupId", g.getString("id"), "unitId", "11");
		MainActivity main = AppDriver.login("leader", "123456");
		ActivityController<GroupDetailManagerActivity> left = openGroupKeeping(main, g);
		// The page's first detail request must be answered before the second one is sent.
		waitUntil("the page's detail", () -> !left.get().progressDialog.isShowing());
		// A new intent with "what" 1 makes the page send another detail request; the page is then
		// finished and destroyed before that answer arrives.
		left.newIntent(new Intent().putExtra("what", 1)).get().finish();
		left.pause().stop().destroy();
		// The test still waits for that answer to come back, with no crash, to a destroyed page.
		waitUntil("the detail's answer", () -> !left.get().progressDialog.isShowing());

		ActivityController<GroupDetailManagerActivity> page = openGroupKeeping(main, g);
		waitUntil("the page's detail", () -> !page.get().progressDialog.isShowing());
		click(page.get(), R.id.titleRightBtn);
		// Tag 5 of the page's menu is unbinding, which asks for confirmation first.
		pick((PopMenuWindow) field(page.get(), "popupMenu"), 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page is closed right after confirming, so the unbinding answer arrives after
		// destroy, and its toast must still be shown.
		page.get().finish();
		page.pause().stop().destroy();
		waitUntil("the unbinding reported", () -> "已解除绑定".equals(lastToast()));
	}

	// a group's risk feed: refreshed with the list view told, and a praise the server refuses (the item gone meanwhile) leaves it usable
	@SuppressWarnings("unchecked")
	@Test
	public void groupFeedRefreshAndRefusedPraise() throws Exception {
		AppDriver.login("safety", "123456");
		Group group = new Group();
		group.groupNo = "100001";
		// Opened directly with a Group that carries only groupNo 100001, the seeded group.
		GroupDetailActivity feed = AppDriver.launch(GroupDetailActivity.class, new Intent().putExtra("Group", group));
		ListView list = (ListView) feed.findViewById(R.id.xListView);
		// The server's news list is read and changed in place below, so the test can make the
		// server refuse a praise.
		List<Map<String, Object>> news = (List<Map<String, Object>>) field(AppDriver.server().backend, "news");
		String title = (String) news.get(1).get("risktitle");
		// Item 1's risktitle is the row used throughout, matched by content prefix.
		waitUntil("the feed", () -> rowWith(list, R.id.content, title) != null);
		feed.onRefresh();
		AppDriver.assertListInStep(list);
		waitUntil("the feed again", () -> rowWith(list, R.id.content, title) != null);

		TextView praise = (TextView) rowWith(list, R.id.content, title).findViewById(R.id.praise);
		// Removed before the tap, so the server no longer has the item when the praise arrives.
		Map<String, Object> gone = news.remove(1);
		praise.performClick();
		waitUntil("refused", () -> "内容不存在".equals(lastToast()));
		// Put back at index 1, so the news list is as it was before the test.
		news.add(1, gone);
		// After the refusal the praise button stays enabled.
		assertTrue(praise.isEnabled());
	}
}
