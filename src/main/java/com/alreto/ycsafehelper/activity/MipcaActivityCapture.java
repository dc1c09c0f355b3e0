/*
 * Scans QR codes from the camera preview. The camera opens when the preview surface exists and is
 * released when the surface is destroyed or the activity pauses. Each frame is requested with a
 * one-shot callback and decoded on a new thread, and a failed decode re-arms the callback, so only
 * one frame is processed at a time. The first decoded text goes back to the caller in the result
 * extra with RESULT_OK.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.util.Logger;

/**
 * 二维码扫描：相机预览，逐帧解码，扫到后以 RESULT_OK 返回，extra "result" 为扫描内容
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	final String logTag = getClass().getSimpleName();
	SurfaceView previewView;
	Camera camera;
	boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mipca_capture);

		((TextView) findViewById(R.id.titleNameTV)).setText(getIntent().getStringExtra("titleName"));
		findViewById(R.id.titleBackIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview for portrait; the frame bytes handed to decode
			// keep the camera's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "无法打开相机！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Width and height are needed to read the YUV byte array as an image.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				runOnUiThread(new Runnable() {
					public void run() {
						if (text != null) {
							returnResult(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
						}
					}
				});
			}
		}.start();
	}

	private String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is used as the crop area, without a horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	private void returnResult(String text) {
		// Keeps the result single if returnResult is reached again before finish takes effect.
		if (finished) {
			return;
		}
		finished = true;
		Logger.info(logTag, "result:" + text);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing so that no further frame is
			// delivered for this camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}
}
