// Stand-in for ExoPlayer's DataSource and DataSource.Factory: opens a stream URL with the app's user agent.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DataSource {
	public static class Factory {
		private final String userAgent;

		public Factory(String userAgent) {
			this.userAgent = userAgent;
		}

		public InputStream open(Uri uri) throws IOException {
			URL url = new URL(uri.toString());
			// in runs and tests the "ixnolix.backend" property points http requests at the stand-in backend, as in HttpClient
			String backend = System.getProperty("ixnolix.backend");
			// Keeps the URL's path and query after the backend prefix and drops its scheme and
			// host; ExoPlayer has no such redirect.
			if (backend != null && !backend.isEmpty() && url.getProtocol().startsWith("http")) url = new URL(backend + url.getFile());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
			return connection.getInputStream();
		}
	}
}
