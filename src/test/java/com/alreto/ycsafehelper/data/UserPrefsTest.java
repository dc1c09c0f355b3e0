package com.alreto.ycsafehelper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.alreto.ycsafehelper.domain.User;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {
	@Test
	public void aUserNeverSavedIsAGuestAndASavedOneComesBack() {
		Context context = RuntimeEnvironment.getApplication();
		User guest = UserPrefs.getUser(context);
		assertEquals(4, guest.roleid);
		assertTrue(guest.isAuto);

		guest.loginName = "teacher";
		guest.roleid = 2;
		UserPrefs.saveUser(context, guest);
		User back = UserPrefs.getUser(context);
		assertEquals("teacher", back.loginName);
		assertEquals(2, back.roleid);
	}
}
