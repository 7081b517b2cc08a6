// Stand-in for ExoPlayer's Player (k0): its EventListener (k0.b) and DefaultEventListener (k0.a).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.a1.k;
import com.google.android.exoplayer2.source.d0;

public interface k0 {

	interface b {
		default void n(u0 timeline, Object manifest, int reason) {}
		default void F(d0 trackGroups, k trackSelections) {}
		default void I(boolean isLoading) { l0.j(this, isLoading); }
		default void e(boolean playWhenReady, int playbackState) {}
		default void d(int playbackSuppressionReason) { l0.d(this, playbackSuppressionReason); }
		default void R(boolean isPlaying) { l0.a(this, isPlaying); }
		default void g(int repeatMode) {}
		default void f(boolean shuffleModeEnabled) {}
		default void o(ExoPlaybackException error) {}
		default void h(int reason) { l0.h(this, reason); }
		default void c(i0 playbackParameters) {}
		default void r() { l0.i(this); }
	}

	abstract class a implements b {
		@Override
		public void n(u0 timeline, Object manifest, int reason) {
			a(timeline, manifest);
		}

		public void a(u0 timeline, Object manifest) {}
	}
}
