package com.alreto.ycsafehelper.jobs;

import static com.alreto.ycsafehelper.AppDriver.click;
import static com.alreto.ycsafehelper.AppDriver.lastToast;
import static com.alreto.ycsafehelper.AppDriver.next;
import static com.alreto.ycsafehelper.AppDriver.type;
import static com.alreto.ycsafehelper.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.JoinGroupActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.MipcaActivityCapture;
import com.alreto.ycsafehelper.activity.NewGroupActivity;
import com.alreto.ycsafehelper.activity.PopMenuWindow;
import com.alreto.ycsafehelper.domain.PopMenu;
import com.alreto.ycsafehelper.fragment.GroupFragment;
import com.alreto.ycsafehelper.fragment.MsgManagerFragment;

/** Jobs 21-27: class groups in the messages hub, their page, notices, join requests, unit binding, attendance. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/** Posts to the server replacement (through the JVM proxy) as the app would; the answer's JSON. */
	private static JSONObject post(String path, String... kv) throws Exception {
		AppDriver.server();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://server.example" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A group of this test's own, made by the given owner; the server's answer (id, groupNo, shareAddr…). */
	private static JSONObject newGroup(String owner, String name, String type) throws Exception {
		return post("/aqyh/android/group/addGroup", "userid", owner, "groupName", name + System.nanoTime() % 100000,
				"type", type, "canFind", "1", "canChat", "1");
	}

	private static List<String> memberIds(String groupId) throws Exception {
		JSONArray a = post("/aqyh/android/group/groupMember", "userid", "1001", "groupId", groupId).getJSONArray("dataList");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			ids.add(a.getJSONObject(i).getString("userid"));
		}
		return ids;
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Clicks the popup menu row with the given tag, as a tap on it does. */
	private static void pick(PopMenuWindow popup, int tag) {
		ListAdapter a = popup.listView.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((PopMenu) a.getItem(i)).tag == tag) {
				a.getView(i, null, popup.listView).performClick();
				return;
			}
		}
		throw new AssertionError("no menu row " + tag);
	}

	/** The messages hub tab of the main screen, its title button pressed so that its popup menu shows. */
	private static PopMenuWindow hubMenu(MainActivity main) throws Exception {
		click(main, R.id.btn_tab_contact);
		MsgManagerFragment hub = MsgManagerFragment.instance;
		hub.getView().findViewById(R.id.titleRightBtn).performClick();
		PopMenuWindow popup = (PopMenuWindow) field(hub, "popMenu");
		assertTrue(popup.isShowing());
		return popup;
	}

	private static boolean listShows(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// 21
	@Test
	public void newGroupFromHubMenuShowsInGroupList() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		pick(hubMenu(main), 1);
		NewGroupActivity form = next(NewGroupActivity.class);
		click(form, R.id.submitBtn);
		assertEquals("请填写群组名称！", lastToast());

		String name = "新建班级群" + System.nanoTime() % 100000;
		type(form, R.id.edit_group_name, name);
		click(form, R.id.submitBtn);
		waitUntil("created", form::isFinishing);
		assertEquals("创建成功", lastToast());
		ListView list = (ListView) GroupFragment.instance.getView().findViewById(R.id.listView);
		waitUntil("the new group in the list", () -> listShows(list, name));
	}

	// 22
	@Test
	public void joinGroupByNumberAndByScanningItsCode() throws Exception {
		JSONObject byNo = newGroup("1001", "按号加入群", "1");
		JSONObject byCode = newGroup("1001", "扫码加入群", "1");
		MainActivity main = AppDriver.login("patrol", "123456");

		pick(hubMenu(main), 0);
		JoinGroupActivity join = next(JoinGroupActivity.class);
		type(join, R.id.editText, "999999");
		click(join, R.id.titleRightBtn);
		waitUntil("not found", () -> "未找到该群组".equals(lastToast()));
		type(join, R.id.editText, byNo.getString("groupNo"));
		click(join, R.id.titleRightBtn);
		waitUntil("the group's card", () -> join.findViewById(R.id.groupJoinLL).getVisibility() == View.VISIBLE);
		assertEquals(byNo.getString("groupName"), ((TextView) join.findViewById(R.id.name)).getText().toString());
		click(join, R.id.joinBtn);
		confirm();
		waitUntil("joined", join::isFinishing);
		assertEquals("加入成功", lastToast());
		assertTrue(memberIds(byNo.getString("id")).contains("1004"));

		pick(hubMenu(main), 2);
		Intent scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
		Intent scanned = new Intent().putExtra("result", byCode.getString("shareAddr"));
		Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned);
		JoinGroupActivity join2 = next(JoinGroupActivity.class);
		waitUntil("the scanned group's card", () -> join2.findViewById(R.id.groupJoinLL).getVisibility() == View.VISIBLE);
		click(join2, R.id.joinBtn);
		confirm();
		waitUntil("joined by code", join2::isFinishing);
		assertTrue(memberIds(byCode.getString("id")).contains("1004"));
	}
}
