/*
 * Runs the alarm screens against the stub server and feeds them the device input a phone would
 * give. That input is GPS fixes through the shadow location manager, a picture in a fake media
 * library, recorder output written as files, and playback durations given to ShadowMediaPlayer.
 * The first test builds an alarm with text, position, photo, sound and video, then checks the
 * record the server stored. The second posts eleven alarms through AppApi, then checks the paged
 * list, its images and sound, a refresh and a failed load. openRecord keeps the record screen's
 * intent and controller in fields, for returnResult and the destroy step.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.DeviceProvider;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.AlarmAddActivity;
import com.alreto.ycsafehelper.activity.AlarmListActivity;
import com.alreto.ycsafehelper.domain.BaseResult;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.BaseResultCallback;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RecordActivity;
import com.alreto.ycsafehelper.fragment.RecordAudioFragment;
import com.alreto.ycsafehelper.fragment.RecordVideoFragment;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.amap.api.location.AMapLocation;

/** The one-touch alarm (photo, voice and video sent to the server) and my alarms (their images, sound played, paged). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void anAlarmWithPositionPhotoSoundAndVideoReachesTheServer() throws Exception {
		// Storage is mounted first, because the photo, the recordings and the video are written to
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Location permissions are granted before the alarm screen opens.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity main = AppDriver.login("safety", "123456");
		AlarmAddActivity alarm = openWorkMenu(main, "一键报警", AlarmAddActivity.class);

		// the phone's GPS receiver reports fixes; AMap, on its own thread, hands the screen its position
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) alarm.getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The screen's private location field is read by reflection; it stays null until a fix has
		// reached it.
		Field position = AlarmAddActivity.class.getDeclaredField("location");
		position.setAccessible(true);
		// At most 20 rounds, each sending a fresh fix, idling one simulated second and sleeping
		// 300 ms, so the real wait before the assertion fails is about 20 × 300 ms = 6 s.
		for (int i = 0; i < 20 && position.get(alarm) == null; i++) {
			gps.simulateLocation(fix(120.1631, 33.3496));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(300); // AMap's own thread takes the fix
		}
		AMapLocation at = (AMapLocation) position.get(alarm);
		assertNotNull("no position", at);

		AppDriver.click(alarm, R.id.submitBtn);
		// With no message, the submit is refused at once.
		assertEquals("报警信息不能为空！", AppDriver.lastToast());

		AppDriver.type(alarm, R.id.content, "校门口有人打架");

		// a photo from the picker: one picture in the device's media library
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p1.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MediaLibrary.photo = photo.getAbsolutePath();
		// MediaLibrary is registered under the media store's authority, so queries to that
		// authority reach it.
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		GridView grid = (GridView) alarm.findViewById(R.id.imgGridView);
		// The add cell is the grid's last cell, after any chosen photos; this is why the count is
		// 2 once one photo is picked.
		View addCell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		addCell.findViewById(R.id.img).performClick();
		// The shadow records startActivityForResult instead of running it, so the test launches
		// the picker itself with the same intent.
		Intent pickIntent = Shadows.shadowOf(alarm).getNextStartedActivityForResult().intent;
		PhotoPickerActivity picker = AppDriver.launch(PhotoPickerActivity.class, pickIntent);
		GridView photos = (GridView) picker.findViewById(R.id.gridView);
		ViewGroup cell = (ViewGroup) photos.getAdapter().getView(1, null, photos);
		cell.getChildAt(1).performClick();
		AppDriver.click(picker, R.id.titleRightBtn);
		returnResult(picker, alarm, pickIntent);
		assertEquals(2, grid.getAdapter().getCount());

		// a voice recording: record, stop, leave the record screen by its back arrow
		RecordActivity record = openRecord(alarm);
		View audio = page(record, RecordAudioFragment.class).getView();
		audio.findViewById(R.id.controlImg).performClick();
		write(RecordAudioFragment.storageDir + RecordAudioFragment.fileName); // what the recorder writes
		audio.findViewById(R.id.controlImg).performClick();
		AppDriver.click(record, R.id.titleBackIV);
		// returnResult gets the intent openRecord captured, because receiveResult matches a result
		// to the request by that intent.
		returnResult(record, alarm, recordIntent);
		// A returned recording makes the sound's delete button visible.
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.btn_audio_delect).getVisibility());

		// a short video: the record screen's video tab, record, stop, confirm
		record = openRecord(alarm);
		((TabWidget) record.findViewById(R.id.tabWidget)).getChildAt(1).performClick();
		// Idling lets the tab change run before the video page is looked up.
		ShadowLooper.idleMainLooper();
		View video = page(record, RecordVideoFragment.class).getView();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no card: said, and tapped again once it is in
		video.findViewById(R.id.controlImg).performClick();
		assertEquals("SD卡不存在，请插入SD卡！", AppDriver.lastToast());
		// After the refusal the button stays enabled, so it can be tapped again.
		assertTrue(video.findViewById(R.id.controlImg).isEnabled());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		video.findViewById(R.id.controlImg).performClick();
		write(RecordVideoFragment.storageDir + RecordVideoFragment.fileName);
		video.findViewById(R.id.controlImg).performClick();
		video.findViewById(R.id.confirmText).performClick();
		returnResult(record, alarm, recordIntent);

		// the video played on the record screen, which is destroyed while it plays: the player is let go
		record = openRecord(alarm);
		((TabWidget) record.findViewById(R.id.tabWidget)).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		Fragment replay = page(record, RecordVideoFragment.class);
		// The recorded file gets a 5000 ms duration in ShadowMediaPlayer so that the fragment can
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RecordVideoFragment.storageDir + RecordVideoFragment.fileName),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		replay.getView().findViewById(R.id.controlImg).performClick();
		// The player is taken from the fragment's field while it plays, so its state can be
		// checked after the screen is gone.
		MediaPlayer player = (MediaPlayer) AppDriver.field(replay, "mediaPlayer");
		// The controller openRecord kept takes the screen through pause, stop and destroy in
		// mid-playback; the player must end in END, the state it reaches once released.
		recordScreen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());

		// a retake with the 录制视频 button: the system camera records into the file it is given
		AppDriver.click(alarm, R.id.layout_vedio);
		Intent camera = Shadows.shadowOf(alarm).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		// MediaLibrary kept the path the app asked the scanner about, and the test writes the
		// camera's output into that file.
		File retake = new File(MediaLibrary.scanned);
		Files.write(retake.toPath(), "ftyp retake".getBytes());
		// The result carries no intent, so the app has to use the path it handed the camera.
		Shadows.shadowOf(alarm).receiveResult(camera, Activity.RESULT_OK, null);

		AppDriver.click(alarm, R.id.submitBtn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending is asynchronous; the screen finishing marks the end.
		AppDriver.waitUntil("the alarm is sent", alarm::isFinishing);
		assertEquals("报警已发送", AppDriver.lastToast());

		Map<String, Object> sent = alarms().get(0);
		assertEquals("校门口有人打架", sent.get("msg"));
		assertEquals("1002", sent.get("_userid"));
		assertTrue(sent.get("imgpath").toString().endsWith(".jpg"));
		assertTrue(sent.get("soundpath").toString().endsWith(".amr"));
		assertTrue(sent.get("videopath").toString().endsWith(".mp4"));
		// The server must serve back exactly the retake's bytes, which differ from the earlier
		// recording's, so this shows the retake replaced it.
		try (InputStream in = new URL(sent.get("videopath").toString()).openStream()) {
			assertArrayEquals(Files.readAllBytes(retake.toPath()), in.readAllBytes());
		}
		// The position is compared as the string form of the AMap fix's doubles, hence the
		// concatenation with an empty string.
		assertEquals(at.getLongitude() + "", sent.get("_lon"));
		assertEquals(at.getLatitude() + "", sent.get("_lat"));
	}

	/** A GPS fix as a phone's receiver reports it: satellites, altitude, speed and bearing. */
	private static Location fix(double lon, double lat) {
		// Altitude, speed, bearing, accuracy, both timestamps and a satellite count are all set,
		// as a real receiver would set them.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAltitude(10);
		fix.setSpeed(1);
		fix.setBearing(90);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Bundle extras = new Bundle();
		extras.putInt("satellites", 8);
		fix.setExtras(extras);
		return fix;
	}

	@Test
	public void myAlarmsPageShowTheirImagesAndPlayTheirSound() throws Exception {
		MainActivity main = AppDriver.login("leader", "123456");
		// eleven alarms sent earlier from this phone; the newest with a photo and a recording
		File photo = new File(Environment.getExternalStorageDirectory(), "p2.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		String sound = Environment.getExternalStorageDirectory() + "/s2.amr";
		write(sound);
		// Alarms 0 to 9 carry nothing and alarm 10 gets the photo and sound; they are posted in
		// order, so 报警10 is the newest and a ten-row first page leaves 报警0 for page two.
		for (int i = 0; i < 11; i++) {
			ImageItem item = new ImageItem();
			item.setImagePath(photo.getAbsolutePath());
			// selectedImages is static; it is cleared every round and again after the loop, so the
			// photo goes only with alarm 10 and no later test sees it.
			PhotoPickerUtil.selectedImages.clear();
			if (i == 10) {
				PhotoPickerUtil.selectedImages.add(item);
			}
			Map<String, String> params = new HashMap<>();
			params.put("msg", "报警" + i);
			// A one-element array lets the callback set a flag that the wait can read.
			boolean[] done = new boolean[1];
			AppApi.getInstance(main).reportAlarm(i == 10 ? sound : "", "", params, new BaseResultCallback() {
				@Override
				public void onBaseResult(BaseResult result) {
					done[0] = "ok".equals(result.result);
				}
			});
			// Waiting on each alarm keeps the posts sequential, so the server receives them in
			// order.
			AppDriver.waitUntil("alarm " + i, () -> done[0]);
		}
		PhotoPickerUtil.selectedImages.clear();

		AlarmAddActivity alarm = openWorkMenu(main, "一键报警", AlarmAddActivity.class);
		AppDriver.click(alarm, R.id.titleRightBtn);
		AlarmListActivity list = AppDriver.next(AlarmListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.xListView);
		// The ListView wraps its adapter with header and footer views; the wrapped adapter counts
		// only alarm rows.
		ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		AppDriver.waitUntil("the first page", () -> rows.getCount() == 10);

		View first = rows.getView(0, null, listView);
		assertEquals("报警10", ((TextView) first.findViewById(R.id.msg)).getText().toString());
		GridView images = (GridView) first.findViewById(R.id.imgGridView);
		assertEquals(1, images.getAdapter().getCount());
		// Clicking cell 0 opens the gallery on the row's single image, titled 1 of 1.
		images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
		GalleryActivity gallery = AppDriver.next(GalleryActivity.class);
		assertEquals("图片(1/1)", ((TextView) gallery.findViewById(R.id.titleNameTV)).getText().toString());
		// Only alarm 10 carries a sound, so this .amr path is its recording.
		String soundUrl = alarms().get(0).get("soundpath").toString();
		assertTrue(soundUrl.endsWith(".amr"));

		// the phone plays the sound it fetches from the server
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundUrl), new ShadowMediaPlayer.MediaInfo(2000, 0));
		View soundArea = first.findViewById(R.id.soundArea);
		assertEquals(View.VISIBLE, soundArea.getVisibility());
		ImageView soundIcon = (ImageView) first.findViewById(R.id.soundImg);
		soundArea.performClick();
		// Right after the click the icon shows sound_open; idling 3 s runs past the 2000 ms
		// duration, so playback ends and the icon goes back to sound_stop.
		assertEquals(R.drawable.sound_open, Shadows.shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(R.drawable.sound_stop, Shadows.shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
		// Row 1 has no recording, so its sound area is gone.
		assertEquals(View.GONE, rows.getView(1, null, listView).findViewById(R.id.soundArea).getVisibility());

		// the footer loads the next page
		ListAdapter all = listView.getAdapter();
		// The footer is the last item of the full, wrapped adapter.
		all.getView(all.getCount() - 1, null, listView).performClick();
		AppDriver.waitUntil("the second page", () -> rows.getCount() > 10);
		// Row 10 is the first row of page two, which holds the oldest alarm.
		assertEquals("报警0", ((TextView) rows.getView(10, null, listView).findViewById(R.id.msg)).getText().toString());

		// pulled to refresh: the list is told at once, and the first page comes back
		list.onRefresh();
		AppDriver.assertListInStep(listView);
		AppDriver.waitUntil("the first page again", () -> rows.getCount() == 10);

		// the list opened while the server can't be reached: the loading spinner goes
		int closed;
		// Opening a socket on port 0 and closing it yields a port with nothing listening, so
		// requests routed there as a proxy fail.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// http.proxyPort is the JVM's standard HTTP proxy setting; pointing it at the closed port
		// makes the list's load fail.
		System.setProperty("http.proxyPort", String.valueOf(closed));
		try {
			AppDriver.click(alarm, R.id.titleRightBtn);
			AppDriver.next(AlarmListActivity.class);
			// Even a failed load must close the latest dialog, the loading spinner.
			AppDriver.waitUntil("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// This sits in finally, so useAsProxy runs even when the wait fails.
			AppDriver.server().useAsProxy();
		}
	}

	/**
	 * Each openRecord call overwrites these two fields, so they always describe the latest record
	 * screen.
	 */
	private Intent recordIntent;
	private ActivityController<RecordActivity> recordScreen;

	/** The device's media library holding one picture; its scanner is asked about a camera's file:// output. */
	public static class MediaLibrary extends DeviceProvider {
		/**
		 * Static because Robolectric creates the provider itself: the test sets photo before
		 * registering it and reads scanned after the camera step.
		 */
		static String photo, scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Keeps the argument of the latest call, the path the app asked to scan.
			scanned = arg;
			return new Bundle();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row's four values fill the projection's columns in order; addRow throws if the
			// projection does not have four columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {photo, "1700000000", "1", "DCIM"});
			return cursor;
		}
	}

	private RecordActivity openRecord(AlarmAddActivity alarm) {
		AppDriver.click(alarm, R.id.img_alarm_audio);
		recordIntent = Shadows.shadowOf(alarm).getNextStartedActivityForResult().intent;
		// setup brings the screen to resumed; the controller is kept so the test can later pause,
		// stop and destroy it.
		recordScreen = Robolectric.buildActivity(RecordActivity.class, recordIntent).setup();
		return recordScreen.get();
	}

	private static Fragment page(RecordActivity record, Class<? extends Fragment> type) {
		// Returns the first fragment of the given type that the manager holds, and fails the test
		// when there is none.
		for (Fragment f : record.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no video page");
	}

	/** Hands what a finished screen set as its result to the screen that started it. */
	private static void returnResult(Activity finished, Activity caller, Intent started) {
		ShadowActivity done = Shadows.shadowOf(finished);
		// The finished screen must have called finish, so the result it set is the one it returns.
		assertTrue(finished.isFinishing());
		Shadows.shadowOf(caller).receiveResult(started, done.getResultCode(), done.getResultIntent());
		// Idling runs whatever the caller queued on the main looper, before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	private static void write(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
		}
	}

	/** Opens a work-menu item of the main screen by its title, as a tap on it does. */
	static <T extends Activity> T openWorkMenu(MainActivity main, String title, Class<T> type) {
		GridView[] grid = new GridView[1];
		// The grid is looked up inside the wait, so a work fragment whose view or menu items are
		// not ready yet is retried and does not fail.
		AppDriver.waitUntil("the work menu " + title, () -> {
			grid[0] = (GridView) main.workFragment.getView().findViewById(R.id.mGridView);
			return position(grid[0], title) >= 0;
		});
		// The click goes to the row that getView builds for the matched position.
		grid[0].getAdapter().getView(position(grid[0], title), null, grid[0]).performClick();
		return AppDriver.next(type);
	}

	private static int position(GridView grid, String title) {
		// Builds every row with getView and compares its titleText; -1 when no title matches keeps
		// the caller's wait going.
		BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, grid);
			if (title.equals(((TextView) row.findViewById(R.id.titleText)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> alarms() throws Exception {
		// The backend's alarms field is private, so it is read by reflection; Field.get returns
		// the list object itself.
		Field field = AppDriver.server().backend.getClass().getDeclaredField("alarms");
		field.setAccessible(true);
		return (List<Map<String, Object>>) field.get(AppDriver.server().backend);
	}
}
