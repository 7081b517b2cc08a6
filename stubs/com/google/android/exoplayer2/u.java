// Stand-in for ExoPlayer's DefaultLoadControl (u) and its Builder (u.a): keeps the buffer settings.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.m;

public final class u {
	m allocator;
	int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes;
	boolean prioritizeTimeOverSizeThresholds;

	public static final class a {
		private final u loadControl = new u();

		public a b(m allocator) {
			loadControl.allocator = allocator;
			return this;
		}

		public a c(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
			loadControl.minBufferMs = minBufferMs;
			loadControl.maxBufferMs = maxBufferMs;
			loadControl.bufferForPlaybackMs = bufferForPlaybackMs;
			loadControl.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
			return this;
		}

		public a e(int targetBufferBytes) {
			loadControl.targetBufferBytes = targetBufferBytes;
			return this;
		}

		public a d(boolean prioritizeTimeOverSizeThresholds) {
			loadControl.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
			return this;
		}

		public u a() {
			return loadControl;
		}
	}
}
