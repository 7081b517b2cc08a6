/*
 * Checks the screens around the licence check. MainActivity must send a device the backend refuses
 * to TrialExpiredActivity, which shows the MAC. The tests also cover that screen's restart and
 * BACK, plus NoListActivity's status badge, notes, version line, restart button and exit keys.
 * State passes through Prefs and the intents each screen starts. Only the first test runs a
 * backend.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.View;

import app.ixnolix.android.common.App;
import app.ixnolix.android.common.DeviceInfo;
import app.ixnolix.android.common.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ixnolix.app.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Read once when the class loads, then compared with what each screen shows.
	 */
	private static final String MAC = DeviceInfo.getInfo().optString("mac");

	@Test
	public void mainActivityRefusedByTheDeviceCheckOpensTrialExpiredWithTheMac() throws Exception {
		BackendServer server = backend();
		// Starting as "active" lets the test see the device check overwrite the status with
		// "expired".
		Prefs.putPref("deviceStatus", "active");
		try {
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent next = null;
			// Polls with 10 ms real sleeps for up to about 5 s, running due looper work each time,
			// until MainActivity starts the next screen.
			for (int i = 0; i < 500 && next == null; i++, Thread.sleep(10)) {
				idle(0);
				next = started(main);
			}
			assertEquals(TrialExpiredActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("expired", Prefs.getPref("deviceStatus"));
			// The screen is built from the very intent MainActivity sent.
			Activity expired = Robolectric.buildActivity(TrialExpiredActivity.class, next).setup().get();
			assertEquals(MAC, text(expired, R.id.macAddress));
		} finally {
			// The server is stopped and its property cleared even when an assertion fails.
			stop(server);
		}
	}

	@Test
	public void trialExpiredRestartClearsFirstRunAndBackLeaves() {
		// firstRun is set so that its removal by restart can be seen.
		Prefs.putPref("firstRun", "1");
		Activity activity = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
		assertEquals(MAC, text(activity, R.id.macAddress));
		// performClick runs the click listener at once, so its effects can be checked right after.
		activity.findViewById(R.id.restartButton).performClick();
		assertFalse(Prefs.hasPref("firstRun"));
		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// A fresh instance is needed, because the first one is already finishing.
		activity = Robolectric.buildActivity(TrialExpiredActivity.class).setup().get();
		press(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noListShowsBadgeNotesAndVersion() {
		Prefs.putPref("deviceStatus", "active");
		Prefs.putPref("myUzer", "demo");
		Prefs.putPref("newVersion", "2.1");
		// Each pass builds a new screen, because the badge and notes are set from the prefs
		// present at creation.
		Activity activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
		assertEquals(MAC, text(activity, R.id.macAddress));
		assertEquals("TV activated", text(activity, R.id.deviceStatus));
		assertEquals(0xFF315600, ((PorterDuffColorFilter) activity.findViewById(R.id.deviceStatus).getBackground().getColorFilter()).getColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.plistStatus).getVisibility());
		assertEquals("A new version 2.1 is available", text(activity, R.id.versionStatus));

		// With the "user" account the playlist note is gone, and newVersion "0" hides the version
		// line.
		Prefs.putPref("deviceStatus", "trial");
		Prefs.putPref("myUzer", "user");
		Prefs.putPref("newVersion", "0");
		activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
		assertEquals("Trial period", text(activity, R.id.deviceStatus));
		assertEquals(0xFFC49014, ((PorterDuffColorFilter) activity.findViewById(R.id.deviceStatus).getBackground().getColorFilter()).getColor());
		assertEquals(View.GONE, activity.findViewById(R.id.plistStatus).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.versionStatus).getVisibility());

		// An expired device gets no badge at all.
		Prefs.putPref("deviceStatus", "expired");
		activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.deviceStatus).getVisibility());
	}

	@Test
	public void noListRestartStoresTheUpdateFlag() {
		Activity activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
		activity.findViewById(R.id.restartButton).performClick();
		// Restart leaves "1" in plistUpdate and reopens MainActivity.
		assertEquals("1", Prefs.getPref("plistUpdate"));
		assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noListBackKeysAndMenuKeys() {
		// Each key gets a fresh screen, because every one of these keys finishes it.
		for (int key : new int[]{KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_B}) {
			Activity activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
			press(activity, key);
			assertTrue(KeyEvent.keyCodeToString(key), activity.isFinishing());
		}
		Activity activity = Robolectric.buildActivity(NoListActivity.class).setup().get();
		// App.menuKeysEnabled is static, so it is restored right after the press to keep later
		// code unaffected.
		App.menuKeysEnabled = false;
		press(activity, KeyEvent.KEYCODE_MENU);
		App.menuKeysEnabled = true;
		// Even with menu keys disabled, MENU is recorded in the menuButton pref and in
		// App.menuButtonUsed, and it does not leave the screen.
		assertEquals("1", Prefs.getPref("menuButton"));
		assertTrue(App.menuButtonUsed);
		assertFalse(activity.isFinishing());
		// M still finishes the screen.
		press(activity, KeyEvent.KEYCODE_M);
		assertTrue(activity.isFinishing());
	}
}
