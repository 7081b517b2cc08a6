// Stand-in for ExoPlayer's MediaSource: the stream URI and the data source factory that reads it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A class with public fields here; ExoPlayer's MediaSource is an interface.
 */
public class MediaSource {
	public final Uri uri;
	public final DataSource.Factory dataSourceFactory;

	public MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
	}
}
