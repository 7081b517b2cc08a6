/*
 * Checks channel changes on the live FullscreenActivity: number entry, channel and arrow keys, the
 * previous and recent channel history, the saved channel, numbering inside favourites, and the
 * info bar with its guide lines. start waits until a channel plays and the bar's first guide line
 * is filled. playing waits for a given channel name together with a filled guide line, so each
 * assertion reads a settled screen rather than one still switching. The After hook stops the
 * backend that start created.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** Zapping and the info bar of the live screen (issue 7), keys sent as the app receives them. */
@RunWith(RobolectricTestRunner.class)
public class ZappingTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    private void start(String... prefs) throws Exception {
        backend = backend();
        activity = live(prefs);
        waitFor(() -> isPlaying(activity) && !text(activity, R.id.channelEPG1).isEmpty());
    }

    @After
    public void stopBackend() {
        stop(backend);
    }

    /** Waits for the channel to play with its info bar. */
    private void playing(String name) {
        // Checking only the name could pass before the new channel's guide line has been filled
        // in.
        waitFor(() -> text(activity, R.id.channelName).equals(name) && !text(activity, R.id.channelEPG1).isEmpty());
    }

    /**
     * Two favourites, Motor Racing and World Report; merged after the regular channels they form
     * the Favourites group that the favourite tests start in.
     */
    private static final String FAVOURITES = "[{\"gr\":\"Favourites\",\"chNr\":\"202\",\"chName\":\"Motor Racing\",\"chUrl\":\"{server}/streams/5.m3u8\"},"
            + "{\"gr\":\"Favourites\",\"chNr\":\"102\",\"chName\":\"World Report\",\"chUrl\":\"{server}/streams/2.m3u8\"}]";

    @Test
    public void digitsOpenTheNumberFieldAndThatChannelPlaysAfterAPause() throws Exception {
        start("currentChannel", "1");
        // A single digit shows the number field holding that digit, and the channel does not
        // change yet.
        press(activity, KeyEvent.KEYCODE_4);
        assertTrue(visible(activity, R.id.fsNumberKeyField));
        assertEquals("4", text(activity, R.id.fsNumberKeyField));
        // Channel 1 is still playing after 1400 ms; by 1500 ms the typed channel 4 has tuned and
        // the field is hidden.
        idle(1400);
        assertEquals("News One", text(activity, R.id.channelName));
        idle(100);
        playing("Sport Live");
        assertEquals("4", text(activity, R.id.channelNumber));
        assertFalse(visible(activity, R.id.fsNumberKeyField));
    }

    @Test
    public void channelKeysAndShortLeftRightStepWrappingInTheGroup() throws Exception {
        // Channel 5 is the last in group 2, so channel up wraps to the group's first channel,
        // Sport Live; left, down and right then each wrap between its first and last channel.
        start("currentChannel", "5", "currentGroup", "2");
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        playing("Sport Live");
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        playing("Motor Racing");
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        playing("Sport Live");
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        playing("Motor Racing");
    }

    @Test
    public void zeroAndALongLeftReturnToThePreviousChannel() throws Exception {
        start("currentChannel", "1");
        // Typing 3 and waiting past the entry pause tunes Business Daily; 0 then returns to the
        // channel before it, and a long left switches back again.
        press(activity, KeyEvent.KEYCODE_3);
        idle(1500);
        playing("Business Daily");
        press(activity, KeyEvent.KEYCODE_0);
        playing("News One");
        hold(activity, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        playing("Business Daily");
    }

    @Test
    public void infoShowsNowAndNextOnTheBarWhichHidesItself() throws Exception {
        start("currentChannel", "2");
        // The bar shown at start has hidden itself by 4 s; INFO brings it back, and it hides again
        // within another 5 s.
        idle(4000);
        assertFalse(visible(activity, R.id.infoBar));
        press(activity, KeyEvent.KEYCODE_INFO);
        assertTrue(visible(activity, R.id.infoBar));
        assertEquals("2", text(activity, R.id.channelNumber));
        assertEquals("World Report", text(activity, R.id.channelName));
        waitFor(() -> !text(activity, R.id.channelEPG2).isEmpty());
        // Both programme lines show a start and end time as two-digit hours and minutes, and
        // channelLeft1 shows a plus sign followed by digits.
        assertTrue(text(activity, R.id.channelTime1).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.channelTime2).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.channelLeft1).matches("\\+\\d+"));
        assertTrue(visible(activity, R.id.progressBar));
        idle(5000);
        assertFalse(visible(activity, R.id.infoBar));
    }

    @Test
    public void thePlayingChannelIsSavedAndPlaysAtTheNextStart() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        playing("World Report");
        assertEquals("2", Prefs.getPref("currentChannel"));
        // Reopening with no prefs proves the channel comes from the saved currentChannel pref.
        activity.finish();
        activity = live();
        playing("World Report");
    }

    @Test
    public void moreDigitsAppendASixthStartsOverAndOkTunesAtOnce() throws Exception {
        // with favourites at the end, a number above the count goes to the last channel before them
        start("currentChannel", "1", "parentCode", "1234", "favList", FAVOURITES);
        // Digits append to the field, and ENTER tunes at once without waiting for the pause.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        assertEquals("12", text(activity, R.id.fsNumberKeyField));
        press(activity, KeyEvent.KEYCODE_ENTER);
        playing("Late Movies");
        // The field holds five digits at most, so the sixth digit, 6, starts a new number; center
        // tunes it right away.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6);
        assertEquals("6", text(activity, R.id.fsNumberKeyField));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        playing("Cartoon Time");
    }

    @Test
    public void insideFavouritesNumbersCountWithinTheGroup() throws Exception {
        // Starting inside the Favourites group, 2 means the group's second entry, shown with its
        // favourite number and the favourite mark.
        start("currentChannel", "8", "currentGroup", "4", "favList", FAVOURITES);
        press(activity, KeyEvent.KEYCODE_2);
        idle(1500);
        playing("World Report");
        assertEquals("2", text(activity, R.id.channelNumber));
        assertTrue(visible(activity, R.id.channelNmFav));
        // 0 (a sixth digit starting over) goes to the group's first, a number above its count to its last
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
        playing("Motor Racing");
        // The saved currentChannel is 8, the entry's place in the whole list, not its favourite
        // number 1.
        assertEquals("8", Prefs.getPref("currentChannel"));
        // 9 is above the group's two entries, so it goes to the last one, World Report.
        press(activity, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        playing("World Report");
    }

    @Test
    public void downGoesBackWhileTheHistoryIsShortThenOpensTheRecentChannels() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_2);
        idle(1500);
        playing("World Report");
        // While only one earlier channel is known, down returns to it.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        playing("News One");
        press(activity, KeyEvent.KEYCODE_3);
        idle(1500);
        playing("Business Daily");
        // After two changes the history holds two channels, and down opens the recent list
        // instead.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        ListView recent = activity.findViewById(R.id.historyList);
        assertTrue(recent.isShown());
        assertEquals(2, recent.getCount());
        // each C moves down, wrapping; 3 s after the last one the highlighted channel plays
        press(activity, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_C);
        // Starting on row 0 in a list of two, three moves go 1, 0, 1.
        assertEquals(1, recent.getSelectedItemPosition());
        idle(3000);
        playing("World Report");
        assertFalse(recent.isShown());
    }

    @Test
    public void upOpensTheDetailsWhichKeepTheBarRefreshingFromTheLocalGuideUntilBack() throws Exception {
        start("currentChannel", "1");
        idle(4000);
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(visible(activity, R.id.channelInfo));
        // The details title matches the bar's current guide line.
        assertEquals(text(activity, R.id.channelEPG1), text(activity, R.id.channelInfoTitle));
        // Times are in seconds: the stored programme for 101 started a minute ago and ends in an
        // hour, and the next one runs for the hour after that.
        long now = System.currentTimeMillis() / 1000;
        Prefs.putPref("epgData", "{\"101\":{\"epg\":[\"Stored Show\",\"Next Stored\"],\"start\":[" + (now - 60) + "," + (now + 3600)
                + "],\"stop\":[" + (now + 3600) + "," + (now + 7200) + "],\"desc\":[\"\",\"\"]}}");
        // A minute of idle time lets the bar refresh from the stored epgData pref while the
        // details stay open.
        idle(60000);
        assertTrue(visible(activity, R.id.infoBar));
        assertEquals("Stored Show", text(activity, R.id.channelEPG1));
        assertEquals("Next Stored", text(activity, R.id.channelEPG2));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(activity, R.id.infoBar));
    }
}
