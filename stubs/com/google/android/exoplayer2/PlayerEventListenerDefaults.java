// Stand-in for the default-method bodies of ExoPlayer's Player.EventListener: they do nothing.
package com.google.android.exoplayer2;

public final class PlayerEventListenerDefaults {
	public static void onSeekProcessed(Player.EventListener listener) {}
	public static void onLoadingChanged(Player.EventListener listener, boolean isLoading) {}
	public static void onPlaybackSuppressionReasonChanged(Player.EventListener listener, int playbackSuppressionReason) {}
	public static void onPositionDiscontinuity(Player.EventListener listener, int reason) {}
	public static void onIsPlayingChanged(Player.EventListener listener, boolean isPlaying) {}
}
