// Stand-in for ExoPlayer's ExoPlayerFactory: makes the stand-in player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
	/**
	 * Ignores the context, renderers factory and load control, unlike ExoPlayer.
	 */
	public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
		return new SimpleExoPlayer(trackSelector);
	}
}
