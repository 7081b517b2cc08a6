// Stand-in for ExoPlayer's TrackGroup: length formats, getFormat(i) the i-th.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
	public final int length;
	private final Format[] formats;

	/**
	 * Accepts an empty list, which ExoPlayer rejects.
	 */
	public TrackGroup(Format... formats) {
		this.formats = formats;
		length = formats.length;
	}

	public Format getFormat(int index) {
		return formats[index];
	}
}
