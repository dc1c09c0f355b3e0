/*
 * Tests start-up and login under Robolectric: the splash, paging through the guide, the login
 * choice's buttons, each role's login, auto-login on the next start, and logout. The tests depend
 * on two stored values: the guide flag in SafeHelperPrefs under isGuide1.0, and the user that
 * UserPrefs keeps after a login through AppDriver. The splash reads these to choose between the
 * guide, the main screen and the login choice.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.AppGuideActivity;
import com.alreto.ycsafehelper.activity.FindPasswordActivity;
import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.LoginIndexActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RegisterActivity;
import com.alreto.ycsafehelper.activity.SettingActivity;
import com.alreto.ycsafehelper.activity.SplashActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;

/** The start (splash, guide, login choice), login of each role, auto-login and logout. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	/**
	 * Robolectric's application for the current test, used for prefs and for the queue of started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashWaitsTwoSecondsThenTheGuidePagedToItsEndLeadsToTheLoginChoice() {
		// Wall-clock time before launch; the guide may only appear at least 2000 ms later, which
		// holds only if the splash delay really elapsed.
		long launched = System.currentTimeMillis();
		SplashActivity splash = AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		AppGuideActivity guide = AppDriver.next(AppGuideActivity.class);
		assertTrue(System.currentTimeMillis() - launched >= 2000);
		assertTrue(splash.isFinishing());

		ViewPager pager = (ViewPager) guide.findViewById(R.id.bannerViewPager);
		// The guide has three pages. It is moved to the last one without animation and then
		// dragged past it, which opens the login choice and stores the guide as seen.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		pager.setCurrentItem(2, false);
		AppDriver.dragPastLastPage(pager);
		LoginIndexActivity index = AppDriver.next(LoginIndexActivity.class);
		assertTrue(guide.isFinishing());
		// Read with true as the default, so a missing key fails just like an unchanged one.
		assertFalse(SafeHelperPrefs.getBoolean(app, "isGuide1.0", true));

		// index stays open, so its three buttons are tried one after another.
		AppDriver.click(index, R.id.registerBtn);
		AppDriver.next(RegisterActivity.class);
		AppDriver.click(index, R.id.forgetPwdText);
		AppDriver.next(FindPasswordActivity.class);
		AppDriver.click(index, R.id.loginBtn);
		AppDriver.next(LoginActivity.class);
	}

	@Test
	public void aStoredLoginDraggedPastTheGuideOpensTheMainScreenOnce() {
		AppDriver.login("safety", "123456"); // auto-login stored, the guide not seen yet
		AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		ViewPager pager = (ViewPager) AppDriver.next(AppGuideActivity.class).findViewById(R.id.bannerViewPager);
		pager.setCurrentItem(2, false);
		AppDriver.dragPastLastPage(pager);
		// Drains the started-activity queue and counts MainActivity starts; exactly one is
		// required, so the stored login and the guide drag must not each open the main screen.
		int mains = 0;
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null;) {
			mains += MainActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, mains);
	}

	@Test
	public void eachRoleLogsInAndAWrongPasswordIsRefused() {
		// Each row is login name, expected roleid, expected userid.
		String[][] roles = { { "leader", "2", "1001" }, { "safety", "3", "1002" }, { "parent", "4", "1003" }, { "patrol", "5", "1004" } };
		for (String[] role : roles) {
			AppDriver.login(role[0], "123456");
			User user = UserPrefs.getUser(app);
			assertEquals(Integer.parseInt(role[1]), user.roleid);
			assertEquals(role[2], user.userid);
			assertFalse(user.token.isEmpty());
		}

		LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
		// An empty name is refused with a toast; the wrong password below needs the server's
		// answer, hence the wait.
		AppDriver.type(login, R.id.loginName, "");
		AppDriver.click(login, R.id.loginBtn);
		assertEquals("请输入用户名！", AppDriver.lastToast());
		AppDriver.type(login, R.id.loginName, "leader");
		AppDriver.type(login, R.id.loginPwd, "654321");
		AppDriver.click(login, R.id.loginBtn);
		AppDriver.waitUntil("the refusal", () -> "用户名或密码错误".equals(AppDriver.lastToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void theNextStartLogsInByItselfAndLogoutKeepsTheName() {
		MainActivity main = AppDriver.login("safety", "123456");
		// Marks the guide as seen, so the next splash goes straight to the main screen by
		// auto-login.
		SafeHelperPrefs.putBoolean(app, "isGuide1.0", false); // the guide was seen on the first start

		AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.next(MainActivity.class);
		assertEquals("李安全", UserPrefs.getUser(app).name);

		AppDriver.click(main, R.id.laytSetting);
		SettingActivity setting = AppDriver.next(SettingActivity.class);
		AppDriver.click(setting, R.id.txtLogout);
		// Logout asks for confirmation first; its positive button logs out and opens the login
		// screen.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = AppDriver.next(LoginActivity.class);
		assertTrue(setting.isFinishing());
		// The login screen is prefilled with the last name but an empty password.
		assertEquals("safety", ((EditText) login.findViewById(R.id.loginName)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.loginPwd)).getText().toString());

		// After logout the next start goes to the login choice instead of the main screen.
		AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.next(LoginIndexActivity.class);
	}
}
