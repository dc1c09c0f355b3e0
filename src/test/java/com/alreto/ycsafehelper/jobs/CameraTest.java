package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.VedioListActivity;

/** School cameras: the school's recorder channels listed, the first playing, talk toggled, another channel played. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void aChannelLogsInPlaysAndTalks() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		VedioListActivity cameras = AlarmTest.openWorkMenu(main, "视频监控", VedioListActivity.class);
		GridView channels = (GridView) cameras.findViewById(R.id.vedio_mGridView);
		AppDriver.waitUntil("the channel list", () -> channels.getAdapter() != null);
		assertEquals(2, channels.getAdapter().getCount());
		assertEquals("操场", ((TextView) channels.getAdapter().getView(1, null, channels)
				.findViewById(R.id.btn_vedio_adapter)).getText().toString());
		// the first channel was logged in and is playing
		int firstPlay = (Integer) field(cameras, "playId");
		assertTrue(firstPlay >= 0);

		View talk = cameras.findViewById(R.id.btn_talk);
		talk.performClick();
		assertEquals(R.drawable.vedio_stop, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());
		talk.performClick();
		assertEquals(R.drawable.vedio_open, Shadows.shadowOf(talk.getBackground()).getCreatedFromResId());

		channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
		int secondPlay = (Integer) field(cameras, "playId");
		assertTrue(secondPlay >= 0);
		assertNotEquals(firstPlay, secondPlay);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
