/*
 * Drives a full cold start under Robolectric. launchApp resolves the launcher activity through the
 * package manager and starts it with AppDriver, and follow waits for each activity the app starts
 * next and builds it. start handles the guide, login-index and login screens in that order,
 * whichever of them appear. It logs in with the user system property and expects MainActivity. A
 * second launch must then reach MainActivity straight away, from what the first login stored.
 */
package com.alreto.ycsafehelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.alreto.ycsafehelper.activity.AppGuideActivity;
import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.LoginIndexActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.data.UserPrefs;

/**
 * The start command: mvn -B -q test -Dtest=StartApp [-Duser=leader|safety|parent|patrol].
 * Brings up stubs/server, launches the manifest's launcher intent and follows the app, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Defaults to leader when -Duser is not given; the password typed below is 123456 whatever
		// the name.
		String name = System.getProperty("user", "leader");
		System.out.println("server: stubs/server on 127.0.0.1:" + AppDriver.server().port());
		Activity screen = launchApp();
		if (screen instanceof AppGuideActivity) {
			ViewPager pager = (ViewPager) screen.findViewById(R.id.bannerViewPager);
			// Starts at 1 because the pager already shows page 0; the printed number is one-based,
			// so a three-page guide prints pages 2 and 3.
			for (int page = 1; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				System.out.println("  guide page " + (page + 1) + " of " + pager.getAdapter().getCount());
			}
			// follow then waits for whatever screen the drag starts.
			AppDriver.dragPastLastPage(pager);
			screen = follow();
		}
		// Each check is independent, so a start that skips the guide or the index still reaches
		// the login step.
		if (screen instanceof LoginIndexActivity) {
			AppDriver.click(screen, R.id.loginBtn);
			screen = follow();
		}
		if (screen instanceof LoginActivity) {
			AppDriver.type(screen, R.id.loginName, name);
			AppDriver.type(screen, R.id.loginPwd, "123456");
			System.out.println("  typed name " + name + ", password 123456; clicked 登录");
			AppDriver.click(screen, R.id.loginBtn);
			screen = follow();
		}
		assertEquals(MainActivity.class, screen.getClass());
		System.out.println("  logged in as " + UserPrefs.getUser(screen).name + " (roleid " + UserPrefs.getUser(screen).roleid + ")");

		System.out.println("second start, from the stored state:");
		// Nothing logs out in between, so reaching MainActivity again shows the login was kept
		// across launches.
		assertEquals(MainActivity.class, launchApp().getClass());
		System.out.println("  went straight to MainActivity as " + UserPrefs.getUser(screen).name);
	}

	/** Launches the manifest's launcher intent and returns the first screen after the splash. */
	private static Activity launchApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName throws if the launcher names a class that is not present, and asSubclass
		// throws if it is not an Activity.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		AppDriver.launch(type, launcher);
		System.out.println("screen: " + type.getSimpleName() + " (shown at least 2 s)");
		return follow();
	}

	/** The next screen the app starts, created and resumed, printed. */
	private static Activity follow() throws Exception {
		final Intent[] started = new Intent[1];
		// The intent goes into a one-element array because a lambda cannot assign a local;
		// getNextStartedActivity consumes the intent, so the one from the call that returned it
		// must be kept.
		AppDriver.waitUntil("the next screen", () -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("screen: " + type.getSimpleName());
		// setup takes the activity through create, start, post-create, resume and visible, so the
		// returned screen is fully shown.
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}
}
