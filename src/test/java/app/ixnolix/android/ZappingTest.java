package app.ixnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** Zapping and the info bar of the live screen (issue 7), keys sent as the app receives them. */
@RunWith(RobolectricTestRunner.class)
public class ZappingTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    /** Starts the stand-in backend and the screen with the prefs the licence check stores. */
    private void start(String... prefs) throws Exception {
        backend = BackendServer.start(0, new File("stubs/data/playlist.json"), new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2)
            Prefs.putPref(prefs[i], prefs[i + 1].replace("{server}", "http://127.0.0.1:" + backend.port()));
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        waitFor(() -> text(R.id.bitrateValue).matches("Live|\\d+x\\d+") && !text(R.id.channelEPG1).isEmpty());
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

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses keys, held ones (repeat with FLAG_LONG_PRESS) as a negative code. */
    private void press(int... codes) {
        for (int code : codes) {
            long time = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, Math.abs(code), 0));
            if (code < 0)
                activity.dispatchKeyEvent(new KeyEvent(time, time + 600, KeyEvent.ACTION_DOWN, -code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
            activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, Math.abs(code), 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the channel to play with its info bar. */
    private void playing(String name) throws InterruptedException {
        waitFor(() -> text(R.id.channelName).equals(name) && !text(R.id.channelEPG1).isEmpty());
    }

    private static final String FAVOURITES = "[{\"gr\":\"Favourites\",\"chNr\":\"202\",\"chName\":\"Motor Racing\",\"chUrl\":\"{server}/streams/5.m3u8\"},"
            + "{\"gr\":\"Favourites\",\"chNr\":\"102\",\"chName\":\"World Report\",\"chUrl\":\"{server}/streams/2.m3u8\"}]";

    @Test
    public void digitsOpenTheNumberFieldAndThatChannelPlaysAfterAPause() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_4);
        assertTrue(shown(R.id.fsNumberKeyField));
        assertEquals("4", text(R.id.fsNumberKeyField));
        after(1400);
        assertEquals("News One", text(R.id.channelName));
        after(100);
        playing("Sport Live");
        assertEquals("4", text(R.id.channelNumber));
        assertFalse(shown(R.id.fsNumberKeyField));
    }

    @Test
    public void channelKeysAndShortLeftRightStepWrappingInTheGroup() throws Exception {
        start("currentChannel", "5", "currentGroup", "2");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        playing("Sport Live");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        playing("Motor Racing");
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        playing("Sport Live");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        playing("Motor Racing");
    }

    @Test
    public void zeroAndALongLeftReturnToThePreviousChannel() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_3);
        after(1500);
        playing("Business Daily");
        press(KeyEvent.KEYCODE_0);
        playing("News One");
        press(-KeyEvent.KEYCODE_DPAD_LEFT);
        playing("Business Daily");
    }

    @Test
    public void infoShowsNowAndNextOnTheBarWhichHidesItself() throws Exception {
        start("currentChannel", "2");
        after(4000);
        assertFalse(shown(R.id.infoBar));
        press(KeyEvent.KEYCODE_INFO);
        assertTrue(shown(R.id.infoBar));
        assertEquals("2", text(R.id.channelNumber));
        assertEquals("World Report", text(R.id.channelName));
        waitFor(() -> !text(R.id.channelEPG2).isEmpty());
        assertTrue(text(R.id.channelTime1).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(text(R.id.channelTime2).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(text(R.id.channelLeft1).matches("\\+\\d+"));
        assertTrue(shown(R.id.progressBar));
        after(5000);
        assertFalse(shown(R.id.infoBar));
    }

    @Test
    public void thePlayingChannelIsSavedAndPlaysAtTheNextStart() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        playing("World Report");
        assertEquals("2", Prefs.getPref("currentChannel"));
        activity.finish();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        playing("World Report");
    }

    @Test
    public void moreDigitsAppendASixthStartsOverAndOkTunesAtOnce() throws Exception {
        // with favourites at the end, a number above the count goes to the last channel before them
        start("currentChannel", "1", "parentCode", "1234", "favList", FAVOURITES);
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        assertEquals("12", text(R.id.fsNumberKeyField));
        press(KeyEvent.KEYCODE_ENTER);
        playing("Late Movies");
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6);
        assertEquals("6", text(R.id.fsNumberKeyField));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        playing("Cartoon Time");
    }

    @Test
    public void insideFavouritesNumbersCountWithinTheGroup() throws Exception {
        start("currentChannel", "8", "currentGroup", "4", "favList", FAVOURITES);
        press(KeyEvent.KEYCODE_2);
        after(1500);
        playing("World Report");
        assertEquals("2", text(R.id.channelNumber));
        assertTrue(shown(R.id.channelNmFav));
        // 0 (a sixth digit starting over) goes to the group's first, a number above its count to its last
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
        playing("Motor Racing");
        assertEquals("8", Prefs.getPref("currentChannel"));
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        playing("World Report");
    }

    @Test
    public void downGoesBackWhileTheHistoryIsShortThenOpensTheRecentChannels() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_2);
        after(1500);
        playing("World Report");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        playing("News One");
        press(KeyEvent.KEYCODE_3);
        after(1500);
        playing("Business Daily");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        ListView recent = activity.findViewById(R.id.historyList);
        assertTrue(recent.isShown());
        assertEquals(2, recent.getCount());
        // each C moves down, wrapping; 3 s after the last one the highlighted channel plays
        press(KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_C);
        assertEquals(1, recent.getSelectedItemPosition());
        after(3000);
        playing("World Report");
        assertFalse(recent.isShown());
    }

    @Test
    public void upOpensTheDetailsWhichKeepTheBarRefreshingFromTheLocalGuideUntilBack() throws Exception {
        start("currentChannel", "1");
        after(4000);
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown(R.id.channelInfo));
        assertEquals(text(R.id.channelEPG1), text(R.id.channelInfoTitle));
        long now = System.currentTimeMillis() / 1000;
        Prefs.putPref("epgData", "{\"101\":{\"epg\":[\"Stored Show\",\"Next Stored\"],\"start\":[" + (now - 60) + "," + (now + 3600)
                + "],\"stop\":[" + (now + 3600) + "," + (now + 7200) + "],\"desc\":[\"\",\"\"]}}");
        after(60000);
        assertTrue(shown(R.id.infoBar));
        assertEquals("Stored Show", text(R.id.channelEPG1));
        assertEquals("Next Stored", text(R.id.channelEPG2));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.infoBar));
    }
}
