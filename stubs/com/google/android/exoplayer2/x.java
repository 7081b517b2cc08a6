// Stand-in for ExoPlayer's ExoPlayerFactory (x): makes the stand-in player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.a1.d_2;

public final class x {
	public static t0 b(Context context, r0 renderersFactory, d_2 trackSelector, u loadControl) {
		return new t0(trackSelector);
	}
}
