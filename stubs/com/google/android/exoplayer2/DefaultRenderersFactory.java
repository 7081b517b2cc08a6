// Stand-in for ExoPlayer's DefaultRenderersFactory: the stand-in player renders nothing, so it holds nothing.
package com.google.android.exoplayer2;

/**
 * Creates no renderers, unlike ExoPlayer's factory.
 */
public class DefaultRenderersFactory {
}
