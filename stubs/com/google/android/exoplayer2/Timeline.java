// Stand-in for ExoPlayer's Timeline: only named by listener callbacks.
package com.google.android.exoplayer2;

/**
 * Holds no windows or periods, unlike ExoPlayer.
 */
public final class Timeline {
}
