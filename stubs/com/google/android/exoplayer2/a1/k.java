// Stand-in for ExoPlayer's TrackSelectionArray (k): only passed to the listeners' tracks callback.
package com.google.android.exoplayer2.a1;

public final class k {
}
