// Stand-in for ExoPlayer's TrackGroup (c0): b formats, a(i) the i-th.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.b0;

public final class c0 {
	public final int b;
	private final b0[] formats;

	public c0(b0... formats) {
		this.formats = formats;
		b = formats.length;
	}

	public b0 a(int index) {
		return formats[index];
	}
}
