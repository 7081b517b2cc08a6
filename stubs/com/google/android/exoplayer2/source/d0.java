// Stand-in for ExoPlayer's TrackGroupArray (d0): b groups, a(i) the i-th.
package com.google.android.exoplayer2.source;

public final class d0 {
	public final int b;
	private final c0[] groups;

	public d0(c0... groups) {
		this.groups = groups;
		b = groups.length;
	}

	public c0 a(int index) {
		return groups[index];
	}
}
