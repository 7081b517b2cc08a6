package app.ixnolix.android.player;

import com.google.android.exoplayer2.a1.d_2;

/**
 * The app's track selector: the player library's default one, which keeps the audio and subtitle
 * overrides and the disabled renderers the screens set through its parameters.
 */
public class AppTrackSelector extends d_2 {
}
