package app.ixnolix.android;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** Playback controls, errors, volume, aspect and clock, tools, tracks, external player, exit, refresh rate. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private BackendServer backend;
    private FullscreenActivity activity;
    /** Every status text shown, and the clock time it was shown at. */
    private final List<String> statuses = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    /** The screen started as the licence check leaves it; channels "pos|group|chNr|name|url" replace the sample playlist. */
    private void start(String[] channels, String... prefs) throws Exception {
        File playlist = new File("stubs/data/playlist.json");
        if (channels.length > 0) {
            StringBuilder list = new StringBuilder("[[{\"name\":\"Films\",\"pos\":0},{\"name\":\"Other\",\"pos\":2}]");
            for (String c : channels) {
                String[] f = c.split("\\|");
                list.append(",{\"pos\":").append(f[0]).append(",\"gr\":\"").append(f[1]).append("\",\"chNr\":\"").append(f[2])
                        .append("\",\"chName\":\"").append(f[3]).append("\",\"chUrl\":\"").append(f[4]).append("\"}");
            }
            playlist = File.createTempFile("playlist", ".json");
            Files.write(playlist.toPath(), list.append("]").toString().getBytes());
        }
        backend = BackendServer.start(0, playlist, new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2) Prefs.putPref(prefs[i], prefs[i + 1]);
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.bitrateValue)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
                times.add(SystemClock.uptimeMillis());
            }
        });
    }

    private void startPlaying(String... prefs) throws Exception {
        start(new String[0], prefs);
        waitForPlayback();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("ixnolix.backend");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the player's reading threads finish while the clock moves on in steps. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private void waitForPlayback() throws InterruptedException {
        waitFor(() -> text(R.id.bitrateValue).matches("Live|\\d+x\\d+"));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void press(int... codes) {
        for (int code : codes) {
            long t = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(t, t, ACTION_DOWN, code, 0));
            idle(0);
            activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_UP, code, 0));
            idle(0);
        }
    }

    /** A held key: the first down, its repeats (the first one flagged as the long press), the up. */
    private void hold(int code, int repeats) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, ACTION_DOWN, code, 0));
        for (int r = 1; r <= repeats; r++) {
            idle(r == 1 ? 500 : 50);
            activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_DOWN, code, r, 0, 0, 0, r == 1 ? FLAG_LONG_PRESS : 0));
        }
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_UP, code, 0));
        idle(0);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pausePlayToggleAndRestart() throws Exception {
        startPlaying("currentChannel", "1");
        idle(5000); // the info bar hides, so the toasts show

        press(KEYCODE_A);
        assertEquals("Paused", text(R.id.bitrateValue));
        assertEquals("Paused", ShadowToast.getTextOfLatestToast());
        press(KEYCODE_P);
        assertEquals("Resumed", text(R.id.bitrateValue));
        press(KEYCODE_SPACE);
        assertEquals("Paused", text(R.id.bitrateValue));
        press(KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Resumed", ShadowToast.getTextOfLatestToast());

        hold(KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertEquals("Restarting", ShadowToast.getTextOfLatestToast());
        waitForPlayback();
        ShadowToast.reset();
        press(KEYCODE_S);
        assertEquals("Restarting", ShadowToast.getTextOfLatestToast());
        waitForPlayback();
    }

    @Test
    public void failingStreamsRetryThenGiveUpAndEndedStreamsRestart() throws Exception {
        File ended = File.createTempFile("ended", ".m3u8");
        Files.write(ended.toPath(), "#EXTM3U\n#EXTINF:2.0,\nseg.ts\n#EXT-X-ENDLIST\n".getBytes());
        start(new String[]{"1|Films|1|Gone|{server}/streams/gone.m3u8", "2|Films|2|Ends|" + ended.toURI(),
                "3|Other|3|Tube|https://www.youtube.com/watch?x=1"}, "currentChannel", "1");
        waitFor(() -> statuses.contains("Connect failed!"));
        // each retry waits 250 ms longer after the error (the player's idle state) than the one before
        List<Long> waits = new ArrayList<>();
        for (int i = statuses.indexOf("Retrying 1..") + 1; i < statuses.size(); i++)
            if (statuses.get(i).matches("Retrying \\d\\.\\.|Connect failed!"))
                waits.add(times.get(i) - times.get(statuses.subList(0, i).lastIndexOf("Connecting...")));
        assertEquals(Arrays.asList(750L, 1000L, 1250L), waits);
        assertTrue(statuses.containsAll(Arrays.asList("Retrying 1..", "Retrying 2..", "Retrying 3..")));
        idle(3000);
        assertEquals("Connect failed!", text(R.id.bitrateValue));

        press(KEYCODE_CHANNEL_UP);
        waitFor(() -> statuses.contains("Ended") && statuses.lastIndexOf("Live") > statuses.indexOf("Ended"));

        press(KEYCODE_CHANNEL_UP);
        waitFor(() -> statuses.contains("Stream failed!"));
        idle(3000);
        assertEquals("Stream failed!", text(R.id.bitrateValue));
    }

    @Test
    public void heldUpDownAndFastForwardChangeTheSavedVolume() throws Exception {
        startPlaying("currentChannel", "1", "currentVolume", "35", "ffrwButtonsInMenu", "1");

        hold(KEYCODE_DPAD_UP, 2);
        assertTrue(shown(R.id.volumeProgress));
        assertEquals(45, ((android.widget.ProgressBar) activity.findViewById(R.id.volProgVertical)).getProgress());
        idle(1600);
        assertFalse(shown(R.id.volumeProgress));
        press(KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("50", Prefs.getPref("currentVolume"));
        idle(1600);
        hold(KEYCODE_DPAD_DOWN, 12);
        assertEquals("0", Prefs.getPref("currentVolume"));
        assertTrue(shown(R.id.volumeMute));
    }

    @Test
    public void aspectCyclesPerChannelAndYellowTogglesTheClock() throws Exception {
        startPlaying("currentChannel", "1", "ar-101", "3");
        assertEquals("Zoom", text(R.id.aspectWindow));

        press(KEYCODE_Z);
        assertEquals("Letterbox", text(R.id.aspectWindow));
        assertEquals("", Prefs.getPref("ar-101"));
        press(KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(shown(R.id.aspectWindow));
        assertEquals("2", Prefs.getPref("ar-101"));
        idle(1300);
        assertFalse(shown(R.id.aspectWindow));
        press(KEYCODE_CHANNEL_UP);
        assertEquals("Letterbox", text(R.id.aspectWindow));
        press(KEYCODE_CHANNEL_DOWN);
        assertEquals("Fullscreen", text(R.id.aspectWindow));

        press(KEYCODE_Y);
        assertTrue(shown(R.id.fsClock));
        assertEquals("on", Prefs.getPref("fsClock"));
        press(KEYCODE_PROG_YELLOW);
        assertFalse(shown(R.id.fsClock));
        assertEquals("off", Prefs.getPref("fsClock"));
    }

    @Test
    public void longOkOpensTheToolsOverlay() throws Exception {
        startPlaying("currentChannel", "1");

        hold(KEYCODE_DPAD_CENTER, 1);
        assertTrue(shown(R.id.fsTools));
        press(KEYCODE_DPAD_UP);
        assertEquals("Fullscreen", text(R.id.aspectWindow));
        press(KEYCODE_BACK);
        assertFalse(shown(R.id.fsTools));
        assertFalse(activity.isFinishing());

        hold(KEYCODE_DPAD_CENTER, 1);
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("on", Prefs.getPref("fsClock"));
        hold(KEYCODE_DPAD_CENTER, 1);
        press(KEYCODE_DPAD_DOWN);
        assertEquals("video/*", started().getType());
        hold(KEYCODE_DPAD_CENTER, 1);
        press(KEYCODE_DPAD_LEFT);
        assertTrue(shown(R.id.audioListOuter));
        press(KEYCODE_BACK);
        hold(KEYCODE_DPAD_CENTER, 1);
        press(KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.settingsMenuOuter));
        assertFalse(shown(R.id.fsTools));
    }

    private String rowColour(ListView list, int row) {
        return Integer.toHexString(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.audioItem)).getCurrentTextColor());
    }

    @Test
    public void audioAndSubtitleChoicesAreAppliedAndKeptPerChannel() throws Exception {
        startPlaying("currentChannel", "1");
        ListView list = activity.findViewById(R.id.audioList);
        String yellow = Integer.toHexString(activity.getColor(R.color.epgYellow));

        press(KEYCODE_MEDIA_REWIND);
        assertTrue(shown(R.id.audioListOuter));
        assertEquals(7, list.getCount()); // Audio, EN, DE, Text, EN, FR, Disable
        assertEquals(R.drawable.ic_audio_subs, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals("3-0-0", Prefs.getPref("subs-101"));
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals("1-1-0", Prefs.getPref("audio-101"));
        press(KEYCODE_BACK);
        assertFalse(shown(R.id.audioListOuter));

        press(KEYCODE_CHANNEL_UP); // channel 102: no subtitles
        waitForPlayback();
        press(KEYCODE_R);
        assertEquals(3, list.getCount());
        assertEquals(R.drawable.ic_audio, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        press(KEYCODE_BACK, KEYCODE_CHANNEL_DOWN);
        waitForPlayback();
        press(KEYCODE_CAPTIONS);
        assertEquals(yellow, rowColour(list, 2));
        assertEquals(yellow, rowColour(list, 4));
        assertNotEquals(yellow, rowColour(list, 1));
    }

    @Test
    public void longPlayKeysSendTheChannelToAnExternalPlayer() throws Exception {
        start(new String[]{"1|Films|avi|Film A|{server}/f/a.avi", "2|Films|avi|Film B|{server}/f/b.avi",
                "3|Other|avi|Film C|{server}/f/c.avi", "4|Other|4|Tube|https://youtube.tvportal.example/li?urlid=abc&res=720",
                "5|Other|5|Vk|https://vk.com/away.php?to=https%3A%2F%2Fwww%2Eyoutube%2Ecom%2Fwatch%3Fv%3Dxyz"}, "currentChannel", "1");
        waitFor(() -> statuses.contains("Connecting..."));

        hold(KEYCODE_P, 1);
        Intent intent = started();
        assertEquals("video/*", intent.getType());
        assertEquals("Film A", intent.getStringExtra("title"));
        assertTrue(intent.getData().toString().endsWith("/f/a.avi"));
        Parcelable[] videos = intent.getParcelableArrayExtra("video_list");
        assertEquals(2, videos.length);
        assertEquals(Arrays.asList("Film A", "Film B"), Arrays.asList(intent.getStringArrayExtra("video_list.name")));

        press(KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_UP);
        hold(KEYCODE_MEDIA_PAUSE, 1);
        intent = started();
        assertNull(intent.getType());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc"), intent.getData());
        java.lang.reflect.Field stream = FullscreenActivity.class.getDeclaredField("streamUri");
        stream.setAccessible(true);
        assertEquals("https://www.youtube.com/watch?v=abc&res=720", stream.get(activity).toString());

        press(KEYCODE_CHANNEL_UP);
        hold(KEYCODE_BUTTON_L2, 1);
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=xyz"), started().getData());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        startPlaying("currentChannel", "1");

        idle(5000); // the info bar, which BACK would close first, hides
        press(KEYCODE_BACK);
        assertTrue(shown(R.id.exitWindow));
        idle(3100);
        assertFalse(shown(R.id.exitWindow));
        press(KEYCODE_X);
        press(KEYCODE_Z); // another panel cancels the prompt
        assertFalse(shown(R.id.exitWindow));
        press(KEYCODE_DEL);
        assertFalse(activity.isFinishing());
        press(KEYCODE_ESCAPE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshRateFollowsTheStreamOrTheFixedMode() throws Exception {
        // the host's modes: 60, 50 and 25 Hz at the screen's size, and 25 Hz at another size
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(0, 320, 470, 60f),
                new Display.Mode(1, 320, 470, 50f), new Display.Mode(2, 320, 470, 25f), new Display.Mode(3, 640, 940, 25f));
        startPlaying("currentChannel", "1", "frameRate", "1"); // channel 1 runs at 25 frames a second

        idle(4000);
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        Prefs.putPref("frameRate", "3"); // the second mode of the screen's size
        press(KEYCODE_S);
        waitForPlayback();
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
