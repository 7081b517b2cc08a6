// Stand-in for ExoPlayer's DashMediaSource: its Factory makes a source whose manifest the stand-in player reads.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource {
	public static final class Factory {
		private final DataSource.Factory manifestDataSourceFactory;

		/**
		 * Ignores the chunk source factory, which ExoPlayer uses to load segments.
		 */
		public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
			this.manifestDataSourceFactory = manifestDataSourceFactory;
		}

		public MediaSource createMediaSource(Uri uri) {
			return new MediaSource(uri, manifestDataSourceFactory);
		}
	}
}
