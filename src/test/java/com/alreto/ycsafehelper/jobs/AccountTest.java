/*
 * Runs account flows end to end against the stub server through AppDriver. Each test drives
 * screens by view id, waits on toasts for the server's answers, and checks the user stored in
 * UserPrefs or the server's record of clear-text requests. Each test uses its own phone number, so
 * accounts registered by one test do not collide with another's. SMS codes are read back with
 * StubServer.lastSmsCode only after the send toast, because the code exists only once the send is
 * done. dialogSaying finds a showing alert by its message, and submitButton finds
 * ChangePwdActivity's button by its text.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.BindSchoolActivity;
import com.alreto.ycsafehelper.activity.ChangePwdActivity;
import com.alreto.ycsafehelper.activity.FindPasswordActivity;
import com.alreto.ycsafehelper.activity.ForgetResetPasswordActivity;
import com.alreto.ycsafehelper.activity.LoginActivity;
import com.alreto.ycsafehelper.activity.LoginIndexActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RegisterActivity;
import com.alreto.ycsafehelper.activity.RegisterSetPasswordActivity;
import com.alreto.ycsafehelper.activity.SettingActivity;
import com.alreto.ycsafehelper.activity.UpOldActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;

import stubserver.StubServer;

/** Register, forgotten password, change password, upgrade an old account, ask to be bound to a school. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The Robolectric application; UserPrefs is read through it after each login.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registerWithAnSmsCodeAndLogInAsTheNewUser() {
		String phone = "13980000301";
		// Clearing first means the two assertions at the end see only the requests this test made.
		AppDriver.server().inClear.clear(); // the other tests register through the test driver, in the clear
		LoginIndexActivity index = AppDriver.launch(LoginIndexActivity.class, new Intent());
		AppDriver.click(index, R.id.registerBtn);
		RegisterActivity register = AppDriver.next(RegisterActivity.class);
		// A seven-digit number is refused on the screen itself, so the toast is checked at once
		// with no wait.
		AppDriver.type(register, R.id.loginPhone, "1398000");
		AppDriver.click(register, R.id.getyz_and_time);
		assertEquals("请填写正确的手机号！", AppDriver.lastToast());

		AppDriver.type(register, R.id.loginPhone, phone);
		AppDriver.click(register, R.id.getyz_and_time);
		// The send is asynchronous, so the test waits for the toast before it reads the code the
		// stub server recorded for this phone.
		AppDriver.waitUntil("the code sent", () -> AppDriver.lastToast().equals("验证码已发送至" + phone));
		AppDriver.type(register, R.id.yzCode, StubServer.lastSmsCode(phone));
		AppDriver.click(register, R.id.next_Btn);
		RegisterSetPasswordActivity setPassword = AppDriver.next(RegisterSetPasswordActivity.class);
		AppDriver.type(setPassword, R.id.password1, "abc123");
		AppDriver.type(setPassword, R.id.password2, "abc123");
		AppDriver.click(setPassword, R.id.next_Btn);
		LoginActivity login = AppDriver.next(LoginActivity.class);
		assertEquals("注册成功", AppDriver.lastToast());
		AppDriver.click(login, R.id.loginBtn);
		AppDriver.next(MainActivity.class);
		User user = UserPrefs.getUser(app);
		assertEquals(phone, user.mobile);
		// A self-registered account logs in with roleid 4.
		assertEquals(4, user.roleid);
		// Neither the register request nor the login request may be among those the server saw in
		// the clear.
		assertFalse(AppDriver.server().inClear.contains("/aqyh/android/login/regist"));
		assertFalse(AppDriver.server().inClear.contains("/aqyh/android/login/login"));
	}

	@Test
	public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
		String phone = "13980000302";
		AppDriver.register(phone, "abc123");
		LoginIndexActivity index = AppDriver.launch(LoginIndexActivity.class, new Intent());
		AppDriver.click(index, R.id.forgetPwdText);
		FindPasswordActivity find = AppDriver.next(FindPasswordActivity.class);
		// No test here registers this number, so the server refuses it as unregistered.
		AppDriver.type(find, R.id.loginPhone, "13980000399");
		AppDriver.click(find, R.id.getyz_and_time);
		AppDriver.waitUntil("the refusal", () -> AppDriver.lastToast().equals("该手机号未注册"));

		AppDriver.type(find, R.id.loginPhone, phone);
		AppDriver.click(find, R.id.getyz_and_time);
		AppDriver.waitUntil("the code sent", () -> AppDriver.lastToast().equals("验证码已发送至" + phone));
		AppDriver.type(find, R.id.yzCode, StubServer.lastSmsCode(phone));
		AppDriver.click(find, R.id.next_Btn);
		ForgetResetPasswordActivity reset = AppDriver.next(ForgetResetPasswordActivity.class);
		assertEquals(phone, ((TextView) reset.findViewById(R.id.phone)).getText().toString());
		AppDriver.type(reset, R.id.password1, "new456");
		AppDriver.type(reset, R.id.password2, "new456");
		AppDriver.click(reset, R.id.next_Btn);
		LoginActivity login = AppDriver.next(LoginActivity.class);
		assertEquals("密码重置成功，请重新登录", AppDriver.lastToast());
		assertFalse(AppDriver.server().inClear.contains("/aqyh/android/login/forget"));
		// The new password arrives already filled in on the login screen, so a plain click logs in
		// with it.
		assertEquals("new456", ((EditText) login.findViewById(R.id.loginPwd)).getText().toString());
		AppDriver.click(login, R.id.loginBtn);
		AppDriver.next(MainActivity.class);
		assertEquals(phone, UserPrefs.getUser(app).mobile);
	}

	@Test
	public void aChangedPasswordIsTheOneThatLogsIn() throws Exception {
		String phone = "13980000303";
		AppDriver.register(phone, "abc123");
		MainActivity main = AppDriver.login(phone, "abc123");
		AppDriver.click(main, R.id.laytSetting);
		SettingActivity setting = AppDriver.next(SettingActivity.class);
		AppDriver.click(setting, R.id.laytChangePwd);
		ChangePwdActivity change = AppDriver.next(ChangePwdActivity.class);
		// A wrong old password comes first; the refusal must leave this screen open, because the
		// same fields are retyped below.
		AppDriver.type(change, R.id.edtTxtOldPwd, "abc999");
		AppDriver.type(change, R.id.edtTxtNewPwd, "new789");
		AppDriver.type(change, R.id.edtTxtRePwd, "new789");
		// The button is found by its text rather than by an id, then clicked directly.
		submitButton(change).performClick();
		AppDriver.waitUntil("the refusal", () -> AppDriver.lastToast().equals("原密码错误"));

		AppDriver.type(change, R.id.edtTxtOldPwd, "abc123");
		submitButton(change).performClick();
		LoginActivity login = AppDriver.next(LoginActivity.class);
		assertEquals("修改密码成功，请重新登录", AppDriver.lastToast());
		// A successful change finishes both the settings screen and the main screen behind it.
		assertTrue(setting.isFinishing() && main.isFinishing());
		assertEquals(phone, ((EditText) login.findViewById(R.id.loginName)).getText().toString());
		AppDriver.type(login, R.id.loginPwd, "abc123");
		AppDriver.click(login, R.id.loginBtn);
		// The server must now refuse the old password.
		AppDriver.waitUntil("the old password refused", () -> AppDriver.lastToast().equals("用户名或密码错误"));
		// Reaching MainActivity with the new password shows the change took effect.
		AppDriver.login(phone, "new789");
	}

	@Test
	public void anOldAccountWithoutMobileIsUpgradedWithNameAndVerifiedPhone() {
		String phone = "13980000304";
		LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
		// olduser is an account with no mobile, so this login leads to UpOldActivity and not to
		// MainActivity.
		AppDriver.type(login, R.id.loginName, "olduser");
		AppDriver.type(login, R.id.loginPwd, "123456");
		AppDriver.click(login, R.id.loginBtn);
		UpOldActivity upOld = AppDriver.next(UpOldActivity.class);
		assertEquals("olduser", ((TextView) upOld.findViewById(R.id.loginName)).getText().toString());
		AppDriver.type(upOld, R.id.phone, phone);
		AppDriver.click(upOld, R.id.getyzCode);
		AppDriver.waitUntil("the code sent", () -> AppDriver.lastToast().equals("验证码已发送至" + phone));
		AppDriver.type(upOld, R.id.yzCode, StubServer.lastSmsCode(phone));
		AppDriver.click(upOld, R.id.submitBtn);
		// A verified code without a name is still refused, with the name prompt.
		AppDriver.waitUntil("the missing name", () -> AppDriver.lastToast().equals("请填写姓名！"));

		AppDriver.type(upOld, R.id.name, "钱老师");
		AppDriver.click(upOld, R.id.submitBtn);
		AppDriver.next(MainActivity.class);
		assertEquals("钱老师", UserPrefs.getUser(app).name);
		assertEquals(phone, UserPrefs.getUser(app).mobile);
		AppDriver.login(phone, "123456"); // the server keeps the phone: it now logs in by it
	}

	@Test
	public void aRole4UserAsksToBeBoundToASchool() throws Exception {
		String phone = "13980000305";
		AppDriver.register(phone, "abc123");
		AppDriver.login(phone, "abc123");
		// A role-4 user is asked about certification right after login; if that dialog is not
		// showing, dialogSaying returns null and the click throws.
		AlertDialog certify = dialogSaying("您还没有认证网格巡查人员，是否去申请认证？");
		certify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BindSchoolActivity bind = AppDriver.next(BindSchoolActivity.class);
		assertEquals(phone, ((TextView) bind.findViewById(R.id.phone)).getText().toString());
		AppDriver.click(bind, R.id.submitBtn);
		// An empty name is refused on the screen, so there is no wait.
		assertEquals("请输入您的姓名！", AppDriver.lastToast());

		AppDriver.type(bind, R.id.name, "孙家长");
		AppDriver.type(bind, R.id.schoolcode, "XX9999");
		AppDriver.click(bind, R.id.submitBtn);
		// XX9999 is an unknown school code, and the server refuses it.
		AppDriver.waitUntil("the refusal", () -> AppDriver.lastToast().equals("学校编码不存在"));
		AppDriver.type(bind, R.id.schoolcode, "XX0001");
		AppDriver.click(bind, R.id.submitBtn);
		// The wait only checks for the dialog, so it is looked up again on the next line.
		AppDriver.waitUntil("the submitted dialog", () -> dialogSaying("已向学校安全员提交申请，请线下告知安全员进行审核！") != null);
		dialogSaying("已向学校安全员提交申请，请线下告知安全员进行审核！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil("the screen closed", bind::isFinishing);

		AppDriver.login(phone, "abc123");
		// Logging in again loads the user with the pending application in hasApply and the name
		// given on the form.
		assertEquals(1, UserPrefs.getUser(app).hasApply);
		assertEquals("孙家长", UserPrefs.getUser(app).name);
	}

	private static AlertDialog dialogSaying(String message) {
		// Only AlertDialogs that are still showing are compared, so a dismissed dialog with the
		// same message is passed over; String.valueOf turns a null message into the text "null"
		// instead of throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The 确定 button, whose android:onClick is submit. */
	private static Button submitButton(ChangePwdActivity change) {
		ArrayList<View> found = new ArrayList<>();
		change.getWindow().getDecorView().findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view with that text; get(0) throws when nothing matches, and the cast
		// fails if the first match is not a Button.
		return (Button) found.get(0);
	}
}
