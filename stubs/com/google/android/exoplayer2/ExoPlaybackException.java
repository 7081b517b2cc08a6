// Stand-in for ExoPlayer's ExoPlaybackException: the error the stand-in player reports.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
	/** Type: 0 source, 1 renderer. */
	public final int type;
	public static final int TYPE_SOURCE = 0;

	ExoPlaybackException(int type, Exception cause) {
		super(cause);
		this.type = type;
	}

	/**
	 * Both getters here only cast the cause, while ExoPlayer's check the error type first.
	 */
	public Exception getRendererException() {
		return (Exception) getCause();
	}

	public IOException getSourceException() {
		return (IOException) getCause();
	}
}
