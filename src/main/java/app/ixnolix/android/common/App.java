/*
 * Sets up process-wide state once when the application starts: the static context that Prefs
 * relies on, the version name, the TV flag, the saved menu-key flag and the default user agent.
 * The rest of the app reads these statics directly. It asks the instance for the analytics tracker
 * and for the player factories, which take whatever user agent is set when they are built.
 */
package app.ixnolix.android.common;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: app-wide context, version and flags, the analytics tracker and the player's
 * factories with the user agent of the channel playing.
 */
public class App extends Application {

    /**
     * Set in onCreate; Prefs goes through it, so prefs cannot be read before the application is
     * created.
     */
    public static Context appContext;
    public static String versionName;
    /** A TV device: display modes are switched (refresh-rate matching) below API 23 too. */
    public static boolean isTv;
    /** MENU/M act as the guide/settings keys and close the lists. */
    public static boolean menuKeysEnabled = true;
    /** A menu key has been pressed on this device (pref "menuButton"). */
    public static boolean menuButtonUsed;
    /** A media button came through the media session. */
    public static boolean mediaButtonUsed;
    public static boolean inBackground;

    private Tracker tracker;
    private String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before the Prefs read below, which uses appContext.
        appContext = getApplicationContext();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
        isTv = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // Any saved value, whatever its text, counts as the menu key having been used.
        menuButtonUsed = !Prefs.getPref("menuButton").isEmpty();
        // Runs after versionName is read so the agent includes it; when the lookup failed, the
        // agent contains "null" in its place.
        resetUserAgent();
    }

    public synchronized Tracker getTracker() {
        // Created on first use; synchronized so that callers on different threads get the same
        // instance.
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }

    /** Extension renderers are not used. */
    public DefaultRenderersFactory buildRenderersFactory(boolean preferExtensionRenderer) {
        return new DefaultRenderersFactory();
    }

    /** Streams are opened with the current user agent. */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The agent is read when the factory is built, so setUserAgent only affects factories
        // built afterwards. The bandwidth meter is not passed on.
        return new DataSource.Factory(userAgent);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void resetUserAgent() {
        userAgent = "ixnolix/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
