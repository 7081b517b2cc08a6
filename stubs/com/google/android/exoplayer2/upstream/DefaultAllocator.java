// Stand-in for ExoPlayer's DefaultAllocator: keeps its settings; the stand-in player buffers nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
	final boolean trimOnReset;
	final int individualAllocationSize;

	public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
		this.trimOnReset = trimOnReset;
		this.individualAllocationSize = individualAllocationSize;
	}
}
