package app.ixnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    /** Starts the stand-in backend and the screen with the prefs the licence check stores. */
    private void start(File playlist, String... prefs) throws Exception {
        backend = BackendServer.start(0, playlist, new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2)
            Prefs.putPref(prefs[i], prefs[i + 1].replace("{server}", "http://127.0.0.1:" + backend.port()));
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("ixnolix.backend");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void waitForPlayback() throws InterruptedException {
        waitFor(() -> text(R.id.bitrateValue).matches("Live|\\d+x\\d+") && !text(R.id.channelEPG1).isEmpty());
    }

    @Test
    public void startsPlayingTheSavedChannelWithItsInfoBar() throws Exception {
        start(new File("stubs/data/playlist.json"), "currentChannel", "4");
        waitForPlayback();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoBar).getVisibility());
        assertEquals("4", text(R.id.channelNumber));
        assertEquals("Sport Live", text(R.id.channelName));
        assertTrue(text(R.id.debugWindow).endsWith("/streams/4.m3u8"));
        assertEquals("4", Prefs.getPref("currentChannel"));
    }

    @Test
    public void restoresFavouritesClockAndVolume() throws Exception {
        // the saved favourite comes back as channel 8, numbered 1 within Favourites
        start(new File("stubs/data/playlist.json"), "currentChannel", "8", "fsClock", "on", "currentVolume", "0",
                "favList", "[{\"gr\":\"Favourites\",\"chNr\":\"202\",\"chName\":\"Motor Racing\",\"chUrl\":\"{server}/streams/5.m3u8\"}]");
        waitForPlayback();

        assertEquals("1", text(R.id.channelNumber));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelNmFav).getVisibility());
        assertEquals("Motor Racing", text(R.id.channelName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsClock).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volumeMute).getVisibility());
    }

    @Test
    public void anEmptyPlaylistOpensTheNoListScreen() throws Exception {
        File empty = File.createTempFile("playlist", ".json");
        Files.write(empty.toPath(), "[]".getBytes());
        start(empty);
        waitFor(() -> activity.isFinishing());

        assertEquals(NoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
