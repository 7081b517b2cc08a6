// Stand-in for Picasso (t): the image loader; g() the shared instance, k(url) / i(resource) a request.
package com.squareup.picasso;

public final class t {
	private static final t instance = new t();

	public static t g() {
		return instance;
	}

	public x k(String url) {
		return new x(url, 0);
	}

	public x i(int resourceId) {
		return new x(null, resourceId);
	}
}
