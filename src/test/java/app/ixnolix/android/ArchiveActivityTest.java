/*
 * Drives ArchiveActivity under Robolectric and checks what reaches the screen, prefs and intents:
 * the stream URI, the info bar, seeking, pausing, volume, aspect, the menus, errors and leaving.
 * The catch-up prefs are written before the activity is built. startArchive also fixes the
 * programme start and waits for the first video, and stopBackend closes the server after each
 * test. The private helpers read the activity's private streamUri field and build player errors by
 * reflection. Renaming that field or the PlayerEventListener inner class breaks them.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.ixnolix.android.common.Prefs;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ixnolix.app.R;
import server.BackendServer;

/** ArchiveActivity started as the guide starts it (prefs arcData, arcChannel, arcOffset, epgId) on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    private BackendServer server;
    /**
     * Built fresh for every test; the reflective helpers read and feed this instance.
     */
    private ArchiveActivity activity;
    /** Yesterday's "Weather" (13:00-13:30 UTC) on channel 101 of the sample programmes; "Headlines" follows. */
    private long start;

    @Before
    public void startArchive() throws Exception {
        server = backend();
        // Integer division by 86400 floors the time to today's UTC midnight, minus 86400 gives
        // yesterday's and plus 13 hours gives 13:00 UTC; with now at 1000000 s that is 950400 -
        // 86400 + 46800 = 910800.
        start = System.currentTimeMillis() / 1000 / 86400 * 86400 - 86400 + 13 * 3600;
        // The channel record as the guide stores it. chUrl is the stream the activity requests,
        // with utc and lutc query parameters added. chNr 101 keys the per-channel prefs such as
        // ar-101, audio-101 and subs-101.
        Prefs.putPref("arcData", "{\"pos\":1,\"favPos\":2,\"chNr\":\"101\",\"chName\":\"News One\",\"chUrl\":\"http://tv.example/streams/1.m3u8\",\"logo\":\"\",\"agent\":\"\"}");
        Prefs.putPref("arcChannel", "1");
        // arcOffset is the programme start in epoch seconds; without it the activity leaves at
        // once, as the last test shows.
        Prefs.putPref("arcOffset", Long.toString(start));
        Prefs.putPref("epgId", "1");
        // setup() runs create, start and resume, so loading begins here.
        activity = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        // The bitrate field shows the video size once a stream plays, so every test starts from a
        // loaded player; Paused and Resumed later replace that text.
        waitFor(() -> text(activity, R.id.bitrateValue).equals("1280x720"));
    }

    @After
    public void stopBackend() {
        stop(server);
    }

    @Test
    public void playsTheProgrammeFromItsStartWithItsInfoThenTheNextOne() {
        Uri uri = streamUri();
        assertEquals("/streams/1.m3u8", uri.getPath());
        // utc is the requested position, here exactly the programme start, and lutc the current
        // time, checked to within a minute of the clock.
        assertEquals(0, offset());
        assertTrue(Math.abs(Long.parseLong(uri.getQueryParameter("lutc")) - System.currentTimeMillis() / 1000) < 60);
        // The number shown is favPos 2 from arcData, marked as a favourite, not pos 1.
        assertEquals("2", text(activity, R.id.channelNumber));
        assertTrue(shown(activity, R.id.channelNmFav));
        assertEquals("News One", text(activity, R.id.channelName));
        assertEquals("Weather", text(activity, R.id.channelEPG1));
        assertEquals("Weather on News One.", text(activity, R.id.channelInfoDesc));
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // The range is formatted in the default zone from start and start + 1800, the half-hour
        // slot.
        assertEquals(hhmm.format(new Date(start * 1000)) + " - " + hhmm.format(new Date((start + 1800) * 1000)), text(activity, R.id.channelTime1));
        // Minutes left with a plus sign, 30 at the programme's start.
        assertEquals("+30", text(activity, R.id.channelLeft1));

        // Thirty idle minutes play past the end of Weather; the info then moves to the next
        // programme, which has 90 minutes left at its start.
        idle(30 * 60_000);
        waitFor(() -> text(activity, R.id.channelEPG1).equals("Headlines"));
        assertEquals("+90", text(activity, R.id.channelLeft1));
    }

    @Test
    public void seeksByOneAndFiveMinutesButNotBeforeTheStart() {
        // F skips five minutes, so 30 left becomes 25 and the stream is requested again at utc =
        // start + 300.
        press(activity, KeyEvent.KEYCODE_F);
        assertEquals("+25", text(activity, R.id.channelLeft1));
        idle(1000);
        assertOffset(300);
        // Between them the two keys move one and five minutes: 300 + 60 + 300 = 660.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idle(1000);
        assertOffset(660);
        // The backward pair undoes that: 660 - 360 = 300.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        idle(1000);
        assertOffset(300);
        // Ten minutes back from 300 s would fall before the start, so the position stops at the
        // programme start and 30 minutes are left again.
        press(activity, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_MEDIA_REWIND);
        idle(1000);
        assertTrue(offset() <= 1);
        assertEquals("+30", text(activity, R.id.channelLeft1));
    }

    @Test
    public void pausesResumesAndToggles() {
        // A pauses, and two idle minutes later the remaining time has not moved.
        press(activity, KeyEvent.KEYCODE_A);
        assertEquals("Paused", text(activity, R.id.bitrateValue));
        idle(2 * 60_000);
        assertEquals("+30", text(activity, R.id.channelLeft1));
        // P and SPACE resume and U pauses; after two played minutes, 30 left becomes 28.
        press(activity, KeyEvent.KEYCODE_P);
        assertEquals("Resumed", text(activity, R.id.bitrateValue));
        press(activity, KeyEvent.KEYCODE_U);
        assertEquals("Paused", text(activity, R.id.bitrateValue));
        press(activity, KeyEvent.KEYCODE_SPACE);
        assertEquals("Resumed", text(activity, R.id.bitrateValue));
        idle(2 * 60_000);
        assertEquals("+28", text(activity, R.id.channelLeft1));
    }

    @Test
    public void volumeAspectAndClock() {
        // Z changes the aspect and stores it per channel under ar- plus the chNr; R1 steps to the
        // next mode.
        press(activity, KeyEvent.KEYCODE_Z);
        assertEquals("Fullscreen", text(activity, R.id.aspectWindow));
        assertEquals("2", Prefs.getPref("ar-101"));
        press(activity, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals("Zoom", text(activity, R.id.aspectWindow));
        // Y turns the fullscreen clock on and saves it as on.
        press(activity, KeyEvent.KEYCODE_Y);
        assertTrue(shown(activity, R.id.fsClock));
        assertEquals("on", Prefs.getPref("fsClock"));

        // Each held step moves the volume by 5. Two steps down from 100 give 90, eighteen more
        // give 0 and show the mute mark, and one step up gives 5 and hides it.
        hold(activity, KeyEvent.KEYCODE_DPAD_DOWN, 2);
        assertEquals("90", Prefs.getPref("currentVolume"));
        hold(activity, KeyEvent.KEYCODE_DPAD_DOWN, 18);
        assertTrue(shown(activity, R.id.volumeMute));
        idle(2000);
        hold(activity, KeyEvent.KEYCODE_DPAD_UP, 1);
        assertEquals("5", Prefs.getPref("currentVolume"));
        assertFalse(shown(activity, R.id.volumeMute));
    }

    @Test
    public void toolsPanelAndTheAudioAndSubtitleMenu() {
        // A long OK opens the tools panel. UP there changes the aspect, and LEFT swaps the panel
        // for the audio and subtitle menu of seven rows.
        hold(activity, KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertTrue(shown(activity, R.id.fsTools));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Fullscreen", text(activity, R.id.aspectWindow));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(shown(activity, R.id.fsTools));
        assertTrue(shown(activity, R.id.audioListOuter));
        assertEquals(7, ((android.widget.ListView) activity.findViewById(R.id.audioList)).getCount());

        // Choices are saved per channel, audio under audio-101 and subtitles under subs-101.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("1-1-0", Prefs.getPref("audio-101"));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("3-1-0", Prefs.getPref("subs-101"));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(activity, R.id.audioListOuter));

        // The audio-track key opens the same menu without going through the tools panel.
        press(activity, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertTrue(shown(activity, R.id.audioListOuter));
    }

    @Test
    public void settingsMenuValuesAndActions() {
        // newVersion is set before the menu opens; the update row eight rows down then starts a
        // download.
        Prefs.putPref("newVersion", "2.0");
        hold(activity, KeyEvent.KEYCODE_MENU, 1);
        assertTrue(shown(activity, R.id.settingsMenuOuter));
        // The first row is the buffer size: one step right stores 5000, two steps left 2000, which
        // the row shows in seconds as 2 s.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("5000", Prefs.getPref("bufferSize"));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("2000", Prefs.getPref("bufferSize"));
        assertEquals("2 s", ((TextView) settingsRow().findViewById(R.id.settingsValue)).getText().toString());

        // Six rows down, OK opens the no-playlist screen.
        for (int i = 0; i < 6; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoListActivity.class.getName(), started(activity).getComponent().getClassName());

        // In the reopened menu, eight rows down is the update row, which first asks for storage
        // write permission.
        hold(activity, KeyEvent.KEYCODE_MENU, 1);
        for (int i = 0; i < 8; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting it by hand starts the download. The completion broadcast then starts the
        // package installer intent once the looper runs.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Downloading Update", ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle(0);
        assertEquals("application/vnd.android.package-archive", started(activity).getType());

        // Moves count from the row last chosen: one up is the privacy policy, two more the row
        // that opens the main screen and sets plistUpdate to 1.
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrivacyPolicyActivity.class.getName(), started(activity).getComponent().getClassName());
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("1", Prefs.getPref("plistUpdate"));
    }

    @Test
    public void exitKeyTwiceWithinThreeSecondsLeaves() {
        // X opens the exit window, which closes itself after three seconds; a second exit key
        // finishes the activity only while the window is open.
        press(activity, KeyEvent.KEYCODE_X);
        assertTrue(shown(activity, R.id.exitWindow));
        idle(3000);
        assertFalse(shown(activity, R.id.exitWindow));
        press(activity, KeyEvent.KEYCODE_ESCAPE);
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_X);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerErrorsAndBackToTheLiveScreen() throws Exception {
        // An IOException is reported as a source error, and afterwards R still opens the audio
        // menu.
        playerError(new IOException("lost"));
        press(activity, KeyEvent.KEYCODE_R);
        assertTrue(shown(activity, R.id.audioListOuter));
        press(activity, KeyEvent.KEYCODE_BACK);

        // A decoder error carries the mime type that has no decoder, and the toast names it.
        MediaCodecRenderer.DecoderInitializationException decoder = new MediaCodecRenderer.DecoderInitializationException();
        decoder.mimeType = "video/hevc";
        playerError(decoder);
        assertEquals("This device does not provide a decoder for video/hevc", ShadowToast.getTextOfLatestToast());

        // After a behind-live-window error the first R does not open the menu and the stream loads
        // again; only the next R opens it.
        playerError(new BehindLiveWindowException());
        press(activity, KeyEvent.KEYCODE_R);
        assertFalse(shown(activity, R.id.audioListOuter));
        waitFor(() -> text(activity, R.id.bitrateValue).equals("1280x720"));
        press(activity, KeyEvent.KEYCODE_R);
        assertTrue(shown(activity, R.id.audioListOuter));
        press(activity, KeyEvent.KEYCODE_BACK);

        // Two BACKs leave the screen and record fullscreen as the last state.
        press(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals("fullscreen", Prefs.getPref("lastState"));
    }

    @Test
    public void holdingUpBeforeTheLoadEndsShowsTheVolume() {
        // AsyncTasks handed to the no-op executor never run, so the activity stays mid-load; a
        // held UP must still show the volume bar.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ArchiveActivity loading = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        hold(loading, KeyEvent.KEYCODE_DPAD_UP, 1);
        assertTrue(shown(loading, R.id.volumeProgress));
    }

    @Test
    public void withoutItsPrefsTheArchiveGoesBackAndLoadsNothing() {
        // Without arcOffset the activity finishes on its own; two idle seconds let delayed work
        // run before lastState is read.
        Prefs.removePref("arcOffset");
        ArchiveActivity bare = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        waitFor(bare::isFinishing);
        idle(2000);
        assertEquals("fullscreen", Prefs.getPref("lastState"));
    }

    /** Hands the player listener an error as the player reports it (type 1 renderer, 0 source). */
    private void playerError(Exception cause) throws Exception {
        // ExoPlaybackException's private (type, cause) constructor.
        Constructor<ExoPlaybackException> error = ExoPlaybackException.class.getDeclaredConstructor(int.class, Exception.class);
        error.setAccessible(true);
        // PlayerEventListener is a non-static inner class, so its constructor takes the outer
        // activity.
        Constructor<?> listener = Class.forName(ArchiveActivity.class.getName() + "$PlayerEventListener").getDeclaredConstructor(ArchiveActivity.class);
        listener.setAccessible(true);
        ((Player.EventListener) listener.newInstance(activity)).onPlayerError(error.newInstance(cause instanceof IOException ? 0 : 1, cause));
    }

    private Uri streamUri() {
        try {
            // Reflective failures become an AssertionError, so callers need no throws clause and
            // the test fails with the cause.
            Field f = ArchiveActivity.class.getDeclaredField("streamUri");
            f.setAccessible(true);
            return (Uri) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Seconds from the programme start the stream was asked for. */
    private long offset() {
        // With utc = start + 300 this returns 300.
        return Long.parseLong(streamUri().getQueryParameter("utc")) - start;
    }

    /** The stream was asked for at the offset, give or take the seconds played meanwhile. */
    private void assertOffset(long seconds) {
        // Allows up to ten seconds past the target for play between the seek and the check; for
        // 300, anything from 300 to 309 passes.
        assertTrue(offset() + " for " + seconds, offset() >= seconds && offset() < seconds + 10);
    }

    private View settingsRow() {
        // The settings list's selected row, whose value text follows the keys.
        return ((android.widget.ListView) activity.findViewById(R.id.settingsMenuList)).getSelectedView();
    }
}
