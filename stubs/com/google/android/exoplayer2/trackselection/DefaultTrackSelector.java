// Stand-in for ExoPlayer's DefaultTrackSelector: keeps the parameters and overrides the code sets.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {
	private ParametersBuilder parameters = new ParametersBuilder(null);

	public ParametersBuilder buildUponParameters() {
		return new ParametersBuilder(parameters);
	}

	/**
	 * Only keeps a copy, which the player here never reads, while ExoPlayer selects tracks again.
	 */
	public void setParameters(ParametersBuilder parameters) {
		this.parameters = new ParametersBuilder(parameters);
	}

	/** ParametersBuilder: disabled renderers, and per renderer the override and the groups it was set for. */
	public static final class ParametersBuilder {
		public final Set<Integer> disabled = new HashSet<>();
		public final Map<Integer, SelectionOverride> overrides = new HashMap<>();
		public final Map<Integer, TrackGroupArray> overrideGroups = new HashMap<>();

		ParametersBuilder(ParametersBuilder from) {
			if (from != null) {
				disabled.addAll(from.disabled);
				overrides.putAll(from.overrides);
				overrideGroups.putAll(from.overrideGroups);
			}
		}

		public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
			overrides.put(rendererIndex, override);
			overrideGroups.put(rendererIndex, groups);
			return this;
		}

		/** Keeps the renderer's override only if it was set for these groups (drops one left from another stream). */
		public ParametersBuilder clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
			// Compares by identity and clears when the groups differ; ExoPlayer instead removes
			// only the override stored for equal groups and keeps the renderer's others.
			if (overrideGroups.get(rendererIndex) != groups) {
				overrides.remove(rendererIndex);
				overrideGroups.remove(rendererIndex);
			}
			return this;
		}

		public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
			if (disabled) this.disabled.add(rendererIndex);
			else this.disabled.remove(rendererIndex);
			return this;
		}
	}

	/** SelectionOverride: a group index and a track index in it. */
	public static final class SelectionOverride {
		public final int groupIndex, trackIndex;

		public SelectionOverride(int groupIndex, int trackIndex) {
			this.groupIndex = groupIndex;
			this.trackIndex = trackIndex;
		}
	}
}
