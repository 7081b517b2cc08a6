// Stand-in for ExoPlayer's RenderersFactory (r0): the stand-in player renders nothing, so it holds nothing.
package com.google.android.exoplayer2;

public class r0 {
}
