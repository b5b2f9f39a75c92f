/*
 * Stand-in for VideoPlayerManager's MediaPlayerWrapper (com.volokh.danylo.video_player_manager.ui):
 * here only its listener interface, which VideoPlayerView calls on the main thread.
 */
package com.volokh.danylo.video_player_manager.ui;

public final class MediaPlayerWrapper {

    private MediaPlayerWrapper() {
    }

    public interface MainThreadMediaPlayerListener {
        void onVideoSizeChangedMainThread(int width, int height);

        void onVideoPreparedMainThread();

        void onVideoCompletionMainThread();

        void onErrorMainThread(int what, int extra);

        void onBufferingUpdateMainThread(int percent);

        void onVideoStoppedMainThread();
    }
}
