// Stand-in for ExoPlayer's HlsMediaSource: its Factory makes a source the stand-in player reads as a playlist.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {
	public static final class Factory {
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		/**
		 * Returns a plain MediaSource; ExoPlayer returns an HlsMediaSource.
		 */
		public MediaSource createMediaSource(Uri uri) {
			return new MediaSource(uri, dataSourceFactory);
		}
	}
}
