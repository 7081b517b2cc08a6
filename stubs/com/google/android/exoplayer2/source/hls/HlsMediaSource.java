// Stand-in for ExoPlayer's HlsMediaSource: its Factory makes a source the stand-in player reads as a playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.upstream.j;

public final class HlsMediaSource {
	public static final class Factory {
		private final j.a dataSourceFactory;

		public Factory(j.a dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public t createMediaSource(Uri uri) {
			return new t(uri, dataSourceFactory);
		}
	}
}
