// Stand-in for ExoPlayer's TrackSelectionArray: only passed to the listeners' tracks callback.
package com.google.android.exoplayer2.trackselection;

/**
 * Holds no selections, unlike ExoPlayer's.
 */
public final class TrackSelectionArray {
}
