/*
 * Stand-in for VideoPlayerManager's VideoPlayerView (com.volokh.danylo.video_player_manager.ui), as
 * the app's copy has it: a ScalableTextureView that plays a URL with an android.media.MediaPlayer,
 * exposed through getMediaPlayer(), and tells its listeners on the main thread.
 */
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayerView extends ScalableTextureView implements TextureView.SurfaceTextureListener {
    private final List<MediaPlayerWrapper.MainThreadMediaPlayerListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;
    /** Whether the video plays once prepared; pause() before then keeps it paused. */
    private boolean playWhenPrepared;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void addMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        listeners.add(listener);
    }

    /** The player of the video set by the manager, or null. */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** Called by the manager: plays the video at this URL from the start. */
    public void play(String url) {
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        playWhenPrepared = true;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoPreparedMainThread();
            }
            if (playWhenPrepared && p == mediaPlayer) {
                p.start();
            }
        });
        mp.setOnCompletionListener(p -> {
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoCompletionMainThread();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            error(what, extra);
            return true;
        });
        mp.setOnBufferingUpdateListener((p, percent) -> {
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
                l.onBufferingUpdateMainThread(percent);
            }
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoSizeChangedMainThread(width, height);
            }
        });
        try {
            mp.setDataSource(getContext(), Uri.parse(url));
            mp.setSurface(surface);
            mp.prepareAsync();
        } catch (Exception e) {
            error(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        playWhenPrepared = true;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Called by the manager: ends the video. */
    public void stop() {
        if (mediaPlayer != null) {
            releasePlayer();
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
                l.onVideoStoppedMainThread();
            }
        }
    }

    private void error(int what, int extra) {
        for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : new ArrayList<>(listeners)) {
            l.onErrorMainThread(what, extra);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
