// Stand-in for Google Analytics' HitBuilders.EventBuilder (d_2): builds an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
	private final Map<String, String> hit = new HashMap<>();

	public d_2() {
		hit.put("&t", "event");
	}

	public d_2 d(String category) {
		hit.put("&ec", category);
		return this;
	}

	public d_2 c(String action) {
		hit.put("&ea", action);
		return this;
	}

	public Map<String, String> a() {
		return new HashMap<>(hit);
	}
}
