/*
 * Stand-in for VideoPlayerManager's MetaData (com.volokh.danylo.video_player_manager.meta): what
 * a list item tells the manager about the video it plays. The app passes none.
 */
package com.volokh.danylo.video_player_manager.meta;

public interface MetaData {
}
