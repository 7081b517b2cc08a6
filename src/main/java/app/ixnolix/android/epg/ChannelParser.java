/*
 * Serves guide data from a stored copy, in the same shapes the guide scripts answer with.
 * loadEpgFile parses the stored text into a shared static object, and the lookups read from it, so
 * they give empty answers until a load succeeds. getChannelInfo finds the current and next
 * programme by the device clock, and mergeLocalEpg folds those into a several-channel answer.
 */
package app.ixnolix.android.epg;

import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local guide cache: a stored guide (text by name, see HttpClient.readStored) holding a
 * schedule per channel number, {"<chNr>":{"epg":[titles],"start":[..],"stop":[..],"desc":[..]}}
 * with Unix-second times. Channels it holds are answered from it instead of the guide scripts.
 */
public class ChannelParser {

    /** The schedules by channel number; empty when no guide is stored. */
    public static JSONObject cachedJson = new JSONObject();

    /** Loads (again) the guide stored under the name. */
    public static void loadEpgFile(String name) {
        JSONObject stored = HttpClient.toJsonObject(HttpClient.readStored(name));
        // Text that is missing or cannot be parsed resets the cache to empty instead of keeping
        // the earlier guide.
        cachedJson = stored != null ? stored : new JSONObject();
    }

    /** The channel's schedule, as get_epg_schedule.php and get_epg_archive.php answer. */
    public static JSONObject getChannelEpg(String chNr) {
        JSONObject schedule = cachedJson.optJSONObject(chNr);
        // An unknown channel gives an empty object, never null.
        return schedule != null ? schedule : new JSONObject();
    }

    /**
     * The channel's programme now on and the next one, as get_epg_single.php answers: epg1,
     * start1, stop1, description, epg2, start2, stop2; empty when none is on.
     */
    public static JSONObject getChannelInfo(String chNr) {
        JSONObject schedule = getChannelEpg(chNr), info = new JSONObject();
        JSONArray epg = schedule.optJSONArray("epg"), start = schedule.optJSONArray("start"),
                stop = schedule.optJSONArray("stop"), desc = schedule.optJSONArray("desc");
        // Guide times are in seconds, so the clock is divided down from milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        try {
            for (int i = 0; epg != null && i < epg.length(); i++) {
                // The first entry with a start at or before now and a stop after now wins; the
                // stop is exclusive, so a programme ending exactly now is skipped. Example: starts
                // 100 and 200 with stops 200 and 300, at now 250, pick entry 1, and no next
                // programme is added because none follows.
                if (start.optLong(i) <= now && now < stop.optLong(i)) {
                    info.put("epg1", epg.optString(i));
                    info.put("start1", start.optLong(i));
                    info.put("stop1", stop.optLong(i));
                    info.put("description", desc == null ? "" : desc.optString(i));
                    // The next programme is simply the following entry, whatever its times.
                    if (i + 1 < epg.length()) {
                        info.put("epg2", epg.optString(i + 1));
                        info.put("start2", start.optLong(i + 1));
                        info.put("stop2", stop.optLong(i + 1));
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return info;
    }

    /**
     * Adds the now/next of each channel the cache holds to a get_epg_multi.php answer (null
     * when there was none); without any it is returned as it came.
     */
    public static JSONObject mergeLocalEpg(JSONObject multi) {
        try {
            for (java.util.Iterator<String> it = cachedJson.keys(); it.hasNext(); ) {
                String chNr = it.next();
                JSONObject info = getChannelInfo(chNr);
                if (info.length() == 0)
                    continue;
                // The script's answer is swapped for a fresh object only once a local channel has
                // a programme on, so without local data a null or empty answer stays as it came.
                if (multi == null || multi.optString("empty").equals("true"))
                    multi = new JSONObject();
                // A channel found in both sources keeps the local now and next, replacing the
                // script's entry for it.
                multi.put(chNr, info);
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return multi;
    }
}
