// Stand-in for ExoPlayer's AdaptiveTrackSelection.Factory (a1.b.d_2): the stand-in player adapts nothing.
package com.google.android.exoplayer2.a1.b;

public final class d_2 {
}
