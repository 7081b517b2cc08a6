package app.ixnolix.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.adapter.ChannelGroup;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.a1.k;
import com.google.android.exoplayer2.b0;
import com.google.android.exoplayer2.i0;
import com.google.android.exoplayer2.k0;
import com.google.android.exoplayer2.l0;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {
    /**
     * Static, so these values are shared by every instance and outlive a recreated activity while
     * the process lives.
     */
    public static JSONArray arcTimers = new JSONArray();
    public static String audioId = null;
    public static String cachedGroup = "";
    public static String cachedLogo = "";
    public static String authToken = "";

    private Uri streamUri;
    private ListView channelList;
    private TextView channelNumberInput;
    private ListView groupList;
    private TextView clockText;
    private ListView arcList;
    private String channelPos;
    private View overlayView;
    private String channelNr;
    private ChannelGroup menuAdapter;
    private TextView statusText;
    private Display.Mode[] displayModes;
    private boolean canLoadMore;
    private boolean controlsShown;
    private int lastLoadedIndex;
    private boolean overlayShown;
    private ImageView channelLogo;
    private String groupName;
    private int dayOffsetDelta;
    private String channelName;
    private String epgId;
    private String programTitle;
    private String channelUrl;
    private TextView epgText;
    private String programTime;
    private RelativeLayout channelPanel;
    private LinearLayout infoBar;
    private com.google.android.exoplayer2.ui.g_2 playerView;
    private TextView channelNameText;
    private ProgressBar loadingBar2;
    private ImageView logoImage;
    private FrameLayout videoFrame;
    private ScrollView epgScroll;
    private t0 player;
    private LinearLayout epgPanel;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private ImageView favIcon;
    private LinearLayout volumePanel;
    private LinearLayout arcLayout;
    private JSONObject currentProgram;
    private boolean hasPendingSeek;
    private TextView arcDate;
    private RelativeLayout arcPanel;
    private LinearLayout channelInfoPanel;
    private ScrollView categoryScroll;
    private JSONArray channelList3;
    private TextView epgTitleText;
    private LinearLayout groupPanel;
    private com.google.android.exoplayer2.a1.f_2.a trackInfo;
    private JSONObject epgData;
    private d0 trackGroups;
    private JSONObject epgSchedule;
    private Toast toast;
    private int channelCount;
    private com.google.android.gms.analytics.j analyticsTracker;
    private AsyncTask loadTask = new LoadTask();
    private boolean aspectApplied = false;
    private boolean hasSeenHelp = false;
    private JSONObject channelObject = new JSONObject();
    private JSONObject favorites = new JSONObject();
    private boolean playlistLoaded;
    private boolean epgLoaded;
    private ArrayList<Integer> channelHistory;
    private int channelIndex2;
    private int bufferTimeoutValue;
    private int currentGroup;
    private String ffrwButtonsSetting;
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable hideInfoRunnable;
    private Runnable hideChannelListRunnable;
    private Runnable bufferingRunnable;
    private Runnable clockRunnable;
    private Runnable bufferTimeoutRunnable;
    private Runnable clockTickRunnable;
    private Runnable cancelRunnable;
    private Runnable delayedKeyRunnable;
    private ArrayList<Integer> modeIds;
    private int modeIndex;
    private boolean firstLaunch;
    private int connectRetry;
    private boolean retryPending;
    private Runnable retryRunnable;

    @Override
    public boolean onKeyDown (final int keyCode, KeyEvent event) {
        // Every key down starts out as a short press. Repeat events (repeat count above 0) clear
        // this flag, and onKeyUp skips its short-press action when the flag is false, so releasing
        // a held key does not also fire the tap action.
        canLoadMore = true;
        if (playerView.isFocused() || arcPanel.isFocused() || categoryScroll.isFocused()) {
            // The range excludes KEYCODE_0, so 0 falls through to the switch and is only consumed
            // here; its action happens on key up. Digit codes are consecutive, so KEYCODE_5 -
            // KEYCODE_0 gives 5.
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                setupNumberInput();
                appendChannelDigit(keyCode - KeyEvent.KEYCODE_0);
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_BUTTON_B:
                    confirmExit();
                    return true;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_GREEN:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Tracking must start on key down, otherwise the framework never delivers
                    // onKeyLongPress for this key.
                    event.startTracking();
                    // The first down event (repeat 0) changes nothing. Only held repeats step the
                    // volume by 5, and not while the category scroll has focus.
                    canLoadMore = event.getRepeatCount() == 0;
                    if (! categoryScroll.isFocused() && ! canLoadMore)
                        adjustVolume(5);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking();
                    canLoadMore = event.getRepeatCount() == 0;
                    if (! categoryScroll.isFocused() && ! canLoadMore)
                        adjustVolume(-5);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    event.startTracking();
                    canLoadMore = event.getRepeatCount() == 0;
                    return true;
                case KeyEvent.KEYCODE_F:
                    uiHandler2.removeCallbacks(delayedKeyRunnable);
                    return true;
                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    // The first menu press is persisted as "1" and rebuilds menuAdapter. This runs
                    // even when the menu key is disabled.
                    if (!App.menuButtonUsed) {
                        App.menuButtonUsed = Boolean.TRUE;
                        Prefs.putPref("menuButton", "1");
                        menuAdapter = new ChannelGroup(displayModes, modeIds);
                    }
                    if (!App.menuKeyEnabled)
                        break;
                    event.startTracking();
                    canLoadMore = event.getRepeatCount() == 0;
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // ffrwButtonsSetting must be non-null here. Any value other than "0" makes
                    // rewind a volume step; "0" falls through to the search action.
                    if (!ffrwButtonsSetting.equals("0")) {
                        adjustVolume(-5);
                        break;
                    }
                    // falls through
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_CAPTIONS:
                case KeyEvent.KEYCODE_PROG_RED:
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                case 999999999:
                    openSearch();
                    return true;
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    // Yellow toggles the clock, then falls into T, which only consumes the event.
                    toggleClock();
                    // falls through
                case KeyEvent.KEYCODE_T:
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Same rule as rewind: any value other than "0" makes fast forward a volume
                    // step; "0" falls through to the manual aspect mode.
                    if (!ffrwButtonsSetting.equals("0")) {
                        adjustVolume(5);
                        break;
                    }
                    // falls through
                case KeyEvent.KEYCODE_Z:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    applyAspectMode("manual");
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    stepChannel(1);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    stepChannel(-1);
                    return true;
                default:
                    break;
            }
        }
        // X and ESCAPE open the exit prompt whatever has focus; all other unhandled keys go to the
        // framework.
        if (keyCode != KeyEvent.KEYCODE_X
                && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.onKeyDown(keyCode, event);
        }
        confirmExit();
        return true;
    }

    @Override
    public boolean onKeyLongPress (final int keyCode, KeyEvent event) {
        // Long presses arrive only for keys whose down event was tracked and consumed in
        // onKeyDown.
        if (playerView.isFocused() || arcPanel.isFocused() ||
                categoryScroll.isFocused() || volumePanel.isFocused())
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    controlsShown = false;
                    switchToPreviousChannel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    controlsShown = false;
                    loadEpg();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    toast.cancel();
                    statusText.setText("External player");
                    launchChannel(channelPos);
                    return true;
                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    if (!App.menuKeyEnabled)
                        break;
                    // After a hold the repeat count is above 0, so this stays false and the
                    // matching key up does not also open the EPG.
                    canLoadMore = event.getRepeatCount() == 0;
                    showSettings();
                    return true;
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    restartPlayback();
                    return true;
            }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp (final int keyCode, KeyEvent event) {
        if (playerView.isFocused() || arcPanel.isFocused() ||
                categoryScroll.isFocused() || volumePanel.isFocused()) {
            // numeric pad channel selection
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (channelNumberInput.getVisibility() == View.VISIBLE)
                    channelNumberInput.requestFocus();
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    showSettings();
                    return true;
                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    if (!App.menuKeyEnabled) return super.onKeyUp(keyCode, event);
                    if (canLoadMore)
                        loadEpg();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_H:
                    if (canLoadMore)
                        handleOkKey();
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    confirmExit();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    if (canLoadMore)
                        togglePlayback();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                case KeyEvent.KEYCODE_S:
                    restartPlayback();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_E:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_GREEN:
                case KeyEvent.KEYCODE_G:
                    loadEpg();
                    return true;
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_I:
                    // BUTTON_Y shows the panel even after a hold; the other keys need a short
                    // press. Returning false leaves the event unconsumed.
                    if (! canLoadMore && keyCode != KeyEvent.KEYCODE_BUTTON_Y)
                        return false;
                    showSearchPanel();
                    uiHandler.postDelayed(hideInfoRunnable, 5000L);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_P:
                    if (canLoadMore && player != null && ! player.l())
                        resumePlayback();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_A:
                    if (canLoadMore)
                        pausePlayback();
                    return true;
                case KeyEvent.KEYCODE_0:
                    switchToPreviousChannel();
                    return true;
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (! canLoadMore)
                        return false;
                    // With more than two history entries a list is shown; with two or fewer, the
                    // key just jumps to the previous channel.
                    if (channelHistory.size() > 2) {
                        controlsShown = true;
                        showChannelHistory();
                        // Removing before posting restarts the 3 s hide timer on each press
                        // instead of stacking callbacks.
                        uiHandler.removeCallbacks(hideChannelListRunnable);
                        uiHandler.postDelayed(hideChannelListRunnable, 3000L);
                    } else {
                        switchToPreviousChannel();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // While a list has focus, left and right are left to the list for its own
                    // navigation.
                    if (channelList.isFocused() || groupList.isFocused() || arcList.isFocused())
                        return false;
                    if (canLoadMore)
                        stepChannel(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (channelList.isFocused() || groupList.isFocused() || arcList.isFocused())
                        return false;
                    if (canLoadMore)
                        stepChannel(1);
                    return true;
                default:
                    return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("onPause " + this.getClass().getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfo("Permission granted!");
                    setPermissionGranted(true);
                } else {
                    Logger.logInfo("Permission denied!");
                    showToastMessage("Update cancelled!");
                }
            }
        }
    }

    @Override
    public void onRestart () {
        super.onRestart();
        Logger.logInfo("onRestart " + this.getClass().getSimpleName());
        configureBuffering();
        loadButtonLayout();
        loadFfrwSetting();
        // Slot 0 of the playlist holds the group array (see fillErrorPlaylist), so a length of 1
        // or less means there are no channels.
        if (channelList3 == null || channelList3.length() <= 1) {
            exitToNoList();
            return;
        }
        // Set before the channel is reloaded: if the channel panel is visible the change is
        // re-applied to it, otherwise the channel is switched.
        firstLaunch = true;
        if (channelPanel.getVisibility() == View.VISIBLE)
            onChannelChanged();
        else
            switchChannel();
        uiHandler2.post(clockRunnable);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        Logger.logInfo("onRestoreInstanceState " + this.getClass().getSimpleName());
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume " + this.getClass().getSimpleName());
        // Records that the app was last in the fullscreen player.
        Prefs.putPref("lastState", "fullscreen");
        hideSystemUi();
        if (player != null && ! player.l())
            player.d(true);
        App.inBackground = false;
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        Logger.logInfo("onSaveInstanceState " + this.getClass().getSimpleName());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo("onStart " + this.getClass().getSimpleName());
        analyticsTracker.N0("Live");
        analyticsTracker.K0(new com.google.android.gms.analytics.g_2().a());
        uiHandler2.post(clockTickRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo("onStop " + this.getClass().getSimpleName());
        // Pending clock, timeout and cancel callbacks are removed before the player is released,
        // so none of them runs while the activity is stopped.
        uiHandler2.removeCallbacks(clockRunnable);
        uiHandler2.removeCallbacks(bufferTimeoutRunnable);
        uiHandler2.removeCallbacks(clockTickRunnable);
        uiHandler.removeCallbacks(cancelRunnable);
        releasePlayer();
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.logInfo("onVisibleBehindCanceled " + this.getClass().getSimpleName());
        if (player != null && player.l())
            player.d(false);
        super.onVisibleBehindCanceled();
    }

    /**
     * This only runs when the playlist is null or has no channel entries. Slot 0 gets a one-group
     * array and slot 1 a placeholder channel with pos 1; put(index, ...) replaces whatever was at
     * those slots.
     */
    public void fillErrorPlaylist() {
        if (channelList3 == null || channelList3.length() <= 1) {
            JSONArray jsonArray = new JSONArray();
            JSONObject arrayObject = new JSONObject();
            JSONObject dummyChannel = new JSONObject();
            try {
                arrayObject.put("name", "Playlist Error!");
                arrayObject.put("pos", 0);
                dummyChannel.put("chName", "Check your playlist!");
                dummyChannel.put("chNr", "ext");
                dummyChannel.put("chUrl", "Check_your_playlist_URL");
                dummyChannel.put("gr", "Playlist Error!");
                dummyChannel.put("par", "");
                dummyChannel.put("pos", 1);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            if (channelList3 == null)
                channelList3 = new JSONArray();
            try {
                jsonArray.put(0, arrayObject);
                channelList3.put(0, jsonArray);
                channelList3.put(1, dummyChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            // All counters are set to 1 so that they point at the placeholder channel in slot 1.
            channelIndex2 = 1;
            channelCount = 1;
            bufferTimeoutValue = 1;
            currentGroup = 1;
        }
    }

    // player connection
    public void resetRetryState() {
        connectRetry = 0;
        hasSeenHelp = false;
        retryPending = false;
        uiHandler2.removeCallbacks(retryRunnable);
    }

    private void clearPlaybackState() {}

    private void setPermissionGranted(Boolean flag) {}

    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    private class PlayerListener implements k0.b {
        @Override
        public void c(i0 pi) {
        }

        @Override
        public void n(u0 timeline, Object manifest, int reason) {}

        @Override
        public void F(d0 mediaSource, k selections) {
            trackInfo = trackSelector.g();
            if (trackInfo != null) {
                if (trackInfo.h(2) == 1) {
                    showToastResource(ixnolix.app.R.string.error_unsupported_video);
                }
                if (trackInfo.h(1) == 1) {
                    showToastResource(ixnolix.app.R.string.error_unsupported_audio);
                }
            }
        }

        @Override
        public void e(boolean playWhenReady, int playbackState) {
            // Stays "Unknown" for any state other than 1 to 4.
            String text = "Unknown";
            switch (playbackState) {
                case 1:
                    text = "Connecting...";
                    break;
                case 2:
                    lastLoadedIndex = 0;
                    if (arcPanel.getVisibility() == View.GONE &&
                            loadingBar2.getVisibility() == View.GONE)
                        loadingBar2.setVisibility(View.VISIBLE);
                    // Removing before posting keeps a single pending runnable. If state 3 arrives
                    // within 300 ms, the runnable is removed there and never runs, so short stalls
                    // show no buffering UI.
                    uiHandler.removeCallbacks(bufferingRunnable);
                    uiHandler.postDelayed(bufferingRunnable, 300L);
                    text = "Connecting...";
                    break;
                case 3:
                    uiHandler.removeCallbacks(bufferingRunnable);
                    resetRetryState();
                    if (loadingBar2.getVisibility() == View.VISIBLE)
                        loadingBar2.setVisibility(View.GONE);
                    b0 fmt = player.v0();
                    // The label is two values from the reported format joined by "x", or "Live"
                    // when the player reports no format.
                    text = fmt == null ? "Live" : fmt.o + "x" + fmt.p;
                    if (! aspectApplied && arcPanel.getVisibility() == View.VISIBLE) {
                        uiHandler.removeCallbacks(hideInfoRunnable);
                        // The info panel auto-hides after 4 s only while the channel info panel is
                        // not shown.
                        if (channelInfoPanel.getVisibility() != View.VISIBLE)
                            uiHandler.postDelayed(hideInfoRunnable, 4000L);
                    }
                    // Refresh-rate matching runs only when the "frameRate" preference is
                    // non-empty, and dayOffsetDelta is set to 1 before it.
                    if (! Prefs.getPref("frameRate").isEmpty()) {
                        dayOffsetDelta = 1;
                        matchRefreshRate();
                    }
                    break;
                case 4:
                    uiHandler.removeCallbacks(bufferingRunnable);
                    // End of stream sets the flag and restarts playback from here.
                    hasSeenHelp = true;
                    restartPlayback();
                    text = "Ended";
                    break;
            }
            statusText.setText(text);
        }

        @Override
        public void g(int repeatMode) {
        }

        @Override
        public void r() {
            l0.i(this);
        }

        @Override
        public void I(boolean isLoading) {
            l0.j(this, isLoading);
        }

        @Override
        public void d(int playbackState) {
            l0.d(this, playbackState);
        }

        @Override
        public void f(boolean flag) {
        }

        @Override
        public void h(int playbackSpeed) {
            l0.h(this, playbackSpeed);
        }

        @Override
        public void R(boolean isStepping) {
            l0.a(this, isStepping);
        }

        @Override
        public void o(ExoPlaybackException e) {
            Logger.logInfo("onPlayerError " + e.b);
            String errorString = null;
            if (e.b == 1) {
                Exception cause = e.e();
                // Picks a message by what the decoder initialisation failure carries; other error
                // causes produce no toast.
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.d == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(ixnolix.app.R.string.error_querying_decoders);
                        } else if (decoderInitializationException.c) {
                            errorString = getString(ixnolix.app.R.string.error_no_secure_decoder,
                                    decoderInitializationException.b);
                        } else {
                            errorString = getString(ixnolix.app.R.string.error_no_decoder,
                                    decoderInitializationException.b);
                        }
                    } else {
                        errorString = getString(ixnolix.app.R.string.error_instantiating_decoder,
                                decoderInitializationException.d);
                    }
                }
            } else if (e.b == 0) {
                // streamUri must be non-null here. A URI containing "yt-fail" stops at this point
                // with a status message, and neither restart nor retry is scheduled.
                if (streamUri.toString().contains("yt-fail")) {
                    statusText.setText("Stream failed!");
                    loadingBar2.setVisibility(View.GONE);
                    applyPendingRefresh();
                    return;
                }
            }
            if (errorString != null) {
                showToast(errorString);
            }
            // Every error that reaches this point marks a pending seek before the restart or
            // retry.
            hasPendingSeek = true;
            // A behind-live-window error restarts the player at once. Both other branches schedule
            // a retry; the only difference is that hasSeenHelp is set when connectRetry is 0 or
            // more.
            if (isBehindLiveWindow(e)) {
                clearPlaybackState();
                startPlayer();
            } else if (connectRetry >= 0) {
                hasSeenHelp = true;
                scheduleRetry();
            } else {
                scheduleRetry();
            }
        }
    }

    // background tasks
    private class ChannelLoadTask2 extends AsyncTask<Void, Integer, Boolean> {
        protected void onPreExecute() {}

        /**
         * Runs off the UI thread; the list and the date label are only touched in onPostExecute,
         * which runs on the UI thread.
         */
        protected Boolean doInBackground(Void... args0) {
            if (! isCancelled())
                loadEpgArchive();
            return true;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Boolean b0) {
            super.onPostExecute(b0);
            populateChannelList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }
    }

    private static final n sharedBandwidthMeter = new n();
    private j.a dataSourceFactory;

    private class EpgScheduleTask extends AsyncTask<Void, Integer, Boolean> {
        protected void onPreExecute() {}

        protected Boolean doInBackground(Void... args0) {
            JSONObject jsQuery = new JSONObject();
            try {
                // The channel number is URL-encoded as UTF-8. If encoding or put fails, the error
                // is logged and the request still goes out with whatever fields were set.
                jsQuery.put("channel", URLEncoder.encode(channelNr, "UTF-8"));
                jsQuery.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            // When cancelled, no request is made, and the result below reflects whatever
            // epgSchedule already held.
            if (! isCancelled()) {
                epgSchedule = HttpClient.parseArchiveJson(HttpClient.postEpgRequest(
                        "https://epg.tvapp.example/common/scripts/get_epg_schedule.php", jsQuery));
            }
            // when failed parsing return false, else true
            return  epgSchedule != null;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Boolean b0) {
            super.onPostExecute(b0);
            // The archive channel is shown only when a schedule was parsed.
            if (b0) {
                showArcChannel();
            }
        }
    }
}
