/*
 * Exercises the photo picker reached from the patrol add screen, backed by MediaImages, an
 * in-memory media store registered under the "media" authority. Ten images are seeded across two
 * folders; the test then covers a camera capture that survives the picker being recreated, folder
 * filtering, the nine-photo limit, a live media change, the full-screen view, and paging and
 * zooming in the gallery. The picker, add screen and gallery all share the static
 * PhotoPickerUtil.selectedImages, which is cleared after each test. Because Robolectric starts no
 * activities by itself, each screen is built from the recorded intent and results are handed back
 * by hand.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.alreto.ycsafehelper.DeviceProvider;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DailyTaskManager;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerShowOne;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.photo_picker.zoom.PhotoView;

/** Photos picked from the media store by folder or taken with the camera, shown one and paged with zoom. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

	/**
	 * Because the selection is static, clearing it here stops picks from leaking into other tests.
	 */
	@After
	public void clearSelection() {
		PhotoPickerUtil.selectedImages.clear();
	}

	@Test
	public void thePatrolAddScreenPicksByFolderUpToTheLimitTakesAPhotoAndPagesWithZoom() throws Exception {
		// Reports external storage as mounted, because the public DCIM folders are used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is the authority of MediaStore URIs, so the app's resolver queries and inserts
		// on those URIs reach MediaImages.
		Robolectric.setupContentProvider(MediaImages.class, "media");
		// Camera gets eight images dated 1000 to 1007, and Download gets two dated 2000 and 900,
		// so within Download notice.png is the newer.
		for (int i = 0; i < 8; i++) {
			addImage("Camera", "IMG_" + i + ".png", 1000 + i);
		}
		addImage("Download", "notice.png", 2000);
		addImage("Download", "plan.png", 900);

		MainActivity main = AppDriver.login("patrol", "123456");
		AppDriver.click(main, R.id.btn_tab_plus_check);
		DailyTaskManager addScreen = AppDriver.next(DailyTaskManager.class);
		GridView photos = (GridView) addScreen.findViewById(R.id.hidImgGridView);

		// the camera: its photo is added, though the picker was recreated while the camera was in front, and the
		// picker returns
		ActivityController<PhotoPickerActivity> pickerScreen = openPicker(addScreen, photos);
		PhotoPickerActivity picker = pickerScreen.get();
		GridView grid = (GridView) picker.findViewById(R.id.gridView);
		assertEquals(11, grid.getAdapter().getCount());
		// Cell 0 is the camera cell, and tapping it starts an image-capture request for a result
		// instead of selecting a photo.
		clickCell(grid, 0);
		ShadowActivity.IntentForResult capture = Shadows.shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// Recreating the picker mimics it being destroyed while the camera is in front, so the
		// capture must be completed by the new instance.
		picker = pickerScreen.recreate().get();
		// The capture's output is written at the path MediaImages.call last received, before the
		// picker is told RESULT_OK.
		File photo = new File(MediaImages.lastScanned);
		writePng(photo);
		Shadows.shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
		returnTo(addScreen, picker);
		assertEquals(1, PhotoPickerUtil.selectedImages.size());
		assertEquals(photo.getPath(), PhotoPickerUtil.selectedImages.get(0).getImagePath());
		// One attached photo plus the trailing add cell gives two cells.
		assertEquals(2, photos.getAdapter().getCount());

		// the folders: "Download" holds two, newest first
		picker = openPicker(addScreen, photos).get();
		grid = (GridView) picker.findViewById(R.id.gridView);
		picker.findViewById(R.id.folder).performClick();
		ListView folders = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listView);
		assertEquals(3, folders.getAdapter().getCount());
		assertEquals("Download", folderName(folders, 1));
		assertEquals("10", countOf(folders, 0));
		// Choosing index 1 narrows the grid to Download's two images, and choosing index 0
		// afterwards brings back the full list.
		folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
		assertEquals(2, grid.getAdapter().getCount());
		check(grid, 0);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		assertEquals(11, grid.getAdapter().getCount());
		// Positions 2 to 8 add seven, which with the camera photo and notice.png makes the nine
		// the button shows.
		for (int i = 2; i <= 8; i++) {
			check(grid, i);
		}
		assertEquals("完成(9/9)", ((Button) picker.findViewById(R.id.titleRightBtn)).getText().toString());
		// one more than the limit is refused
		CheckBox tenth = check(grid, 9);
		assertEquals("最多选择9张", AppDriver.lastToast());
		assertEquals(false, tenth.isChecked());
		assertEquals(9, PhotoPickerUtil.selectedImages.size());

		// a photo added to the device while the picker is open: the grid and the folders show it
		addImage("Download", "new.png", 3000);
		// The picker reloads only on a change notification, and idling the looper lets its
		// observer run before the counts are checked.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		ShadowLooper.idleMainLooper();
		assertEquals(13, grid.getAdapter().getCount()); // with the camera's photo
		// new.png has the newest date (3000), so it comes first after cell 0.
		assertTrue(((ImageItem) grid.getAdapter().getItem(1)).getImagePath().endsWith("new.png"));
		picker.findViewById(R.id.folder).performClick();
		folders = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listView);
		assertEquals("12", countOf(folders, 0));
		assertEquals("Download", folderName(folders, 1));
		assertEquals("3", countOf(folders, 1));
		// The second tap on the folder control closes the popup again.
		picker.findViewById(R.id.folder).performClick();

		// one photo full screen
		clickCell(grid, 3);
		PhotoPickerShowOne one = AppDriver.next(PhotoPickerShowOne.class);
		assertEquals("file://" + ((com.alreto.ycsafehelper.photo_picker.util.ImageItem) grid.getAdapter().getItem(3))
				.getImagePath(), one.getIntent().getStringExtra("uri"));
		PhotoView full = (PhotoView) one.findViewById(R.id.photoView);
		AppDriver.waitUntil("the photo full screen", () -> full.getDrawable() != null);

		picker.findViewById(R.id.titleRightBtn).performClick();
		returnTo(addScreen, picker);
		// Nine picked photos plus the add cell gives ten cells.
		assertEquals(10, photos.getAdapter().getCount());

		// the gallery from the add screen's grid: pages through the nine, and zooms
		photos.getAdapter().getView(2, null, photos).findViewById(R.id.img).performClick();
		GalleryActivity gallery = AppDriver.next(GalleryActivity.class);
		TextView title = (TextView) gallery.findViewById(R.id.titleNameTV);
		// The title is 1-based, so tapping position 2 shows 3/9, and setCurrentItem(4) shows 5/9.
		assertEquals("图片(3/9)", title.getText().toString());
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
		pager.setCurrentItem(4);
		assertEquals("图片(5/9)", title.getText().toString());
		// The pager's last child is taken as the page now shown.
		PhotoView shown = (PhotoView) pager.getChildAt(pager.getChildCount() - 1);
		AppDriver.waitUntil("a picture on the page", () -> shown.getDrawable() != null && shown.getWidth() > 0);
		float before = scaleOf(shown);
		doubleTap(shown);
		// A double tap should double the horizontal scale, within 0.01.
		assertEquals(2 * before, scaleOf(shown), 0.01f);
	}

	private static ActivityController<PhotoPickerActivity> openPicker(DailyTaskManager addScreen, GridView photos) {
		// The last cell is the add cell, whose tap starts the picker with request code 1.
		int add = photos.getAdapter().getCount() - 1;
		photos.getAdapter().getView(add, null, photos).findViewById(R.id.img).performClick();
		ShadowActivity.IntentForResult started = Shadows.shadowOf(addScreen).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		// The controller is returned rather than the activity so that the caller can recreate the
		// picker.
		return Robolectric.buildActivity(PhotoPickerActivity.class, started.intent).setup();
	}

	/** The picker finished with its result: the add screen gets it, as the device would hand it back. */
	private static void returnTo(DailyTaskManager addScreen, PhotoPickerActivity picker) {
		// The picker must have finished and set result code 1, which is then passed to the add
		// screen as that code with no data.
		assertTrue(picker.isFinishing());
		assertEquals(1, Shadows.shadowOf(picker).getResultCode());
		Shadows.shadowOf(addScreen).receiveResult(new Intent(addScreen, PhotoPickerActivity.class), 1, null);
	}

	private static void clickCell(GridView grid, int position) {
		// A fresh view is built for the position. Child 0 is taken as the image that reacts to
		// taps, and child 1 as the check box.
		View cell = grid.getAdapter().getView(position, null, grid);
		((android.view.ViewGroup) cell).getChildAt(0).performClick();
	}

	private static CheckBox check(GridView grid, int position) {
		CheckBox box = (CheckBox) ((android.view.ViewGroup) grid.getAdapter().getView(position, null, grid)).getChildAt(1);
		box.performClick();
		return box;
	}

	private static String folderName(ListView folders, int position) {
		return ((TextView) folders.getAdapter().getView(position, null, folders).findViewById(R.id.name)).getText().toString();
	}

	private static String countOf(ListView folders, int position) {
		return ((TextView) folders.getAdapter().getView(position, null, folders).findViewById(R.id.count)).getText().toString();
	}

	private static float scaleOf(PhotoView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// MSCALE_X, the first entry of the 3×3 matrix, is the horizontal scale.
		return values[Matrix.MSCALE_X];
	}

	private static void doubleTap(PhotoView view) {
		// Two down/up pairs at the centre, 150 ms apart, fit inside the platform's double-tap
		// timeout.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A picture file in a folder of the shared storage, and its row in the media store, as the device keeps them. */
	private static void addImage(String folder, String name, long dateAdded) throws Exception {
		// Files go under DCIM/<folder>, and each file gets a matching media row.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		File file = new File(dir, name);
		writePng(file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		// The bucket id is the directory path's hash, so every file in one folder shares a bucket,
		// while "date_added" sets the newest-first order.
		values.put(MediaStore.Images.Media.BUCKET_ID, dir.getPath().hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void writePng(File file) throws Exception {
		// Creates missing parent folders first, then writes a 40×30 PNG.
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff8800);
		ImageIO.write(image, "png", file);
	}

	/** The host's media store: one table of images; a scanned file (the camera's output) is added to it. */
	public static class MediaImages extends DeviceProvider {
		/**
		 * Static, so the test can read the path the provider instance last saw; nothing resets it
		 * between tests.
		 */
		static String lastScanned;
		private SQLiteDatabase db;

		/**
		 * Ignores the method name and extras, treats arg as a scanned file's path, inserts a row
		 * holding only "_data", and returns the new row's URI under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			lastScanned = arg;
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			return out;
		}

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so each newly created provider starts with
			// an empty table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, bucket_id TEXT,"
					+ " bucket_display_name TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI is ignored; every query runs on the images table with the caller's
			// projection, selection and sort order.
			return db.query("images", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI, and a failed insert yields id -1.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}
	}
}
