/*
 * Checks the channel list overlay of FullscreenActivity on a landscape TV configuration: opening
 * it, moving within and between groups, playing a row, favourites, sorting, the now-and-next panel
 * and the tools menu. start launches a backend and the activity with the given prefs, then waits
 * for playback and a guide line. restart builds a new activity on the same backend, so saved prefs
 * are read again. Rows are built straight from the adapter, and names() turns the whole list into
 * one string with the selection in brackets, so an ordering is compared at once.
 */
package app.ixnolix.android;

import static android.view.KeyEvent.*;
import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** Issue 8: the channel list, groups, favourites and sorting of the live screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelListTest {

    /**
     * Set by start and stopped in stopBackend after every test.
     */
    private BackendServer backend;
    private FullscreenActivity activity;

    private void start(String... prefs) throws Exception {
        backend = backend();
        restart(prefs);
    }

    private void restart(String... prefs) {
        // Only the activity is replaced; the backend and the saved prefs stay.
        activity = live(prefs);
        // A guide line as well as playback is awaited so the rows have their programme text.
        waitFor(() -> isPlaying(activity) && !text(activity, R.id.channelEPG1).isEmpty());
    }

    @After
    public void stopBackend() {
        stop(backend);
    }

    private ListView list() {
        return activity.findViewById(R.id.chanList);
    }

    private View row(int position, int id) {
        // Builds a detached row from the adapter, so positions off screen can be read too; it is
        // not the view on screen.
        return list().getAdapter().getView(position, null, list()).findViewById(id);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** The names of the list's rows, the selected one in brackets. */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list().getCount(); i++) {
            // Each item is the channel's JSON record.
            String name = ((JSONObject) list().getItemAtPosition(i)).optString("chName");
            // Commas go only between names: three rows with the last one selected give A,B,[C].
            names.append(i == list().getSelectedItemPosition() ? "[" + name + "]" : name).append(i + 1 < list().getCount() ? "," : "");
        }
        return names.toString();
    }

    private void openList() {
        press(activity, KEYCODE_DPAD_CENTER);
        // The list must also have laid out children, since the selection and rows are read right
        // after.
        waitFor(() -> visible(activity, R.id.chanMenuOuter) && list().getChildCount() > 0);
    }

    @Test
    public void okOpensTheListWithTheGuideAndThePlayingChannelSelected() throws Exception {
        // Channel 4 gets a timer an hour from now, which marks its row.
        start("currentChannel", "4", "allTimers", "{\"4\":[" + (System.currentTimeMillis() / 1000 + 3600) + "]}");
        openList();

        assertEquals("All channels", text(activity, R.id.groupName));
        // The playing channel 4 is row 3, as positions count from 0 and channel numbers from 1.
        assertEquals(3, list().getSelectedItemPosition());
        assertEquals("4", rowText(3, R.id.eachMenuNo));
        assertEquals("Sport Live", rowText(3, R.id.eachMenuName));
        assertEquals(text(activity, R.id.channelEPG1), rowText(3, R.id.eachMenuEPG));
        assertEquals(View.VISIBLE, row(3, R.id.eachMenuTimer).getVisibility());
        // The catch-up mark shows on row 0 but not on the Sport Live row.
        assertEquals(View.GONE, row(3, R.id.eachMenuArc).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.eachMenuArc).getVisibility());
    }

    @Test
    public void listKeysWrapPageAndChangeGroup() throws Exception {
        // lrButtonsInMenu 1 makes LEFT and RIGHT change the group.
        start("lrButtonsInMenu", "1");
        openList();
        // UP on the first row wraps to the last of seven and DOWN wraps back; F and W jump to the
        // last and the first row.
        press(activity, KEYCODE_DPAD_UP);
        assertEquals(6, list().getSelectedItemPosition());
        press(activity, KEYCODE_DPAD_DOWN);
        assertEquals(0, list().getSelectedItemPosition());
        press(activity, KEYCODE_F);
        assertEquals(6, list().getSelectedItemPosition());
        press(activity, KEYCODE_W);
        assertEquals(0, list().getSelectedItemPosition());
        press(activity, KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(activity, R.id.groupName));
        // In News, CHANNEL_DOWN from the first row selects Business Daily, the third and last row.
        press(activity, KEYCODE_CHANNEL_DOWN);
        assertEquals("News One,World Report,[Business Daily]", names());
        press(activity, KEYCODE_DPAD_RIGHT);
        assertEquals("Sport", text(activity, R.id.groupName));
        // Two steps left from Sport land on Kids.
        press(activity, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        assertEquals("Kids", text(activity, R.id.groupName));
    }

    @Test
    public void okPlaysTheRowALockedOneAsksThePinAndBackKeepsThePlayingChannel() throws Exception {
        start("currentChannel", "2");
        openList();
        // BACK closes the list without changing channel, even after the selection moved.
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.chanMenuOuter).getVisibility());
        assertEquals("World Report", text(activity, R.id.channelName));
        // Reopening selects the playing row again, not the one left selected.
        openList();
        assertEquals(1, list().getSelectedItemPosition());
        // OK plays row 3, saves it as channel 4 and closes the list.
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        waitFor(() -> text(activity, R.id.channelName).equals("Sport Live"));
        assertEquals("4", Prefs.getPref("currentChannel"));
        assertEquals(View.GONE, activity.findViewById(R.id.chanMenuOuter).getVisibility());
        openList();
        // F jumps to the last row, whose channel is locked, so BUTTON_A shows the PIN window
        // instead of playing it.
        press(activity, KEYCODE_F, KEYCODE_BUTTON_A);
        assertTrue(visible(activity, R.id.parentWindow));
        // One BACK closes the PIN window and the next one the list; neither finishes the activity.
        press(activity, KEYCODE_BACK, KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.chanMenuOuter).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theGroupChooserPicksAGroupOrAllChannels() throws Exception {
        start();
        openList();
        // L opens the group chooser. DOWN and OK pick Sport, saved as currentGroup 2, and U picks
        // All channels, saved as 0.
        press(activity, KEYCODE_L);
        assertTrue(visible(activity, R.id.groupList));
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("Sport", text(activity, R.id.groupName));
        assertEquals("[Sport Live],Motor Racing", names());
        assertEquals("2", Prefs.getPref("currentGroup"));
        press(activity, KEYCODE_L, KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.groupList).getVisibility());
        press(activity, KEYCODE_L, KEYCODE_U);
        assertEquals("All channels", text(activity, R.id.groupName));
        assertEquals(7, list().getCount());
        assertEquals("0", Prefs.getPref("currentGroup"));
    }

    @Test
    public void redAddsAFavouriteKeptOverARestartAndRemovesItInsideFavourites() throws Exception {
        start();
        openList();
        // RED makes the selected row a favourite, marked at once and saved, so the restart keeps
        // it.
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_PROG_RED);
        assertEquals(View.VISIBLE, row(1, R.id.eachMenuFav).getVisibility());
        restart();
        openList();
        // F in the chooser jumps to its last row, Favourites, where the channel is numbered 1.
        press(activity, KEYCODE_L, KEYCODE_F, KEYCODE_DPAD_CENTER);
        assertEquals("Favourites", text(activity, R.id.groupName));
        assertEquals("[World Report]", names());
        assertEquals("1", rowText(0, R.id.eachMenuNo));
        // RED inside Favourites removes the channel; with none left the view moves to News and the
        // chooser is down to three rows.
        press(activity, KEYCODE_PROG_RED);
        assertEquals("[]", Prefs.getPref("favList"));
        assertEquals("News", text(activity, R.id.groupName));
        press(activity, KEYCODE_L);
        assertEquals(3, ((ListView) activity.findViewById(R.id.groupList)).getCount());
    }

    @Test
    public void backInAllChannelsFromFavouritesRedAddsAgain() throws Exception {
        // World Report starts out as the only favourite.
        start("favList", "[{\"chNr\":\"102\",\"chName\":\"World Report\",\"chUrl\":\"{server}/streams/2.m3u8\"}]");
        openList();
        press(activity, KEYCODE_L, KEYCODE_F, KEYCODE_DPAD_CENTER);
        // The red label reads Remove in Favourites and Favourite elsewhere; RED in All channels
        // adds the selected News One beside World Report.
        assertEquals("Remove", text(activity, R.id.redDotText));
        press(activity, KEYCODE_L, KEYCODE_U, KEYCODE_PROG_RED);
        assertEquals("Favourite", text(activity, R.id.redDotText));
        assertTrue(Prefs.getPref("favList").contains("News One"));
        assertTrue(Prefs.getPref("favList").contains("World Report"));
    }

    @Test
    public void yellowSortsByNameUpDownAndBackAndTheSortIsAppliedOnStart() throws Exception {
        // chSortType 1 sorts by name on start, and the playing Business Daily stays selected.
        start("chSortType", "1");
        openList();
        assertEquals("[Business Daily],Cartoon Time,Late Movies,Motor Racing,News One,Sport Live,World Report", names());
        // YELLOW moves to type 2, names descending, and the later Y to 0, playlist order.
        press(activity, KEYCODE_PROG_YELLOW);
        assertEquals("2", Prefs.getPref("chSortType"));
        assertEquals("World Report", ((JSONObject) list().getItemAtPosition(0)).optString("chName"));
        // the index still points at the playing Business Daily, now the last row
        press(activity, KEYCODE_BACK);
        openList();
        // The playing row is now the last one.
        assertEquals(6, list().getSelectedItemPosition());
        press(activity, KEYCODE_Y);
        assertEquals("0", Prefs.getPref("chSortType"));
        assertEquals("News One", ((JSONObject) list().getItemAtPosition(0)).optString("chName"));
    }

    @Test
    public void infoShowsNowAndNextOfTheSelectedRowWhereOkOpensItsGuide() throws Exception {
        start();
        openList();
        // INFO shows the selected row's now and next, whose title matches the row's guide text; OK
        // there opens that channel's guide.
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_INFO);
        waitFor(() -> visible(activity, R.id.chListEPGOuter));
        assertEquals(rowText(1, R.id.eachMenuEPG), text(activity, R.id.menu_channelInfoTitle));
        press(activity, KEYCODE_DPAD_CENTER);
        waitFor(() -> visible(activity, R.id.arcList));
        assertTrue(text(activity, R.id.arcChanName).startsWith("World Report"));
    }

    @Test
    public void longOkOpensTheMenuToolsOnTheLastItemUsed() throws Exception {
        start();
        openList();
        // A long OK opens the tools menu. Its fourth row sets name sorting and is selected again
        // when the menu reopens.
        hold(activity, KEYCODE_DPAD_CENTER, 1);
        assertTrue(visible(activity, R.id.menuTools));
        press(activity, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("1", Prefs.getPref("chSortType"));
        hold(activity, KEYCODE_BUTTON_A, 1);
        assertEquals(3, ((ListView) activity.findViewById(R.id.menuToolsList)).getSelectedItemPosition());
    }

    // rules the jobs rest on

    @Test
    public void aGroupOfTheListSortedOnStartHoldsItsOwnChannels() throws Exception {
        // Sorting on start must not mix channels of other groups into News.
        start("chSortType", "1");
        openList();
        press(activity, KEYCODE_L, KEYCODE_DPAD_CENTER);
        assertEquals("News", text(activity, R.id.groupName));
        assertEquals("[Business Daily],News One,World Report", names());
    }

    @Test
    public void sortingAllChannelsLeavesTheFavouritesInTheirGroup() throws Exception {
        // A favourite with chNr 103 neither adds an eighth row nor moves the rows of All channels.
        start("chSortType", "1", "favList", "[{\"chNr\":\"103\",\"chName\":\"Business Daily\",\"chUrl\":\"x\"}]");
        openList();
        assertEquals("[Business Daily],Cartoon Time,Late Movies,Motor Racing,News One,Sport Live,World Report", names());
    }
}
