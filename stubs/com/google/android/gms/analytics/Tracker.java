// Stand-in for Google Analytics' Tracker: drops the hits.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Keeps no screen name, which Google Analytics adds to later hits.
 */
public class Tracker {
	/** setScreenName. */
	public void setScreenName(String screenName) {
	}

	/** send. */
	public void send(Map<String, String> hit) {
	}
}
