/*
 * Runs the app headless with Robolectric. A backend is started, then MainActivity or the activity
 * named by -Dactivity is launched, and the tokens of -Dkeys are sent one at a time. After each
 * step, follow builds any activity the current one has started, so the next key always goes to the
 * newest screen. At the end, the texts shown on the last screen are printed by printTexts and its
 * decor view is drawn into a PNG. The backend is stopped in finally, even when a step throws.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ixnolix.android.common.Prefs;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import server.BackendServer;

/**
 * The start runner (see README): the stand-in backend on stubs/data, then the launcher (or
 * -Dactivity=Name behind the device check, with the prefs an active device gets), the remote keys
 * of -Dkeys, the visible texts printed and the screen written to target/screen.png.
 * Keys are KeyEvent names without KEYCODE_; LONG_X holds X; WAIT_ms lets that much time pass.
 */
@RunWith(StartApp.Host.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {

	/** Draws natively where Robolectric ships its native runtime (not on Linux Arm, where the texts still print). */
	public static class Host extends RobolectricTestRunner {
		static {
			// The property is set in a static initializer, so it is in place before the runner
			// sets up its environment; on Linux aarch64 the default graphics mode is kept.
			if (!(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").equals("aarch64")))
				System.setProperty("robolectric.graphicsMode", "NATIVE");
		}

		public Host(Class<?> testClass) throws org.junit.runners.model.InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		BackendServer server = backend();
		// a TV screen is out of touch mode: its first focusable view takes the focus
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		try {
			String name = System.getProperty("activity", "");
			if (!name.isEmpty()) {
				// Alternating keys and values, written before launch so that an activity started
				// directly finds the prefs of an active device; the loop steps through them in
				// pairs.
				String[] active = {"deviceStatus", "active", "myUzer", "user", "newVersion", "0", "epgId", "1", "privateList", "1", "secret", "s"};
				for (int i = 0; i < active.length; i += 2) Prefs.putPref(active[i], active[i + 1]);
			}
			Activity activity = follow(launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
					"app.ixnolix.android." + (name.isEmpty() ? "MainActivity" : name))));
			for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
				if (key.isEmpty()) continue;
				// LONG_ is stripped first, so LONG_MENU resolves to KEYCODE_MENU; for WAIT_ tokens
				// the looked-up code is not used.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.replaceFirst("^LONG_", ""));
				// For WAIT_1500, the text after the five-character prefix is parsed as 1500.
				if (key.startsWith("WAIT_")) idle(Long.parseLong(key.substring(5)));
				else if (key.startsWith("LONG_")) hold(activity, code, 1);
				else press(activity, code);
				// Following after every token picks up any screen that the key press started.
				activity = follow(activity);
			}
			System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			// The bitmap takes the decor's laid-out size, and createBitmap throws if the width or
			// height is zero.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: target/screen.png");
		} finally {
			stop(server);
		}
	}

	/** Lets background tasks finish and builds each activity the current one starts. */
	private static Activity follow(Activity activity) throws Exception {
		// Each round idles and then sleeps 25 ms; launching an activity resets the counter, so the
		// loop only ends after about a second with nothing new started.
		for (int i = 0; i < 40; i++) {
			idle(0);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An intent with no component targets another app, so it is only printed, because
			// launch needs a class name.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("-> (another app) " + intent);
			} else if (intent != null) {
				activity = launch(intent);
				i = 0;
			}
			Thread.sleep(25);
		}
		return activity;
	}

	private static Activity launch(Intent intent) throws Exception {
		System.out.println("-> " + intent.getComponent().getShortClassName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree; the texts print depth-first in child order.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
