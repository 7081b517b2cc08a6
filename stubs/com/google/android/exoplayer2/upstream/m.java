// Stand-in for ExoPlayer's DefaultAllocator (m): keeps its settings; the stand-in player buffers nothing.
package com.google.android.exoplayer2.upstream;

public final class m {
	final boolean trimOnReset;
	final int individualAllocationSize;

	public m(boolean trimOnReset, int individualAllocationSize) {
		this.trimOnReset = trimOnReset;
		this.individualAllocationSize = individualAllocationSize;
	}
}
