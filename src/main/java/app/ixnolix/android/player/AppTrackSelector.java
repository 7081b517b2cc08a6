package app.ixnolix.android.player;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The app's track selector: the player library's default one, which keeps the audio and subtitle
 * overrides and the disabled renderers the screens set through its parameters.
 */
public class AppTrackSelector extends DefaultTrackSelector {
}
