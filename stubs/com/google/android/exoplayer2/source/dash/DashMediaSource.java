// Stand-in for ExoPlayer's DashMediaSource: its Factory makes a source whose manifest the stand-in player reads.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.upstream.j;

public final class DashMediaSource {
	public static final class Factory {
		private final j.a manifestDataSourceFactory;

		public Factory(g_2.a chunkSourceFactory, j.a manifestDataSourceFactory) {
			this.manifestDataSourceFactory = manifestDataSourceFactory;
		}

		public t createMediaSource(Uri uri) {
			return new t(uri, manifestDataSourceFactory);
		}
	}
}
