// Stand-in for ExoPlayer's ExtractorMediaSource and its Factory: a progressive stream.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
	public static final class Factory {
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		/**
		 * Returns a plain MediaSource, not an ExtractorMediaSource as in ExoPlayer.
		 */
		public MediaSource createMediaSource(Uri uri) {
			return new MediaSource(uri, dataSourceFactory);
		}
	}
}
