/*
 * Plays one network audio clip at a time for web pages, keeping at most one MediaPlayer in a
 * field. startAudio releases any current player, prepares a new one asynchronously and starts it
 * once prepared; completion or a data-source error releases it through stopAudio.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * 网页中的语音播放（.amr/.mp3 链接）。也以 "OpenNativeMethod" 注入网页，供页面调用。
 */
public class AudioPlayer {

    private Context context;
    /**
     * Null whenever nothing is playing or preparing; stopAudio resets it.
     */
    private MediaPlayer mediaPlayer;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * 播放网络音频；正在播放的先停止
     */
    @JavascriptInterface
    public void startAudio(String url) {
        stopAudio();
        Logger.info("AudioPlayer", "startAudio:" + url);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Frees the player as soon as a clip ends instead of waiting for the next start.
                stopAudio();
            }
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            // prepareAsync returns immediately; playback begins in onPrepared once buffering is
            // done.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.logException("AudioPlayer", "语音播放失败:" + url, e);
            stopAudio();
        }
    }

    @JavascriptInterface
    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
