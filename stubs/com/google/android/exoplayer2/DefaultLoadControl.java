// Stand-in for ExoPlayer's DefaultLoadControl and its Builder: keeps the buffer settings.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public final class DefaultLoadControl {
	DefaultAllocator allocator;
	int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, targetBufferBytes;
	boolean prioritizeTimeOverSizeThresholds;

	public static final class Builder {
		private final DefaultLoadControl loadControl = new DefaultLoadControl();

		public Builder setAllocator(DefaultAllocator allocator) {
			loadControl.allocator = allocator;
			return this;
		}

		/**
		 * Takes any values, while ExoPlayer checks them, for example that the maximum is not below
		 * the minimum.
		 */
		public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
			loadControl.minBufferMs = minBufferMs;
			loadControl.maxBufferMs = maxBufferMs;
			loadControl.bufferForPlaybackMs = bufferForPlaybackMs;
			loadControl.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
			return this;
		}

		public Builder setTargetBufferBytes(int targetBufferBytes) {
			loadControl.targetBufferBytes = targetBufferBytes;
			return this;
		}

		public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritizeTimeOverSizeThresholds) {
			loadControl.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
			return this;
		}

		public DefaultLoadControl createDefaultLoadControl() {
			return loadControl;
		}
	}
}
