/*
 * Drives the shop screens end to end under Robolectric against the stub server. Each test logs in
 * a role through AppDriver and walks from the main screen into the catalogue or the order list. It
 * checks both what the views show and what the server's backend stored. Orders are seeded by HTTP
 * calls to the server's addOrder endpoint and read back by reflection on the backend's private
 * orders list, so assertions compare screen and store. PayTask's result status is a static field
 * shared by every test, so each test that sets it puts it back to null in a finally block.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.GoodAddOrderActivity;
import com.alreto.ycsafehelper.activity.GoodDetailActivity;
import com.alreto.ycsafehelper.activity.GoodOrderDetailActivity;
import com.alreto.ycsafehelper.activity.GoodOrderListActivity;
import com.alreto.ycsafehelper.activity.GoodOrderPayActivity;
import com.alreto.ycsafehelper.activity.GoodShoppingActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.domain.GoodsOrder;

import stubserver.Backend;

/** The shop (catalogue, detail, order form, pay screen) and the orders (list, detail, pay, cancel). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/** From 我 → 购买USBKey, a good's detail, then an order with receiver address and invoice, paid on the pay screen. */
	@Test
	public void parentOrdersAUKeyWithAddressAndInvoice() throws Exception {
		MainActivity main = login("parent", "123456");
		click(main, R.id.txtBuyUSBKey);
		GoodShoppingActivity shop = next(GoodShoppingActivity.class);
		ListView goods = (ListView) shop.findViewById(R.id.xListView);
		// The adapter's count is two more than the data rows; three goods laid two per row make
		// two rows, hence 2 + 2. The order lists below use the same + 2 offset.
		waitUntil("the catalogue", () -> goods.getAdapter().getCount() == 2 + 2); // 3 goods, two a row
		// Position 1 is expected to be a goods row holding two goods, one in name and one in
		// name2; clicking its itemLayout opens the left-hand good.
		View row = goods.getAdapter().getView(1, null, goods);
		assertEquals("安全U盾", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("话费充值50元", ((TextView) row.findViewById(R.id.name2)).getText().toString());
		row.findViewById(R.id.itemLayout).performClick();

		GoodDetailActivity detail = next(GoodDetailActivity.class);
		WebView introduce = (WebView) detail.findViewById(R.id.introduce);
		// The description is a WebView, so the detail is checked by its last loaded URL, which
		// names good 1, the good that was clicked.
		waitUntil("the detail", () -> "http://service.example/aqyh/page/goods/1.html".equals(Shadows.shadowOf(introduce).getLastLoadedUrl()));
		assertEquals("￥198.00", ((TextView) detail.findViewById(R.id.price)).getText().toString());
		click(detail, R.id.submitBtn);

		GoodAddOrderActivity form = next(GoodAddOrderActivity.class);
		assertEquals("张家长", ((TextView) form.findViewById(R.id.linkMan)).getText().toString());
		type(form, R.id.count, "2");
		// The total is unit price times count, recomputed when the count field changes: 198.00 × 2
		// = 396.00.
		assertEquals("￥396.00", ((TextView) form.findViewById(R.id.totalPrice)).getText().toString());
		type(form, R.id.bindAccounts, "13800000003");
		// The first submit has no address, so the form refuses with a toast and stays open; the
		// address and invoice fields are filled before the second submit.
		click(form, R.id.submitBtn);
		assertEquals("请完善收货信息！", lastToast());
		type(form, R.id.address, "示例市示例区学府路1号 初一(1)班");
		((CheckBox) form.findViewById(R.id.hasinvoice)).setChecked(true);
		type(form, R.id.unitName, "张家长");
		type(form, R.id.dutyParagraph, "91110000000000000X");
		click(form, R.id.submitBtn);

		GoodOrderPayActivity pay = next(GoodOrderPayActivity.class);
		// The pay screen receives the placed order as a serializable extra; its id ties the screen
		// to the backend row checked next.
		GoodsOrder placed = (GoodsOrder) pay.getIntent().getSerializableExtra("GoodsOrder");
		assertEquals("396.00", placed.total_fee);
		Map<String, Object> stored = order(placed.id);
		// 1003 is the parent account's userid, as in StartLoginTest's role table.
		assertEquals("1003", stored.get("_userid"));
		assertEquals("2", stored.get("COUNT"));
		assertEquals("示例市示例区学府路1号 初一(1)班", stored.get("ADDRESS"));
		assertEquals("13800000003", stored.get("LINKPHONE"));
		// The checked invoice box is stored as the string 1.
		assertEquals("1", stored.get("HASINVOICE"));
		assertEquals("91110000000000000X", stored.get("DUTYPARAGRAPH"));

		// paying, confirmed: an unpaid answer shows nothing on this screen; a paid one (only through the test's own
		// switch on the payment stand-in) closes it
		click(pay, R.id.titleRightBtn);
		// PayTask.pay reads this static field on each call, so it must be set before the confirm
		// button starts payment; any non-null value replaces the default 6001 cancelled answer.
		PayTask.setResultStatusForTest("9000");
		try {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The finishing pay screen is the only sign the test checks of the paid answer.
			waitUntil("the paid answer", pay::isFinishing);
		} finally {
			PayTask.setResultStatusForTest(null);
		}
	}

	/** 商城 → 我的订单: an order's detail, paying it (unpaid), cancelling it; the paid branch last. */
	@Test
	public void leaderSeesPaysAndCancelsAnOrder() throws Exception {
		// Two orders for user 1001 are seeded: mine with an invoice, which the detail checkbox
		// then shows, and other without, kept for the paid branch at the end.
		String mine = addOrder("1001", "1"), other = addOrder("1001", "0");
		MainActivity main = login("leader", "123456");
		click(main, R.id.txtBuyUSBKey);
		GoodShoppingActivity shop = next(GoodShoppingActivity.class);
		click(shop, R.id.titleRightBtn);
		GoodOrderListActivity list = next(GoodOrderListActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.xListView);
		// Counted after seeding, so both new orders are included in count.
		int count = ordersOf("1001");
		waitUntil("the orders", () -> orders.getAdapter().getCount() == count + 2);
		// row looks the order up by id and builds a fresh view, so it still finds the order after
		// the list reloads and reorders.
		View row = row(orders, mine);
		assertEquals("待付款", ((TextView) row.findViewById(R.id.status)).getText().toString());
		assertEquals("￥198.00", ((TextView) row.findViewById(R.id.total_fee)).getText().toString());

		row.performClick();
		GoodOrderDetailActivity detail = next(GoodOrderDetailActivity.class);
		assertEquals("安全U盾", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("学府路1号", ((TextView) detail.findViewById(R.id.address)).getText().toString());
		assertEquals("示例第一中学", ((TextView) detail.findViewById(R.id.unitName)).getText().toString());
		assertTrue(((CheckBox) detail.findViewById(R.id.hasinvoice)).isChecked());

		// pay: the stand-in answers unpaid, the list says so and the order stays unpaid
		row.findViewById(R.id.payBtn).performClick();
		waitUntil("the payment answer", () -> "支付已取消".equals(lastToast()));
		assertFalse(list.isFinishing());
		assertEquals("1", order(mine).get("STATUS"));

		// cancel: confirmed, stored as cancelled, the list reloads and shows it
		row.findViewById(R.id.cancelBtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait needs all three conditions: STATUS 5 in the store, the reloaded list at the
		// same size, and a newly built row showing the cancelled label. The store alone would
		// change before the list reloads.
		waitUntil("the order cancelled", () -> "5".equals(order(mine).get("STATUS")) && orders.getAdapter().getCount() == count + 2
				&& "已取消".equals(((TextView) row(orders, mine).findViewById(R.id.status)).getText().toString()));
		assertEquals("订单已取消", lastToast());

		// the paid branch, only through the test's own switch on the stand-in: the list says so and closes
		PayTask.setResultStatusForTest("9000");
		try {
			row(orders, other).findViewById(R.id.payBtn).performClick();
			waitUntil("the paid answer", list::isFinishing);
			assertEquals("支付成功", lastToast());
		} finally {
			PayTask.setResultStatusForTest(null);
		}
		assertEquals("1", order(other).get("STATUS"));
	}

	/** The catalogue and the orders pulled to refresh; a full page of orders followed by the next. */
	@Test
	public void catalogueAndOrdersRefreshAndOrdersLoadTheNextPage() throws Exception {
		while (ordersOf("1004") < 11) addOrder("1004", "0");
		// The loop above seeds user 1004 until it has at least 11 orders, one more than a page of
		// 10, so the list must fetch a second page.
		MainActivity main = login("patrol", "123456");
		click(main, R.id.txtBuyUSBKey);
		GoodShoppingActivity shop = next(GoodShoppingActivity.class);
		ListView goods = (ListView) shop.findViewById(R.id.xListView);
		waitUntil("the catalogue", () -> goods.getAdapter().getCount() == 2 + 2);
		// onRefresh is called directly instead of through a pull gesture, and the catalogue must
		// come back to the same four items.
		shop.onRefresh();
		assertListInStep(goods);
		waitUntil("the catalogue again", () -> goods.getAdapter().getCount() == 2 + 2);

		click(shop, R.id.titleRightBtn);
		GoodOrderListActivity list = next(GoodOrderListActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.xListView);
		// With at least 11 orders, the first page holds exactly 10 of them plus the two extra
		// items.
		waitUntil("the first page", () -> orders.getAdapter().getCount() == 10 + 2);
		// Clicking the last adapter item loads the next page; afterwards the list should hold
		// every one of the user's orders, for example 11 + 2 = 13 when exactly 11 exist.
		orders.getAdapter().getView(orders.getAdapter().getCount() - 1, null, orders).performClick();
		waitUntil("the next page", () -> orders.getAdapter().getCount() == ordersOf("1004") + 2);
		// A refresh drops back to the first page of 10.
		list.onRefresh();
		assertListInStep(orders);
		waitUntil("the first page again", () -> orders.getAdapter().getCount() == 10 + 2);
	}

	/** An order of the user's own, placed on the server (not through the app) as this test's data. */
	private static String addOrder(String userid, String hasInvoice) throws Exception {
		// The query is built by hand; only the Chinese values go through enc, since the other
		// values are ASCII digits.
		String q = "userid=" + userid + "&goodsId=1&count=1&bindAccount=13800000001&linkman=" + enc("王校长")
				+ "&linkphone=13800000001&address=" + enc("学府路1号") + "&hasInvoice=" + hasInvoice
				+ "&unitName=" + enc("示例第一中学") + "&dutyParagraph=1234567890";
		server();
		try (InputStream in = new URL("http://service.example/aqyh/android/pay/addOrder?" + q).openStream()) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The raw JSON is the assertion message, so a refusal shows the server's answer.
			assertTrue(json, json.contains("\"result\":\"ok\""));
			// (?s) lets .* span newlines, so the whole body is replaced by the captured digits.
			// The greedy leading .* picks the last "ID" field. If nothing matches, replaceAll
			// leaves the JSON unchanged and that is returned.
			return json.replaceAll("(?s).*\"ID\":\"(\\d+)\".*", "$1");
		}
	}

	/** The list row (built by the list's adapter) of the order with this id. */
	private static View row(ListView list, String id) {
		// Scans by item rather than by position, skipping items that are not GoodsOrder.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof GoodsOrder && id.equals(((GoodsOrder) item).id)) {
				// Builds a new view on each call, so callers see current data but must call again
				// after a reload.
				return list.getAdapter().getView(i, null, list);
			}
		}
		// An order missing from the list fails the test here.
		throw new AssertionError("no row for order " + id);
	}

	/**
	 * Counts the backend orders whose _userid equals the given id, using equals, so the stored
	 * value must be a String for a match.
	 */
	private static int ordersOf(String userid) {
		int n = 0;
		for (Map<String, Object> o : orders()) {
			n += userid.equals(o.get("_userid")) ? 1 : 0;
		}
		return n;
	}

	/**
	 * UTF-8 URL encoding for query values; the checked exception goes to the caller.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Reads Backend's private orders field on the instance server() returns. The list reference
	 * itself is returned, so each call sees the backend's current contents, and a reflection
	 * failure becomes an AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> orders() {
		try {
			Field f = Backend.class.getDeclaredField("orders");
			f.setAccessible(true);
			return (List<Map<String, Object>>) f.get(server().backend);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Linear search by the ID string; returns null when absent, so a chained get then throws
	 * NullPointerException.
	 */
	private static Map<String, Object> order(String id) {
		for (Map<String, Object> o : orders()) {
			if (id.equals(o.get("ID"))) {
				return o;
			}
		}
		return null;
	}
}
