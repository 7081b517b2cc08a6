/*
 * Drives the live fullscreen screen under Robolectric against a local backend, pressing and
 * holding remote keys and then checking the status text, toasts, saved prefs, panel visibility and
 * started intents. start optionally writes a custom playlist, starts the backend, opens the screen
 * through Remote.live and then records every status text with the looper clock time into statuses
 * and times, which the retry test reads back. Every test has to go through start or startPlaying
 * first, because stopBackend stops whatever backend start set.
 */
package app.ixnolix.android;

import static android.view.KeyEvent.*;
import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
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
    /**
     * Kept parallel to statuses: entry i is the uptimeMillis at which status i was set. Under
     * Robolectric's paused looper that clock moves only when the looper is idled, so the gaps
     * between entries are exact.
     */
    private final List<Long> times = new ArrayList<>();

    /** The screen started as the licence check leaves it; channels "pos|group|chNr|name|url" replace the sample playlist. */
    private void start(String[] channels, String... prefs) throws Exception {
        // When no channels are given, the sample playlist is used unchanged.
        File playlist = PLAYLIST;
        if (channels.length > 0) {
            // The array's first element is the group list, with Films at pos 0 and Other at pos 2,
            // followed by one object per channel. The fields are pasted in without JSON escaping
            // and pos is written unquoted, so pos must be numeric and no field may hold a quote.
            StringBuilder list = new StringBuilder("[[{\"name\":\"Films\",\"pos\":0},{\"name\":\"Other\",\"pos\":2}]");
            for (String c : channels) {
                // "1|Films|1|Gone|{server}/streams/gone.m3u8" gives pos 1, gr Films, chNr "1",
                // chName Gone and that chUrl. A field can never contain a pipe, because the split
                // is on it.
                String[] f = c.split("\\|");
                list.append(",{\"pos\":").append(f[0]).append(",\"gr\":\"").append(f[1]).append("\",\"chNr\":\"").append(f[2])
                        .append("\",\"chName\":\"").append(f[3]).append("\",\"chUrl\":\"").append(f[4]).append("\"}");
            }
            playlist = File.createTempFile("playlist", ".json");
            Files.write(playlist.toPath(), list.append("]").toString().getBytes());
        }
        // The backend has to be running before live, because live fills "{server}" in prefs from
        // the property that backend sets.
        backend = backend(playlist, PROGRAMMES);
        activity = live(prefs);
        ((TextView) activity.findViewById(R.id.bitrateValue)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // This fires on every set of the status text, including a repeat of the same text, so
            // one status can appear several times in the list.
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
                times.add(SystemClock.uptimeMillis());
            }
        });
    }

    private void startPlaying(String... prefs) throws Exception {
        start(new String[0], prefs);
        // Returns once the status reads Live or a WxH video size.
        waitForPlayback();
    }

    @After
    public void stopBackend() {
        // Also clears the backend property, so the next test's backend publishes its own port.
        stop(backend);
    }

    private void waitForPlayback() {
        // Runs at most 500 rounds, moving the clock 50 ms each round, and fails the test if the
        // stream never plays.
        waitFor(() -> isPlaying(activity), 50);
    }

    @Test
    public void pausePlayToggleAndRestart() throws Exception {
        startPlaying("currentChannel", "1");
        idle(5000); // the info bar hides, so the toasts show

        // A, P, SPACE and MEDIA_PLAY_PAUSE all flip the same pause state, and each flip shows in
        // the status and as a toast.
        press(activity, KEYCODE_A);
        assertEquals("Paused", text(activity, R.id.bitrateValue));
        assertEquals("Paused", ShadowToast.getTextOfLatestToast());
        press(activity, KEYCODE_P);
        assertEquals("Resumed", text(activity, R.id.bitrateValue));
        press(activity, KEYCODE_SPACE);
        assertEquals("Paused", text(activity, R.id.bitrateValue));
        press(activity, KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Resumed", ShadowToast.getTextOfLatestToast());

        // A long press with one repeat restarts the stream instead of toggling pause.
        hold(activity, KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertEquals("Restarting", ShadowToast.getTextOfLatestToast());
        waitForPlayback();
        // Clearing the toasts means the next assertion only passes if S shows a fresh "Restarting"
        // toast.
        ShadowToast.reset();
        press(activity, KEYCODE_S);
        assertEquals("Restarting", ShadowToast.getTextOfLatestToast());
        waitForPlayback();
    }

    @Test
    public void failingStreamsRetryThenGiveUpAndEndedStreamsRestart() throws Exception {
        // One 2-second segment closed by EXT-X-ENDLIST, so this stream reaches its end instead of
        // failing.
        File ended = File.createTempFile("ended", ".m3u8");
        Files.write(ended.toPath(), "#EXTM3U\n#EXTINF:2.0,\nseg.ts\n#EXT-X-ENDLIST\n".getBytes());
        // Channel 1 is expected to fail to connect, channel 2 to end and channel 3, a video-site
        // watch link, to fail while streaming.
        start(new String[]{"1|Films|1|Gone|{server}/streams/gone.m3u8", "2|Films|2|Ends|" + ended.toURI(),
                "3|Other|3|Tube|https://www.youtube.com/watch?x=1"}, "currentChannel", "1");
        waitFor(() -> statuses.contains("Connect failed!"), 50);
        // each retry waits 250 ms longer after the error (the player's idle state) than the one before
        List<Long> waits = new ArrayList<>();
        // Collection starts after "Retrying 1..", so the three gaps belong to "Retrying 2..",
        // "Retrying 3.." and the final "Connect failed!". Each gap runs back to the latest
        // "Connecting..." before it.
        for (int i = statuses.indexOf("Retrying 1..") + 1; i < statuses.size(); i++)
            if (statuses.get(i).matches("Retrying \\d\\.\\.|Connect failed!"))
                waits.add(times.get(i) - times.get(statuses.subList(0, i).lastIndexOf("Connecting...")));
        assertEquals(Arrays.asList(750L, 1000L, 1250L), waits);
        assertTrue(statuses.containsAll(Arrays.asList("Retrying 1..", "Retrying 2..", "Retrying 3..")));
        // Three more seconds with the status unchanged shows that no fourth retry follows.
        idle(3000);
        assertEquals("Connect failed!", text(activity, R.id.bitrateValue));

        press(activity, KEYCODE_CHANNEL_UP);
        // The ended stream must come back as Live after "Ended", meaning it restarted by itself.
        waitFor(() -> statuses.contains("Ended") && statuses.lastIndexOf("Live") > statuses.indexOf("Ended"), 50);

        press(activity, KEYCODE_CHANNEL_UP);
        waitFor(() -> statuses.contains("Stream failed!"), 50);
        // As with the connect failure, the status stays on "Stream failed!" with no further retry.
        idle(3000);
        assertEquals("Stream failed!", text(activity, R.id.bitrateValue));
    }

    @Test
    public void heldUpDownAndFastForwardChangeTheSavedVolume() throws Exception {
        // The start volume is 35, and ffrwButtonsInMenu makes FAST_FORWARD act as a volume key
        // here.
        startPlaying("currentChannel", "1", "currentVolume", "35", "ffrwButtonsInMenu", "1");

        // Two repeats take the volume from 35 to 45.
        hold(activity, KEYCODE_DPAD_UP, 2);
        assertTrue(visible(activity, R.id.volumeProgress));
        assertEquals(45, ((android.widget.ProgressBar) activity.findViewById(R.id.volProgVertical)).getProgress());
        // The volume panel hides within 1.6 s.
        idle(1600);
        assertFalse(visible(activity, R.id.volumeProgress));
        // One press takes the volume from 45 to 50, and the new value is saved.
        press(activity, KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("50", Prefs.getPref("currentVolume"));
        idle(1600);
        // Twelve repeats are more than enough to reach the bottom; the saved volume stops at "0"
        // and the mute icon shows.
        hold(activity, KEYCODE_DPAD_DOWN, 12);
        assertEquals("0", Prefs.getPref("currentVolume"));
        assertTrue(visible(activity, R.id.volumeMute));
    }

    @Test
    public void aspectCyclesPerChannelAndYellowTogglesTheClock() throws Exception {
        // "ar-101" is the saved aspect for the starting channel, and the value "3" shows as Zoom.
        startPlaying("currentChannel", "1", "ar-101", "3");
        assertEquals("Zoom", text(activity, R.id.aspectWindow));

        // Z moves to the next mode, and at this point the saved entry reads empty.
        press(activity, KEYCODE_Z);
        assertEquals("Letterbox", text(activity, R.id.aspectWindow));
        assertEquals("", Prefs.getPref("ar-101"));
        // FAST_FORWARD also cycles the aspect, keeps the window shown and saves "2".
        press(activity, KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(visible(activity, R.id.aspectWindow));
        assertEquals("2", Prefs.getPref("ar-101"));
        idle(1300);
        assertFalse(visible(activity, R.id.aspectWindow));
        // The next channel has its own aspect, Letterbox. Coming back shows Fullscreen, which is
        // the "2" saved for 101.
        press(activity, KEYCODE_CHANNEL_UP);
        assertEquals("Letterbox", text(activity, R.id.aspectWindow));
        press(activity, KEYCODE_CHANNEL_DOWN);
        assertEquals("Fullscreen", text(activity, R.id.aspectWindow));

        // Y and PROG_YELLOW toggle the same clock, saving "on" and then "off".
        press(activity, KEYCODE_Y);
        assertTrue(visible(activity, R.id.fsClock));
        assertEquals("on", Prefs.getPref("fsClock"));
        press(activity, KEYCODE_PROG_YELLOW);
        assertFalse(visible(activity, R.id.fsClock));
        assertEquals("off", Prefs.getPref("fsClock"));
    }

    @Test
    public void longOkOpensTheToolsOverlay() throws Exception {
        startPlaying("currentChannel", "1");

        // While the tools overlay is open, the D-pad keys pick tools instead of their usual
        // actions; UP cycles the aspect.
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        assertTrue(visible(activity, R.id.fsTools));
        press(activity, KEYCODE_DPAD_UP);
        assertEquals("Fullscreen", text(activity, R.id.aspectWindow));
        // BACK closes only the overlay and does not leave the screen.
        press(activity, KEYCODE_BACK);
        assertFalse(visible(activity, R.id.fsTools));
        assertFalse(activity.isFinishing());

        // The overlay is reopened before each pick, because each pick closes it.
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        press(activity, KEYCODE_DPAD_RIGHT);
        assertEquals("on", Prefs.getPref("fsClock"));
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        press(activity, KEYCODE_DPAD_DOWN);
        assertEquals("video/*", started(activity).getType());
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        press(activity, KEYCODE_DPAD_LEFT);
        assertTrue(visible(activity, R.id.audioListOuter));
        press(activity, KEYCODE_BACK);
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        // OK opens the settings menu and hides the tools overlay.
        press(activity, KEYCODE_DPAD_CENTER);
        assertTrue(visible(activity, R.id.settingsMenuOuter));
        assertFalse(visible(activity, R.id.fsTools));
    }

    private String rowColour(ListView list, int row) {
        // Builds the row's view afresh from the adapter and returns its text colour as hex, so the
        // comparison holds no matter which rows are on screen.
        return Integer.toHexString(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.audioItem)).getCurrentTextColor());
    }

    @Test
    public void audioAndSubtitleChoicesAreAppliedAndKeptPerChannel() throws Exception {
        startPlaying("currentChannel", "1");
        ListView list = activity.findViewById(R.id.audioList);
        // Marked rows are drawn in this colour.
        String yellow = Integer.toHexString(activity.getColor(R.color.epgYellow));

        // REWIND opens the combined audio and subtitle list.
        press(activity, KEYCODE_MEDIA_REWIND);
        assertTrue(visible(activity, R.id.audioListOuter));
        assertEquals(7, list.getCount()); // Audio, EN, DE, Text, EN, FR, Disable
        // The tools button shows the icon with subtitles, because this channel has subtitles.
        assertEquals(R.drawable.ic_audio_subs, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        // This key path picks a subtitle row, saved as "3-0-0"; the next pick below picks an audio
        // row, saved as "1-1-0".
        press(activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals("3-0-0", Prefs.getPref("subs-101"));
        press(activity, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals("1-1-0", Prefs.getPref("audio-101"));
        press(activity, KEYCODE_BACK);
        assertFalse(visible(activity, R.id.audioListOuter));

        press(activity, KEYCODE_CHANNEL_UP); // channel 102: no subtitles
        waitForPlayback();
        // R opens the same list. With no subtitles, only the three audio rows are left and the
        // icon is audio-only.
        press(activity, KEYCODE_R);
        assertEquals(3, list.getCount());
        assertEquals(R.drawable.ic_audio, shadowOf(activity.findViewById(R.id.fsToolsAudio).getBackground()).getCreatedFromResId());
        press(activity, KEYCODE_BACK, KEYCODE_CHANNEL_DOWN);
        waitForPlayback();
        // Back on channel 101, rows 2 and 4 are marked again and row 1 is not, so both saved
        // choices were reapplied.
        press(activity, KEYCODE_CAPTIONS);
        assertEquals(yellow, rowColour(list, 2));
        assertEquals(yellow, rowColour(list, 4));
        assertNotEquals(yellow, rowColour(list, 1));
    }

    @Test
    public void longPlayKeysSendTheChannelToAnExternalPlayer() throws Exception {
        // Three avi films spread over two groups, a link carrying urlid and res parameters, and a
        // redirect link whose target is percent-encoded.
        start(new String[]{"1|Films|avi|Film A|{server}/f/a.avi", "2|Films|avi|Film B|{server}/f/b.avi",
                "3|Other|avi|Film C|{server}/f/c.avi", "4|Other|4|Tube|https://youtube.tvportal.example/li?urlid=abc&res=720",
                "5|Other|5|Vk|https://vk.com/away.php?to=https%3A%2F%2Fwww%2Eyoutube%2Ecom%2Fwatch%3Fv%3Dxyz"}, "currentChannel", "1");
        // Waits only for "Connecting...", because these files are not expected to reach playback.
        waitFor(() -> statuses.contains("Connecting..."), 50);

        // The hand-off starts while the stream is still connecting.
        hold(activity, KEYCODE_P, 1);
        Intent intent = started(activity);
        assertEquals("video/*", intent.getType());
        assertEquals("Film A", intent.getStringExtra("title"));
        assertTrue(intent.getData().toString().endsWith("/f/a.avi"));
        Parcelable[] videos = intent.getParcelableArrayExtra("video_list");
        // Only Film A and Film B are listed, the films in the current channel's group; Film C sits
        // in Other.
        assertEquals(2, videos.length);
        assertEquals(Arrays.asList("Film A", "Film B"), Arrays.asList(intent.getStringArrayExtra("video_list.name")));

        // Moves to channel 4.
        press(activity, KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_UP);
        hold(activity, KEYCODE_MEDIA_PAUSE, 1);
        intent = started(activity);
        // The intent has no MIME type, and its data is a watch link built from urlid.
        assertNull(intent.getType());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc"), intent.getData());
        // The private streamUri is read by reflection, because the stream keeps the res parameter
        // that the hand-off link drops.
        java.lang.reflect.Field stream = FullscreenActivity.class.getDeclaredField("streamUri");
        stream.setAccessible(true);
        assertEquals("https://www.youtube.com/watch?v=abc&res=720", stream.get(activity).toString());

        press(activity, KEYCODE_CHANNEL_UP);
        hold(activity, KEYCODE_BUTTON_L2, 1);
        // On channel 5, the data is the decoded target of the redirect link.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=xyz"), started(activity).getData());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        startPlaying("currentChannel", "1");

        idle(5000); // the info bar, which BACK would close first, hides
        // The first BACK only shows the exit prompt.
        press(activity, KEYCODE_BACK);
        assertTrue(visible(activity, R.id.exitWindow));
        // The prompt lasts under 3.1 s.
        idle(3100);
        assertFalse(visible(activity, R.id.exitWindow));
        // X opens the prompt again.
        press(activity, KEYCODE_X);
        press(activity, KEYCODE_Z); // another panel cancels the prompt
        assertFalse(visible(activity, R.id.exitWindow));
        // With the prompt cancelled, DEL only reopens it.
        press(activity, KEYCODE_DEL);
        assertFalse(activity.isFinishing());
        // ESCAPE inside the prompt's window finishes the activity.
        press(activity, KEYCODE_ESCAPE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshRateFollowsTheStreamOrTheFixedMode() throws Exception {
        // the host's modes: 60, 50 and 25 Hz at the screen's size, and 25 Hz at another size
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(0, 320, 470, 60f),
                new Display.Mode(1, 320, 470, 50f), new Display.Mode(2, 320, 470, 25f), new Display.Mode(3, 640, 940, 25f));
        startPlaying("currentChannel", "1", "frameRate", "1"); // channel 1 runs at 25 frames a second

        idle(4000);
        // Mode 2 is the 25 Hz mode at the screen's size. Mode 3 also runs at 25 Hz but is skipped
        // because its size differs.
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        Prefs.putPref("frameRate", "3"); // the second mode of the screen's size
        // The new pref takes effect on the restart that S triggers, giving 50 Hz mode 1.
        press(activity, KEYCODE_S);
        waitForPlayback();
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
