// Stand-in for ExoPlayer's Format (b0): one track's mime type, language, channels and size.
package com.google.android.exoplayer2;

public final class b0 {
	public final String j, B;
	public final int w, o, p;

	public b0(String sampleMimeType, String language, int channelCount, int width, int height) {
		j = sampleMimeType;
		B = language;
		w = channelCount;
		o = width;
		p = height;
	}
}
