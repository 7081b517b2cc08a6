// Stand-in for ExoPlayer's MediaSource (t): the stream URI and the data source factory that reads it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.j;

public class t {
	public final Uri uri;
	public final j.a dataSourceFactory;

	public t(Uri uri, j.a dataSourceFactory) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
	}
}
