/*
 * Single-method callback taking the player view, so a lambda can implement it.
 */
package com.syretec.dnapp.view;

/**
 * Told when an ItemVideoView starts playing.
 */
public interface OnPlayListener {
    void onPlay(ItemVideoView v);
}
