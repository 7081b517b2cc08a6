// Stand-in for ExoPlayer's Player: its EventListener and DefaultEventListener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares none of the player's methods, and SimpleExoPlayer here does not implement it, unlike
 * ExoPlayer, whose SimpleExoPlayer is a Player.
 */
public interface Player {

	interface EventListener {
		default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
		default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
		default void onLoadingChanged(boolean isLoading) {}
		default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
		default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
		default void onIsPlayingChanged(boolean isPlaying) {}
		default void onRepeatModeChanged(int repeatMode) {}
		default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
		default void onPlayerError(ExoPlaybackException error) {}
		default void onPositionDiscontinuity(int reason) {}
		default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
		default void onSeekProcessed() {}
	}

	abstract class DefaultEventListener implements EventListener {
		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
			onTimelineChanged(timeline, manifest);
		}

		public void onTimelineChanged(Timeline timeline, Object manifest) {}
	}
}
