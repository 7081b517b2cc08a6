// Stand-in for ExoPlayer's AdaptiveTrackSelection.Factory: the stand-in player adapts nothing.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
	public static final class Factory {
	}
}
