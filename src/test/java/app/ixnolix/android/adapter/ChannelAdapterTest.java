/*
 * Builds a ChannelAdapter over a fixed playlist and checks which channels each group lists and how
 * a row is filled. In the playlist, element 0 is the group array and the rest are channels ordered
 * by pos. adapter always passes the same guide, catch-up rule, favourites and timer data, and only
 * the group index varies. reload switches the group on the same adapter, and names joins the
 * listed chName values so a group's content can be compared as one string. Rows are built with
 * getView against a real ListView, once from a fresh view and once from a reused view, to check
 * that marks from one channel are not carried over to another.
 */
package app.ixnolix.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ixnolix.app.R;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    // Groups News (1-3), Sport (4-7) and Favourites holding a copy of channel 2 at the end
    private static final String PLAYLIST = "[[{\"name\":\"News\",\"pos\":0},{\"name\":\"Sport\",\"pos\":3},{\"name\":\"Favourites\",\"pos\":7,\"new\":true}],"
            + "{\"pos\":1,\"chNr\":\"101\",\"chName\":\"One\",\"chUrl\":\"http://a/1\",\"chArc\":\"7\"},"
            + "{\"pos\":2,\"chNr\":\"102\",\"chName\":\"Two\",\"chUrl\":\"http://a/2\"},"
            + "{\"pos\":3,\"chNr\":\"103\",\"chName\":\"Three\",\"chUrl\":\"http://cdn-b/3\"},"
            + "{\"pos\":4,\"chNr\":\"201\",\"chName\":\"Four\",\"chUrl\":\"http://a/4\"},"
            + "{\"pos\":5,\"chNr\":\"202\",\"chName\":\"Five\",\"chUrl\":\"http://a/5\"},"
            + "{\"pos\":6,\"chNr\":\"203\",\"chName\":\"Six\",\"chUrl\":\"http://a/6\"},"
            + "{\"pos\":7,\"chNr\":\"204\",\"chName\":\"Seven\",\"chUrl\":\"http://a/7\"},"
            + "{\"pos\":8,\"favPos\":1,\"chNr\":\"102\",\"chName\":\"Two\",\"chUrl\":\"http://a/2\"}]";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final JSONArray channels;
    private final JSONArray favorites;

    public ChannelAdapterTest() throws Exception {
        channels = new JSONArray(PLAYLIST);
        // The favourites array holds the very object at index 8, the favourite copy of channel 2.
        favorites = new JSONArray().put(channels.getJSONObject(8));
    }

    private ChannelAdapter adapter(int group) throws Exception {
        // The guide data gives only 102 an epg1, the catch-up rule matches number 103 on URLs
        // containing cdn-b, and the timer data has one entry under 1 and none under 2.
        return new ChannelAdapter(activity, channels, channels.getJSONArray(0), "", "",
                new JSONObject("{\"102\":{\"epg1\":\"Evening News\"}}"), group,
                new JSONArray("[{\"check\":[\"cdn-b\"],\"channels\":\"\\\"103\\\"\"}]"), favorites,
                new JSONObject("{\"1\":[\"1700000000\"],\"2\":[]}"));
    }

    private static String names(ChannelAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i).optString("chName")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void aGroupRunsFromItsPosToTheNextGroupsAndAllChannelsLeaveOutTheFavouriteCopies() throws Exception {
        // The group index counts from 1 and 0 means all channels: group 2 is Sport, so it lists
        // pos 4 up to Favourites' pos 7, which is Four to Seven.
        ChannelAdapter adapter = adapter(2);
        assertEquals("Four Five Six Seven", names(adapter));
        adapter.reload(channels, channels.getJSONArray(0), 3, favorites);
        // Group 3 is Favourites, which holds only the copy of Two, and group 0 lists every channel
        // without that copy.
        assertEquals("Two", names(adapter));
        adapter.reload(channels, channels.getJSONArray(0), 0, favorites);
        assertEquals("One Two Three Four Five Six Seven", names(adapter));
    }

    @Test
    public void rowsShowTheGuideFavouriteTimerAndCatchUpMarks() throws Exception {
        ChannelAdapter adapter = adapter(1);
        ListView list = new ListView(activity);
        // Row 1 of group 1, News, is Two (102), so its guide line comes from the guide data.
        View row = adapter.getView(1, null, list);
        assertEquals("Evening News", ((TextView) row.findViewById(R.id.eachMenuEPG)).getText().toString());
        // Channel 2 is a favourite: the mark stands in place of its number
        assertEquals(View.GONE, row.findViewById(R.id.eachMenuNo).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eachMenuFav).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.eachMenuTimer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.eachMenuArc).getVisibility());

        // The same view reused for channel 1: its number, its timer and its own catch-up days
        row = adapter.getView(0, row, list);
        // The reused view must have every mark reset: the number shows, the favourite mark hides,
        // and the guide text clears because 101 has no entry.
        assertEquals("1", ((TextView) row.findViewById(R.id.eachMenuNo)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eachMenuNo).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.eachMenuFav).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.eachMenuEPG)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eachMenuTimer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eachMenuArc).getVisibility());

        // Channel 3 has catch-up by the rule matching its URL and number
        assertEquals(View.VISIBLE, adapter.getView(2, null, list).findViewById(R.id.eachMenuArc).getVisibility());

        // Inside Favourites the copy shows its favourite number and mark
        adapter.reload(channels, channels.getJSONArray(0), 3, favorites);
        // Inside Favourites the number shown is favPos 1, not the channel's position in the whole
        // list.
        row = adapter.getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.eachMenuNo)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eachFavItem).getVisibility());
    }
}
