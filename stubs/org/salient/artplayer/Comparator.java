/*
 * Stand-in for ArtPlayer's Comparator (org.salient.artplayer; see VideoView): tells whether a
 * VideoView shows what MediaPlayerManager is playing, e.g. a list row rebound to another item.
 */
package org.salient.artplayer;

public interface Comparator {
    boolean compare(VideoView videoView);
}
