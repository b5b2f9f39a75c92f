/*
 * Stand-in for VideoPlayerManager's PlayerItemChangeListener (see SingleVideoPlayerManager).
 */
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;

public interface PlayerItemChangeListener {
    /** A new video started playing; its meta data may be null. */
    void onPlayerItemChanged(MetaData currentItemMetaData);
}
