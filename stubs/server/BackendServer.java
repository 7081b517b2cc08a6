// Stand-in for the app's backend (the /common/scripts/*.php scripts the app posts JSON to):
// a small HTTP server on 127.0.0.1 that computes each answer from a playlist JSON file and a
// programme list file it is given, and serves HLS master playlists for the sample streams.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playlist: a JSON array, element 0 the groups, 1..n the channels; "{server}" in it becomes this
 * server's address. Programmes: a JSON array of {"chNr","title","desc","start","stop"} (Unix
 * seconds) making up one day's schedule, which the server repeats on every day from 15 days back
 * to tomorrow, at the same times of day.
 * Answers (requests are POSTs with a JSON body):
 * get_data_local_fs.php the playlist; get_epg_single.php {channel} the now/next
 * {epg1,start1,stop1,description,epg2,start2,stop2} ({} when nothing is on);
 * get_epg_multi.php {urlParameters:"list[]=nr&..."} {"nr":now/next,...} or {"empty":"true"};
 * get_epg_schedule.php {channel} today's and get_epg_archive.php {channel,day} the day's
 * schedule {epg:[],start:[],stop:[],desc:[]}; check_device.php (any body) always the refusal
 * {"deviceStatus":"expired",...}. GET /streams/<n>.m3u8: an HLS master playlist with two audio
 * tracks, and for odd n two subtitle tracks.
 */
public class BackendServer {
    private static final String SCRIPTS = "/common/scripts/";
    private static final long DAY = 86400;

    private final HttpServer http;
    private final String playlist;
    private final List<JSONObject> programmes = new ArrayList<>();

    private BackendServer(HttpServer http, String playlist, JSONArray day) throws JSONException {
        this.http = http;
        this.playlist = playlist;
        long base = Long.MAX_VALUE;
        for (int i = 0; i < day.length(); i++)
            base = Math.min(base, day.getJSONObject(i).getLong("start") / DAY * DAY);
        long today = System.currentTimeMillis() / 1000L / DAY * DAY;
        for (long d = -15; d <= 1; d++) {
            for (int i = 0; i < day.length(); i++) {
                JSONObject p = new JSONObject(day.getJSONObject(i).toString());
                long shift = today - base + d * DAY;
                p.put("start", p.getLong("start") + shift);
                p.put("stop", p.getLong("stop") + shift);
                programmes.add(p);
            }
        }
        programmes.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
    }

    public static BackendServer start(int port, File playlist, File programmes) throws IOException {
        String list = new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8);
        String day = new String(Files.readAllBytes(programmes.toPath()), StandardCharsets.UTF_8);
        BackendServer server;
        try {
            server = new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), list, new JSONArray(day));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), type = "application/json", answer;
        try {
            String body = read(exchange.getRequestBody());
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String channel = URLDecoder.decode(request.optString("channel"), "UTF-8");
            long now = System.currentTimeMillis() / 1000L;
            switch (path.startsWith(SCRIPTS) ? path.substring(SCRIPTS.length()) : path) {
                case "get_data_local_fs.php":
                    answer = playlist.replace("{server}", "http://127.0.0.1:" + port());
                    break;
                case "get_epg_single.php":
                    answer = nowNext(channel, now).toString();
                    break;
                case "get_epg_multi.php":
                    JSONObject multi = new JSONObject();
                    for (String pair : request.optString("urlParameters").split("&")) {
                        if (!pair.startsWith("list[]="))
                            continue;
                        String nr = URLDecoder.decode(pair.substring(7), "UTF-8");
                        JSONObject info = nowNext(nr, now);
                        if (info.length() > 0)
                            multi.put(nr, info);
                    }
                    answer = (multi.length() > 0 ? multi : new JSONObject().put("empty", "true")).toString();
                    break;
                case "get_epg_schedule.php":
                    answer = day(channel, now).toString();
                    break;
                case "get_epg_archive.php":
                    answer = day(channel, request.optLong("day")).toString();
                    break;
                case "check_device.php":
                    answer = new JSONObject().put("deviceStatus", "expired").put("myUzer", "").put("newVersion", "0")
                            .put("epgId", "").put("privateList", "").put("secret", "").toString();
                    break;
                default:
                    if (!path.matches("/streams/\\d+\\.m3u8")) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    type = "application/vnd.apple.mpegurl";
                    answer = master(Integer.parseInt(path.replaceAll("\\D+(\\d+)\\.m3u8", "$1")));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The programme on the channel at the time and the one after it. */
    private JSONObject nowNext(String channel, long time) throws JSONException {
        JSONObject info = new JSONObject();
        JSONObject current = null;
        for (JSONObject p : programmes) {
            if (!p.optString("chNr").equals(channel))
                continue;
            if (current != null) {
                info.put("epg2", p.optString("title")).put("start2", p.optLong("start")).put("stop2", p.optLong("stop"));
                break;
            }
            if (p.optLong("start") <= time && time < p.optLong("stop")) {
                current = p;
                info.put("epg1", p.optString("title")).put("start1", p.optLong("start")).put("stop1", p.optLong("stop"))
                        .put("description", p.optString("desc"));
            }
        }
        return info;
    }

    /** The channel's programmes starting on the (local) calendar day of the time. */
    private JSONObject day(String channel, long time) throws JSONException {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate date = Instant.ofEpochSecond(time).atZone(zone).toLocalDate();
        long from = date.atStartOfDay(zone).toEpochSecond(), to = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        JSONArray epg = new JSONArray(), start = new JSONArray(), stop = new JSONArray(), desc = new JSONArray();
        for (JSONObject p : programmes) {
            if (p.optString("chNr").equals(channel) && p.optLong("start") >= from && p.optLong("start") < to) {
                epg.put(p.optString("title"));
                start.put(String.valueOf(p.optLong("start")));
                stop.put(String.valueOf(p.optLong("stop")));
                desc.put(p.optString("desc"));
            }
        }
        return new JSONObject().put("epg", epg).put("start", start).put("stop", stop).put("desc", desc);
    }

    private static String master(int n) {
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio_en.m3u8\"\n");
        m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"audio_de.m3u8\"\n");
        if (n % 2 == 1) {
            m.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",URI=\"subs_en.m3u8\"\n");
            m.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"fr\",NAME=\"Francais\",URI=\"subs_fr.m3u8\"\n");
        }
        m.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,FRAME-RATE=").append(n % 2 == 1 ? "25.000" : "50.000")
                .append(",CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"").append(n % 2 == 1 ? ",SUBTITLES=\"subs\"" : "").append("\nvideo.m3u8\n");
        return m.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
