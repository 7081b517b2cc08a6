/*
 * Unit checks of shared helpers: merging favourites into the channel list, parsing track ids and
 * building video links, the guide cache kept in prefs, and HTTP requests answered by the local
 * backend. The request test also points the backend property at an unreachable port to check the
 * failure results, and it stops the server in finally.
 */
package app.ixnolix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ixnolix.android.Remote;
import app.ixnolix.android.epg.ChannelParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

    @Test
    public void favouritesGoAtTheEndWithTheirOwnLastGroup() throws Exception {
        JSONArray channels = new JSONArray("[[{\"name\":\"All\",\"pos\":0}],{\"chNr\":\"1\",\"pos\":1},{\"chNr\":\"2\",\"pos\":2}]");
        JSONArray favorites = new JSONArray("[{\"chNr\":\"2\",\"gr\":\"Favourites\",\"pos\":9,\"favPos\":4},{\"chNr\":\"7\",\"gr\":\"Favourites\"}]");
        // With two regular channels, the favourites get pos 3 and 4 and favPos 1 and 2 in order,
        // replacing the incoming pos 9 and favPos 4; the new Favourites group gets pos 2, the
        // number of channels before it.
        ChannelUtils.mergeFavorites(channels, favorites);
        assertEquals(5, channels.length());
        assertEquals("7", channels.getJSONObject(4).getString("chNr"));
        assertEquals(3, channels.getJSONObject(3).getInt("pos"));
        assertEquals(3, channels.getJSONObject(3).getInt("origPos"));
        assertEquals(1, channels.getJSONObject(3).getInt("favPos"));
        assertEquals(2, channels.getJSONObject(4).getInt("favPos"));
        JSONObject group = channels.getJSONArray(0).getJSONObject(1);
        assertEquals("Favourites", group.getString("name"));
        assertEquals(2, group.getInt("pos"));
        assertTrue(group.getBoolean("new"));

        // With no channels and an empty group list, nothing is appended.
        JSONArray empty = new JSONArray("[[]]");
        ChannelUtils.mergeFavorites(empty, favorites);
        assertEquals(1, empty.length());
    }

    @Test
    public void trackIdsAndYoutubeLinks() {
        // A track id is split on dashes into type, group and index; a part that is not a number,
        // such as off, gives a null index.
        assertEquals(1, TrackIds.trackTypeOf("1-0-2"));
        assertEquals(3, TrackIds.trackTypeOf("3-off"));
        assertEquals(Integer.valueOf(4), TrackIds.parseTrackGroup("3-4-5"));
        assertEquals(Integer.valueOf(5), TrackIds.parseTrackIndex("3-4-5"));
        assertNull(TrackIds.parseTrackIndex("3-off"));
        // A youtu.be link puts its id into v= with the resolution after it; a link with no video
        // id gives a URL containing yt-fail.
        assertTrue(TrackIds.buildYoutubeUrl("https://youtu.be/abc", "720").endsWith("v=abc&res=720"));
        assertTrue(TrackIds.buildYoutubeUrl("https://youtube.com?x=1", "").contains("yt-fail"));
    }

    @Test
    public void guideCacheAnswersLikeTheGuideScripts() throws Exception {
        // Before the pref is written, loading the cache gives an empty object.
        ChannelParser.loadEpgFile("epgData");
        assertEquals(0, ChannelParser.cachedJson.length());
        long now = System.currentTimeMillis() / 1000L;
        // Start and stop are given as strings of seconds here; only the middle entry spans now, so
        // it is the current programme.
        Prefs.putPref("epgData", "{\"5\":{\"epg\":[\"Old\",\"Now\",\"Next\"],\"desc\":[\"\",\"About now\",\"\"],"
                + "\"start\":[\"" + (now - 7200) + "\",\"" + (now - 60) + "\",\"" + (now + 60) + "\"],"
                + "\"stop\":[\"" + (now - 60) + "\",\"" + (now + 60) + "\",\"" + (now + 3600) + "\"]}}");
        ChannelParser.loadEpgFile("epgData");
        assertTrue(ChannelParser.cachedJson.has("5"));
        assertEquals(3, ChannelParser.getChannelEpg("5").getJSONArray("epg").length());
        // epg1 and description come from the programme running now, and epg2 and start2 from the
        // one after it; an unknown channel gives an empty object.
        JSONObject info = ChannelParser.getChannelInfo("5");
        assertEquals("Now", info.getString("epg1"));
        assertEquals("About now", info.getString("description"));
        assertEquals("Next", info.getString("epg2"));
        assertEquals(now + 60, info.getLong("start2"));
        assertEquals(0, ChannelParser.getChannelInfo("6").length());
        // With null, mergeLocalEpg returns the cached info keyed by channel, and the marker object
        // with empty set to true is not kept in the result.
        assertEquals("Now", ChannelParser.mergeLocalEpg(null).getJSONObject("5").getString("epg1"));
        assertFalse(ChannelParser.mergeLocalEpg(new JSONObject("{\"empty\":\"true\"}")).has("empty"));
    }

    @Test
    public void requestsGoToTheStandInAndParse() throws Exception {
        BackendServer server = Remote.backend();
        try {
            // The playlist answer has eight entries whose stream URLs point at the server's own
            // port, and the same JSON can be read back from the chData store.
            JSONArray list = HttpClient.toJsonArray(HttpClient.postJson(
                    "https://scr.tvlist.example/common/scripts/get_data_local_fs.php", new JSONObject()));
            assertEquals(8, list.length());
            assertTrue(list.getJSONObject(1).getString("chUrl").startsWith("http://127.0.0.1:" + server.port() + "/streams/"));
            assertEquals(list.toString(), HttpClient.toJsonArray(HttpClient.readStored("chData")).toString());

            long now = System.currentTimeMillis() / 1000L;
            JSONObject info = HttpClient.toJsonObject(HttpClient.postJson(
                    "https://epg.provider.example/common/scripts/get_epg_single.php", new JSONObject().put("channel", "101")));
            assertFalse(info.getString("epg1").isEmpty());
            // The single-channel guide answer puts the current programme first: start1 is at or
            // before now, and start2 is after it.
            assertTrue(info.getLong("start1") <= now && now < info.getLong("start2"));

            JSONObject check = HttpClient.toJsonObject(HttpClient.postJson(
                    "https://scr.tvlist.example/common/scripts/check_device.php", DeviceInfo.getInfo()));
            assertEquals("expired", check.getString("deviceStatus"));

            // With the backend property pointed at port 1 the request fails, so postJson returns
            // an empty string, which toJsonObject turns into null and toJsonArray into an empty
            // array.
            System.setProperty("ixnolix.backend", "http://127.0.0.1:1");
            String failed = HttpClient.postJson("https://scr.tvlist.example/common/scripts/get_epg_single.php", new JSONObject());
            assertEquals("", failed);
            assertNull(HttpClient.toJsonObject(failed));
            assertEquals(0, HttpClient.toJsonArray(failed).length());
        } finally {
            Remote.stop(server);
        }
    }
}
