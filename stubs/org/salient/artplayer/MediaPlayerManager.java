/*
 * Stand-in for ArtPlayer's MediaPlayerManager (org.salient.artplayer): the one
 * android.media.MediaPlayer that all VideoViews share, the VideoView that shows it, and the data
 * of what it plays. Runs on the main thread.
 */
package org.salient.artplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;

import org.salient.artplayer.ui.ControlPanel;

public class MediaPlayerManager {
    private static MediaPlayerManager instance;
    private MediaPlayer player;
    private boolean prepared;
    private VideoView shown;
    private Object dataSource;
    private Object currentData;

    public static synchronized MediaPlayerManager instance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /** The data set up with what is playing, or null. */
    public Object getCurrentData() {
        return currentData;
    }

    Object getDataSource() {
        return dataSource;
    }

    boolean hasPlayer() {
        return player != null;
    }

    /** Plays the view's source in the view, ending what played before. */
    void play(VideoView view) {
        releasePlayer();
        dataSource = view.getDataSourceObject();
        currentData = view.getData();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer p) {
                prepared = true;
                resume();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer p) {
                releasePlayer();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer p, int what, int extra) {
                failed();
                return true;
            }
        });
        show(view);
        try {
            mp.setDataSource(view.getContext(), Uri.parse(String.valueOf(dataSource)));
            mp.prepareAsync();
            if (panel() != null) {
                panel().onStatePreparing();
            }
        } catch (Exception e) {
            failed();
        }
    }

    /** Shows the playback in this view (e.g. a tiny window taking over from the list). */
    void show(VideoView view) {
        if (shown != null && shown != view && shown.getControlPanel() != null) {
            shown.getControlPanel().onStateIdle();
        }
        shown = view;
        if (player != null) {
            player.setSurface(view.getSurface());
            if (prepared && panel() != null) {
                if (player.isPlaying()) {
                    panel().onStatePlaying();
                } else {
                    panel().onStatePaused();
                }
            }
        }
    }

    /** The view's surface came or went. */
    void surfaceChanged(VideoView view) {
        if (view == shown && player != null) {
            player.setSurface(view.getSurface());
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            if (panel() != null) {
                panel().onStatePaused();
            }
        }
    }

    void resume() {
        if (player != null && prepared) {
            player.start();
            if (panel() != null) {
                panel().onStatePlaying();
            }
        }
    }

    /** Closes a tiny window; false when there is none. */
    public boolean backPress() {
        if (getTinyWindow() != null) {
            closeTinyWindow();
            return true;
        }
        return false;
    }

    VideoView getTinyWindow() {
        return shown != null && shown.getWindowType() == VideoView.WindowType.TINY ? shown : null;
    }

    /**
     * Removes the tiny window. Its list row, when on screen, takes the playback back; else it ends.
     */
    public void closeTinyWindow() {
        VideoView tiny = getTinyWindow();
        if (tiny == null) {
            return;
        }
        VideoView parent = tiny.getParentVideoView();
        if (parent != null && parent.isAttachedToWindow() && parent.isCurrentPlay()) {
            show(parent);
        } else {
            releasePlayer();
        }
        if (tiny.getParent() != null) {
            ((ViewGroup) tiny.getParent()).removeView(tiny);
        }
    }

    /** Ends playback and removes the tiny window, e.g. when the screen closes. */
    public void releasePlayerAndView(Context context) {
        closeTinyWindow();
        releasePlayer();
    }

    private ControlPanel panel() {
        return shown == null ? null : shown.getControlPanel();
    }

    private void failed() {
        ControlPanel panel = panel();
        releasePlayer();
        if (panel != null) {
            panel.onStateError();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        dataSource = null;
        currentData = null;
        if (panel() != null) {
            panel().onStateIdle();
        }
        shown = null;
    }
}
