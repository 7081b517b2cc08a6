// Stand-in for ExoPlayer's Timeline (u0): only named by listener callbacks.
package com.google.android.exoplayer2;

public final class u0 {
}
