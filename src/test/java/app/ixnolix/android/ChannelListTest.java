package app.ixnolix.android;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** Issue 8: the channel list, groups, favourites and sorting of the live screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelListTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    /** The stand-in backend and the screen with the prefs the licence check stores; waits for playback. */
    private void start(String... prefs) throws Exception {
        backend = BackendServer.start(0, new File("stubs/data/playlist.json"), new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2) Prefs.putPref(prefs[i], prefs[i + 1]);
        restart();
    }

    private void restart() throws InterruptedException {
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

    /** A short press, or a held one (the repeat the framework sends after the long-press timeout). */
    private void press(int code, boolean hold) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, ACTION_DOWN, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_DOWN, code, 1, 0, 0, 0, FLAG_LONG_PRESS));
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int... codes) {
        for (int code : codes) press(code, false);
    }

    private ListView list() {
        return activity.findViewById(R.id.chanList);
    }

    private View row(int position, int id) {
        return list().getAdapter().getView(position, null, list()).findViewById(id);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** The names of the list's rows, the selected one in brackets. */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list().getCount(); i++) {
            String name = ((JSONObject) list().getItemAtPosition(i)).optString("chName");
            names.append(i == list().getSelectedItemPosition() ? "[" + name + "]" : name).append(i + 1 < list().getCount() ? "," : "");
        }
        return names.toString();
    }

    private void openList() throws InterruptedException {
        press(KEYCODE_DPAD_CENTER);
        waitFor(() -> shown(R.id.chanMenuOuter) && list().getChildCount() > 0);
    }

    @Test
    public void okOpensTheListWithTheGuideAndThePlayingChannelSelected() throws Exception {
        start("currentChannel", "4", "allTimers", "{\"4\":[" + (System.currentTimeMillis() / 1000 + 3600) + "]}");
        openList();

        assertEquals("All channels", text(R.id.groupName));
        assertEquals(3, list().getSelectedItemPosition());
        assertEquals("4", rowText(3, R.id.eachMenuNo));
        assertEquals("Sport Live", rowText(3, R.id.eachMenuName));
        assertEquals(text(R.id.channelEPG1), rowText(3, R.id.eachMenuEPG));
        assertEquals(View.VISIBLE, row(3, R.id.eachMenuTimer).getVisibility());
        assertEquals(View.GONE, row(3, R.id.eachMenuArc).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.eachMenuArc).getVisibility());
    }

    @Test
    public void listKeysWrapPageAndChangeGroup() throws Exception {
        start("lrButtonsInMenu", "1");
        openList();
        press(KEYCODE_DPAD_UP);
        assertEquals(6, list().getSelectedItemPosition());
        press(KEYCODE_DPAD_DOWN);
        assertEquals(0, list().getSelectedItemPosition());
        press(KEYCODE_F);
        assertEquals(6, list().getSelectedItemPosition());
        press(KEYCODE_W);
        assertEquals(0, list().getSelectedItemPosition());
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(R.id.groupName));
        press(KEYCODE_CHANNEL_DOWN);
        assertEquals("News One,World Report,[Business Daily]", names());
        press(KEYCODE_DPAD_RIGHT);
        assertEquals("Sport", text(R.id.groupName));
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        assertEquals("Kids", text(R.id.groupName));
    }

    @Test
    public void okPlaysTheRowALockedOneAsksThePinAndBackKeepsThePlayingChannel() throws Exception {
        start("currentChannel", "2");
        openList();
        press(KEYCODE_DPAD_DOWN, KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.chanMenuOuter).getVisibility());
        assertEquals("World Report", text(R.id.channelName));
        openList();
        assertEquals(1, list().getSelectedItemPosition());
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        waitFor(() -> text(R.id.channelName).equals("Sport Live"));
        assertEquals("4", Prefs.getPref("currentChannel"));
        assertEquals(View.GONE, activity.findViewById(R.id.chanMenuOuter).getVisibility());
        openList();
        press(KEYCODE_F, KEYCODE_BUTTON_A);
        assertTrue(shown(R.id.parentWindow));
    }

    @Test
    public void theGroupChooserPicksAGroupOrAllChannels() throws Exception {
        start();
        openList();
        press(KEYCODE_L);
        assertTrue(shown(R.id.groupList));
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Sport", text(R.id.groupName));
        assertEquals("[Sport Live],Motor Racing", names());
        assertEquals("2", Prefs.getPref("currentGroup"));
        press(KEYCODE_L, KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.groupList).getVisibility());
        press(KEYCODE_L, KEYCODE_U);
        assertEquals("All channels", text(R.id.groupName));
        assertEquals(7, list().getCount());
        assertEquals("0", Prefs.getPref("currentGroup"));
    }

    @Test
    public void redAddsAFavouriteKeptOverARestartAndRemovesItInsideFavourites() throws Exception {
        start();
        openList();
        press(KEYCODE_DPAD_DOWN, KEYCODE_PROG_RED);
        assertEquals(View.VISIBLE, row(1, R.id.eachMenuFav).getVisibility());
        restart();
        openList();
        press(KEYCODE_L, KEYCODE_F, KEYCODE_DPAD_CENTER);
        assertEquals("Favourites", text(R.id.groupName));
        assertEquals("[World Report]", names());
        assertEquals("1", rowText(0, R.id.eachMenuNo));
        press(KEYCODE_PROG_RED);
        assertEquals("[]", Prefs.getPref("favList"));
        assertEquals("News", text(R.id.groupName));
        press(KEYCODE_L);
        assertEquals(3, ((ListView) activity.findViewById(R.id.groupList)).getCount());
    }

    @Test
    public void yellowSortsByNameUpDownAndBackAndTheSortIsAppliedOnStart() throws Exception {
        start("chSortType", "1");
        openList();
        assertEquals("[Business Daily],Cartoon Time,Late Movies,Motor Racing,News One,Sport Live,World Report", names());
        press(KEYCODE_PROG_YELLOW);
        assertEquals("2", Prefs.getPref("chSortType"));
        assertEquals("World Report", ((JSONObject) list().getItemAtPosition(0)).optString("chName"));
        press(KEYCODE_Y);
        assertEquals("0", Prefs.getPref("chSortType"));
        assertEquals("News One", ((JSONObject) list().getItemAtPosition(0)).optString("chName"));
    }

    @Test
    public void infoShowsNowAndNextOfTheSelectedRowWhereOkOpensItsGuide() throws Exception {
        start();
        openList();
        press(KEYCODE_DPAD_DOWN, KEYCODE_INFO);
        waitFor(() -> shown(R.id.chListEPGOuter));
        assertEquals(rowText(1, R.id.eachMenuEPG), text(R.id.menu_channelInfoTitle));
        press(KEYCODE_DPAD_CENTER);
        waitFor(() -> shown(R.id.arcList));
        assertTrue(text(R.id.arcChanName).startsWith("World Report"));
    }

    @Test
    public void longOkOpensTheMenuToolsOnTheLastItemUsed() throws Exception {
        start();
        openList();
        press(KEYCODE_DPAD_CENTER, true);
        assertTrue(shown(R.id.menuTools));
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("1", Prefs.getPref("chSortType"));
        press(KEYCODE_BUTTON_A, true);
        assertEquals(3, ((ListView) activity.findViewById(R.id.menuToolsList)).getSelectedItemPosition());
    }

    // rules the jobs rest on

    @Test
    public void aGroupOfTheListSortedOnStartHoldsItsOwnChannels() throws Exception {
        start("chSortType", "1");
        openList();
        press(KEYCODE_L, KEYCODE_DPAD_CENTER);
        assertEquals("News", text(R.id.groupName));
        assertEquals("[Business Daily],News One,World Report", names());
    }

    @Test
    public void sortingAllChannelsLeavesTheFavouritesInTheirGroup() throws Exception {
        start("chSortType", "1", "favList", "[{\"chNr\":\"103\",\"chName\":\"Business Daily\",\"chUrl\":\"x\"}]");
        openList();
        assertEquals("[Business Daily],Cartoon Time,Late Movies,Motor Racing,News One,Sport Live,World Report", names());
    }
}
