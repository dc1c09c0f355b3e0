/*
 * Lets the user crop a picked image, preview the crop and upload it as a user avatar or group face
 * image. onCreate decodes the image path from the intent, scaled down and EXIF-rotated, hands it
 * to the crop view and builds the handler that parses the server reply. The confirm button's label
 * works as a two-step mode flag: "裁剪" crops and shows the preview, and "完成" writes the crop to a
 * temp JPEG and uploads it. The temp file path is shared between saving, uploading and the cleanup
 * in onDestroy.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.http.MultiParamRequestThread;
import com.alreto.ycsafehelper.util.ExifUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.CutImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CutImageActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleTV, revokeTV, confirmTV;
	private RelativeLayout resultLayout;
	private ImageView backImage, resultImage;
	private CutImageView cutImageView;

	/**
	 * tempPath is set only after a successful save; uploadImage sends it as the file part, and
	 * onDestroy deletes that file.
	 */
	private String imagePath, tempPath;
	/**
	 * Selects the upload endpoint: 0 posts userid and schoolid to the user image URL, and 1 posts
	 * groupId to the group face image URL.
	 */
	private int imgType;
	private String groupId;
	private Bitmap originalBitmap;
	private Bitmap resultBitmap;

	/**
	 * Static handle used as the Context for toasts and prefs inside the handler.
	 */
	public static CutImageActivity instance = null;

	private void initViews() {
		titleTV = (TextView) findViewById(R.id.titleNameTV);
		titleTV.setText("头像裁剪");

		backImage = (ImageView) findViewById(R.id.titleBackIV);

		resultLayout = (RelativeLayout) findViewById(R.id.laytResultImg);
		revokeTV = (TextView) findViewById(R.id.txtRevoke);
		confirmTV = (TextView) findViewById(R.id.txtConfirm);
		progressDialog = new ProgressDialog(this);

		cutImageView = (CutImageView) findViewById(R.id.cutImageVi);
		// originalBitmap must already be decoded and rotated, which is why onCreate calls this
		// after decoding.
		if (originalBitmap != null)
			cutImageView.setOrigBitmap(originalBitmap);

		resultImage = (ImageView) findViewById(R.id.imgViResult);

		backImage.setOnClickListener(this);
		revokeTV.setOnClickListener(this);
		confirmTV.setOnClickListener(this);
	}

	private boolean saveBitmap(Bitmap bitmap) {
		boolean result = false;
		OutputStream outputStream = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			try {

				File dirFile = new File(Environment
						.getExternalStorageDirectory() + "/saveHelper/temp");
				// The millisecond timestamp name gives each save a new file under the
				// external-storage "saveHelper/temp" directory.
				File file = new File(dirFile, System.currentTimeMillis() + ".jpg");
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}

				outputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				// result is set only after compress returns, so an exception leaves it false and
				// no upload follows.
				result = true;
				tempPath = file.getPath();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "保存图片出错", Toast.LENGTH_SHORT).show();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			Toast.makeText(this, "SD卡不可用，请检查SD卡状态", Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	private void uploadImage() {
		progressDialog.setMessage("正在上传头像，请稍后.....");
		progressDialog.show();

		ArrayList<NameValuePair> files = new ArrayList<>();
		// The "image" entry carries a local file path, not image data, so the request thread
		// uploads the file that saveBitmap wrote.
		files.add(new BasicNameValuePair("image", tempPath));
		ArrayList<NameValuePair> postParams = new ArrayList<>();

		switch (imgType) {
		case 0:
			postParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid));
			postParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid));
			// The what code 0 passed here matches case 0 in the handler built in onCreate.
			new MultiParamRequestThread(this, handler, 0,
					"http://server.example/aqyh/android/user/uploadImage", postParams, files).start();
			break;
		case 1:
			postParams.add(new BasicNameValuePair("groupid", groupId));
			new MultiParamRequestThread(this, handler, 0,
					"http://server.example/aqyh/android/group/uploadFaceImage", postParams, files).start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackIV:
			finish();
			break;

		case R.id.txtRevoke:
			// Undo returns to crop mode: the preview is hidden, the crop view is shown again, and
			// the label goes back to "裁剪".
			resultLayout.setVisibility(View.GONE);
			cutImageView.setVisibility(View.VISIBLE);
			revokeTV.setVisibility(View.INVISIBLE);
			confirmTV.setText("裁剪");
			break;
		case R.id.txtConfirm:
			// The button's current text decides the step, so the texts set here and in the revoke
			// branch must match these comparisons exactly.
			if (confirmTV.getText().equals("裁剪")) {
				resultBitmap = cutImageView.getResultBitmap();
				Logger.logError("CutImgResult",
						resultBitmap.getWidth() + "*" + resultBitmap.getHeight());
				cutImageView.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);
				resultImage.setImageBitmap(resultBitmap);
				revokeTV.setVisibility(View.VISIBLE);
				confirmTV.setText("完成");

			} else if (confirmTV.getText().equals("完成")) {
				boolean result = saveBitmap(resultBitmap);
				if (result)
					uploadImage();
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_image);
		instance = CutImageActivity.this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			imgType = bundle.getInt("imgType");
			imagePath = bundle.getString("path");
			if (getIntent().hasExtra("groupId"))
				groupId = bundle.getString("groupId");
		}

		if (!TextUtils.isEmpty(imagePath)) {
			int sampleSize = 1;
			int limitSize = 2048;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are loaded.
			BitmapFactory.decodeFile(imagePath, opts);
			int bitmapWidth = opts.outWidth;
			int bitmapHeight = opts.outHeight;

			// Images within 2048 on both sides decode at full size. Otherwise the longer side is
			// divided by 2048 with integer division: a 5000×3000 photo gives 5000/2048 = 2, and a
			// 3000×5000 one gives 5000/2048 = 2 as well.
			if (bitmapWidth > limitSize || bitmapHeight > limitSize) {
				if (bitmapWidth >= bitmapHeight)
					sampleSize = bitmapWidth / limitSize;
				else
					sampleSize = bitmapHeight / limitSize;

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;
				originalBitmap = BitmapFactory.decodeFile(imagePath, opts);
			} else {
				originalBitmap = BitmapFactory.decodeFile(imagePath);
			}
		}

		// 根据图像旋转方向调整位图
		int rotate = ExifUtils.getExifRotation(imagePath);
		// The rotated copy replaces originalBitmap before initViews, so the crop view only ever
		// receives the upright image.
		if (rotate != 0 && originalBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
					originalBitmap.getWidth(), originalBitmap.getHeight(),
					matrix, true);
		}

		initViews();

		handler = new ToastHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					String result = (String) msg.obj;
					Logger.logError("UploadAvatar", result);
					try {
						JSONObject jo = new JSONObject(result);
						if (jo.getString("result").equals("ok")) {
							String imgUrl;
							imgUrl = jo.getString("imagePath");

							// Only user avatars (type 0) store the relative path in the "login"
							// prefs, before the server host is prepended for the caller.
							if (imgType == 0)
								UserPrefs.saveString(instance, "login",
										"faceImagePath", imgUrl);
							imgUrl = "http://server.example" + imgUrl;
							Intent intent = new Intent();
							intent.putExtra("imgUrl", imgUrl);
							// Result code 702 carries the absolute image URL back to the launching
							// activity.
							setResult(702, intent);
							String msgString = jo.getString("msg");
							Toast.makeText(instance, msgString, Toast.LENGTH_SHORT)
									.show();
							finish();
						} else {
							String error = jo.getString("msg");
							Toast.makeText(instance, error, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		// The crop view holds its own original bitmap reference, and it is recycled alongside the
		// activity's copy.
		if (originalBitmap != null) {
			originalBitmap.recycle();
			cutImageView.getOrigBitmap().recycle();
		}

		if (!TextUtils.isEmpty(tempPath)) {
			File file = new File(tempPath);
			if (file != null && file.exists())
				file.delete();
		}

		super.onDestroy();
	}
}
