/*
 * Starts FullscreenActivity on a backend that serves a chosen playlist and the sample programmes,
 * then checks what startup restores from prefs and where an empty playlist leads.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/**
 * Each test starts its own backend through start, and stopBackend closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    private void start(File playlist, String... prefs) throws Exception {
        backend = backend(playlist, PROGRAMMES);
        activity = live(prefs);
    }

    @After
    public void stopBackend() {
        stop(backend);
    }

    private void waitForPlayback() {
        // Playback alone is not enough; the info bar's guide line must be filled too.
        waitFor(() -> isPlaying(activity) && !text(activity, R.id.channelEPG1).isEmpty());
    }

    @Test
    public void startsPlayingTheSavedChannelWithItsInfoBar() throws Exception {
        start(PLAYLIST, "currentChannel", "4");
        waitForPlayback();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoBar).getVisibility());
        assertEquals("4", text(activity, R.id.channelNumber));
        assertEquals("Sport Live", text(activity, R.id.channelName));
        // The debug window ends with the stream path of channel 4.
        assertTrue(text(activity, R.id.debugWindow).endsWith("/streams/4.m3u8"));
        assertEquals("4", Prefs.getPref("currentChannel"));
    }

    @Test
    public void restoresFavouritesClockAndVolume() throws Exception {
        // the saved favourite comes back as channel 8, numbered 1 within Favourites
        start(PLAYLIST, "currentChannel", "8", "fsClock", "on", "currentVolume", "0",
                "favList", "[{\"gr\":\"Favourites\",\"chNr\":\"202\",\"chName\":\"Motor Racing\",\"chUrl\":\"{server}/streams/5.m3u8\"}]");
        waitForPlayback();

        assertEquals("1", text(activity, R.id.channelNumber));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelNmFav).getVisibility());
        assertEquals("Motor Racing", text(activity, R.id.channelName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsClock).getVisibility());
        // currentVolume 0 brings back the mute mark.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volumeMute).getVisibility());
    }

    @Test
    public void anEmptyPlaylistOpensTheNoListScreen() throws Exception {
        File empty = File.createTempFile("playlist", ".json");
        // An empty JSON array: a playlist with no channels.
        Files.write(empty.toPath(), "[]".getBytes());
        start(empty);
        // The activity finishes itself and hands over to the no-list screen.
        waitFor(() -> activity.isFinishing());

        assertEquals(NoListActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
