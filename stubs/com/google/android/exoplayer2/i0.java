// Stand-in for ExoPlayer's PlaybackParameters (i0): only named by a listener callback.
package com.google.android.exoplayer2;

public final class i0 {
}
