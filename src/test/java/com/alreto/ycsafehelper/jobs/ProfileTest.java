/*
 * Drives the profile screens end to end under Robolectric, using AppDriver to register, log in,
 * tap views and wait for work the app finishes later. The first test walks one path: it edits the
 * profile, picks and crops an avatar, uploads it, saves the name and mobile, and then checks the
 * drawer and a fresh login. Robolectric does not pass activity results between the activities
 * these tests build, so each test hands back results itself. It uses the request recorded when the
 * child was started, plus that child's result code and intent. The second test recreates the
 * profile screen between starting the camera and getting its result.
 */
package com.alreto.ycsafehelper.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.AppDriver;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.CutImageActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.PerInfoActivity;
import com.alreto.ycsafehelper.data.UserPrefs;

/** The profile (name, mobile, a photo picked, cropped and uploaded as the avatar), then the drawer shows it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * The running test application; its shadow records activities started through the app context,
	 * such as the album request below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void nameMobileAndACroppedAvatarAreSavedAndShownInTheDrawer() throws Exception {
		// The default name asserted further down ends in this phone's last four digits, 0306;
		// newPhone differs from it in the final digit.
		String phone = "13980000306", newPhone = "13980000307";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its SD card in
		AppDriver.register(phone, "abc123");
		ActivityController<MainActivity> mainController = AppDriver.loginKeepingMain(phone, "abc123");
		MainActivity main = mainController.get();

		AppDriver.click(main, R.id.perInfoLayout);
		// Peeked, not taken, so the request stays queued; its intent is kept so PerInfoActivity's
		// result can be handed back to main once the profile closes.
		ShadowActivity.IntentForResult perInfoStart = Shadows.shadowOf(main).peekNextStartedActivityForResult();
		PerInfoActivity perInfo = AppDriver.next(PerInfoActivity.class);
		EditText name = (EditText) perInfo.findViewById(R.id.edtTxtUserName);
		// The profile fills in after a load that ends later; the filled mobile field is the sign
		// that it has arrived.
		AppDriver.waitUntil("the profile", () -> phone.equals(((EditText) perInfo.findViewById(R.id.edtTxtMobile)).getText().toString()));
		assertEquals("用户0306", name.getText().toString());
		assertEquals(phone, ((TextView) perInfo.findViewById(R.id.account)).getText().toString());

		// the avatar: a photo from the album, cropped, uploaded
		AppDriver.click(perInfo, R.id.imgViAvatar);
		// Item 1 of the avatar chooser leads to the album pick; the second test shows item 0 leads
		// to the camera.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Taking this request removes it from the queue, so the later peek sees only the crop
		// screen's request.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(perInfo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(app).getNextStartedActivity().getAction());
		// The album's answer is a file URI pointing at the JPEG that photo() writes.
		Shadows.shadowOf(perInfo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
		ShadowActivity.IntentForResult cutStart = Shadows.shadowOf(perInfo).peekNextStartedActivityForResult();
		CutImageActivity cut = AppDriver.next(CutImageActivity.class);
		// The first tap on the confirm button changes its label to 完成; only the second tap below
		// starts the upload that finishes the crop screen.
		AppDriver.click(cut, R.id.txtConfirm);
		assertEquals("完成", ((TextView) cut.findViewById(R.id.txtConfirm)).getText().toString());
		AppDriver.click(cut, R.id.txtConfirm);
		AppDriver.waitUntil("the upload", cut::isFinishing);
		assertEquals("头像上传成功", AppDriver.lastToast());
		String face = UserPrefs.getUser(app).faceImagePath;
		// The saved avatar path is server-relative; get() prefixes it to fetch the stored file,
		// and a non-empty body shows the upload was kept.
		assertTrue(face, face.startsWith("/aqyh/upload/"));
		assertTrue(get(face).length > 0);
		// CutImageActivity's own result code and intent go back to the profile screen, as Android
		// would do when the crop screen finishes.
		Shadows.shadowOf(perInfo).receiveResult(cutStart.intent, Shadows.shadowOf(cut).getResultCode(), Shadows.shadowOf(cut).getResultIntent());

		// name and mobile: a malformed mobile is refused first
		Shadows.shadowOf(perInfo).setCurrentFocus(perInfo.findViewById(R.id.edtTxtMobile)); // the user taps the field
		// Four digits are refused when saving, before any confirm dialog appears.
		AppDriver.type(perInfo, R.id.edtTxtMobile, "1234");
		AppDriver.click(perInfo, R.id.titleRightBtn);
		assertEquals("手机号码格式不正确", AppDriver.lastToast());
		name.setText("周老师");
		AppDriver.type(perInfo, R.id.edtTxtMobile, newPhone);
		// A valid mobile brings up a confirm dialog, and its positive button sends the update.
		AppDriver.click(perInfo, R.id.titleRightBtn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil("the update", perInfo::isFinishing);
		assertEquals("修改成功", AppDriver.lastToast());
		assertEquals("周老师", UserPrefs.getUser(app).name);
		assertEquals(newPhone, UserPrefs.getUser(app).mobile);
		// The result goes back with null data; only the code is passed to MainActivity.
		Shadows.shadowOf(main).receiveResult(perInfoStart.intent, Shadows.shadowOf(perInfo).getResultCode(), null);

		// back in the drawer
		mainController.pause().resume();
		// The drawer's name is read only after the pause and resume that a return to MainActivity
		// goes through.
		assertEquals("周老师", ((TextView) main.findViewById(R.id.real_name)).getText().toString());
		ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
		// Glide loads the image later; the view holds a GlideDrawable only once that load is done.
		AppDriver.waitUntil("the uploaded avatar loaded", () -> avatar.getDrawable() instanceof GlideDrawable);
		// This login succeeds only if the server stored the new mobile; the avatar path read back
		// afterwards must match the uploaded one.
		AppDriver.login(newPhone, "abc123"); // the server keeps the new mobile
		assertEquals(face, UserPrefs.getUser(app).faceImagePath);
	}

	/** A photo taken while the system recreated the profile behind the camera app goes on to cropping. */
	@Test
	public void aPhotoTakenWhileTheScreenWasRecreatedGoesOnToCropping() throws Exception {
		// Storage is reported as mounted again because each test starts from a fresh environment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppDriver.click(AppDriver.login("safety", "123456"), R.id.perInfoLayout);
		ActivityController<PerInfoActivity> perInfo = AppDriver.nextController(PerInfoActivity.class);
		AppDriver.click(perInfo.get(), R.id.imgViAvatar);
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = Shadows.shadowOf(perInfo.get()).getNextStartedActivityForResult();
		// The camera intent names the output file in EXTRA_OUTPUT; the photo is copied there as if
		// the camera app had written it.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		java.nio.file.Files.copy(photo().toPath(), shot.toPath()); // what the camera app writes
		// The profile is destroyed and rebuilt here, so the shot's path must survive the rebuild
		// for the crop intent to carry it.
		perInfo.recreate();
		// A camera writing to EXTRA_OUTPUT returns no data intent, hence null.
		Shadows.shadowOf(perInfo.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent cut = Shadows.shadowOf(perInfo.get()).getNextStartedActivityForResult().intent;
		assertEquals(CutImageActivity.class.getName(), cut.getComponent().getClassName());
		assertEquals(shot.getPath(), cut.getStringExtra("path"));
	}

	/** A JPEG in the phone's picture folder, as the album would hand it over. */
	private static File photo() throws Exception {
		// Each call rewrites the same file: a 400×300 bitmap in one solid colour, saved as a JPEG
		// at quality 90. mkdirs is there because the pictures folder may not exist yet.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "me.jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Reads the whole response body for a server-relative path; a failed request throws, and that
	 * fails the test.
	 */
	private static byte[] get(String path) throws Exception {
		try (InputStream in = new URL("http://server.example" + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
