// Stand-in for ExoPlayer's Format: one track's mime type, language, channels and size.
package com.google.android.exoplayer2;

public final class Format {
	public final String sampleMimeType, language;
	public final int channelCount, width, height;

	public Format(String sampleMimeType, String language, int channelCount, int width, int height) {
		this.sampleMimeType = sampleMimeType;
		this.language = language;
		this.channelCount = channelCount;
		this.width = width;
		this.height = height;
	}
}
