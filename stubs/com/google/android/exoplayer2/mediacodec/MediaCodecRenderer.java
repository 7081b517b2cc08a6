// Stand-in for ExoPlayer's MediaCodecRenderer: only its decoder-initialisation error type, which the stand-in player never raises.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
	public static class DecoderInitializationException extends Exception {
		/** Mime type, secure decoder required, decoder name. */
		public String mimeType;
		public boolean secureDecoderRequired;
		public String decoderName;
	}
}
