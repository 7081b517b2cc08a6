/*
 * Opens the programme guide of FullscreenActivity and checks its day paging, timers, catch-up
 * limits and the handover to ArchiveActivity or an outside player. start moves the default time
 * zone so local time is near noon, which keeps programmes both before and after now on today's
 * page. stopBackend puts the zone back and clears the two static caches the tests set. waitForDay
 * polls until the guide shows the wanted day, with the date header only away from today. row reads
 * on-screen rows, so it works only for positions in view.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.epg.ChannelParser;
import ixnolix.app.R;
import server.BackendServer;

/** The programme guide, catch-up days, timers and catch-up playback of the live screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * The zone before any test, restored after each one.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private BackendServer backend;
    private FullscreenActivity activity;
    /**
     * Epoch seconds at start, the base for every expected day.
     */
    private long now;

    /** The screen started in a zone where it is about noon, so today's guide has programmes before and after now. */
    private void start(String... prefs) throws Exception {
        now = System.currentTimeMillis() / 1000;
        // The offset is 12 minus the UTC hour. At 09:40 UTC it gives GMT+3 and a local 12:40, and
        // at 20:10 UTC it gives GMT-8 and 12:10. %+d writes the sign for positive offsets too.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - now / 3600 % 24)));
        backend = backend();
        activity = live(prefs);
        // Only the info bar's guide line is awaited here, not playback.
        waitFor(() -> !text(activity, R.id.channelEPG1).isEmpty());
    }

    @After
    public void stopBackend() {
        stop(backend);
        TimeZone.setDefault(ZONE);
        // The archive rules and the parsed guide cache are static, so values left by one test
        // would reach the next.
        FullscreenActivity.arcChecks = new JSONArray();
        ChannelParser.cachedJson = new JSONObject();
    }

    private ListView guide() {
        return activity.findViewById(R.id.arcList);
    }

    /** Waits for the guide to show the day the given number of days from today (0: today's guide). */
    private ListView waitForDay(int days) throws Exception {
        // The header must be hidden on today's page and shown on any other.
        waitFor(() -> guide().isShown() && selected() != null && shown(activity, R.id.arcDate) == (days != 0)
                && day(Long.parseLong(selected().optString("start"))).equals(day(now + days * 86400L)));
        if (days != 0)
            assertEquals(day(now + days * 86400L), text(activity, R.id.arcDate));
        return guide();
    }

    private static String day(long seconds) {
        // Formatted in the default zone, which start has moved.
        return DateFormat.format("EEE MM/dd", seconds * 1000).toString();
    }

    private JSONObject selected() {
        return (JSONObject) guide().getSelectedItem();
    }

    private View row(int position, int id) {
        // getChildAt counts on-screen rows, so the position is taken relative to the first visible
        // one.
        return guide().getChildAt(position - guide().getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void guideKeyOpensThePlayingChannelsGuideOnTheProgrammeNowOn() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        // The guide opens on today with the programme now on selected.
        int on = waitForDay(0).getSelectedItemPosition();

        assertEquals("News One EPG", text(activity, R.id.arcChanName));
        assertTrue(Long.parseLong(selected().optString("start")) <= now && now < Long.parseLong(selected().optString("stop")));
        // The running programme is drawn in the selected colour and has the rewind mark; the next
        // one has not started and has none.
        assertEquals(activity.getColor(R.color.epgSelected), ((TextView) row(on, R.id.eachArcEPG)).getCurrentTextColor());
        assertTrue(row(on, R.id.eachArcRewind).isShown());
        assertFalse(row(on + 1, R.id.eachArcRewind).isShown());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(guide().isShown());
    }

    @Test
    public void yellowLoadsThePreviousDayAndBlueReturnsToToday() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        // YELLOW loads the day before and BLUE returns to today.
        press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-1);
        press(activity, KeyEvent.KEYCODE_PROG_BLUE);
        waitForDay(0);
    }

    @Test
    public void redSetsAndRemovesATimerOnAProgrammeToCome() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        int next = waitForDay(0).getSelectedItemPosition() + 1;
        // DOWN reaches the next programme and RED sets its timer. After these keys the selection
        // rests on that programme again, as the Stop timer label shows, so its start builds the
        // expected pref.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_DPAD_UP);
        // Timers are saved per channel number as a list of programme start strings.
        String timers = "{\"1\":[\"" + selected().optString("start") + "\"]}";

        assertTrue(row(next, R.id.eachTimerItem).isShown());
        assertEquals("Stop timer", text(activity, R.id.timerButtonText));
        assertEquals(timers, Prefs.getPref("allTimers"));
        // RED on a programme with a timer removes it, leaving an empty list for the channel.
        press(activity, KeyEvent.KEYCODE_PROG_RED);
        assertFalse(row(next, R.id.eachTimerItem).isShown());
        assertEquals("{\"1\":[]}", Prefs.getPref("allTimers"));
        // OK sets it as well, and the channel list marks the channel
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(timers, Prefs.getPref("allTimers"));
        waitFor(() -> shown(activity, R.id.chanList));
        assertTrue(((ListView) activity.findViewById(R.id.chanList)).getSelectedView().findViewById(R.id.eachMenuTimer).isShown());
    }

    @Test
    public void okOnAStartedProgrammeOpensItsCatchUpAndPlaySendsItToAPlayer() throws Exception {
        start("currentChannel", "1");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        // The programme now on has already begun, so OK opens its catch-up.
        String start = selected().optString("start");
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        assertEquals(ArchiveActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("News One", new JSONObject(Prefs.getPref("arcData")).optString("chName"));
        assertEquals("1", Prefs.getPref("arcChannel"));
        assertEquals(start, Prefs.getPref("arcOffset"));
        // P sends the catch-up stream to an outside video player; the URL carries utc as the
        // programme start and lutc as the current time.
        press(activity, KeyEvent.KEYCODE_P);
        Intent player = started(activity);
        assertEquals("video/*", player.getType());
        assertTrue(player.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/streams/1\\.m3u8\\?utc=" + start + "&lutc=\\d+"));
    }

    @Test
    public void shortMenuAndLongRightOpenTheGuideButLongMenuTheSettings() throws Exception {
        start("currentChannel", "1");
        // A long MENU opens the settings, not the guide. After BACK a short MENU opens the guide,
        // GUIDE closes it and a long RIGHT opens it again, all without a channel change.
        hold(activity, KeyEvent.KEYCODE_MENU, 1);
        assertFalse(guide().isShown());
        press(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU);
        waitForDay(0);
        press(activity, KeyEvent.KEYCODE_GUIDE);
        assertFalse(guide().isShown());
        hold(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        waitForDay(0);
        assertEquals("News One", text(activity, R.id.channelName));
    }

    @Test
    public void aChannelInTheLocalGuideCacheShowsItsCachedSchedule() throws Exception {
        // A cached entry for chNr 101 runs from a minute ago to an hour ahead; the guide shows it
        // at once, without waiting for the server.
        start("currentChannel", "1", "epgData", "{\"101\":{\"epg\":[\"Cached\"],\"start\":[\"" + (System.currentTimeMillis() / 1000 - 60)
                + "\"],\"stop\":[\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"]}}");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        assertEquals(1, guide().getCount());
        assertEquals("Cached", selected().optString("epg"));
    }

    @Test
    public void catchUpDaysStopAtTheChannelsLimitAndAChannelWithoutCatchUpHasNone() throws Exception {
        start("currentChannel", "1");
        // World Report's guide, from its row in the channel list, while News One plays
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> shown(activity, R.id.chanList));
        // E opens the guide of the selected row, World Report; OK on its current programme starts
        // nothing, as that channel has no catch-up.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_E);
        waitForDay(0);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(started(activity));
        // then News One's own guide, with its own limit
        press(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        assertEquals("News One EPG", text(activity, R.id.arcChanName));
        // Presses i = 0 to 6 step back to day -7; the eighth, i = 7, expects max(-8, -7) = -7, so
        // the limit holds.
        for (int i = 0; i < 8; i++) {
            press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
            waitForDay(Math.max(-i - 1, -7));
        }
        // The pause and idle let any late load land before the header is read, so a page past the
        // limit would show here.
        Thread.sleep(300);
        idle(0);
        assertEquals(day(now - 7 * 86400), text(activity, R.id.arcDate));
    }

    @Test
    public void anArchiveRuleAllowsCatchUpFifteenDaysBackAndTheListEndsTurnTheDay() throws Exception {
        // A rule whose check matches World Report's stream path, and whose channels string lists
        // 102, grants that channel catch-up.
        FullscreenActivity.arcChecks = new JSONArray("[{\"check\":[\"/streams/2.\"],\"channels\":\"[\\\"102\\\"]\"}]");
        start("currentChannel", "2");
        press(activity, KeyEvent.KEYCODE_GUIDE);
        int on = waitForDay(0).getSelectedItemPosition();
        assertTrue(row(on, R.id.eachArcRewind).isShown());
        assertFalse(row(on + 1, R.id.eachArcRewind).isShown());
        // Sixteen presses stop at fifteen days back.
        for (int i = 0; i < 16; i++)
            press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-15);
        // LEFT on the first row, RIGHT on the last (once a RIGHT has been released in the guide)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForDay(-14);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        waitForDay(-15);
    }

    @Test
    public void aListRowsGuideFollowsItsOwnCatchUpAndButtonAOpensIt() throws Exception {
        // Channel 2 plays, but UP and E open the guide of row 0, News One, whose own catch-up
        // gives yesterday's rows the rewind mark.
        start("currentChannel", "2");
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> shown(activity, R.id.chanList));
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_E);
        waitForDay(0);
        press(activity, KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-1);

        assertEquals("News One EPG", text(activity, R.id.arcChanName));
        assertTrue(row(0, R.id.eachArcRewind).isShown());
        // BUTTON_A opens the selected programme in the archive, with its start as arcOffset.
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(ArchiveActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("News One", new JSONObject(Prefs.getPref("arcData")).optString("chName"));
        assertEquals(selected().optString("start"), Prefs.getPref("arcOffset"));
    }

    @Test
    public void aTimerSwitchesToItsChannelAtItsStartAndPastOnesAreDropped() throws Exception {
        // The timer on channel 2 has a start far in the past and must be dropped.
        start("currentChannel", "1", "allTimers", "{\"2\":[\"100\"]}");
        // a guide whose next programme on Sport Live starts in 6 s
        long soon = System.currentTimeMillis() / 1000 + 6;
        File day = File.createTempFile("programmes", ".json");
        Files.write(day.toPath(), ("[{\"chNr\":\"201\",\"title\":\"Match\",\"start\":" + (soon - 600) + ",\"stop\":" + soon
                + "},{\"chNr\":\"201\",\"title\":\"Final\",\"start\":" + soon + ",\"stop\":" + (soon + 3600) + "}]").getBytes());
        // A second server with this one-day guide; the finally block stops it even when an
        // assertion fails.
        BackendServer later = backend(PLAYLIST, day);
        try {
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            waitFor(() -> shown(activity, R.id.chanList));
            // Three rows down is Sport Live, channel 4, whose guide opens; DOWN selects Final and
            // RED sets its timer.
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_E);
            waitForDay(0);
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PROG_RED);
            assertTrue(Prefs.getPref("allTimers").contains("\"4\":[\"" + soon + "\"]"));

            // Once soon has passed, the timer switches to channel 4 and closes the guide.
            waitFor(() -> text(activity, R.id.channelName).equals("Sport Live"), 200);
            assertFalse(guide().isShown());
            assertEquals("4", Prefs.getPref("currentChannel"));
            assertFalse(Prefs.getPref("allTimers").contains("\"100\""));
        } finally {
            later.stop();
        }
    }
}
