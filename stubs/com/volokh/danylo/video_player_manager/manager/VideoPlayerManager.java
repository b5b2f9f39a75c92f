/*
 * Stand-in for VideoPlayerManager's VideoPlayerManager interface
 * (com.volokh.danylo.video_player_manager.manager; see SingleVideoPlayerManager).
 */
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

public interface VideoPlayerManager<T extends MetaData> {
    /** Stops what plays and plays the video at this URL in this view. */
    void playNewVideo(T currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl);

    void stopAnyPlayback();
}
