/*
 * Checks that EpgAdapter builds programme rows on demand from the parallel epg, start and stop
 * arrays. Asking first for row 2 gives Night, and a row object fetched before a later getItem
 * still holds its own title and stop time, so building one row never overwrites another.
 */
package app.ixnolix.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgAdapterTest {

    @Test
    public void aRowAskedForFirstFarDownHasItsOwnProgrammeAndEarlierRowsKeepTheirs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EpgAdapter adapter = new EpgAdapter(activity, new JSONObject("{\"epg\":[\"Morning\",\"Noon\",\"Night\"],"
                + "\"start\":[100,200,300],\"stop\":[200,300,400]}"), new JSONArray(), "101", "", false, "101", new JSONObject(), "");
        assertEquals("Night", adapter.getItem(2).optString("epg"));
        JSONObject morning = adapter.getItem(0);
        adapter.getItem(1);
        assertEquals("Morning", morning.optString("epg"));
        assertEquals("200", morning.optString("stop"));
    }
}
