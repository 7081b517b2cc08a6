// Stand-in for ExoPlayer's SubtitleView: shows the cues it is given as text.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

public class SubtitleView extends TextView {
	public SubtitleView(Context context) {
		super(context);
	}

	public void setCues(List<?> cues) {
		// Shows each cue's toString, one per line; ExoPlayer draws the cues.
		setText(cues == null ? "" : TextUtils.join("\n", cues));
	}
}
