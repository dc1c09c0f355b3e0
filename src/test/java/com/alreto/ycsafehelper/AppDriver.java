package com.alreto.ycsafehelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.user.api.AppApi;

import stubserver.StubServer;

/**
 * Drives the app under Robolectric the way a user does: the server replacement reached through the proxy
 * settings, started activities followed, text typed, views clicked, and the main looper idled (bounded) until
 * what a request brings back shows.
 */
public final class AppDriver {
	private static StubServer server;
	private static Application application;

	private AppDriver() {
	}

	/** The server replacement, started once for the JVM and set as this JVM's HTTP and HTTPS proxy. */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				// synchronized, so only one server is started and set as the proxy even when
				// called from several threads.
				server = StubServer.start().useAsProxy();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/**
	 * Each test runs in a fresh application, as after a new start of the app's process; the app's API object is
	 * made once per process and keeps its first context, so it starts anew with each application.
	 */
	private static void newProcess() {
		// A new application object marks a new test. The static "instance" field of AppApi is
		// cleared by reflection, so the field must keep that name.
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			try {
				Field instance = AppApi.class.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// Ten seconds of wall-clock time. Each pass runs the posted main-looper tasks, and the
		// yield lets threads waiting on HTTP answers move on.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.yield();
		}
		fail("timed out waiting for " + what);
	}

	/** Starts an activity on a device whose network is up, background data allowed as on a phone. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		server();
		newProcess();
		Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started (from anywhere), created and resumed, after waiting for it. */
	public static <T extends Activity> T next(Class<T> type) {
		return nextController(type).get();
	}

	/** As next, keeping the activity's controller to pause, stop or resume it as the device would. */
	public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil("an activity " + type.getSimpleName(), () -> {
			Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Started intents for other activities are taken off the queue and dropped while
			// searching.
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = intent;
			return intent != null;
		});
		// Robolectric does not create started activities itself, so a new instance is built here
		// from the intent that was found.
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("view " + id, view);
		view.performClick();
		// Runs the work the click posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** The list view was told of every change to its adapter's rows: the rows it counts are the adapter's. */
	public static void assertListInStep(AbsListView list) {
		// The list's count only changes when it is told of adapter changes, so a mismatch means a
		// change went unnotified.
		assertEquals("rows the list view counts, against its adapter's", list.getAdapter().getCount(), list.getCount());
	}

	/** A field of the app's own object, read as a test must where no view shows it. */
	public static Object field(Object owner, String name) {
		try {
			// getDeclaredField() looks only at the runtime class itself, not its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static String lastToast() {
		// With no toast shown this returns "null".
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Logs in through the real login screen with a seeded user and returns the main screen it opens. */
	public static MainActivity login(String loginName, String password) {
		return loginKeepingMain(loginName, password).get();
	}

	/** As login, keeping the main screen's controller to pause, stop or resume it as the device would. */
	public static ActivityController<MainActivity> loginKeepingMain(String loginName, String password) {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		type(login, R.id.loginName, loginName);
		type(login, R.id.loginPwd, password);
		click(login, R.id.loginBtn);
		return nextController(MainActivity.class);
	}

	/** Registers a user of the test's own with the server, through its SMS-code and register requests. */
	public static void register(String phone, String password) throws Exception {
		// The three requests run in this order: the code is requested, checked, then the user is
		// registered.
		post("/aqyh/android/login/sendYzcode", "mobile", phone);
		post("/aqyh/android/login/valitYzcode", "mobile", phone, "yzcode", StubServer.lastSmsCode(phone));
		assertEquals("注册成功", post("/aqyh/android/login/regist", "mobile", phone, "password", password).getString("msg"));
	}

	/** Posts to the server replacement (through the JVM proxy) as the app would; the answer's JSON. */
	public static JSONObject post(String path, String... kv) throws Exception {
		server();
		StringBuilder body = new StringBuilder();
		// Key-value pairs are taken in order. A trailing key without a value is ignored.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// The connection goes through the JVM proxy set in server(), so the host name need not
		// resolve.
		HttpURLConnection c = (HttpURLConnection) new URL("http://server.example" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws IOException here on an error status instead of returning the
		// body.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A finger dragged from right to left across the pager's last page. */
	public static void dragPastLastPage(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// For a 1000 px wide pager, ten moves of 60 px go from x=800 to 200, and the finger lifts
		// at 200.
		float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.8f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.06f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.6f, y, 0));
	}
}
