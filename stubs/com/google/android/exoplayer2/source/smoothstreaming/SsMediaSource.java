// Stand-in for ExoPlayer's SsMediaSource: its Factory makes a source whose manifest the stand-in player reads.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource {
	public static final class Factory {
		private final DataSource.Factory manifestDataSourceFactory;

		/**
		 * Ignores the chunk source factory, which ExoPlayer uses to load fragments.
		 */
		public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
			this.manifestDataSourceFactory = manifestDataSourceFactory;
		}

		public MediaSource createMediaSource(Uri uri) {
			return new MediaSource(uri, manifestDataSourceFactory);
		}
	}
}
