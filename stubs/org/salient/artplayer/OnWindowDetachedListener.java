/*
 * Stand-in for ArtPlayer's OnWindowDetachedListener (org.salient.artplayer; see VideoView): the
 * list VideoView that is playing left the window (scrolled away).
 */
package org.salient.artplayer;

public interface OnWindowDetachedListener {
    void onDetached(VideoView videoView);
}
