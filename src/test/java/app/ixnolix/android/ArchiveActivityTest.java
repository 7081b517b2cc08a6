package app.ixnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.ixnolix.android.common.Prefs;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.k0;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ixnolix.app.R;
import server.BackendServer;

/** ArchiveActivity started as the guide starts it (prefs arcData, arcChannel, arcOffset, epgId) on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    private BackendServer server;
    private ArchiveActivity activity;
    /** Yesterday's "Weather" (13:00-13:30 UTC) on channel 101 of the sample programmes; "Headlines" follows. */
    private long start;

    @Before
    public void startArchive() throws Exception {
        server = BackendServer.start(0, new File("stubs/data/playlist.json"), new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + server.port());
        start = System.currentTimeMillis() / 1000 / 86400 * 86400 - 86400 + 13 * 3600;
        Prefs.putPref("arcData", "{\"pos\":1,\"favPos\":2,\"chNr\":\"101\",\"chName\":\"News One\",\"chUrl\":\"http://tv.example/streams/1.m3u8\",\"logo\":\"\",\"agent\":\"\"}");
        Prefs.putPref("arcChannel", "1");
        Prefs.putPref("arcOffset", Long.toString(start));
        Prefs.putPref("epgId", "1");
        activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        waitFor(() -> text(R.id.bitrateValue).equals("1280x720"));
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty("ixnolix.backend");
    }

    @Test
    public void playsTheProgrammeFromItsStartWithItsInfoThenTheNextOne() {
        Uri uri = streamUri();
        assertEquals("/streams/1.m3u8", uri.getPath());
        assertEquals(0, offset());
        assertTrue(Math.abs(Long.parseLong(uri.getQueryParameter("lutc")) - System.currentTimeMillis() / 1000) < 60);
        assertEquals("2", text(R.id.channelNumber));
        assertTrue(shown(R.id.channelNmFav));
        assertEquals("News One", text(R.id.channelName));
        assertEquals("Weather", text(R.id.channelEPG1));
        assertEquals("Weather on News One.", text(R.id.channelInfoDesc));
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        assertEquals(hhmm.format(new Date(start * 1000)) + " - " + hhmm.format(new Date((start + 1800) * 1000)), text(R.id.channelTime1));
        assertEquals("+30", text(R.id.channelLeft1));

        idleFor(Duration.ofMinutes(30));
        waitFor(() -> text(R.id.channelEPG1).equals("Headlines"));
        assertEquals("+90", text(R.id.channelLeft1));
    }

    @Test
    public void seeksByOneAndFiveMinutesButNotBeforeTheStart() {
        press(KeyEvent.KEYCODE_F);
        assertEquals("+25", text(R.id.channelLeft1));
        idleFor(Duration.ofSeconds(1));
        assertOffset(300);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idleFor(Duration.ofSeconds(1));
        assertOffset(660);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        idleFor(Duration.ofSeconds(1));
        assertOffset(300);
        press(KeyEvent.KEYCODE_W);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        idleFor(Duration.ofSeconds(1));
        assertTrue(offset() <= 1);
        assertEquals("+30", text(R.id.channelLeft1));
    }

    @Test
    public void pausesResumesAndToggles() {
        press(KeyEvent.KEYCODE_A);
        assertEquals("Paused", text(R.id.bitrateValue));
        idleFor(Duration.ofMinutes(2));
        assertEquals("+30", text(R.id.channelLeft1));
        press(KeyEvent.KEYCODE_P);
        assertEquals("Resumed", text(R.id.bitrateValue));
        press(KeyEvent.KEYCODE_U);
        assertEquals("Paused", text(R.id.bitrateValue));
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals("Resumed", text(R.id.bitrateValue));
        idleFor(Duration.ofMinutes(2));
        assertEquals("+28", text(R.id.channelLeft1));
    }

    @Test
    public void volumeAspectAndClock() {
        press(KeyEvent.KEYCODE_Z);
        assertEquals("Fullscreen", text(R.id.aspectWindow));
        assertEquals("2", Prefs.getPref("ar-101"));
        press(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("Zoom", text(R.id.aspectWindow));
        press(KeyEvent.KEYCODE_Y);
        assertTrue(shown(R.id.fsClock));
        assertEquals("on", Prefs.getPref("fsClock"));

        hold(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        assertEquals("90", Prefs.getPref("currentVolume"));
        hold(KeyEvent.KEYCODE_DPAD_DOWN, 18);
        assertTrue(shown(R.id.volumeMute));
        idleFor(Duration.ofSeconds(2));
        hold(KeyEvent.KEYCODE_DPAD_UP, 1);
        assertEquals("5", Prefs.getPref("currentVolume"));
        assertFalse(shown(R.id.volumeMute));
    }

    @Test
    public void toolsPanelAndTheAudioAndSubtitleMenu() {
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertTrue(shown(R.id.fsTools));
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Fullscreen", text(R.id.aspectWindow));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(shown(R.id.fsTools));
        assertTrue(shown(R.id.audioListOuter));
        assertEquals(7, ((android.widget.ListView) activity.findViewById(R.id.audioList)).getCount());

        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1-1-0", Prefs.getPref("audio-101"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("3-1-0", Prefs.getPref("subs-101"));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.audioListOuter));

        press(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertTrue(shown(R.id.audioListOuter));
    }

    @Test
    public void settingsMenuValuesAndActions() {
        Prefs.putPref("newVersion", "2.0");
        hold(KeyEvent.KEYCODE_MENU, 1);
        assertTrue(shown(R.id.settingsMenuOuter));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("5000", Prefs.getPref("bufferSize"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("2000", Prefs.getPref("bufferSize"));
        assertEquals("2 s", ((TextView) settingsRow().findViewById(R.id.settingsValue)).getText().toString());

        for (int i = 0; i < 6; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        hold(KeyEvent.KEYCODE_MENU, 1);
        for (int i = 0; i < 8; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Downloading Update", ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", Prefs.getPref("plistUpdate"));
    }

    @Test
    public void exitKeyTwiceWithinThreeSecondsLeaves() {
        press(KeyEvent.KEYCODE_X);
        assertTrue(shown(R.id.exitWindow));
        idleFor(Duration.ofSeconds(3));
        assertFalse(shown(R.id.exitWindow));
        press(KeyEvent.KEYCODE_ESCAPE);
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_X);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerErrorsAndBackToTheLiveScreen() throws Exception {
        playerError(new IOException("lost"));
        press(KeyEvent.KEYCODE_R);
        assertTrue(shown(R.id.audioListOuter));
        press(KeyEvent.KEYCODE_BACK);

        MediaCodecRenderer.DecoderInitializationException decoder = new MediaCodecRenderer.DecoderInitializationException();
        decoder.b = "video/hevc";
        playerError(decoder);
        assertEquals("This device does not provide a decoder for video/hevc", ShadowToast.getTextOfLatestToast());

        playerError(new BehindLiveWindowException());
        press(KeyEvent.KEYCODE_R);
        assertFalse(shown(R.id.audioListOuter));
        waitFor(() -> text(R.id.bitrateValue).equals("1280x720"));
        press(KeyEvent.KEYCODE_R);
        assertTrue(shown(R.id.audioListOuter));
        press(KeyEvent.KEYCODE_BACK);

        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals("fullscreen", Prefs.getPref("lastState"));
    }

    /** Hands the player listener an error as the player reports it (type 1 renderer, 0 source). */
    private void playerError(Exception cause) throws Exception {
        Constructor<ExoPlaybackException> error = ExoPlaybackException.class.getDeclaredConstructor(int.class, Exception.class);
        error.setAccessible(true);
        Constructor<?> listener = Class.forName(ArchiveActivity.class.getName() + "$PlayerEventListener").getDeclaredConstructor(ArchiveActivity.class);
        listener.setAccessible(true);
        ((k0.b) listener.newInstance(activity)).o(error.newInstance(cause instanceof IOException ? 0 : 1, cause));
    }

    private Uri streamUri() {
        try {
            Field f = ArchiveActivity.class.getDeclaredField("streamUri");
            f.setAccessible(true);
            return (Uri) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Seconds from the programme start the stream was asked for. */
    private long offset() {
        return Long.parseLong(streamUri().getQueryParameter("utc")) - start;
    }

    /** The stream was asked for at the offset, give or take the seconds played meanwhile. */
    private void assertOffset(long seconds) {
        assertTrue(offset() + " for " + seconds, offset() >= seconds && offset() < seconds + 10);
    }

    private View settingsRow() {
        return ((android.widget.ListView) activity.findViewById(R.id.settingsMenuList)).getSelectedView();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
    }

    /** Holds the key down for the repeats (the first repeat is the long press), then lets go. */
    private void hold(int key, int repeats) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= repeats; i++) {
            activity.dispatchKeyEvent(new KeyEvent(down, down + i * 50L, KeyEvent.ACTION_DOWN, key, i, 0, 0, 0, i == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
            idle();
        }
        activity.dispatchKeyEvent(new KeyEvent(down, down + repeats * 50L, KeyEvent.ACTION_UP, key, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
