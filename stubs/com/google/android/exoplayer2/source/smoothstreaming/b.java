// Stand-in for ExoPlayer's DefaultSsChunkSource (b) and its Factory (b.a): the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.j;

public final class b {
	public static final class a {
		public a(j.a dataSourceFactory) {
		}
	}
}
