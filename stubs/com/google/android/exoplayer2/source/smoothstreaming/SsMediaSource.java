// Stand-in for ExoPlayer's SsMediaSource: its Factory makes a source whose manifest the stand-in player reads.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.upstream.j;

public final class SsMediaSource {
	public static final class Factory {
		private final j.a manifestDataSourceFactory;

		public Factory(b.a chunkSourceFactory, j.a manifestDataSourceFactory) {
			this.manifestDataSourceFactory = manifestDataSourceFactory;
		}

		public t createMediaSource(Uri uri) {
			return new t(uri, manifestDataSourceFactory);
		}
	}
}
