// Stand-in for ExoPlayer's DefaultBandwidthMeter (n): the stand-in player measures nothing.
package com.google.android.exoplayer2.upstream;

public final class n {
}
