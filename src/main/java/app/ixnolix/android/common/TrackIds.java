/*
 * Splits menu track ids at their dashes into numbers, and turns video links into a form the player
 * uses.
 */
package app.ixnolix.android.common;

import android.net.Uri;

/**
 * Track ids of the audio and subtitle menu, "type-group-index" (type 1 audio, 3 text; "3-off"
 * turns subtitles off), and the YouTube and VK link helpers.
 */
public class TrackIds {

    public static int trackTypeOf(String id) {
        // "3-off" gives 3; an id whose first part is not a number, such as "section", throws
        // NumberFormatException here.
        return Integer.parseInt(id.split("-")[0]);
    }

    public static Integer parseTrackGroup(String id) {
        return part(id, 1);
    }

    public static Integer parseTrackIndex(String id) {
        return part(id, 2);
    }

    /** The numbered part of the id, or null when the id has none there. */
    private static Integer part(String id, int n) {
        try {
            // Example: "1-0-2" gives 0 for part 1 and 2 for part 2. "3-off" gives null for both,
            // because "off" does not parse and part 2 is out of range.
            return Integer.valueOf(id.split("-")[n]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The video link of a YouTube watch or youtu.be link in the quality asked ("" for the default),
     * or a "yt-fail" link when the link holds no video id.
     */
    public static String buildYoutubeUrl(String watchUrl, String quality) {
        Uri uri = Uri.parse(watchUrl);
        // A youtu.be link carries the id as its last path part; other links carry it in the v
        // query parameter.
        String id = "youtu.be".equals(uri.getHost()) ? uri.getLastPathSegment() : uri.getQueryParameter("v");
        if (id == null || id.isEmpty())
            return "yt-fail:" + watchUrl;
        // An empty quality adds nothing; any other quality is appended as the res parameter.
        return "https://www.youtube.com/watch?v=" + id + (quality.isEmpty() ? "" : "&res=" + quality);
    }

    /**
     * A VK link as [title, target]: a vk.com/away.php link leads to its "to" address, other links
     * to themselves; the title is the link's "title" or its last path part.
     */
    public static String[] parseVkSource(String url) {
        Uri uri = Uri.parse(url);
        String to = uri.getQueryParameter("to"), title = uri.getQueryParameter("title");
        // With no title and no path, String.valueOf turns the missing segment into "null".
        return new String[]{title != null ? title : String.valueOf(uri.getLastPathSegment()), to != null ? to : url};
    }
}
