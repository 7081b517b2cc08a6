// Stand-in for ExoPlayer's SimpleExoPlayer: renders nothing; reads the stream it is given and tells its listeners.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike ExoPlayer, it does not implement Player and renders, buffers and seeks nothing; it only
 * times play and reports what the first 64 KiB of the stream show.
 */
public class SimpleExoPlayer {

	/** DecoderCounters: renderedOutputBufferCount is the count of rendered video frames. */
	public static final class DecoderCounters {
		public final int renderedOutputBufferCount;
		DecoderCounters(int renderedOutputBufferCount) { this.renderedOutputBufferCount = renderedOutputBufferCount; }
	}

	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<Player.EventListener> listeners = new ArrayList<>();
	private final DefaultTrackSelector trackSelector;
	private boolean playWhenReady;
	private float volume = 1f;
	private MediaSource source;
	private int state = 1, generation;
	private Format videoFormat;
	private float frameRate;
	private long durationMs, playedMs, playingSince = -1;

	SimpleExoPlayer(DefaultTrackSelector trackSelector) {
		this.trackSelector = trackSelector;
	}

	public void addListener(Player.EventListener listener) {
		listeners.add(listener);
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			clock();
			// as the real player, tells its listeners at once, within the call
			for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, state);
		}
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/** Prepares the source: buffering at once, then ready with its tracks, or a source error. */
	public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
		this.source = source;
		final int gen = ++generation;
		main.removeCallbacksAndMessages(null);
		if (resetPosition) playedMs = 0;
		videoFormat = null;
		frameRate = 0;
		durationMs = 0;
		setState(2);
		// resetState is ignored, and loading runs on a fresh thread whose results are posted to
		// the main looper, not on ExoPlayer's playback thread.
		new Thread(() -> load(source, gen)).start();
	}

	public void release() {
		generation++;
		main.removeCallbacksAndMessages(null);
		listeners.clear();
		source = null;
		state = 1;
		clock();
	}

	public Format getVideoFormat() {
		return videoFormat;
	}

	public DecoderCounters getVideoDecoderCounters() {
		// Derives the frame count from play time and FRAME-RATE (2000 ms at 25 gives 50) and never
		// returns null, which ExoPlayer does while no video decoder is enabled.
		return new DecoderCounters((int) (getCurrentPosition() * frameRate / 1000));
	}

	public int getCurrentWindowIndex() {
		return 0;
	}

	public boolean isCurrentWindowSeekable() {
		return durationMs > 0;
	}

	public long getCurrentPosition() {
		return playedMs + (playingSince < 0 ? 0 : SystemClock.elapsedRealtime() - playingSince);
	}

	private void setState(int state) {
		this.state = state;
		clock();
		final int gen = generation;
		main.post(() -> {
			if (gen == generation) for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, state);
		});
	}

	private void clock() {
		long now = SystemClock.elapsedRealtime();
		if (playingSince >= 0) playedMs += now - playingSince;
		playingSince = state == 3 && playWhenReady ? now : -1;
	}

	private void checkEnd(int gen) {
		if (gen != generation || state != 3 || durationMs <= 0) return;
		long left = durationMs - getCurrentPosition();
		if (left > 0) main.postDelayed(() -> checkEnd(gen), left);
		else setState(4);
	}

	private void load(MediaSource source, int gen) {
		try {
			String text;
			try (InputStream in = source.dataSourceFactory.open(source.uri)) {
				byte[] head = new byte[64 * 1024];
				int n = 0, r;
				while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) n += r;
				text = new String(head, 0, n, StandardCharsets.UTF_8);
			}
			// renderer index = track type: 1 audio, 2 video, 3 text; 0 has none
			List<List<TrackGroup>> groups = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
			List<Map<String, String>> variants = new ArrayList<>(), media = new ArrayList<>();
			List<Format> videos = new ArrayList<>();
			float rate = 0, duration = 0;
			boolean endList = false;
			for (String line : text.split("\n")) {
				line = line.trim();
				if (line.startsWith("#EXT-X-STREAM-INF:")) {
					Map<String, String> a = attributes(line);
					variants.add(a);
					String[] size = a.getOrDefault("RESOLUTION", "-1x-1").split("x");
					videos.add(new Format(null, null, -1, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
					if (rate == 0 && a.containsKey("FRAME-RATE")) rate = Float.parseFloat(a.get("FRAME-RATE"));
				} else if (line.startsWith("#EXT-X-MEDIA:")) {
					media.add(attributes(line));
				} else if (line.startsWith("#EXTINF:")) {
					duration += Float.parseFloat(line.substring(8).split(",")[0]);
				} else if (line.startsWith("#EXT-X-ENDLIST")) {
					endList = true;
				}
			}
			if (!videos.isEmpty()) groups.get(2).add(new TrackGroup(videos.toArray(new Format[0])));
			for (Map<String, String> a : media) {
				String type = a.get("TYPE"), language = a.get("LANGUAGE");
				if ("AUDIO".equals(type)) {
					String codecs = "";
					for (Map<String, String> v : variants)
						if (codecs.isEmpty() || Objects.equals(a.get("GROUP-ID"), v.get("AUDIO"))) codecs = v.getOrDefault("CODECS", "");
					String channels = a.getOrDefault("CHANNELS", "-1").split("/")[0];
					groups.get(1).add(new TrackGroup(new Format(audioMime(codecs), language, Integer.parseInt(channels), -1, -1)));
				} else if ("SUBTITLES".equals(type)) {
					groups.get(3).add(new TrackGroup(new Format("text/vtt", language, -1, -1, -1)));
				}
			}
			float frames = rate;
			// A duration, and so seeking and the end state, exists only for an ended media
			// playlist: #EXTINF:9.5 and #EXTINF:4.0 give 13500 ms.
			long endMs = variants.isEmpty() && endList ? (long) (duration * 1000) : 0;
			main.post(() -> {
				if (gen != generation) return;
				videoFormat = videos.isEmpty() ? null : videos.get(0);
				frameRate = frames;
				durationMs = endMs;
				TrackGroupArray[] rendererGroups = new TrackGroupArray[groups.size()];
				List<TrackGroup> all = new ArrayList<>();
				for (int i = 0; i < rendererGroups.length; i++) {
					rendererGroups[i] = new TrackGroupArray(groups.get(i).toArray(new TrackGroup[0]));
					all.addAll(groups.get(i));
				}
				trackSelector.onSelectionActivated(new MappingTrackSelector.MappedTrackInfo(rendererGroups));
				TrackGroupArray trackGroups = new TrackGroupArray(all.toArray(new TrackGroup[0]));
				for (Player.EventListener l : new ArrayList<>(listeners)) l.onTracksChanged(trackGroups, new TrackSelectionArray());
				setState(3);
				checkEnd(gen);
			});
		} catch (IOException | RuntimeException e) {
			IOException cause = e instanceof IOException ? (IOException) e : new IOException(e);
			main.post(() -> {
				if (gen != generation) return;
				ExoPlaybackException error = new ExoPlaybackException(0, cause);
				for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlayerError(error);
				setState(1);
			});
		}
	}

	private static Map<String, String> attributes(String line) {
		Map<String, String> attributes = new HashMap<>();
		Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
		while (m.find()) attributes.put(m.group(1), m.group(2).replace("\"", ""));
		return attributes;
	}

	private static String audioMime(String codecs) {
		for (String codec : codecs.split(",")) {
			codec = codec.trim();
			if (codec.equals("ac-3")) return "audio/ac3";
			if (codec.equals("ec-3")) return "audio/eac3";
		}
		return "audio/mp4a-latm";
	}
}
