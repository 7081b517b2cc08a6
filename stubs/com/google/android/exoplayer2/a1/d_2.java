// Stand-in for ExoPlayer's DefaultTrackSelector (d_2): keeps the parameters and overrides the code sets.
package com.google.android.exoplayer2.a1;

import com.google.android.exoplayer2.source.d0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class d_2 extends com.google.android.exoplayer2.a1.f_2 {
	private e_2 parameters = new e_2(null);

	public e_2 m() {
		return new e_2(parameters);
	}

	public void M(e_2 parameters) {
		this.parameters = new e_2(parameters);
	}

	/** ParametersBuilder: disabled renderers, and per renderer the override and the groups it was set for. */
	public static final class e_2 {
		public final Set<Integer> disabled = new HashSet<>();
		public final Map<Integer, f_2> overrides = new HashMap<>();
		public final Map<Integer, d0> overrideGroups = new HashMap<>();

		e_2(e_2 from) {
			if (from != null) {
				disabled.addAll(from.disabled);
				overrides.putAll(from.overrides);
				overrideGroups.putAll(from.overrideGroups);
			}
		}

		public e_2 e(int rendererIndex, d0 groups, f_2 override) {
			overrides.put(rendererIndex, override);
			overrideGroups.put(rendererIndex, groups);
			return this;
		}

		/** Keeps the renderer's override only if it was set for these groups (drops one left from another stream). */
		public e_2 b(int rendererIndex, d0 groups) {
			if (overrideGroups.get(rendererIndex) != groups) {
				overrides.remove(rendererIndex);
				overrideGroups.remove(rendererIndex);
			}
			return this;
		}

		public e_2 d(int rendererIndex, boolean disabled) {
			if (disabled) this.disabled.add(rendererIndex);
			else this.disabled.remove(rendererIndex);
			return this;
		}
	}

	/** SelectionOverride: a group index and a track index in it. */
	public static final class f_2 {
		public final int a, b;

		public f_2(int groupIndex, int trackIndex) {
			a = groupIndex;
			b = trackIndex;
		}
	}
}
