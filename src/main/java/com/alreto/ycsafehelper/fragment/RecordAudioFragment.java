/*
 * Records a voice clip to a fixed file, then lets the user play it back, discard it or confirm it.
 * One control image drives a three-step state: idle starts MediaRecorder, recording stops it and
 * switches to recorded, and recorded toggles MediaPlayer playback. Recording and playback each
 * start a one-second Timer whose ticks are posted to timerHandler, which updates the time on the
 * main thread. Cancel deletes the file and reports an empty path to the host activity, which must
 * implement BaseFragment.StringCallback or the cast throws. Confirm returns the path as the
 * activity result and closes the activity.
 */
package com.alreto.ycsafehelper.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.FileUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音页（RecordActivity 的“语音”页）：录制、试听、取消、确定。
 * 录好或取消时通过 StringCallback 告知宿主当前录音路径；确定时 setResult(1, SoundPath) 并关闭。
 */
public class RecordAudioFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Every recording writes to storageDir plus fileName, so a new recording overwrites the last
     * one.
     */
    public static String storageDir = FileUtil.getStoragePath() + "/xyt/recordFile/";
    public static String fileName = "sound.amr";

    private MediaRecorder recorder;
    private MediaPlayer mediaPlayer;
    // 0: 未录音, 1: 录音中, 2: 已录好
    private int state = 0;
    /**
     * Meaningful only in state 2; startPlayback sets it and stopPlayback clears it.
     */
    private boolean playing = false;
    private Timer timer;
    /**
     * The time shown on the next tick, in milliseconds; startTimer resets it to 0.
     */
    private long elapsedMs = 0L;

    private ImageView controlImage;
    private TextView timeText;
    private TextView cancelText;
    private TextView confirmText;
    /**
     * The path of the clip to return. It starts as the constructor argument, is set after
     * recording and is cleared on cancel.
     */
    private String filePath;

    public RecordAudioFragment(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio, container, false);
        controlImage = (ImageView) view.findViewById(R.id.controlImg);
        timeText = (TextView) view.findViewById(R.id.timeText);
        cancelText = (TextView) view.findViewById(R.id.cancelText);
        confirmText = (TextView) view.findViewById(R.id.confirmText);
        controlImage.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An existing file at the given path skips straight to the recorded state, so the clip can
        // be played, discarded or confirmed.
        if (!FileUtil.isEmpty(filePath) && new File(filePath).exists()) {
            showRecorded();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == controlImage) {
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
                        startPlayback();
                    }
                    break;
                default:
                    break;
            }
        } else if (v == cancelText) {
            // Stopping first cancels the timer and releases the player before the file is removed.
            stopPlayback();
            File file = new File(storageDir + fileName);
            if (file.exists()) {
                file.delete();
            }
            filePath = "";
            state = 0;
            controlImage.setImageResource(R.drawable.audio_luyin_start);
            timeText.setText("点击开始录音");
            cancelText.setVisibility(View.GONE);
            confirmText.setVisibility(View.GONE);
            ((BaseFragment.StringCallback) getActivity()).onResult("");
        } else if (v == confirmText) {
            stopPlayback();
            Intent intent = new Intent();
            intent.putExtra("SoundPath", filePath);
            // Returns result code 1 with the path under SoundPath, then closes the host activity.
            getActivity().setResult(1, intent);
            getActivity().finish();
        }
    }

    private void startRecording() {
        // Without a mounted card nothing is created and state stays 0.
        if (!CommonUtils.isSdCardMounted()) {
            Toast.makeText(getActivity(), "SD卡不存在，请插入SD卡！", Toast.LENGTH_SHORT).show();
            return;
        }
        File folder = new File(storageDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            recorder = new MediaRecorder();
            // These calls follow the order MediaRecorder requires: source, output format, encoder,
            // output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(storageDir + fileName);
            recorder.prepare();
            recorder.start();
            // State moves to 1 only after start succeeds.
            state = 1;
            controlImage.setImageResource(R.drawable.audio_luyin_end);
            cancelText.setVisibility(View.GONE);
            confirmText.setVisibility(View.GONE);
            startTimer();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the partly set up recorder and leaves state at 0, so the next
            // tap tries again.
            releaseRecorder();
            Toast.makeText(getActivity(), "录音失败！", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        stopTimer();
        try {
            // stop throws if no audio was captured, e.g. after a very quick tap. The error is
            // logged and the file is still treated as recorded.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseRecorder();
        // filePath is set before the host is notified, so the callback receives the new path.
        filePath = storageDir + fileName;
        showRecorded();
        ((BaseFragment.StringCallback) getActivity()).onResult(filePath);
    }

    private void showRecorded() {
        // Used both after a fresh recording and for a file that already exists at start-up.
        state = 2;
        controlImage.setImageResource(R.drawable.audio_luyin_play);
        timeText.setText("点击播放录音");
        cancelText.setVisibility(View.VISIBLE);
        confirmText.setVisibility(View.VISIBLE);
    }

    private void startPlayback() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // When the clip ends on its own, stopPlayback releases the player and restores the
            // play icon.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopPlayback();
                }
            });
            playing = true;
            controlImage.setImageResource(R.drawable.audio_luyin_end);
            startTimer();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setDataSource or prepare releases the half-built player. playing is still
            // false, so the icon stays as it was.
            stopPlayback();
        }
    }

    /**
     * Can be called when nothing is playing: it cancels any timer, releases any player, and resets
     * the icon only if playing was set.
     */
    private void stopPlayback() {
        stopTimer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playing) {
            playing = false;
            controlImage.setImageResource(R.drawable.audio_luyin_play);
        }
    }

    private void startTimer() {
        elapsedMs = 0L;
        timer = new Timer();
        // The first tick fires at once and the next ones every 1000 ms. The task runs on the
        // Timer's background thread, so it only posts to timerHandler, which updates views on the
        // thread that created it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // The field is cleared because a cancelled Timer cannot schedule again; the next
        // startTimer creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Nulling the field tells onDestroy there is no recorder left to stop.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        // A recording still running when the fragment is destroyed is stopped and released, which
        // frees the microphone.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            releaseRecorder();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows the current value, then adds one second. The first tick shows 00:00, and at
            // elapsedMs 65000 it shows 01:05.
            timeText.setText(String.format("%02d:%02d", elapsedMs / 1000 / 60, elapsedMs / 1000 % 60));
            elapsedMs += 1000;
        }
    };
}
