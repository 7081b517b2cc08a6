// Stand-in for Picasso's RequestCreator (x): loads an image URL into an ImageView, else leaves it or shows the error image.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public final class x {
	/** The last request per view, so that an older load never replaces a newer one. */
	private static final Map<ImageView, x> targets = new WeakHashMap<>();
	private static final Handler main = new Handler(Looper.getMainLooper());
	private final String url;
	private final int resourceId;
	private int errorResId;
	private boolean fit;

	x(String url, int resourceId) {
		this.url = url;
		this.resourceId = resourceId;
	}

	/** fit(): scales the image to the view's size. */
	public x g() {
		fit = true;
		return this;
	}

	/** error(id): shown when the load fails. */
	public x c(int errorResId) {
		this.errorResId = errorResId;
		return this;
	}

	/** into(view). */
	public void e(ImageView view) {
		targets.put(view, this);
		if (url == null) {
			view.setImageResource(resourceId);
			return;
		}
		int width = fit ? view.getWidth() : 0, height = fit ? view.getHeight() : 0;
		new Thread(() -> {
			Bitmap bitmap = null;
			try {
				URL target = new URL(url);
				// in runs and tests the "ixnolix.backend" property points http requests at the stand-in backend, as in HttpClient
				String backend = System.getProperty("ixnolix.backend");
				if (backend != null && !backend.isEmpty() && target.getProtocol().startsWith("http")) target = new URL(backend + target.getFile());
				URLConnection connection = target.openConnection();
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				try (InputStream in = connection.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				if (bitmap != null && width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} catch (Exception e) {
				bitmap = null;
			}
			Bitmap loaded = bitmap;
			main.post(() -> {
				if (targets.get(view) != this) return;
				if (loaded != null) view.setImageBitmap(loaded);
				else if (errorResId != 0) view.setImageResource(errorResId);
			});
		}).start();
	}
}
