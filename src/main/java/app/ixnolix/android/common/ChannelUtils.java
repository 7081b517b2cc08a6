/*
 * Holds playlist helpers that change the loaded channel array in place.
 */
package app.ixnolix.android.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules on the loaded playlist (element 0 the groups, 1..n the channels).
 */
public class ChannelUtils {

    /**
     * Puts the saved favourites into a freshly loaded playlist as the favourites toggle keeps
     * them: copies at the end with pos, origPos (their index) and favPos 1..n, and a last group
     * {"name":"Favourites","pos":<index of the last channel before them>,"new":true}.
     */
    public static void mergeFavorites(JSONArray channels, JSONArray favorites) {
        // Nothing is added when the playlist holds only its group element or when there are no
        // favourites.
        if (channels.length() < 2 || favorites == null || favorites.length() == 0)
            return;
        try {
            JSONObject group = new JSONObject();
            group.put("name", "Favourites");
            // Read before the loop, so the group's pos is the last channel before the copies.
            // Example: six elements and two favourites give a group pos of 5 and copies at 6 and 7
            // with favPos 1 and 2.
            group.put("pos", channels.length() - 1);
            group.put("new", true);
            for (int i = 0; i < favorites.length(); i++) {
                // The favourite objects themselves get pos, origPos and favPos, so the favourites
                // array sees the same fields.
                JSONObject item = favorites.getJSONObject(i);
                item.put("pos", channels.length());
                item.put("origPos", channels.length());
                item.put("favPos", i + 1);
                channels.put(item);
            }
            // The group goes in after the copies. If element 0 is not an array, the copies stay
            // appended without the group and the error is only logged.
            channels.getJSONArray(0).put(group);
        } catch (JSONException e) {
            Logger.logError(e);
        }
    }
}
