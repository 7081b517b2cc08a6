// Stand-in for ExoPlayer's DefaultDashChunkSource (g_2) and its Factory (g_2.a): the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.j;

public final class g_2 {
	public static final class a {
		public a(j.a dataSourceFactory) {
		}
	}
}
