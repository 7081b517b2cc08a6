// Stand-in for Google Analytics' Tracker (j): drops the hits.
package com.google.android.gms.analytics;

import java.util.Map;

public class j {
	/** setScreenName. */
	public void N0(String screenName) {
	}

	/** send. */
	public void K0(Map<String, String> hit) {
	}
}
