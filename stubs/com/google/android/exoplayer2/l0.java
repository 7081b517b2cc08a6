// Stand-in for the default-method bodies of ExoPlayer's Player.EventListener (l0): they do nothing.
package com.google.android.exoplayer2;

public final class l0 {
	public static void i(k0.b listener) {}
	public static void j(k0.b listener, boolean isLoading) {}
	public static void d(k0.b listener, int playbackSuppressionReason) {}
	public static void h(k0.b listener, int reason) {}
	public static void a(k0.b listener, boolean isPlaying) {}
}
