// Stand-in for ExoPlayer's MappingTrackSelector and MappedTrackInfo: the track groups per renderer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
	private MappedTrackInfo current;

	/** The player hands over the groups of the source it prepared. */
	public void onSelectionActivated(MappedTrackInfo mappedTrackInfo) {
		current = mappedTrackInfo;
	}

	public MappedTrackInfo getCurrentMappedTrackInfo() {
		return current;
	}

	/** Renderer i plays track type i (1 audio, 2 video, 3 text). */
	public static final class MappedTrackInfo {
		public final int length;
		private final TrackGroupArray[] groups;

		public MappedTrackInfo(TrackGroupArray[] rendererTrackGroups) {
			groups = rendererTrackGroups;
			length = groups.length;
		}

		public int getRendererCount() {
			return length;
		}

		public TrackGroupArray getTrackGroups(int rendererIndex) {
			return groups[rendererIndex];
		}

		/** Support for a track type: 0 no tracks, 3 playable. */
		public int getTypeSupport(int trackType) {
			// Takes the track type itself as the renderer index and never gives 1 or 2; ExoPlayer
			// checks every renderer of that type.
			return groups[trackType].length > 0 ? 3 : 0;
		}
	}
}
