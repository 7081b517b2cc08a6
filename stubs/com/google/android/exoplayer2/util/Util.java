// Stand-in for ExoPlayer's Util: the SDK level and the stream type a URI or file name implies.
package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class Util {
	public static final int SDK_INT = Build.VERSION.SDK_INT;

	/** Content type: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
	public static int inferContentType(Uri uri) {
		String path = uri.getPath();
		return path == null ? 3 : inferContentType(path);
	}

	public static int inferContentType(String fileName) {
		fileName = fileName.toLowerCase(Locale.ROOT);
		if (fileName.endsWith(".mpd")) return 0;
		if (fileName.endsWith(".m3u8")) return 2;
		if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) return 1;
		return 3;
	}
}
