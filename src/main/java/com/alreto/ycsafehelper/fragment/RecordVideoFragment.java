/*
 * Records a video from camera 0 and the microphone into one fixed file under storageDir, then lets
 * the user play it back in the same SurfaceView, discard it, or return its path to the host
 * activity. One control image drives everything: onClick reads state and playing and calls
 * startRecording, stopRecording, startPlayback or stopPlayback. While recording or playing, a
 * one-second Timer posts messages to timerHandler, which writes the elapsed time on the main
 * thread. onDestroy stops and releases whatever recorder, camera, player and timer are still held.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordVideoFragment extends BaseFragment implements View.OnClickListener {

	private Camera camera;
	MediaRecorder recorder;
	File outputFile;
	private boolean recording = false;
	private boolean paused = false;
	private boolean playing = false;
	// 0: idle, 1: recording, 2: recorded and ready to play
	private int state = 0;
	private SurfaceView previewView;
	private Timer timer;
	private ImageView controlImage;
	private TextView timeText;
	private ImageView leftImage;
	private ImageView rightImage;
	private int screenWidth;
	private int screenHeight;
	private long recordElapsedMs = 0l;
	private long playElapsedMs = 0l;

	/**
	 * Computed once when the class loads; storageDir plus fileName is the only output path, so
	 * each new recording overwrites the previous file.
	 */
	public static String storageDir = FileUtil.getStoragePath() + "/xyt/recordFile/";
	public static String fileName = "vedio.mp4";
	private TextView cancelText;
	private TextView confirmText;
	private MediaPlayer mediaPlayer = null;
	private Button playButton;
	private String filePath;

	/**
	 * A previously recorded file; when it exists, onActivityCreated opens the fragment in state 2.
	 * Cleared to an empty string on discard or when stopping fails, and set to the output path on
	 * confirm.
	 */
	public RecordVideoFragment(String filePath) {
		this.filePath = filePath;
	}

	@SuppressWarnings("deprecation")
	private void startRecording() {


		// Disabled while the recorder is being set up so a second tap cannot start another one;
		// every exit path below enables it again.
		controlImage.setEnabled(false);

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(activity, "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
			controlImage.setEnabled(true);
		} else {

			File fileFolder = new File(storageDir);
			if (!fileFolder.exists()) {
				fileFolder.mkdirs();
			}
			try {

				outputFile = new File(storageDir + fileName);
				recorder = new MediaRecorder();

				// The camera must be unlocked before setCamera, so that MediaRecorder can take it
				// over.
				camera = Camera.open(0);
				
				if (camera != null) {
					camera.setDisplayOrientation(90);
					camera.unlock();
					recorder.setCamera(camera);
				}
				// Stores a 90-degree rotation in the file, matching the display orientation set on
				// the camera.
				recorder.setOrientationHint(90);

				// MediaRecorder needs the sources set before the output format and the encoders
				// after it; any other order makes these calls throw IllegalStateException.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				// 3 * 1024 * 1024 = 3,145,728 bits per second.
				recorder.setVideoEncodingBitRate(3 * 1024 * 1024);
				recorder.setOutputFile(outputFile.getAbsolutePath());
				recorder.setPreviewDisplay(previewView.getHolder().getSurface());
				recorder.prepare();
				recorder.start();
				System.out.println("---recording---");
				recording = true;
				state = 1;
				controlImage.setImageResource(R.drawable.audio_luyin_end);
				leftImage.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.VISIBLE);

				cancelText.setVisibility(View.GONE);
				confirmText.setVisibility(View.GONE);

				playButton.setVisibility(View.GONE);
				controlImage.setEnabled(true);
				// TimerTask runs on a background thread, so it only sends what = 1 to
				// timerHandler, which touches the views. The first tick fires at once, then one
				// every 1000 ms.
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						timerHandler.sendMessage(msg);
					}
				}, 0, 1000);
			} catch (Exception e) {
				// Any setup failure releases the recorder and the camera so a later tap can open
				// them again; state stays 0.
				e.printStackTrace();
				recorder.release();
				recorder = null;
				if (camera != null) {
					camera.release();
				}
				controlImage.setEnabled(true);
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void stopRecording() {

		if (recording) {
			// MediaRecorder.stop throws if no valid data was captured, for example when recording
			// is stopped at once; the file is then deleted and the screen goes back to state 0.
			Boolean error = false;
			try {
				recorder.stop();
			} catch (Exception e) {
				error = true;
				state = 0;
				filePath = "";
				File file = new File(storageDir + fileName);
				if (file.exists()) {
					file.delete();
				}
				timeText.setText("点击开始录制");
				controlImage.setImageResource(R.drawable.audio_luyin_start);
				leftImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.GONE);

				cancelText.setVisibility(View.GONE);
				confirmText.setVisibility(View.GONE);

				playButton.setVisibility(View.GONE);
				playing = false;
				if (timer != null) {
					timer.cancel();
				}
				recordElapsedMs = 0l;
				playElapsedMs = 0l;

			}
			// Runs whether or not stop succeeded, so the camera is always handed back.
			recorder.release();
			recorder = null;

			camera.release();

			// Only a successful stop moves to state 2, where the next tap on the control image
			// plays the file.
			if (!error) {
				state = 2;
				controlImage.setImageResource(R.drawable.audio_luyin_play);
				leftImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.GONE);

				cancelText.setVisibility(View.VISIBLE);
				confirmText.setVisibility(View.VISIBLE);

				playButton.setVisibility(View.INVISIBLE);
				if (timer != null) {
					timer.cancel();
				}
			}

		}

	}

	/**
	 * State stays 2, so the next tap starts a fresh player from the beginning.
	 */
	private void stopPlayback() {
		playing = false;
		mediaPlayer.release();
		mediaPlayer = null;

		cancelText.setVisibility(View.VISIBLE);
		confirmText.setVisibility(View.VISIBLE);

		playButton.setVisibility(View.INVISIBLE);
		if (timer != null) {
			timer.cancel();
		}
		playElapsedMs = 0l;
	}

	private void startPlayback() {

		cancelText.setVisibility(View.INVISIBLE);
		confirmText.setVisibility(View.INVISIBLE);

		playing = true;
		// A new player is created on each start; stopPlayback and onDestroy release it.
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(storageDir + fileName);
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setDisplay(previewView.getHolder());
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// At the natural end of playback this resets the same flags and views
							// as stopPlayback, but keeps the player object.
							playing = false;
							controlImage.setImageResource(R.drawable.audio_luyin_play);
							cancelText.setVisibility(View.VISIBLE);
							confirmText.setVisibility(View.VISIBLE);

							playButton.setVisibility(View.INVISIBLE);
							playElapsedMs = 0l;
							if (timer != null) {
								timer.cancel();
							}
						}
					});
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message msg = new Message();
					// what = 2 makes timerHandler advance the playback counter instead of the
					// recording counter.
					msg.what = 2;
					timerHandler.sendMessage(msg);
				}
			}, 0, 1000);
		} catch (IOException e) {
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows a file that already exists in the playback state, with cancel and confirm visible.
		if (!FileUtil.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				state = 2;
				controlImage.setImageResource(R.drawable.audio_luyin_play);
				leftImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.GONE);

				cancelText.setVisibility(View.VISIBLE);
				confirmText.setVisibility(View.VISIBLE);

				timeText.setText("点击播放视频");
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		if (v == controlImage) {
			// 0 starts recording, 1 stops it, and 2 toggles playback depending on playing.
			switch (state) {
			case 0:
				startRecording();
				break;
			case 1:
				stopRecording();
				break;
			case 2:
				if (playing) {
					stopPlayback();
				} else {
					playButton.setVisibility(View.INVISIBLE);
					startPlayback();
				}
				break;
			default:
				break;
			}
		} else if (v == cancelText) {
			// Discard deletes the output file and resets the UI, the timer and both counters back
			// to state 0.
			state = 0;

			filePath = "";
			File file = new File(storageDir + fileName);
			if (file.exists()) {
				file.delete();
			}
			timeText.setText("点击开始录制");
			controlImage.setImageResource(R.drawable.audio_luyin_start);
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);

			cancelText.setVisibility(View.GONE);
			confirmText.setVisibility(View.GONE);

			playButton.setVisibility(View.GONE);

			playing = false;

			if (timer != null) {
				timer.cancel();
			}
			recordElapsedMs = 0l;
			playElapsedMs = 0l;
		} else if (v == confirmText) {
			String path = storageDir + fileName;

			filePath = storageDir + fileName;

			Intent intent = new Intent();
			// Returns the output path under the "vedioPath" extra with result code 2, then closes
			// the host activity.
			intent.putExtra("vedioPath", path);
			activity.setResult(2, intent);
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_record_fragment_video,
				null);
		controlImage = (ImageView) view.findViewById(R.id.controlImg);
		previewView = (SurfaceView) view.findViewById(R.id.surfaceView);

		timeText = (TextView) view.findViewById(R.id.timeText);

		leftImage = (ImageView) view.findViewById(R.id.leftImg);
		rightImage = (ImageView) view.findViewById(R.id.rightImg);

		cancelText = (TextView) view.findViewById(R.id.cancelText);
		confirmText = (TextView) view.findViewById(R.id.confirmText);

		playButton = (Button) view.findViewById(R.id.btn_vedioPlay);

		controlImage.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		confirmText.setOnClickListener(this);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		// Example: on a 1080 x 1920 screen, 1080 * 1080 / 1920 = 607 in integer division, so the
		// preview is 607 wide and 1060 (1080 - 20) tall.
		int videoWidth = screenWidth * screenWidth / screenHeight;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				videoWidth, screenWidth - 20);
		params.setMargins(0, 0, 0, 0);

		previewView.setLayoutParams(params);

		previewView.getHolder().setFixedSize(screenWidth, screenHeight);
		previewView.getHolder().setKeepScreenOn(true);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A recorder still held here means the fragment is closing mid-recording; if stop throws,
		// the partial file is deleted and the counters are reset.
		if (recorder != null) {

			try {
				recorder.stop();
			} catch (Exception e) {
				state = 0;
				filePath = "";
				File file = new File(storageDir + fileName);
				if (file.exists()) {
					file.delete();
				}
				if (timer != null) {
					timer.cancel();
				}
				recordElapsedMs = 0l;
				playElapsedMs = 0l;

			}
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that builds
	 * the fragment.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// The value is shown before it is increased, so the first tick shows 00:00.
				// Example: 74000 ms gives 74000 / 1000 / 60 = 1 and 74 % 60 = 14, shown as
				// "01:14".
				int recordMinutes = (int) (recordElapsedMs / 1000 / 60);
				int recordSeconds = (int) (recordElapsedMs / 1000 % 60);

				String recordTime = String.format("%02d:%02d", recordMinutes,
						recordSeconds);

				timeText.setText(recordTime);

				recordElapsedMs += 1000;
				break;
			case 2:
				int playMinutes = (int) (playElapsedMs / 1000 / 60);
				int playSeconds = (int) (playElapsedMs / 1000 % 60);

				String playTime = String.format("%02d:%02d", playMinutes,
						playSeconds);

				timeText.setText(playTime);
				playElapsedMs += 1000;
				break;
			default:
				break;
			}

		};
	};
}
