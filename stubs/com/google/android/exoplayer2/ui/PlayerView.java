// Stand-in for ExoPlayer's PlayerView: a plain frame holding the player, its resize mode and a subtitle view.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
	private final SubtitleView subtitleView;
	private SimpleExoPlayer player;
	private int resizeMode;
	private boolean keepContentOnPlayerReset;

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		subtitleView = new SubtitleView(context);
		addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Only stores the player, as the resize mode and keep flag are only stored; nothing is drawn
	 * and no listener is attached, unlike ExoPlayer's view.
	 */
	public void setPlayer(SimpleExoPlayer player) {
		this.player = player;
	}

	/** 0 fit, 1 fixed width, 3 fill. */
	public void setResizeMode(int resizeMode) {
		this.resizeMode = resizeMode;
	}

	public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
		this.keepContentOnPlayerReset = keepContentOnPlayerReset;
	}

	public SubtitleView getSubtitleView() {
		return subtitleView;
	}
}
