// Stand-in for ExoPlayer's TrackGroupArray: length groups, get(i) the i-th.
package com.google.android.exoplayer2.source;

/**
 * No equals, so arrays compare by identity, unlike ExoPlayer's.
 */
public final class TrackGroupArray {
	public final int length;
	private final TrackGroup[] groups;

	public TrackGroupArray(TrackGroup... groups) {
		this.groups = groups;
		length = groups.length;
	}

	public TrackGroup get(int index) {
		return groups[index];
	}
}
