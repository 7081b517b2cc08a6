/*
 * Sends each backend request as a JSON POST and returns the raw answer text, which callers turn
 * into objects or arrays with the parsing helpers. Those helpers give null or an empty array for
 * text they cannot parse, instead of throwing. Every failure ends as "", so callers need not catch
 * anything. A playlist answer is also saved to prefs, and readStored reads saved text back by
 * name.
 */
package app.ixnolix.android.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the backend scripts and the JSON their answers are read as. The Java system
 * property "ixnolix.backend" (e.g. http://127.0.0.1:8123), when set, takes the place of the
 * scheme and host of every request; path and query stay.
 */
public class HttpClient {

    /**
     * Posts the parameters as a JSON body to the script and returns the answer text, "" when the
     * request fails. A playlist answer with channels is kept as "chData", the copy the playlist
     * load falls back to.
     */
    public static String postJson(String url, JSONObject params) {
        try {
            String backend = System.getProperty("ixnolix.backend");
            URL target = new URL(url);
            if (backend != null && !backend.isEmpty())
                target = new URL(backend + target.getFile());
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Connecting and reading each wait at most 15 seconds before failing, which ends in
            // the "" answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written and the stream closed before the response is read, which
                // sends the request.
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // An HTTP error status makes getInputStream throw, so error answers also come back as
            // "".
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            String text = body.toString("UTF-8");
            // Saved only when the array has more than its group element, so an empty or group-only
            // answer never replaces the saved copy.
            if (url.endsWith("/get_data_local_fs.php") && toJsonArray(text).length() > 1)
                Prefs.putPref("chData", text);
            return text;
        } catch (Exception e) {
            Logger.logError(e);
            return "";
        }
    }

    /** The JSON object in the text, or null when the text is none. */
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Empty or non-object text, including the answer to a failed request, gives null here.
            return null;
        }
    }

    /** The JSON array in the text, or an empty array when the text is none. */
    public static JSONArray toJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The text stored under the name ("" when none). */
    public static String readStored(String name) {
        return Prefs.getPref(name);
    }
}
