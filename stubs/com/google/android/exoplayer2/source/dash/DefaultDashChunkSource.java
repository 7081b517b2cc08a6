// Stand-in for ExoPlayer's DefaultDashChunkSource and its Factory: the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
	public static final class Factory {
		/**
		 * Ignores the data source factory.
		 */
		public Factory(DataSource.Factory dataSourceFactory) {
		}
	}
}
