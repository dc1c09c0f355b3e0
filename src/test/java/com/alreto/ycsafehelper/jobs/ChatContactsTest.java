/*
 * Exercises the chat contact flow end to end. Users are found from the device phone book and from
 * a server search, and a contact request is sent that another account accepts after logging in on
 * the same device. Chats then open from a group page and from the conversation list, with the
 * unread badge checked throughout. Screens without ids are reached by child position under
 * android.R.id.content, so say, shown and conversationList depend on the layout order of those
 * screens. PhoneBook serves the com.android.contacts authority from an in-memory SQLite database,
 * and addPhoneContact fills it through the ordinary ContentResolver. Incoming messages are
 * delivered on a separate thread that is joined before the test goes on.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.DeviceProvider;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.AddContactListActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.CoversationActivity;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.NewGroupActivity;
import com.alreto.ycsafehelper.fragment.MsgManagerFragment;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.chatuidemo.ui.AddContactActivity;
import com.easemob.chatuidemo.ui.ChatActivity;

/** Contacts found and requested through the chat stand-in; conversations, chats and the badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest {

	/** The chat module's add-contact screen, from the hub's conversation page, opens AddContactListActivity. */
	@Test
	public void usersFoundBySearchAndPhoneBookAreRequestedAndTheOtherAccepts() {
		// PhoneBook is registered before login so every phone-book query the app makes reaches it.
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		// The controller is kept so this user's main screen can be destroyed before the other user
		// logs in.
		ActivityController<MainActivity> safety = AppDriver.loginKeepingMain("safety", "123456");
		AppDriver.click(safety.get(), R.id.btn_tab_contact);
		// navRight switches the hub to the conversation page, whose child 0 is the add-contact
		// button.
		MsgManagerFragment.instance.getView().findViewById(R.id.navRight).performClick();
		((ViewGroup) MsgManagerFragment.instance.conversationFragment.getView()).getChildAt(0).performClick();
		AddContactActivity addContact = AppDriver.next(AddContactActivity.class);
		// By position, the form holds the search text at 0, the search kind at 1, the search
		// button at 2 and the phone-book button at 3.
		ViewGroup form = (ViewGroup) ((ViewGroup) addContact.findViewById(android.R.id.content)).getChildAt(0);

		// an empty phone book: the screen says so and asks the server nothing
		form.getChildAt(3).performClick();
		AppDriver.next(AddContactListActivity.class);
		// latestAlertMessage is null until a dialog exists, so the literal goes first in equals.
		AppDriver.waitUntil("no-contacts dialog", () -> "没有获取到手机联系人".equals(latestAlertMessage()));

		// There are two phone contacts, yet only one row is expected below: only 王校长 is matched.
		addPhoneContact("1", "王校长", "138 0000 0001");
		addPhoneContact("2", "某某", "139 1111 2222");
		form.getChildAt(3).performClick();
		AddContactListActivity phone = AppDriver.next(AddContactListActivity.class);
		AppDriver.waitUntil("the phone book matched", () -> row(phone, "王校长") != null);
		// rows subtracts the list's header and footer views, so this counts matched people only.
		assertEquals(1, rows(phone));

		((EditText) form.getChildAt(0)).setText("后勤");
		((RadioGroup) form.getChildAt(1)).getChildAt(2).performClick();
		form.getChildAt(2).performClick();
		AddContactListActivity found = AppDriver.next(AddContactListActivity.class);
		AppDriver.waitUntil("the search answered", () -> row(found, "赵巡查") != null);
		View patrolRow = row(found, "赵巡查");
		assertEquals("后勤处", ((TextView) patrolRow.findViewById(R.id.unitName)).getText().toString());
		// The row's indicator sends the contact request for that user.
		patrolRow.findViewById(R.id.indicator).performClick();
		AppDriver.waitUntil("request sent", () -> "发送成功".equals(AppDriver.lastToast()));
		// 1004 is the user just requested; it is not a contact until the other side accepts.
		assertFalse("a request waits for the other user", DemoHelper.getInstance().getContactList().containsKey("1004"));

		// the other user logs in on this device: the main screen asks, with the name UserInfoHelper fetched
		safety.pause().stop().destroy();
		AppDriver.login("patrol", "123456");
		AppDriver.waitUntil("add-contact dialog", () -> "是否添加好友李安全".equals(latestAlertMessage()));
		// Accepting adds the requester, 1002, to the second user's contacts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil("accepted", () -> DemoHelper.getInstance().getContactList().containsKey("1002"));
		assertEquals("发送成功", AppDriver.lastToast());
		// The nick arrives after a separate server lookup, so it is polled rather than asserted at
		// once.
		AppDriver.waitUntil("the contact's name from the server",
				() -> "李安全".equals(DemoHelper.getInstance().getUserInfoOne("1002").getNick()));
	}

	/**
	 * A group of its own gets a chat from its page; a message from a contact, delivered by the chat stand-in,
	 * raises the messages badge; opening it from the hub's conversation list reads it and clears the badge.
	 */
	@Test
	public void chatsOpenFromGroupAndConversationListAndReadingClearsTheBadge() throws Exception {
		ActivityController<MainActivity> mainScreen = AppDriver.loginKeepingMain("safety", "123456");
		MainActivity main = mainScreen.get();
		AppDriver.click(main, R.id.btn_tab_contact);
		View hub = MsgManagerFragment.instance.getView();
		// titleRightBtn opens a popup menu; its item 1 starts NewGroupActivity.
		hub.findViewById(R.id.titleRightBtn).performClick();
		ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listView);
		menu.getAdapter().getView(1, null, menu).performClick();
		NewGroupActivity newGroup = AppDriver.next(NewGroupActivity.class);
		AppDriver.click(newGroup, R.id.submitBtn);
		// Submitting with no name is refused with a toast and creates nothing.
		assertEquals("请填写群组名称！", AppDriver.lastToast());
		AppDriver.type(newGroup, R.id.edit_group_name, "安全聊天群");
		((CheckBox) newGroup.findViewById(R.id.cb_can_chat)).setChecked(true);
		AppDriver.click(newGroup, R.id.submitBtn);
		ListView groups = (ListView) hub.findViewById(R.id.listView);
		AppDriver.waitUntil("the new group listed", () -> groups.getAdapter().getCount() > 0);

		// Stopping the main screen mirrors its being covered by the next activity, so the restart
		// below runs its resume path.
		mainScreen.pause().stop();
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		GroupDetailManagerActivity groupPage = AppDriver.next(GroupDetailManagerActivity.class);
		View chatButton = groupPage.findViewById(R.id.groupChatBtn);
		AppDriver.waitUntil("group chat offered", () -> chatButton.getVisibility() == View.VISIBLE);
		chatButton.performClick();
		ChatActivity groupChat = AppDriver.next(ChatActivity.class);
		say(groupChat, "大家好");
		// Each line reads sender id, a full-width colon, then the text; 1002 is the logged-in
		// user.
		assertEquals("[1002：大家好]", shown(groupChat));
		// a contact writes meanwhile; back on the main screen the badge shows it
		deliver("1004", "食堂消防通道已清理");
		// The message arrived while the main screen was stopped, so the badge shows 1 only after
		// resume recounts.
		mainScreen.restart().resume();
		TextView badge = (TextView) main.findViewById(R.id.unread_contact_number);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// on the main screen, the next message comes through the chat listener
		deliver("1004", "灭火器也已更换");
		// With the screen resumed, the chat listener updates the badge asynchronously, so the test
		// polls for 2.
		AppDriver.waitUntil("the badge", () -> "2".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, badge.getVisibility());

		hub.findViewById(R.id.navRight).performClick();
		ListView conversations = conversationList(MsgManagerFragment.instance.conversationFragment.getView());
		// Two conversations: the new group and the one with 1004.
		assertEquals(2, conversations.getAdapter().getCount());
		String newest = conversations.getAdapter().getItem(0).toString();
		// The item's text carries the unread count and the newest message, here two unread with
		// the later text.
		assertTrue(newest, newest.contains("2条未读") && newest.contains("灭火器也已更换"));
		mainScreen.pause().stop();
		conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
		ChatActivity chat = AppDriver.next(ChatActivity.class);
		say(chat, "收到，谢谢");
		// Opening the conversation shows both received messages before the reply.
		assertEquals("[1004：食堂消防通道已清理, 1004：灭火器也已更换, 1002：收到，谢谢]", shown(chat));
		mainScreen.restart().resume();
		// Once the conversation is read the badge is hidden, not set to zero.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// the same conversations in CoversationActivity (nothing in the tree starts it)
		CoversationActivity list = AppDriver.launch(CoversationActivity.class, new Intent());
		// CoversationActivity lays out its page the same way, so conversationList applies to it
		// too.
		ListView all = conversationList(((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(2, all.getAdapter().getCount());
	}

	/** The chat service hands the logged-in user a message the other user sent from elsewhere. */
	private static void deliver(String from, String text) throws InterruptedException {
		// The message is built as a send to the current user, then received as from the given
		// sender, off the main thread as a service would.
		Thread service = new Thread(() -> EMChatManager.getInstance().receiveMessage(from,
				EMMessage.createTxtSendMessage(text, EMChatManager.getInstance().getCurrentUser())));
		service.start();
		// join makes the delivery complete before the caller asserts on it.
		service.join();
	}

	/** Types into the chat screen's input and presses its send button. */
	private static void say(ChatActivity chat, String text) {
		ViewGroup bar = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
		// The input bar is the last child of the chat root; its child 0 is the text field and
		// child 1 the send button.
		bar = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		((EditText) bar.getChildAt(0)).setText(text);
		bar.getChildAt(1).performClick();
		// Idling the main looper runs the posted list update so shown sees the new line.
		ShadowLooper.idleMainLooper();
	}

	/** The message lines the chat screen shows. */
	private static String shown(ChatActivity chat) {
		// The message list is child 1 of the chat screen's root layout.
		ListView messages = (ListView) ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			lines.add(messages.getAdapter().getItem(i).toString());
		}
		// List.toString gives the bracketed, comma-separated form that the assertions compare
		// against.
		return lines.toString();
	}

	/** The chat stand-in's conversation page: its add-contact button, then the list. */
	private static ListView conversationList(View page) {
		// Child 0 is the add-contact button, so the list is child 1.
		return (ListView) ((ViewGroup) page).getChildAt(1);
	}

	private static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is a CharSequence; String.valueOf turns it into text, or into "null" if it
		// is unset.
		return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

	/** The row of the list showing that name, bound by the screen's adapter, or null. */
	private static View row(android.app.Activity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.xListView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is bound into a fresh view; rows without a name view are passed over.
			View view = adapter.getView(i, null, list);
			TextView nameView = (TextView) view.findViewById(R.id.name);
			if (nameView != null && name.equals(nameView.getText().toString())) {
				return view;
			}
		}
		return null;
	}

	private static int rows(android.app.Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.xListView);
		// The ListView's adapter counts header and footer views too, so both are subtracted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void addPhoneContact(String contactId, String name, String number) {
		ContentValues raw = new ContentValues();
		// A raw contact row is added first, keyed by the same contact_id as its data rows.
		raw.put(ContactsContract.Data.CONTACT_ID, contactId);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
		// Each pair is one data row: the value for DATA1 and its mimetype, a name row and a phone
		// row.
		String[][] data = { { name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				{ number, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE } };
		for (String[] row : data) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.CONTACT_ID, contactId);
			values.put(ContactsContract.Data.DATA1, row[0]);
			values.put(ContactsContract.Data.MIMETYPE, row[1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	/** The host's contacts provider as a device keeps it: raw contacts and their data rows. */
	public static class PhoneBook extends DeviceProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that lasts as long as the provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id TEXT, data1 TEXT, mimetype TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The table is the URI's last segment, raw_contacts or data, so both contract URIs map
			// onto the two tables.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the URI; a failed insert returns -1, which is appended
			// as well.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}
	}
}
