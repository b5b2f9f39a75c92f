/*
 * Stand-in for VideoPlayerManager's SingleVideoPlayerManager
 * (com.volokh.danylo.video_player_manager.manager): one video plays at a time; starting another
 * stops the one playing. Runs on the main thread.
 */
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public class SingleVideoPlayerManager implements VideoPlayerManager<MetaData> {
    private final PlayerItemChangeListener playerItemChangeListener;
    private VideoPlayerView current;

    public SingleVideoPlayerManager(PlayerItemChangeListener playerItemChangeListener) {
        this.playerItemChangeListener = playerItemChangeListener;
    }

    /**
     * Here the work runs at once on the calling thread; the library queues these player calls on
     * its own background thread.
     */
    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl) {
        stopAnyPlayback();
        current = videoPlayerView;
        videoPlayerView.play(videoUrl);
        playerItemChangeListener.onPlayerItemChanged(currentItemMetaData);
    }

    @Override
    public void stopAnyPlayback() {
        VideoPlayerView playing = current;
        // Cleared first: the stopped view's listeners may call back here.
        current = null;
        if (playing != null) {
            playing.stop();
        }
    }
}
