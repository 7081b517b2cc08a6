// Stand-in for ExoPlayer's ExtractorMediaSource (w) and its Factory (w.a): a progressive stream.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.j;

public final class w {
	public static final class a {
		private final j.a dataSourceFactory;

		public a(j.a dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public t a(Uri uri) {
			return new t(uri, dataSourceFactory);
		}
	}
}
