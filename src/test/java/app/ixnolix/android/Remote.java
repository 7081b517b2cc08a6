/*
 * Static helpers used by every screen test. backend starts the server on a free port and publishes
 * its address in the ixnolix.backend property, and stop shuts it down and clears that property.
 * live stores prefs and builds the fullscreen activity. press and hold dispatch key events and
 * then run the main looper. waitFor mixes real sleeps, which let background threads run, with
 * looper clock steps.
 */
package app.ixnolix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

/** What the tests share: the stand-in backend, the live screen behind the licence check, remote keys, waits and reading the screen. */
public class Remote {

    /**
     * These relative paths resolve against the working directory of the test run.
     */
    public static final File PLAYLIST = new File("stubs/data/playlist.json"), PROGRAMMES = new File("stubs/data/programmes.json");

    /** Starts the stand-in backend on a free port and points every backend request at it. */
    public static BackendServer backend(File playlist, File programmes) throws IOException {
        // Port 0 lets the system pick a free port, and server.port() reports the one actually
        // used.
        BackendServer server = BackendServer.start(0, playlist, programmes);
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + server.port());
        return server;
    }

    public static BackendServer backend() throws IOException {
        return backend(PLAYLIST, PROGRAMMES);
    }

    public static void stop(BackendServer server) {
        server.stop();
        System.clearProperty("ixnolix.backend");
    }

    /**
     * Starts the live screen on a TV (out of touch mode) with the prefs the licence check stores and the
     * given name/value pairs, "{server}" in a value standing for the backend's address.
     */
    public static FullscreenActivity live(String... prefs) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        // Prefs come in name/value pairs, so an odd count fails on the last name. replace is
        // called with the property even when a value has no "{server}", so backend must run first
        // whenever prefs are passed.
        for (int i = 0; i < prefs.length; i += 2)
            Prefs.putPref(prefs[i], prefs[i + 1].replace("{server}", System.getProperty("ixnolix.backend")));
        // setup takes the activity through create, start and resume, so the screen is live on
        // return.
        return Robolectric.buildActivity(FullscreenActivity.class).setup().get();
    }

    /** Presses each key: down and up, as the app receives them. */
    public static void press(Activity activity, int... codes) {
        for (int code : codes) {
            // The up event shares the down's downTime. idle(0) runs only work that is already due,
            // so a press takes no clock time.
            long t = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            idle(0);
            activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            idle(0);
        }
    }

    /** Holds the key: the first down, its repeats (the first one after the long-press timeout, flagged so), the up. */
    public static void hold(Activity activity, int code, int repeats) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        for (int r = 1; r <= repeats; r++) {
            // The first repeat comes 500 ms after the down and later ones 50 ms apart. hold with 2
            // repeats therefore moves the clock 550 ms.
            idle(r == 1 ? 500 : 50);
            activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, r, 0, 0, 0, r == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
        }
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle(0);
    }

    /** Runs the main looper, its clock moved on by the given time. */
    public static void idle(long ms) {
        // Runs every task due within the window, moving the shadowed clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Gives the backend's and player's threads real time (10 s at most) until done, the clock moving on by stepMs each round. */
    public static void waitFor(BooleanSupplier done, long stepMs) {
        // 500 rounds of a 20 ms park allow about 10 s of real time. With a step of 50 ms, the app
        // clock can move up to 25 s in that time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            idle(stepMs);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void waitFor(BooleanSupplier done) {
        // A step of 0 lets only real time pass; the looper runs just what is already due.
        waitFor(done, 0);
    }

    /** The status shows a stream playing (live, or its video size). */
    public static boolean isPlaying(Activity activity) {
        // "Live" or "1920x1080" count as playing, while "Paused" or "Connecting..." do not.
        return text(activity, R.id.bitrateValue).matches("Live|\\d+x\\d+");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        // True only if the view and all its ancestors are visible and attached, unlike visible,
        // which checks the view alone.
        return activity.findViewById(id).isShown();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static Intent started(Activity activity) {
        // Removes the intent from the shadow's queue, so each call returns the next started
        // activity, or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
