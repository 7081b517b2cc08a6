// Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder (g_2): builds a screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g_2 {
	public Map<String, String> a() {
		Map<String, String> hit = new HashMap<>();
		hit.put("&t", "screenview");
		return hit;
	}
}
