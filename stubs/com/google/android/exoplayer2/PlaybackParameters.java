// Stand-in for ExoPlayer's PlaybackParameters: only named by a listener callback.
package com.google.android.exoplayer2;

/**
 * Holds no speed or pitch, unlike ExoPlayer.
 */
public final class PlaybackParameters {
}
