package com.alreto.ycsafehelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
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
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started (from anywhere), created and resumed, after waiting for it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil("an activity " + type.getSimpleName(), () -> {
			Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
				intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			started[0] = intent;
			return intent != null;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("view " + id, view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	public static String lastToast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Logs in through the real login screen with a seeded user and returns the main screen it opens. */
	public static MainActivity login(String loginName, String password) {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		type(login, R.id.loginName, loginName);
		type(login, R.id.loginPwd, password);
		click(login, R.id.loginBtn);
		return next(MainActivity.class);
	}
}
