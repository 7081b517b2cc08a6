// Stand-in for ExoPlayer's MappingTrackSelector (f_2) and MappedTrackInfo (f_2.a): the track groups per renderer.
package com.google.android.exoplayer2.a1;

import com.google.android.exoplayer2.source.d0;

public abstract class f_2 {
	private a current;

	/** The player hands over the groups of the source it prepared. */
	public void onSelectionActivated(a mappedTrackInfo) {
		current = mappedTrackInfo;
	}

	public a g() {
		return current;
	}

	/** Renderer i plays track type i (1 audio, 2 video, 3 text). */
	public static final class a {
		public final int a;
		private final d0[] groups;

		public a(d0[] rendererTrackGroups) {
			groups = rendererTrackGroups;
			a = groups.length;
		}

		public int c() {
			return a;
		}

		public d0 f(int rendererIndex) {
			return groups[rendererIndex];
		}

		/** Support for a track type: 0 no tracks, 3 playable. */
		public int h(int trackType) {
			return groups[trackType].b > 0 ? 3 : 0;
		}
	}
}
