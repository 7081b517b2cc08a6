package app.ixnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.epg.ChannelParser;
import ixnolix.app.R;
import server.BackendServer;

/** The programme guide, catch-up days, timers and catch-up playback of the live screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private BackendServer backend;
    private FullscreenActivity activity;
    private long now;

    /**
     * The stand-in backend and the screen started with the prefs the licence check stores, in a
     * zone where it is about noon, so today's guide has programmes before and after now.
     */
    private void start(String... prefs) throws Exception {
        now = System.currentTimeMillis() / 1000;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - now / 3600 % 24)));
        backend = BackendServer.start(0, new File("stubs/data/playlist.json"), new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2)
            Prefs.putPref(prefs[i], prefs[i + 1]);
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        waitFor(() -> !text(R.id.channelEPG1).isEmpty(), Duration.ZERO);
    }

    @After
    public void stop() {
        backend.stop();
        System.clearProperty("ixnolix.backend");
        TimeZone.setDefault(ZONE);
        FullscreenActivity.arcTimers = new JSONArray();
        ChannelParser.cachedJson = new JSONObject();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for background tasks, letting the given time pass on the main looper each round. */
    private void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(done.getAsBoolean());
    }

    private void press(int... codes) {
        for (int code : codes) {
            long t = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds the key as the framework reports it: a first down, a long-press repeat, the up. */
    private void hold(int code) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView guide() {
        return activity.findViewById(R.id.arcList);
    }

    /** Waits for the guide to show the day the given number of days from today (0: today's guide). */
    private ListView waitForDay(int days) throws Exception {
        waitFor(() -> guide().isShown() && selected() != null && activity.findViewById(R.id.arcDate).isShown() == (days != 0)
                && day(Long.parseLong(selected().optString("start"))).equals(day(now + days * 86400L)), Duration.ZERO);
        if (days != 0)
            assertEquals(day(now + days * 86400L), text(R.id.arcDate));
        return guide();
    }

    private static String day(long seconds) {
        return DateFormat.format("EEE MM/dd", seconds * 1000).toString();
    }

    private JSONObject selected() {
        return (JSONObject) guide().getSelectedItem();
    }

    private View row(int position, int id) {
        return guide().getChildAt(position - guide().getFirstVisiblePosition()).findViewById(id);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void guideKeyOpensThePlayingChannelsGuideOnTheProgrammeNowOn() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_GUIDE);
        int on = waitForDay(0).getSelectedItemPosition();

        assertEquals("News One EPG", text(R.id.arcChanName));
        assertTrue(Long.parseLong(selected().optString("start")) <= now && now < Long.parseLong(selected().optString("stop")));
        assertEquals(activity.getColor(R.color.epgSelected), ((TextView) row(on, R.id.eachArcEPG)).getCurrentTextColor());
        assertTrue(row(on, R.id.eachArcRewind).isShown());
        assertFalse(row(on + 1, R.id.eachArcRewind).isShown());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(guide().isShown());
    }

    @Test
    public void yellowLoadsThePreviousDayAndBlueReturnsToToday() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-1);
        press(KeyEvent.KEYCODE_PROG_BLUE);
        waitForDay(0);
    }

    @Test
    public void redSetsAndRemovesATimerOnAProgrammeToCome() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_GUIDE);
        int next = waitForDay(0).getSelectedItemPosition() + 1;
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_DPAD_UP);
        String timers = "{\"1\":[\"" + selected().optString("start") + "\"]}";

        assertTrue(row(next, R.id.eachTimerItem).isShown());
        assertEquals("Stop timer", text(R.id.timerButtonText));
        assertEquals(timers, Prefs.getPref("allTimers"));
        press(KeyEvent.KEYCODE_PROG_RED);
        assertFalse(row(next, R.id.eachTimerItem).isShown());
        assertEquals("{\"1\":[]}", Prefs.getPref("allTimers"));
        // OK sets it as well, and the channel list marks the channel
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(timers, Prefs.getPref("allTimers"));
        waitFor(() -> activity.findViewById(R.id.chanList).isShown(), Duration.ZERO);
        assertTrue(((ListView) activity.findViewById(R.id.chanList)).getSelectedView().findViewById(R.id.eachMenuTimer).isShown());
    }

    @Test
    public void okOnAStartedProgrammeOpensItsCatchUpAndPlaySendsItToAPlayer() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        String start = selected().optString("start");
        press(KeyEvent.KEYCODE_DPAD_CENTER);

        assertEquals(ArchiveActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("News One", new JSONObject(Prefs.getPref("arcData")).optString("chName"));
        assertEquals("1", Prefs.getPref("arcChannel"));
        assertEquals(start, Prefs.getPref("arcOffset"));
        press(KeyEvent.KEYCODE_P);
        Intent player = started();
        assertEquals("video/*", player.getType());
        assertTrue(player.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/streams/1\\.m3u8\\?utc=" + start + "&lutc=\\d+"));
    }

    @Test
    public void shortMenuAndLongRightOpenTheGuideButLongMenuTheSettings() throws Exception {
        start("currentChannel", "1");
        hold(KeyEvent.KEYCODE_MENU);
        assertFalse(guide().isShown());
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU);
        waitForDay(0);
        press(KeyEvent.KEYCODE_GUIDE);
        assertFalse(guide().isShown());
        hold(KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForDay(0);
        assertEquals("News One", text(R.id.channelName));
    }

    @Test
    public void aChannelInTheLocalGuideCacheShowsItsCachedSchedule() throws Exception {
        start("currentChannel", "1", "epgData", "{\"101\":{\"epg\":[\"Cached\"],\"start\":[\"" + (System.currentTimeMillis() / 1000 - 60)
                + "\"],\"stop\":[\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"]}}");
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals(1, guide().getCount());
        assertEquals("Cached", selected().optString("epg"));
    }

    @Test
    public void catchUpDaysStopAtTheChannelsLimitAndAChannelWithoutCatchUpHasNone() throws Exception {
        start("currentChannel", "1");
        press(KeyEvent.KEYCODE_GUIDE);
        waitForDay(0);
        for (int i = 0; i < 8; i++) {
            press(KeyEvent.KEYCODE_PROG_YELLOW);
            waitForDay(Math.max(-i - 1, -7));
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(now - 7 * 86400), text(R.id.arcDate));
        // World Report's guide, from its row in the channel list, while News One plays
        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> activity.findViewById(R.id.chanList).isShown(), Duration.ZERO);
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_E);
        waitForDay(0);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(started());
    }

    @Test
    public void anArchiveRuleAllowsCatchUpFifteenDaysBackAndTheListEndsTurnTheDay() throws Exception {
        FullscreenActivity.arcTimers = new JSONArray("[{\"check\":[\"/streams/2.\"],\"channels\":\"[\\\"102\\\"]\"}]");
        start("currentChannel", "2");
        press(KeyEvent.KEYCODE_GUIDE);
        int on = waitForDay(0).getSelectedItemPosition();
        assertTrue(row(on, R.id.eachArcRewind).isShown());
        assertFalse(row(on + 1, R.id.eachArcRewind).isShown());
        for (int i = 0; i < 16; i++)
            press(KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-15);
        // LEFT on the first row, RIGHT on the last (once a RIGHT has been released in the guide)
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForDay(-14);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        waitForDay(-15);
    }

    @Test
    public void aListRowsGuideFollowsItsOwnCatchUpAndButtonAOpensIt() throws Exception {
        start("currentChannel", "2");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> activity.findViewById(R.id.chanList).isShown(), Duration.ZERO);
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_E);
        waitForDay(0);
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        waitForDay(-1);

        assertEquals("News One EPG", text(R.id.arcChanName));
        assertTrue(row(0, R.id.eachArcRewind).isShown());
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(ArchiveActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("News One", new JSONObject(Prefs.getPref("arcData")).optString("chName"));
        assertEquals(selected().optString("start"), Prefs.getPref("arcOffset"));
    }

    @Test
    public void aTimerSwitchesToItsChannelAtItsStartAndPastOnesAreDropped() throws Exception {
        start("currentChannel", "1", "allTimers", "{\"2\":[\"100\"]}");
        // a guide whose next programme on Sport Live starts in 6 s
        long soon = System.currentTimeMillis() / 1000 + 6;
        File day = File.createTempFile("programmes", ".json");
        Files.write(day.toPath(), ("[{\"chNr\":\"201\",\"title\":\"Match\",\"start\":" + (soon - 600) + ",\"stop\":" + soon
                + "},{\"chNr\":\"201\",\"title\":\"Final\",\"start\":" + soon + ",\"stop\":" + (soon + 3600) + "}]").getBytes());
        BackendServer later = BackendServer.start(0, new File("stubs/data/playlist.json"), day);
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + later.port());
        try {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            waitFor(() -> activity.findViewById(R.id.chanList).isShown(), Duration.ZERO);
            press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_E);
            waitForDay(0);
            press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PROG_RED);
            assertTrue(Prefs.getPref("allTimers").contains("\"4\":[\"" + soon + "\"]"));

            waitFor(() -> text(R.id.channelName).equals("Sport Live"), Duration.ofMillis(200));
            assertFalse(guide().isShown());
            assertEquals("4", Prefs.getPref("currentChannel"));
            assertFalse(Prefs.getPref("allTimers").contains("\"100\""));
        } finally {
            later.stop();
        }
    }
}
