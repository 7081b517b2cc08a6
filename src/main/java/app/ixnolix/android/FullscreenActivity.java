/*
 * Plays a channel playlist full screen through one ExoPlayer instance and drives every overlay
 * from remote-control, gamepad and keyboard keys. ChannelLoadTask fetches the playlist off the
 * main thread and restores the saved channel, group, sort and timers. switchChannel then checks
 * the parental lock, records history and shows the info bar, and through onChannelChanged and
 * startPlayer it builds or reuses the player. The channel menu, group list, EPG and archive list,
 * history list, audio and subtitle menu, tools, settings and parental-code overlays are views of
 * one layout; most show methods install their own key listeners and the hide methods hand focus
 * back. They share state through fields such as playlist, currentChannel, currentGroup, favorites
 * and timersJson, and through Prefs. uiHandler runs one-shot timeouts, and uiHandler2 runs the
 * repeating EPG, info and timer jobs plus the retry and refresh-rate callbacks.
 */
package app.ixnolix.android;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.ixnolix.android.adapter.AudioAdapter;
import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.ChannelGroup;
import app.ixnolix.android.adapter.ChannelNameAdapter;
import app.ixnolix.android.adapter.EpgAdapter;
import app.ixnolix.android.adapter.GroupAdapter;
import app.ixnolix.android.adapter.ScheduleCache;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelItem;
import app.ixnolix.android.common.ChannelUtils;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.common.TrackIds;
import app.ixnolix.android.epg.ChannelParser;
import app.ixnolix.android.player.AppTrackSelector;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

/**
 * Full-screen player screen. playlist holds the category array at index 0 and channels from
 * index 1 on, so a length above 1 means at least one channel is present.
 *
 * Channels load on a background task started at the end of onCreate,
 * and until that task finishes, dispatchKeyEvent lets only back-type keys through.
 */
public class FullscreenActivity extends Activity {

    /**
     * Passed unchanged into each EpgAdapter and ChannelAdapter built here; nothing in this class
     * adds entries to it.
     */
    public static JSONArray arcChecks = new JSONArray();
    /**
     * Subtitle track id. It is "3-group-track" as built by loadSubtitleTracks, or "3-off" once the
     * user turns subtitles off. loadSubsPref turns a saved value containing "off" back into null,
     * and startPlayer disables renderer 3 while it is null.
     */
    public static String subtitleId = null;
    /**
     * Audio track id in the form "1-group-track". loadAudioTrack reads it per channel from the
     * "audio-" pref and applyAudioTrack writes it; null means no audio choice is saved for the
     * channel.
     */
    public static String audioId = null;
    public static String cachedGroup = "";
    public static String cachedEpg = "";
    /**
     * Both icon strings are searched as text for a quoted channel number. A hit in
     * hiResIconChannels picks the high-resolution icon path, a hit in iconChannels the normal one,
     * and channels in neither fall back to their own logo fields.
     */
    public static String iconChannels = "";
    public static String hiResIconChannels = "";
    /**
     * One meter for the whole class. It is passed only when buildDataSourceFactory is called with
     * true, which builds the factory that loads stream data; the DASH and SmoothStreaming manifest
     * factories are built with false.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private TextView channelEpgNext;
    private TextView channelLeftTime;
    private Uri streamUri;
    /**
     * Number built up by appendChannelDigit. channelInputRunnable tunes to it 1.5 s after the last
     * digit, or the number field's Enter handler tunes to it at once.
     */
    private int typedChannelNumber;
    private TextView channelLeftTime2;
    private ListView channelList;
    private TextClock clock;
    private TextView channelNameView;
    private ChannelAdapter channelAdapter;
    private TextView channelNumberInput;
    private TextView channelNumberView;
    private ListView groupList;
    /**
     * Playlist position at which the current group starts. The group's first channel is groupStart
     * + 1, and tuneToChannel adds groupStart to numbers typed inside a favourite group.
     */
    private int groupStart;
    private TextView programTitleView;
    private ChannelGroup settingsAdapter;
    private int lastGroupIndex;
    private TextView groupName;
    private ListView arcList;
    private String channelUrl;
    private View currentTimerView;
    private EpgAdapter epgAdapter;
    private String selChArc;
    private EpgAdapter arcAdapter;
    private String selPos;
    private TextView currentTitleInfo;
    private String channelNr;
    private TextView currentTimeInfo;
    private String channelAgent;
    private LinearLayout bottomBar;
    private ListView settingsList;
    private String channelLogo;
    private EditText codeInput;
    private TextWatcher codeWatcher;
    private ScheduleCache scheduleCache;
    private String selLogo;
    private ImageView logoView;
    private String selLogoSmall;
    private TextView statusText;
    private String channelPar;
    private String channelId;
    private String channelArc;
    private LinearLayout volumeLayout;
    private String userId;
    private ListView historyList;
    private String infoText;
    private Display display;
    private String selChNr;
    private Display.Mode[] displayModes;
    private String channelPos;
    /**
     * Taken from the "empty" field of the merged EPG. While true, EpgRefreshTask sets
     * epgLoadedMinute back to -1, so the next refresh does not skip the request.
     */
    private boolean epgEmpty;
    private String selPar;
    private String privateList;
    private Display.Mode originalMode;
    private String selChName;
    private String expectedCode;
    private String channelLogoSmall;
    private Display.Mode currentMode;
    private String audioKey;
    private String selChUdp;
    private LinearLayout audioListPanel;
    private String arcLogoSmall;
    /**
     * Rendered-frame count read on the previous matchRefreshRate call. It is set to 0 when the
     * player starts buffering, so the next reading is not measured against the count of an earlier
     * stream.
     */
    private int lastFrameCount;
    private String selChUrl;
    private ImageView arcChannelIcon;
    private String arcChNr;
    /**
     * Number of matchRefreshRate calls since the last display-mode switch: 1 is the step where a
     * fixed mode is applied, 3 to 10 the window for automatic matching, and above 10 ends
     * measuring.
     */
    private int frameTicks;
    private String settingsText;
    private ProgressBar loadingBar;
    private String arcChannelPos;
    private String epgUrl;
    private TextView arcChannelName;
    private String arcChannelUrl;
    private String reloadUrl;
    private TextView sortLabel;
    private String streamStart;
    private RelativeLayout channelPanel;
    /**
     * Index in audioTracks of the active audio track, or -1 when none was chosen; showAudioMenu
     * selects row selectedAudioPos + 1.
     */
    private int selectedAudioPos;
    private String startTime;
    private LinearLayout dayUpButton;
    private String endTime;
    private PlayerView playerView;
    private TextView debugText;
    private ProgressBar loadingSpinner;
    private DataSource.Factory dataSourceFactory;
    private ImageView favIcon;
    private FrameLayout toolsPanel;
    private ScrollView channelInfoScroll;
    private SimpleExoPlayer player;
    private RelativeLayout infoBar;
    private DefaultTrackSelector trackSelector;
    private LinearLayout volumePanel;
    private TextView descriptionInfo;
    /**
     * Epoch seconds of the archive day being shown. updateDayTimestamp derives it from dayOffset,
     * loadEpgArchive sends it, and populateChannelList prints it as the day label.
     */
    private Long dayStamp;
    /**
     * Last selection override built by applyAudioTrack or applySubtitleTrack; resetTracks clears
     * it at each player start.
     */
    private DefaultTrackSelector.SelectionOverride audioTrackOverride;
    private TextView clockText;
    private LinearLayout parentalWindow;
    private LinearLayout dayDownButton;
    private JSONObject arcEpgData;
    /**
     * Set by scheduleRetry and cleared by resetRetryState. retryConnection counts a retry only
     * while it is set, and startPlayer clears the old frame while it is set.
     */
    private boolean retryPending;
    private TextView arcDate;
    private LinearLayout channelEpgPanel;
    private LinearLayout arcBar;
    private RelativeLayout settingsLayout;
    private TextView aspectText;
    private LinearLayout arcFooter;
    /**
     * Channel position waiting for the parental code; the code watcher tunes to it or launches it
     * once the typed code matches.
     */
    private Integer pendingIndex;
    private LinearLayout channelInfoPanel;
    private TextView exitPromptView;
    private ScrollView channelScroll;
    private ProgressBar volumeBar;
    private TextView timeText;
    /**
     * bufferForPlaybackMs, bufferForRebufferMs, minBufferMs and maxBufferMs are filled by
     * configureBuffering and take effect only when startPlayer builds a new player.
     */
    private int bufferForPlaybackMs;
    private TextView channelTitle;
    private JSONArray playlist;
    private LinearLayout progressLayout;
    private int bufferForRebufferMs;
    private TextView channelDesc;
    private JSONArray categoryArray;
    private LinearLayout muteLayout;
    private int minBufferMs;
    private TextView clockLabelView;
    private int maxBufferMs;
    private ProgressBar epgProgressBar;
    private LinearLayout menuToolPanel;
    /**
     * Mapped track info read in onTracksChanged. It is null until the first tracks arrive and
     * again after resetTracks; while it is null, the audio and subtitle lists stay empty.
     */
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private TrackGroupArray mediaSource;
    private int audioIdx2;
    private TrackGroupArray mediaSource2;
    private MediaSession mediaSession;
    private TextView channelStartTime;
    /**
     * Channel that was playing before the last switch. The channel menu's back keys return to it,
     * and switchChannel skips restarting playback when it equals currentChannel.
     */
    private int previousChannel;
    private Long archiveTime;
    private TextView channelEndTime;
    private Toast toast;
    private TextView channelEpgNow;
    /**
     * Number of channel entries, playlist.length() - 1. Typed numbers and restored positions above
     * it are brought back into range.
     */
    private int channelCount;
    private Tracker analyticsTracker;
    /**
     * Each task field holds the most recently started task of its kind, so a new request cancels
     * the older one first. An AsyncTask can run only once, which is why each request builds a new
     * instance.
     */
    private AsyncTask infoTask = new SingleEpgTask("infobar");
    private AsyncTask epgTask = new EpgScheduleTask();
    private AsyncTask archiveTask = new ArchiveEpgTask();
    private AsyncTask reloadTask = new EpgRefreshTask();
    /**
     * Set on the release of DPAD_RIGHT in the EPG list and DPAD_LEFT in the history list, and when
     * the history opens; the long presses in onKeyLongPress clear it. Paging right in the EPG list
     * and jumping to the top of the history list need it true.
     */
    private boolean controlsShown = false;
    private boolean aspectApplied = false;
    /**
     * Set when the buffer size or zap type changes in settings. releasePlayerIfNeeded then drops
     * the player, so the next startPlayer builds one with the new values.
     */
    private boolean playerSettingsChanged = false;
    /**
     * Tells showChannelList to reload the adapter for the new group. updateGroupIndex and
     * startReloadTask set it when currentGroup differs from previousGroup.
     */
    private boolean groupChanged = false;
    private boolean epgShown = false;
    /**
     * True for 3 seconds after the first exit key; a second exit key inside that window finishes
     * the app.
     */
    private boolean exitPending = false;
    private boolean archiveLoading = false;
    /**
     * True while the channel menu's EPG detail panel is open, or when the EPG list was reached
     * from it. showChannelsView then reloads that panel for the highlighted channel.
     */
    private boolean infoBarVisible = false;
    private boolean epgMode = false;
    private JSONArray timersArr = new JSONArray();
    private JSONObject channelObject = new JSONObject();
    private JSONObject epgSchedule = new JSONObject();
    private boolean audioApplied;
    private boolean firstPress;
    /**
     * True when the current group's category object has "new" set, which marks the favourites
     * group. Typed numbers and the red button then act relative to that group.
     */
    private boolean inFavouriteGroup;
    private boolean audioTrackSet;
    /**
     * Channel positions, most recent first, with no duplicates and at most 12 entries; index 0 is
     * the channel now playing.
     */
    private ArrayList<Integer> channelHistory;
    /**
     * Linked so the history list keeps the order of channelHistory.
     */
    private HashMap<Integer, String> channelNames;
    /**
     * Maps a channel position, as text, to an array of programme start times in epoch seconds. It
     * is saved as "allTimers" and checked every second by checkTimers.
     */
    private JSONObject timersJson;
    private ArrayList<ChannelItem> audioTracks;
    private ArrayList<ChannelItem> subtitleTracks;
    /**
     * Position where the current group ends, set by computeChannelPositions; changeChannel wraps
     * when it steps past it.
     */
    private int groupEnd;
    private int cachedIndex;
    /**
     * 0 keeps the original order, 1 sorts names ascending and 2 descending; updateSortLabel shows
     * the order the next press will give.
     */
    private int sortType;
    /**
     * Rows visible in the lists. It is the page step, and pageSize / 2 = 7 rows is the offset that
     * puts the selected row mid-list.
     */
    private int pageSize;
    private int currentChannel;
    private int historyChannel;
    /**
     * Wrong four-digit codes entered. From 3 on, locked channels no longer ask for the code.
     */
    private int lockAttempts;
    private int reconnectCount;
    private int groupCount;
    private int channelLeftMinutes;
    /**
     * 0 means all channels; otherwise it is a 1-based index into the category array at playlist
     * index 0.
     */
    private int currentGroup;
    private int forwardDays;
    /**
     * Player volume in percent, 0 to 100, changed in steps of 5 and saved as "currentVolume".
     */
    private int volumeLevel;
    /**
     * 1 letterbox, 2 fullscreen, 3 zoom. After zoom the field is set to 0, so the next manual
     * press gives 1.
     */
    private int aspectMode;
    /**
     * Key for the per-channel audio and subtitle prefs: the channel number, or the position for
     * "ext" channels, which have no number.
     */
    private String channelKey;
    /**
     * "0" leaves fast-forward and rewind on the aspect and audio-menu actions; any other value
     * makes them change the volume.
     */
    private String ffrwButtonsSetting;
    private int channelList2Index;
    /**
     * uiHandler runs one-shot UI timeouts. uiHandler2 runs the repeating jobs (EPG file, info
     * refresh, timer check) and the retry and refresh-rate callbacks. Both are bound to the thread
     * that constructs the activity.
     */
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable channelInputRunnable;
    private Runnable ellipsisRunnable;
    private Runnable scrollTextRunnable;
    private Runnable ellipsizeRunnable;
    private Runnable hideInfoRunnable;
    private Runnable hideVolumeRunnable;
    private Runnable clearVolumeFocusRunnable;
    private Runnable aspectRunnable;
    private Runnable exitRunnable;
    private Runnable hideHistoryRunnable;
    private Runnable bufferingRunnable;
    private Runnable epgFileRunnable;
    private Runnable infoRefreshRunnable;
    private Runnable timerCheckRunnable;
    private Runnable switchChannelRunnable;
    private Runnable frameRateRunnable;
    /**
     * Ids of the display modes whose physical size equals the mode found in onCreate; frameRate
     * settings index into this list.
     */
    private ArrayList<Integer> modeIds;
    /**
     * Index in modeIds of the mode found at start; switchDisplayMode returns to it for mode
     * numbers below 2.
     */
    private int defaultModeIndex;
    private int currentModeIndex;
    /**
     * Mode index last applied, or -1. matchRefreshRate switches the display only when this is
     * known and differs from currentModeIndex.
     */
    private int appliedModeIndex;
    /**
     * Makes the next switchChannel restart playback even when the channel index is unchanged. It
     * is set at start, after a sort and in onRestart.
     */
    private boolean firstLaunch;
    /**
     * Retries made since the last successful start, 0 to 3; resetRetryState sets it back to 0.
     */
    private int connectRetry;
    private boolean loggingEnabled;
    private Runnable retryRunnable;
    private boolean hasPendingSeek;
    /**
     * "1" makes left and right change group in the channel menu and the minus/equals keys page;
     * any other value swaps the two.
     */
    private String listNavigationMode;
    private String target;
    private String lastPlayedUrl;
    private String channelName;
    private ListView audioList;
    private String advSettings;
    private String epgId;
    private String arcLogo;
    private String arcChArc;
    /**
     * True while the EPG list shows the highlighted menu row's channel; false when it was opened
     * for the channel playing.
     */
    private boolean arcMode = false;
    /**
     * Set when the code entry closes without the right code. maybeShowMenu then opens the channel
     * menu if nothing has played yet.
     */
    private boolean isFullscreen = false;
    /**
     * Favourite channel copies, saved as "favList". Each also sits at the end of playlist with its
     * own pos and favPos.
     */
    private JSONArray favorites = new JSONArray();
    /**
     * Request body for the multi-channel EPG: the "list[]=" query built by buildUrlParameters,
     * plus the epgId.
     */
    private JSONObject epgMultiParams = new JSONObject();
    private boolean overlayVisible;
    /**
     * Catch-up days of the channel: chArc parsed as a number, or 15 when it is empty or not
     * numeric.
     */
    private int arcDays;
    private int previousGroup;
    /**
     * 1 when audio and 3 when subtitles were last chosen; showAudioMenu focuses the matching row.
     */
    private int selectedTrackType;
    private String channelFavPos;
    private ImageView channelIcon;
    private Display.Mode bestMode;
    private String selAgent;
    private int modeWidth;
    private int modeHeight;
    private String infoTitle;
    private String infoDescription;
    private View audioButton;
    private int trackCount;
    private TextView channelNumber;
    private TrackGroupArray audioTrackGroups;
    private LinearLayout favLayout;
    private TrackGroupArray subtitleTrackGroups;
    private TextView channelNameText;
    private boolean streamEnded = false;
    private boolean groupLoaded;
    private int selectedSubsPos;
    /**
     * 0 is today and each negative step is one day back, down to -arcDays; the EPG list cannot go
     * past today.
     */
    private int dayOffset;
    private int selectedIndex;
    private int modeId;
    private GroupAdapter groupAdapter;
    private int modeAttempts;
    private String playlistUrl;
    private String playlistName;
    private String lastChannel;
    /**
     * Whether the EPG list now shown allows archive playback and day paging.
     */
    private boolean arcEnabled;
    private LinearLayout chipLayout;
    private TextView timerLabel;
    private boolean modeSwitchEnabled;
    private int modeSwitchCount;
    private boolean modeSwitchActive;
    private TextView infoStatusView;
    private View overlayView;
    private String  archiveStartTime;
    private int connectRetry2;
    private int retryDelay;
    private TextView lastSelectedText;

    private String zapType;
    private boolean favoritesOnly = false;
    /**
     * Becomes true after the first sort, so origPos is recorded only once, from the unsorted
     * positions.
     */
    private boolean origPosRecorded = false;
    /**
     * Merged EPG for many channels, handed to the channel adapter.
     */
    private JSONObject multiEpg = new JSONObject();
    private int displayWidth;
    private String pendingValue;
    private int displayHeight;
    private String currentValue;
    private String lastValue;
    private boolean optionEnabled;
    private TextView favLabel;
    /**
     * Set by EpgRefreshTask when new EPG arrived; showChannelList then pushes multiEpg into the
     * adapter.
     */
    private boolean dataChanged;
    public static String externalUrl = null;
    public static String externalTitle = null;
    public static String externalSource = "";
    private ListView menuToolsList;
    private int selectedModeIndex;
    private String lastError;
    private TextView versionText;
    private boolean isPlaying;
    private LinearLayout menuTools;
    private int selectedTrack;
    /**
     * Set when ChannelLoadTask finishes. Until then dispatchKeyEvent drops most keys, and
     * applyChannelSort does not follow the playing channel.
     */
    private boolean channelsLoaded = false;
    /**
     * User agent last handed to App; null before the first applyUserAgent call.
     */
    private String appliedUserAgent;
    private boolean overlayShown;
    private String programTitle;
    private String programTime;
    private JSONObject currentProgram;
    private JSONObject epgData;
    private TrackGroupArray trackGroups;
    private AsyncTask loadTask = new ChannelLoadTask();
    private boolean playlistLoaded;
    private boolean epgLoaded;
    private Runnable delayedKeyRunnable;
    private int modeIndex;
    private String currentUrl;
    private String currentTitle;
    private int currentMinute;
    // minute of the hour at which the EPG data was last loaded, -1 to force a reload
    private int epgLoadedMinute = -1;

    /**
     * Result of collectAviChannels: uris[i] and names[i] describe the same entry, and both arrays
     * have the same length.
     */
    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Loads one past day of EPG for the archive channel off the main thread, then shows it in
     * arcList. Callers cancel the previous instance before they start a new one.
     */
    private class ArchiveEpgTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before this point skips the request. AsyncTask then calls
            // onCancelled instead of onPostExecute, so the list is not rebuilt.
            if (!isCancelled()) {
                loadEpgArchive();
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread. populateChannelList reads arcEpgData, which loadEpgArchive
            // has just replaced.
            populateChannelList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the defaults and builds every Runnable once. The handlers remove callbacks by
     * reference, so reusing the same instances is what lets removeCallbacks cancel a pending run.
     */
    public FullscreenActivity() {
        audioApplied = false;
        firstPress = false;
        inFavouriteGroup = false;
        audioTrackSet = false;
        channelHistory = new ArrayList<>();
        channelNames = new LinkedHashMap<>();
        timersJson = new JSONObject();
        audioTracks = new ArrayList<>();
        subtitleTracks = new ArrayList<>();
        groupEnd = -1;
        cachedIndex = -1;
        sortType = 1;
        pageSize = 15;
        currentChannel = 1;
        historyChannel = 1;
        lockAttempts = 0;
        reconnectCount = 0;
        groupCount = 15;
        channelLeftMinutes = 0;
        currentGroup = 0;
        forwardDays = 0;
        volumeLevel = 100;
        aspectMode = 1;
        channelKey = "0";
        ffrwButtonsSetting = "0";
        channelList2Index = -1;
        uiHandler = new Handler();
        uiHandler2 = new Handler();
        // Fires 1.5 s after the last typed digit and tunes to the number built so far.
        channelInputRunnable = new Runnable() {
            @Override
            public void run() {
                tuneToChannel(typedChannelNumber);
            }
        };
        // Switches the highlighted channel row's EPG text to an endless marquee; it is posted only
        // when that text is cut off.
        ellipsisRunnable = new Runnable() {
            @Override
            public void run() {
                channelNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                channelNameView.setMarqueeRepeatLimit(-1);
            }
        };
        // Same marquee switch for the highlighted history row.
        scrollTextRunnable = new Runnable() {
            @Override
            public void run() {
                programTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                programTitleView.setMarqueeRepeatLimit(-1);
            }
        };
        // Same marquee switch for the highlighted archive row.
        ellipsizeRunnable = new Runnable() {
            @Override
            public void run() {
                clockText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                clockText.setMarqueeRepeatLimit(-1);
            }
        };
        hideInfoRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ibarTimeOut");
                hideInfoBar();
            }
        };
        // Hides the volume panel 1.5 s after the last change; at volume 0 it is not posted.
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("volumeTimeout");
                volumePanel.setVisibility(View.GONE);
            }
        };
        // At volume 0 the panel stays up as a mute indicator and only loses focus.
        clearVolumeFocusRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("volumeFocusTimeout");
                volumePanel.clearFocus();
            }
        };
        // Hides the aspect label 1.2 s after the last change, and the tools panel with it.
        aspectRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("aspectTimeout");
                aspectText.setVisibility(View.GONE);
                if (toolsPanel.getVisibility() == View.VISIBLE) {
                    toolsPanel.setVisibility(View.GONE);
                }
            }
        };
        exitRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("exitTimeout");
                exitPending = false;
                exitPromptView.setVisibility(View.GONE);
            }
        };
        // Closes the history list after a pause without keys and tunes to the highlighted entry.
        hideHistoryRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("historyTimeout");
                hideHistoryList();
                setTargetIndex(historyChannel);
            }
        };
        // Shown only when buffering lasts 300 ms, because reaching READY removes this callback
        // first.
        bufferingRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("bufferingTimeout");
                statusText.setText("Buffering...");
            }
        };
        // Reloads the local EPG file every 60 s by reposting itself; onStop removes it and
        // onRestart posts it again.
        epgFileRunnable = new Runnable() {
            @Override
            public void run() {
                ChannelParser.loadEpgFile("epgData");
                uiHandler2.postDelayed(this, 60000L);
            }
        };
        // Refreshes the info bar's EPG every minute while the bar is up; hideInfoBar and the menus
        // remove it.
        infoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                showChannelInfo();
                uiHandler2.postDelayed(this, 60000L);
            }
        };
        // Checks programme timers once a second, from onStart until onStop.
        timerCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkTimers();
                uiHandler2.postDelayed(this, 1000L);
            }
        };
        // Delayed channel switch used by checkTimers.
        switchChannelRunnable = new Runnable() {
            @Override
            public void run() {
                switchChannel();
            }
        };
        // Lets matchRefreshRate run again after a delay.
        frameRateRunnable = new Runnable() {
            @Override
            public void run() {
                matchRefreshRate();
            }
        };
        modeIds = new ArrayList<>();
        defaultModeIndex = 0;
        currentModeIndex = 0;
        appliedModeIndex = -1;
        firstLaunch = true;
        connectRetry = 0;
        loggingEnabled = true;
        // Posted by scheduleRetry with a growing delay.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                retryConnection();
            }
        };
        hasPendingSeek = false;
        listNavigationMode = "0";
        target = "";
    }

    // Measures the rendered frames per second and switches the display mode to a matching refresh rate.
    private void matchRefreshRate() {
        // Display modes are read only on API 23 and later or on TV devices, the same check
        // onCreate uses.
        if (Util.SDK_INT < 23 && !App.isTv) {
            return;
        }
        SimpleExoPlayer currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }

        int framesPerSecond = 0;
        try {
            // A baseline below 24 frames is dropped, so the first reading after start or buffering
            // yields the whole count.
            if (lastFrameCount < 24) {
                lastFrameCount = 0;
            }
            // The rate is the rise of the value read from the player since the previous call.
            // frameRateRunnable reruns this every second, so a previous reading of 1200 and a current
            // one of 1225 give 25.
            framesPerSecond = currentPlayer.getVideoDecoderCounters().renderedOutputBufferCount - lastFrameCount;
            lastFrameCount = player.getVideoDecoderCounters().renderedOutputBufferCount;
        } catch (NullPointerException ex) {
            Logger.logError(ex);
            lastFrameCount = 0;
        }
        // Rates under 24 fps count as 0, which matches no display mode.
        if (framesPerSecond < 24) {
            framesPerSecond = 0;
        }

        Integer preferredMode;
        try {
            // frameRate pref: 1 means automatic matching; 2 and above pick modeIds[value - 2];
            // other values give a negative index, which switchDisplayMode turns into the default
            // mode. A non-numeric value counts as 0.
            preferredMode = Integer.valueOf(Prefs.getPref("frameRate"));
        } catch (NumberFormatException ex) {
            Logger.logError(ex);
            preferredMode = 0;
        }

        boolean autoRateEnabled = preferredMode == 1;
        // frameTicks counts calls since the last switch. Automatic matching runs only from the
        // 3rd through the 10th call, so the first readings after a switch are skipped.
        if (autoRateEnabled && frameTicks > 2 && frameTicks <= 10 && displayModes != null) {
            boolean matchFound = false;
            // If several modes share the rounded rate, the last one in displayModes wins.
            for (int i = 0; i < displayModes.length; i++) {
                if (framesPerSecond == Math.round(displayModes[i].getRefreshRate()) &&
                        modeIds.contains(displayModes[i].getModeId())) {
                    currentModeIndex = modeIds.indexOf(displayModes[i].getModeId());
                    matchFound = true;
                }
            }
            // No matching mode yet, so the frames are measured again in a second.
            if (!matchFound) {
                uiHandler2.removeCallbacks(frameRateRunnable);
                uiHandler2.postDelayed(frameRateRunnable, 1000L);
            }
        } else if (!autoRateEnabled && frameTicks == 1) {
            // A fixed mode is applied only when frameTicks is 1. An index beyond modeIds is
            // ignored.
            if ((preferredMode - 2) < modeIds.size()) {
                currentModeIndex = preferredMode - 2;
            }
        } else if (frameTicks > 10) {
            // Past the 10th call measuring stops: nothing is rescheduled, and -1 keeps the check
            // below from switching.
            appliedModeIndex = -1;
        } else {
            // Calls before the window (frameTicks 0 to 2 in automatic mode, or a fixed mode after
            // its first call) only wait another second.
            uiHandler2.removeCallbacks(frameRateRunnable);
            uiHandler2.postDelayed(frameRateRunnable, 1000L);
        }

        frameTicks++;
        // Example: modeIds holds a 50 Hz mode at index 0 and a 60 Hz mode at index 1, 0 is
        // applied, and a 60 fps reading makes currentModeIndex 1; switchDisplayMode(3) then asks
        // for modeIds[1] and frameTicks starts again at 0.
        if (appliedModeIndex != -1 && appliedModeIndex != currentModeIndex) {
            switchDisplayMode(currentModeIndex + 2, false);
            frameTicks = 0;
        }
        appliedModeIndex = currentModeIndex;
    }

    private void appendChannelDigit(int digit) {
        channelNumberInput.append(Integer.toString(digit));
        String inputText = channelNumberInput.getText().toString();
        // Up to five digits are kept. A sixth digit restarts the input with itself, so "12345"
        // followed by 6 becomes 6, and every digit restarts the tune timer.
        if (inputText.length() > 5) {
            channelNumberInput.setText(Integer.toString(digit));
            typedChannelNumber = digit;
        } else {
            typedChannelNumber = Integer.parseInt(inputText);
        }
        uiHandler.removeCallbacks(channelInputRunnable);
        uiHandler.postDelayed(channelInputRunnable, 1500L);
    }

    private void applyAspectMode(String mode) {
        // "manual", from a key press, steps to the next mode and saves it per channel under
        // "ar-<chNr>". Any other value, as startPlayer passes "auto", restores the saved mode or
        // falls back to letterbox.
        if (mode.equals("manual")) {
            hideExitPrompt();
            uiHandler.removeCallbacks(aspectRunnable);
            aspectText.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(aspectRunnable, 1200L);

            // 1 is the default, so its key is removed rather than stored.
            aspectMode = aspectMode + 1;
            if (aspectMode == 1) {
                Prefs.removePref("ar-" + channelNr);
            } else {
                Prefs.putPref("ar-" + channelNr, Integer.toString(aspectMode));
            }
        } else if (!Prefs.getPref("ar-" + channelNr).isEmpty()) {
            aspectMode = Integer.parseInt(Prefs.getPref("ar-" + channelNr));
        } else {
            aspectMode = 1;
        }

        // Resize modes are the AspectRatioFrameLayout constants: 0 fit, 3 fill, 1 fixed width.
        switch (aspectMode) {
            case 1:
                playerView.setResizeMode(0);
                aspectText.setText("Letterbox");
                break;
            case 2:
                playerView.setResizeMode(3);
                aspectText.setText("Fullscreen");
                break;
            case 3:
                playerView.setResizeMode(1);
                aspectText.setText("Zoom");
                // The pref still holds 3, so the next start of this channel restores zoom;
                // resetting the field makes the next manual press give 1.
                aspectMode = 0;
                break;
        }
    }

    private void clearInfoBar() {
        // Used for channels without EPG; it also hides the description and progress bar, not only
        // blanks the texts.
        channelEpgNow.setText("");
        channelEpgNext.setText("");
        channelTitle.setText("");
        channelDesc.setText("");
        channelDesc.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        channelStartTime.setText("");
        channelEndTime.setText("");
        channelLeftTime.setText("");
        channelLeftTime2.setText("");
        epgProgressBar.setProgress(0);
        epgProgressBar.setVisibility(View.GONE);
    }

    private void setupNumberInput() {
        hideExitPrompt();
        channelNumberInput.setVisibility(View.VISIBLE);
        // Digit key-downs extend the number and digit key-ups are consumed so they do not reach
        // the activity. Enter, centre or numpad Enter on release cancels the timer and tunes at
        // once.
        channelNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            uiHandler.removeCallbacks(channelInputRunnable);
                            tuneToChannel(typedChannelNumber);
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    appendChannelDigit(keyCode - KeyEvent.KEYCODE_0);
                    return true;
                }
                return false;
            }
        });
    }

    private void populateChannelList(ListView listView) {
        // Nothing is shown until arcEpgData exists.
        if (arcEpgData == null) {
            return;
        }
        // The selected row is the first programme ending after now, or row 0 when the whole day
        // has ended, as for any past day.
        long currentTime = System.currentTimeMillis() / 1000L;
        // dayStamp is in seconds, while formatDate takes milliseconds.
        arcDate.setText(formatDate(dayStamp * 1000L));
        arcAdapter = new EpgAdapter(this, arcEpgData, arcChecks, arcChNr,
                arcChannelUrl, false, arcChannelPos, timersJson, arcChArc);
        listView.setAdapter(arcAdapter);
        // Short lists get no scrollbar and no right padding; longer ones get an 8 dp scrollbar and
        // 12 dp of padding.
        if (listView.getCount() <= pageSize) {
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        } else {
            float scale = getResources().getDisplayMetrics().density;
            listView.setPadding(0, 0, (int) (12 * scale), 0);
            listView.setScrollBarSize((int) (8 * scale));
        }
        int position = findProgramIndex(arcAdapter, currentTime);
        int listHeight = listView.getHeight();
        // listHeight / pageSize is one row's height, and times pageSize / 2 (7) it puts the row
        // seven rows down, mid-list: 900 px and pageSize 15 give 420 px.
        listView.setSelectionFromTop(position, listHeight / pageSize * (pageSize / 2));
        listView.requestFocus();
    }

    private void tuneToChannel(int channelNumber) {
        channelNumberInput.setVisibility(View.GONE);
        channelNumberInput.setText("");
        String parentalCode;
        // Group 0 shows all channels. Other groups sit at currentGroup - 1 in the first array of
        // playlist. A group marked "new" numbers its channels from 1 on top of its "pos".
        if (currentGroup > 0) {
            inFavouriteGroup = playlist.optJSONArray(0).optJSONObject(currentGroup - 1)
                    .optBoolean("new");
        } else {
            inFavouriteGroup = false;
        }
        // A number past the end becomes the last regular channel when favourites are appended and
        // the group is not the favourites group (the favourites group's "pos" is where regular
        // channels end); otherwise it becomes the last entry.
        if (channelNumber > channelCount) {
            if (!playlist.optJSONObject(channelCount).optString("favPos").isEmpty()
                    && !inFavouriteGroup) {
                channelNumber = playlist.optJSONArray(0)
                        .optJSONObject(playlist.optJSONArray(0).length() - 1).optInt("pos");
            } else {
                channelNumber = channelCount;
            }
        } else if (channelNumber == 0) {
            // 0 picks the group's first channel: groupStart + 1 in a favourite group, else channel
            // 1.
            if (inFavouriteGroup) {
                groupStart = playlist.optJSONArray(0)
                        .optJSONObject(currentGroup - 1).optInt("pos");
                channelNumber = groupStart + 1;
            } else {
                channelNumber = 1;
            }
        } else {
            // In a favourite group the typed number counts from the group's start: pos 40 and 3
            // typed give 43, capped at channelCount.
            if (inFavouriteGroup) {
                groupStart = playlist.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                channelNumber += groupStart;
                if (channelNumber > channelCount) {
                    channelNumber = channelCount;
                }
            }
        }
        // Tuning passes the parental check first; after 3 failed attempts a locked channel is
        // ignored without a prompt.
        JSONObject targetChannel = playlist.optJSONObject(channelNumber);
        if (targetChannel != null) {
            parentalCode = targetChannel.optString("par");
        } else {
            parentalCode = "";
        }
        if (!parentalCode.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
            if (lockAttempts >= 3) {
                return;
            }
            showCodeEntry(parentalCode, channelNumber);
            return;
        }

        // previousChannel keeps the channel being left.
        previousChannel = currentChannel;
        currentChannel = channelNumber;

        // Index 0 holds the category array, so the lowest channel index is 1.
        if (currentChannel < 1) {
            currentChannel = 1;
        }

        switchChannel();
    }

    private void configureBuffering() {
        // bufferSize is read as milliseconds, but a value below 500 is taken as a count of
        // half-second steps: "5" gives 2500 ms, while "3000" stays 3000. A missing or bad value
        // falls back to 2500.
        if (!Prefs.getPref("bufferSize").isEmpty()) {
            try {
                bufferForPlaybackMs = Integer.parseInt(Prefs.getPref("bufferSize"));
                if (bufferForPlaybackMs < 500) {
                    bufferForPlaybackMs = bufferForPlaybackMs * 500;
                }
            } catch (NumberFormatException ex) {
                Logger.logError(ex);
                bufferForPlaybackMs = 2500;
            }
        } else {
            bufferForPlaybackMs = 2500;
        }
        minBufferMs = 15000;
        maxBufferMs = 50000;
        // The rebuffer threshold is twice the start threshold, capped at 15000 ms: 2500 gives 5000
        // and 10000 gives 15000. With a start threshold of 0 it is 1000.
        if (bufferForPlaybackMs == 0) {
            bufferForRebufferMs = 1000;
        } else {
            bufferForRebufferMs = 2 * bufferForPlaybackMs > 15000 ? 15000 : 2 * bufferForPlaybackMs;
        }
    }

    private void toggleClock() {
        // Visibility is saved as "fsClock", so restoreSettings shows the clock again on the next
        // start.
        if (clock.getVisibility() == View.VISIBLE) {
            clock.setVisibility(View.GONE);
            Prefs.putPref("fsClock", "off");
        } else {
            clock.setVisibility(View.VISIBLE);
            Prefs.putPref("fsClock", "on");
        }
    }

    private void scrollListBy(ListView listView, int delta) {
        // Moves the selection by delta and stops at the first or last row; in between, the new row
        // is placed seven rows from the top.
        if (listView.getSelectedItemPosition() + delta >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else {
            if (listView.getSelectedItemPosition() + delta < 0) {
                listView.setSelection(0);
            } else {
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + delta,
                        listView.getHeight() / pageSize * (pageSize / 2));
            }
        }
    }

    private void loadFfrwSetting() {
        if (Prefs.hasPref("ffrwButtonsInMenu")) {
            ffrwButtonsSetting = Prefs.getPref("ffrwButtonsInMenu");
        }
    }

    private void confirmExit() {
        // Order matters: the pending flag is tested before it is set, so the first call only shows
        // the prompt for 3 s and a second call inside that window calls finishAffinity.
        uiHandler.removeCallbacks(exitRunnable);
        exitPromptView.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(exitRunnable, 3000L);
        if (exitPending) {
            uiHandler.removeCallbacks(exitRunnable);
            finishAffinity();
        }
        exitPending = true;
    }

    private void showCodeEntry(String code, Integer channelPos) {
        // The expected code and target are kept in fields, because the watcher installed below
        // reads them when the text changes.
        expectedCode = code;
        pendingIndex = channelPos;
        loadingSpinner.setVisibility(View.GONE);
        // Inside the channel menu the window gets the menu background; over the video it gets
        // none.
        if (channelPanel.getVisibility() == View.VISIBLE)
            parentalWindow.setBackground(getResources().getDrawable(ixnolix.app.R.drawable.dback_menu));
        else parentalWindow.setBackground(null);
        parentalWindow.setVisibility(View.VISIBLE);
        codeInput.requestFocus();
        codeInput.setOnKeyListener(new View.OnKeyListener() {

                                       @Override
                                       public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                           if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                               switch (keyCode) {
                                                   // Left removes the last typed digit; up is swallowed
                                                   // so focus stays in the field.
                                                   case KeyEvent.KEYCODE_DPAD_LEFT:
                                                       int length = codeInput.getText().length();
                                                       if (length > 0) codeInput.getText().delete(length - 1, length);
                                                       return true;
                                                   case KeyEvent.KEYCODE_DPAD_UP:
                                                       return true;
                                               }
                                           } else {
                                               // On release, back-type keys cancel the entry;
                                               // isFullscreen lets maybeShowMenu open the menu when
                                               // nothing has played yet.
                                               switch (keyCode) {
                                                   case KeyEvent.KEYCODE_BACK:
                                                   case KeyEvent.KEYCODE_B:
                                                   case KeyEvent.KEYCODE_DEL:
                                                   case KeyEvent.KEYCODE_BUTTON_B:
                                                       isFullscreen = true;
                                                       hideCodeEntry();
                                                       return true;
                                               }
                                           }

                                           return false;
                                       }
                                   }
        );
        // One watcher at a time: the one from an earlier showing is taken off.
        if (codeWatcher != null) codeInput.removeTextChangedListener(codeWatcher);
        codeInput.addTextChangedListener(codeWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores the empty text set by hideCodeEntry and by the reset after a wrong code.
                if (codeInput.getText().toString().isEmpty()) return;
                if (codeInput.getText().toString().equals(expectedCode)) {
                    // Marks the session as unlocked; onDestroy removes the pref, so until then
                    // later locked channels play without asking.
                    Prefs.putPref("parentCode", "on");
                    isFullscreen = false;
                    hideSoftKeyboard(getApplicationContext(), codeInput);
                    hideCodeEntry();
                    // Entry from the channel menu: "avi" entries open the external player and
                    // others are tuned. Entry over the video switches directly.
                    if (channelPanel.getVisibility() == View.VISIBLE) {
                        if (selChNr.equals("avi")) launchChannel(Integer.toString(pendingIndex));
                        else {
                            loadCurrentChannelFields();
                            setTargetIndex(pendingIndex);
                        }
                    } else {
                        currentChannel = pendingIndex;
                        switchChannel();
                    }
                } else {
                    // Only a complete four-digit wrong code counts. The third failure closes the
                    // window, and shorter input just waits.
                    if (codeInput.getText().length() == 4) {
                        lockAttempts++;
                        if (lockAttempts >= 3) {
                            isFullscreen = true;
                            hideSoftKeyboard(getApplicationContext(), codeInput);
                            hideCodeEntry();
                        } else {
                            codeInput.setText("");
                        }
                    }
                }
            }
        });

    }

    private void loadButtonLayout() {
        if (Prefs.hasPref("lrButtonsInMenu")) {
            listNavigationMode = Prefs.getPref("lrButtonsInMenu");
        }
    }

    private void hideExitPrompt() {
        uiHandler.removeCallbacks(exitRunnable);
        exitPromptView.setVisibility(View.GONE);
        exitPending = false;
    }

    private void hideCodeEntry() {
        codeInput.setText("");
        parentalWindow.setVisibility(View.GONE);
        // Focus goes back to the menu if it is open; otherwise maybeShowMenu may open it.
        if (channelPanel.getVisibility() == View.VISIBLE) channelPanel.requestFocus();
        else maybeShowMenu();
        hideSystemUi();
    }

    private void goHome() {
        // Sends the user to the launcher without finishing this activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void maybeShowMenu() {
        // Applies only when no channel has played yet (history empty), the menu is closed and the
        // code entry was dismissed. It then falls back to channel 1 in all channels and opens the
        // menu through the reload task.
        if (channelHistory.size() == 0 && channelPanel.getVisibility() != View.VISIBLE && isFullscreen) {
            currentChannel = 1;
            currentGroup = 0;
            startReloadTask();
        }

    }

    private void launchArchive(String channelPos, String utcStart) {
        // utc is the programme start and lutc the current time, both epoch seconds. They are
        // appended with "&" when the URL already has a query and with "?" otherwise.
        archiveTime = System.currentTimeMillis() / 1000;
        String url = playlist.optJSONObject(Integer.parseInt(channelPos)).optString("chUrl");
        String name = playlist.optJSONObject(Integer.parseInt(channelPos)).optString("chName");
        String archiveUrl;
        if (url.contains("?"))
            archiveUrl = url + "&utc=" + utcStart + "&lutc=" + archiveTime;
        else
            archiveUrl = url + "?utc=" + utcStart + "&lutc=" + archiveTime;
        Uri uri = Uri.parse(archiveUrl);
        // Hands the URL to whichever app handles video, with the channel name as title; a failed
        // start is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Launch");
        eventBuilder.setAction("Player Archive");
        analyticsTracker.send(eventBuilder.build());
        intent.putExtra("title", name);
        intent.setDataAndType(uri, "video/*");
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    private void focusInfoBar() {
        if (infoBar.getVisibility() == View.VISIBLE)
            infoBar.requestFocus();
    }

    private void pausePlayback() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            statusText.setText("Paused");
            // With the info bar hidden the state shows as a toast; the bar, if shown, hides 2 s
            // later.
            if (infoBar.getVisibility() == View.GONE) showToastMessage("Paused");
            uiHandler.removeCallbacks(hideInfoRunnable);
            uiHandler.postDelayed(
                    hideInfoRunnable,
                    2000);
        }
    }

    private void launchChannel(String channelPos) {
        String youtubeId = "";
        // channelPos is a playlist index as text.
        String url = playlist.optJSONObject(Integer.parseInt(channelPos)).optString("chUrl");
        String name = playlist.optJSONObject(Integer.parseInt(channelPos)).optString("chName");
        String chNr = playlist.optJSONObject(Integer.parseInt(channelPos)).optString("chNr");
        Uri uri = Uri.parse(url);

        String host = "";
        try {
            // A URL without a host leaves host empty.
            host = uri.getHost() == null ? "" : uri.getHost();
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }

        // Finds a YouTube video id from short links, from watch links (the v parameter) or from
        // proxy links (the urlid parameter); other URLs leave it empty.
        if (url.contains("http://youtu.be/")) {
            youtubeId = url.replace("http://youtu.be/", "");
        } else if (url.contains("https://youtu.be/")) {
            youtubeId = url.replace("https://youtu.be/", "");
        } else if (url.contains("youtube.com")) {
            youtubeId = uri.getQueryParameter("v");
        } else if (url.contains("youtube.tvportaleu.example/li") || url.contains("youtube.tvportal.example/li")) {
            youtubeId = uri.getQueryParameter("urlid");
        } else if (url.contains("vk.com") || url.contains("vkontakte.com")) {
            // TrackIds.parseVkSource gives the title at index 0 and the URL to play at index 1.
            // The host, and for YouTube targets the id, are then taken from that URL.
            String[] vkParts = TrackIds.parseVkSource(url);
            name = vkParts[0];
            uri = Uri.parse(vkParts[1]);
            try {
                host = uri.getHost() == null ? "" : uri.getHost();
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            if (host.contains("youtube.com")) {
                try {
                    youtubeId = uri.getQueryParameter("v");
                } catch (NullPointerException ex) {
                    Logger.logError(ex);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The YouTube branch needs both an id and a matching host. The intent carries the id as
        // VIDEO_ID plus a watch URL.
        if ((youtubeId != null && !youtubeId.isEmpty())
                && (host.contains("youtube.com")
                || host.contains("youtu.be")
                || host.contains("tvportaleu.example")
                || host.contains("tvportal.example")
        )) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("Launch");
            eventBuilder.setAction("Youtube");
            analyticsTracker.send(eventBuilder.build());

            intent.putExtra("VIDEO_ID", youtubeId);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + youtubeId));

        } else {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("Launch");
            eventBuilder.setAction("Player");
            analyticsTracker.send(eventBuilder.build());

            // For "avi" files, the other files of the same group travel as video_list and
            // video_list.name so the external player can step through them; lists above 500
            // entries are not sent.
            if (chNr.equals("avi")
                    && !url.contains("youtube.com")
                    && !url.contains("youtu.be")
                    && !url.contains("vk.com")
                    && !url.contains("vkontakte.com")) {
                ChannelSources sources = collectAviChannels(Integer.parseInt(channelPos));
                Uri[] videoList = sources.uris;
                String[] videoNames = sources.names;
                if (videoList.length <= 500) {
                    intent.putExtra("video_list", videoList);
                    intent.putExtra("video_list.name", videoNames);
                }
            }
            intent.putExtra("title", name);
            intent.setDataAndType(uri, "video/*");

        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app that shows video, the failure is only logged.
            Logger.logError(e);
        } catch (RuntimeException e) {
            Logger.logError(e);
            // Retry without the playlist extras
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    private void showToolsPanel() {
        // Subtitle tracks are read first, so the audio button gets the icon that shows whether
        // subtitles exist.
        loadSubtitleTracks();
        toolsPanel.setVisibility(View.VISIBLE);
        toolsPanel.requestFocus();
        toolsPanel.setOnKeyListener(new View.OnKeyListener()

                                           {
                                               // Actions run on key release; the press only records whether OK was a fresh press
                                               @Override
                                               public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                                   if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                                                       switch (keyCode) {

                                                           case KeyEvent.KEYCODE_DPAD_UP:
                                                               applyAspectMode("manual");
                                                               return true;
                                                           case KeyEvent.KEYCODE_DPAD_CENTER:
                                                           case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                                           case KeyEvent.KEYCODE_ENTER: {
                                                               keyEvent.startTracking();
                                                               // firstPress is true only for a fresh press.
                                                               // Auto-repeat while OK is held sets it false, so
                                                               // releasing after a long hold opens nothing.
                                                               firstPress = keyEvent.getRepeatCount() == 0;
                                                           }
                                                           return true;
                                                           case KeyEvent.KEYCODE_DPAD_DOWN:
                                                           case KeyEvent.KEYCODE_DPAD_LEFT:
                                                           case KeyEvent.KEYCODE_DPAD_RIGHT:
                                                           case KeyEvent.KEYCODE_DEL:
                                                           case KeyEvent.KEYCODE_BACK:
                                                           case KeyEvent.KEYCODE_B:
                                                           case KeyEvent.KEYCODE_BUTTON_B:
                                                               return true;

                                                           default:
                                                               return false;
                                                       }
                                                   } else {
                                                       switch (keyCode) {

                                                           case KeyEvent.KEYCODE_DPAD_CENTER:
                                                           case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                                           case KeyEvent.KEYCODE_ENTER: {
                                                               if (firstPress) {
                                                                   showSettings();
                                                                   hideToolsPanel();
                                                               }
                                                           }
                                                           return true;
                                                           case KeyEvent.KEYCODE_DPAD_DOWN: {
                                                               toast.cancel();
                                                               // Down opens the playing channel in an external
                                                               // player.
                                                               archiveLoading = true;
                                                               launchChannel(channelPos);
                                                               hideToolsPanel();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DPAD_LEFT: {
                                                               showAudioMenu();
                                                               hideToolsPanel();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DPAD_RIGHT: {
                                                               toggleClock();
                                                               hideToolsPanel();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DEL: {
                                                               hideToolsPanel();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_BACK:
                                                           case KeyEvent.KEYCODE_B:
                                                           case KeyEvent.KEYCODE_BUTTON_B: {
                                                               hideToolsPanel();
                                                               return true;
                                                           }

                                                           default:
                                                               return false;
                                                       }
                                                   }

                                               }
                                           }

        );
    }

    private void togglePlayback() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    private void hideToolsPanel() {
        toolsPanel.setVisibility(View.GONE);
    }

    private void resumePlayback() {
        if (player != null) {
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
                // The state is reported only if playWhenReady actually became true.
                if (player != null && player.getPlayWhenReady()) {
                    statusText.setText("Resumed");
                    if (infoBar.getVisibility() == View.GONE) showToastMessage("Resumed");
                    uiHandler.removeCallbacks(hideInfoRunnable);
                    uiHandler.postDelayed(
                            hideInfoRunnable,
                            2000
                    );
                }
            }
        }
    }

    private boolean readArcChannel() {

        Logger.logInfo("getArcChanPosition");
        // arcMode marks that the EPG list belongs to the highlighted menu row, so showChannelsView
        // returns to the menu.
        arcMode = true;

        try {
            // Rows of the channel list are JSON objects whose text is parsed back into a
            // JSONObject.
            JSONObject channelInfo = new JSONObject(channelList.getSelectedItem().toString());
            channelNr = channelInfo.optString("chNr");
            channelName = channelInfo.optString("chName");
            arcChNr = channelNr;
            arcChannelUrl = channelInfo.optString("chUrl");
            arcChannelPos = channelInfo.optString("pos");
            arcLogo = channelInfo.optString("logo");
            arcLogoSmall = channelInfo.optString("logoSmall");
            arcChArc = channelInfo.optString("chArc");

            try {
                arcDays = Integer.parseInt(arcChArc);
            } catch (NumberFormatException e) {
                arcDays = 15;
            }
            return true;
        } catch (Throwable t) {
            // Any failure, including no selected row, returns false, and callers then skip loading
            // the EPG.
            Logger.logError(t);
            return false;
        }
    }

    /**
     * Element 0 of playlist is the category array and channels occupy 1..length-1. A length of
     * 11 gives channelCount 10, and fewer than two entries means no channels.
     */
    private void restoreState() {
        if (playlist != null && playlist.length() > 1) {
            channelCount = playlist.length() - 1;
            categoryArray = playlist.optJSONArray(0);
            if (categoryArray != null) {
                groupCount = categoryArray.length();
            } else {
                // With no category array the group pref is reset to "0", and groupCount
                // keeps whatever value it had before.
                Prefs.putPref("currentGroup", "0");
            }
            // A saved channel outside 1..channelCount, or one that is not numeric, falls back to
            // 1.
            if (!Prefs.getPref("currentChannel").isEmpty()) {
                try {
                    currentChannel = Integer.parseInt(Prefs.getPref("currentChannel"));
                } catch (NumberFormatException e) {
                    Logger.logError(e);
                    currentChannel = 1;
                }
                if (currentChannel > channelCount || currentChannel < 1) {
                    currentChannel = 1;
                    Prefs.putPref("currentChannel", Integer.toString(currentChannel));
                }
            }
            // chSortType is the saved sort order; without it the list keeps its original order.
            if (!Prefs.getPref("chSortType").isEmpty())
                sortType = Integer.parseInt(Prefs.getPref("chSortType"));
            else sortType = 0;
            previousChannel = currentChannel;

            // A saved group is used only if it contains no "/" and is at most groupCount.
            if (Prefs.hasPref("currentGroup") && !Prefs.getPref("currentGroup").contains("/") && Integer.parseInt(Prefs.getPref("currentGroup")) <= groupCount)
                currentGroup = Integer.parseInt(Prefs.getPref("currentGroup"));
            previousGroup = currentGroup;
            groupStart = 0;
            // Timers survive restarts through the "allTimers" pref.
            if (!Prefs.getPref("allTimers").isEmpty())
                timersJson = HttpClient.toJsonObject(Prefs.getPref("allTimers"));
        } else exitToNoList();

    }

    private void loadEpgArchive() {
        // Runs on the ArchiveEpgTask thread; the channel number is URL-encoded before it goes into
        // the request body.
        JSONObject json = new JSONObject();
        try {
            json.put("channel", URLEncoder.encode(arcChNr, "UTF-8"));
            json.put("day", dayStamp);
            json.put("epgId", epgId);

        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        arcEpgData = HttpClient.toJsonObject(HttpClient.postJson("https://epg.tvportal.example/common/scripts/get_epg_archive.php", json));
    }

    private void restoreSettings() {

        if (Prefs.getPref("fsClock").equals("on")) clock.setVisibility(View.VISIBLE);

        if (!Prefs.getPref("currentVolume").isEmpty()) {
            volumeLevel = Integer.parseInt(Prefs.getPref("currentVolume"));
            volumeBar.setProgress(volumeLevel);
            // A saved volume of 0 shows the mute indicator at once.
            if (volumeLevel == 0 && volumePanel.getVisibility() == View.GONE) {
                volumePanel.setVisibility(View.VISIBLE);
                muteLayout.setVisibility(View.VISIBLE);

            }
        }
        // The remaining player and key settings are read from prefs here and again in hideSettings
        // and onRestart.
        configureBuffering();
        loadButtonLayout();
        loadFfrwSetting();
        loadZapType();
    }

    private String getSelectedStart() {
        // Returns the start, epoch seconds as text, of the highlighted programme, or "0" when
        // nothing is selected.
        try {
            return new JSONObject(arcList.getSelectedItem().toString()).optString("start");
        } catch (Throwable t) {
            Logger.logError(t);
            return "0";
        }
    }

    private void openPolicy() {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Launch");
        eventBuilder.setAction("Policy");
        analyticsTracker.send(eventBuilder.build());
        Intent launchMsg = new Intent(FullscreenActivity.this,
                PrivacyPolicyActivity.class);
        FullscreenActivity.this.startActivity(launchMsg);
    }

    private void updateActiveChannel() {

        // "ext" entries have no channel number, so their position keys the per-channel prefs.
        if (channelNr.equals("ext")) channelKey = channelPos;
        else channelKey = channelNr;
    }

    private void buildUrlParameters() {
        ArrayList<String> processedNumbers = new ArrayList<>();
        JSONObject channelInfo = new JSONObject();
        StringBuilder parameterBuffer = new StringBuilder();

        // Collects channel numbers that still need remote EPG: no entry in
        // ChannelParser.cachedJson, not "ext", "avi" or "live", and not seen before. Numbers "101"
        // and "a b" give "list[]=101&list[]=a+b&".
        for (int j = 1; j < playlist.length(); j++) {
            String chNr = playlist.optJSONObject(j).optString("chNr");
            if (!processedNumbers.contains(chNr) && !ChannelParser.cachedJson.has(chNr) && !chNr.equals("ext") && !chNr.equals("avi") && !chNr.equals("live")) {
                try {
                    String encoded = URLEncoder.encode(chNr, "UTF-8");
                    processedNumbers.add(chNr);
                    parameterBuffer.append("list[]=").append(encoded).append("&");
                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }

        // Favourites are added the same way, so their EPG is requested too.
        if (Prefs.hasPref("favList")) {
            favorites = HttpClient.toJsonArray(Prefs.getPref("favList"));

            for (int index = 0; index < favorites.length(); index++) {
                String favNumber = favorites.optJSONObject(index).optString("chNr");
                if (!processedNumbers.contains(favNumber) && !ChannelParser.cachedJson.has(favNumber) && !favNumber.equals("ext") && !favNumber.equals("avi") && !favNumber.equals("live")) {
                    try {
                        String encodedFav = URLEncoder.encode(favorites.optJSONObject(index).optString("chNr"), "UTF-8");
                        processedNumbers.add(favNumber);
                        parameterBuffer.append("list[]=").append(encodedFav).append("&");
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(e);
                    }
                }
            }
        }

        // epgMultiParams is written only when at least one number was added; otherwise any earlier
        // urlParameters stay in place.
        if (processedNumbers.size() > 0) {
            try {
                epgMultiParams.put("urlParameters", parameterBuffer.toString());
                epgMultiParams.put("epgId", epgId);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void loadAudioTrack() {
        updateActiveChannel();

        // An empty pref means no saved audio choice for this channel.
        if (!Prefs.getPref("audio-" + channelKey).isEmpty())
            audioId = Prefs.getPref("audio-" + channelKey);
        else audioId = null;
    }

    private void resolveVideoUri() {
        String quality = "";
        // YouTube links that are not "avi" entries go through TrackIds.buildYoutubeUrl, with the
        // quality taken from "res=": "...&res=720&x=1" gives "720".
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNr.equals("avi")) {
            if (channelUrl.contains("res="))
                quality = channelUrl.split("res=")[1].split("&")[0];
            streamUri = Uri.parse(TrackIds.buildYoutubeUrl(channelUrl, quality));
        } else if (channelUrl.contains("youtube.tvportaleu.example/li") || channelUrl.contains("youtube.tvportal.example/li")) {
            // Proxy links carry the video id in "urlid", which is rebuilt into a watch URL before
            // resolving.
            String extractedId = channelUrl.split("urlid=")[1].split("&")[0];
            if (channelUrl.contains("res="))
                quality = channelUrl.split("res=")[1].split("&")[0];
            String urlOut = "https://youtube.com?v=" + extractedId;

            streamUri = Uri.parse(TrackIds.buildYoutubeUrl(urlOut, quality));
            debugText.setText(lastPlayedUrl + " - " + urlOut);

        } else if (channelUrl.contains("youtube.tvportal.example")) {
            if (channelUrl.contains("res="))
                quality = channelUrl.split("res=")[1].split("&")[0];
            Uri parsedUri = Uri.parse(channelUrl);
            String youtubeId = parsedUri.getQueryParameter("v");
            String urlOut = "https://youtube.com?v=" + youtubeId;
            streamUri = Uri.parse(TrackIds.buildYoutubeUrl(urlOut, quality));
        } else {
            // Any other URL is played as given.
            streamUri = Uri.parse(channelUrl);
        }
    }

    private String trackIdAt(Integer arg) {
        // Reads the track id of one row of the audio menu.
        return ((ChannelItem) audioList.getAdapter().getItem(arg)).getId();
    }

    /**
     * groupCount becomes the category count, which restoreState uses as the upper bound
     * for currentGroup.
     */
    private void initGroupIndex() {
        if (playlist != null && playlist.length() > 1) {
            channelCount = playlist.length() - 1;
            categoryArray = playlist.optJSONArray(0);
            groupCount = categoryArray.length();
        }
    }

    private void loadAudioTracks() {
        //collect available audio tracks
        if (trackInfo == null || audioTracks.size() > 0 || trackInfo.getRendererCount() <= 1)
            return;

        // Track groups of renderer 1, which this class treats as audio; an already filled list or
        // fewer than two renderers returns early.
        audioTrackGroups = this.trackInfo.getTrackGroups(1);

        for (int groupIndex = 0; groupIndex < audioTrackGroups.length; ++groupIndex) {

            TrackGroup trackGroup = audioTrackGroups.get(groupIndex);
            for (int trackId = 0; trackId < trackGroup.length; ++trackId) {
                String language = trackGroup.getFormat(trackId).language;
                // Codec names lose their "audio/" and "vnd." parts: "audio/eac3" gives "eac3" and
                // "audio/vnd.dts" gives "dts".
                String codec = trackGroup.getFormat(trackId).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                Integer channels = trackGroup.getFormat(trackId).channelCount;

                String title = "";

                // Titles: a real language, with the codec added for more than two channels ("de"
                // and "eac3" give "DE EAC3"); else the codec for multichannel tracks; else "Audio
                // N" with N = groupIndex + trackId + 1.
                if (language != null && !language.equals("und") && !language.equals("Non") && !language.equals("")) {
                    if (channels > 2)
                        language = language + " " + codec;
                    title = language.toUpperCase();
                } else if (channels > 2)
                    title = codec.toUpperCase();
                else
                    title = "Audio " + (groupIndex + trackId + 1);

                // Ids are "1-group-track", the form TrackIds.parseTrackGroup and parseTrackIndex
                // read back in applyAudioTrack.
                audioTracks.add(new ChannelItem(title, 1 + "-" + groupIndex + "-" + trackId));
            }
        }
    }

    private void loadSubtitleTracks() {
        //collect available subtitle tracks
        if (this.trackInfo == null || subtitleTracks.size() > 0 || this.trackInfo.length <= 1)
            return;

        // Track groups of renderer 3, which this class treats as subtitles.
        subtitleTrackGroups = this.trackInfo.getTrackGroups(3);

        for (int groupIndex = 0; groupIndex < subtitleTrackGroups.length; ++groupIndex) {

            TrackGroup trackGroup = subtitleTrackGroups.get(groupIndex);
            for (int trackId = 0; trackId < trackGroup.length; ++trackId) {
                String language = trackGroup.getFormat(trackId).language;
                // "application/cea-608" becomes "cea-608"; other mime types keep their text as it
                // is.
                String codec = trackGroup.getFormat(trackId).sampleMimeType.replace("application/", "");
                String title = "";

                //unnamed CEA-608 tracks are skipped
                if (language != null || !codec.equals("cea-608")) {
                    if (language != null)
                        title = language.toUpperCase();
                    else
                        title = codec.toUpperCase();

                    // A track whose language is an empty string is named "SUB N".
                    if (title.equals(""))
                        title = "SUB " + (groupIndex * 1 + trackId + 1);

                    subtitleTracks.add(new ChannelItem(title, 3 + "-" + groupIndex + "-" + trackId));
                }
            }
        }

        // The tools panel's audio button shows a subtitle icon when any subtitle track exists.
        if (subtitleTracks.size() > 0)
            audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio_subs);
        else
            audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio);
    }

    private void switchChannel() {
        //switch to the current channel, asking for the parental code when it is locked
        resetRetryState();
        // Cancels a pending timer switch and frame-rate check, so they do not act on the new
        // channel.
        uiHandler.removeCallbacks(switchChannelRunnable);
        uiHandler2.removeCallbacks(frameRateRunnable);
        hideExitPrompt();
        toast.cancel();

        String pass = "";
        JSONObject json = playlist.optJSONObject(currentChannel);
        if (json != null)
            pass = json.optString("par");
        // A locked channel asks for the code unless the session is unlocked. After 3 failures it
        // resets to channel 1 in all channels without playing.
        if (!pass.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
            if (lockAttempts < 3)
                showCodeEntry(pass, currentChannel);
            else {
                showToastMessage("Channel locked!");
                currentChannel = 1;
                currentGroup = 0;
            }
        } else {
            // The group is updated and history recorded before the info bar is shown.
            updateGroupIndex();
            addToHistory();
            showInfoBar();
            // Selecting the playing channel again only shows the info bar for 4 s; firstLaunch
            // forces a restart anyway.
            if (currentChannel == previousChannel && !firstLaunch)
                uiHandler.postDelayed(hideInfoRunnable, 4000L);
            else
                onChannelChanged();
            firstLaunch = false;
        }
    }

    private void showChannelInfo() {
        //show channel info panel and schedule
        channelInfoScroll.scrollTo(0, 0);
        // Channels without an EPG number only clear the bar.
        if (channelNr.equals("ext")) {
            clearInfoBar();
        } else {
            JSONObject schedule = ChannelParser.cachedJson;
            // Local EPG is used directly; otherwise a single-channel request fills channelObject
            // and updates the bar when it returns.
            if (schedule != null && schedule.has(channelNr)) {
                channelObject = ChannelParser.getChannelInfo(channelNr);
                updateEpgInfo();
            } else {
                if (infoTask != null) infoTask.cancel(true);
                infoTask = new SingleEpgTask("infobar").execute();
            }
        }
    }

    private void releasePlayer() {
        // make sure the subtitles are removed
        if (player != null) {

            playerView.getSubtitleView().setCues(null);

            clearPlaybackState();

            player.release();
            player = null;
            // startPlayer builds a new selector and player when it finds player null.
            trackSelector = null;
        }
    }

    private void updateChannelInfo() {
        //read the current channel's details and show them in the info bar
        JSONObject currentChannelRef = playlist.optJSONObject(currentChannel);

        categoryArray = playlist.optJSONArray(0);

        // The debug line shows the entry's "gr" value, or "All" when it has none.
        String groupName = "All";
        // check that there is a current channel selected
        if (currentChannelRef != null) {
            // read current channel details at this position
            String group = currentChannelRef.optString("gr");
            if (!group.isEmpty())
                groupName = group;
            channelPos = currentChannelRef.optString("pos");
            channelFavPos = currentChannelRef.optString("favPos");
            channelName = currentChannelRef.optString("chName");
            channelName = (channelName.isEmpty() ? "No name" : channelName);
            channelUrl = currentChannelRef.optString("chUrl");
            channelUrl = (channelUrl.isEmpty() ? "Empty_URL" : channelUrl);
            channelNr = currentChannelRef.optString("chNr");
            // An entry without a number is treated as "ext", which skips the EPG lookups.
            channelNr = (channelNr.isEmpty() ? "ext" : channelNr);
            channelPar = currentChannelRef.optString("par");
            channelAgent = currentChannelRef.optString("agent");
            channelLogo = currentChannelRef.optString("logo");
            channelLogoSmall = currentChannelRef.optString("logoSmall");
            channelArc = currentChannelRef.optString("chArc");

        } else {
            channelPos = "0";
            channelFavPos = "";
            channelName = "No name";
            channelUrl = "Empty_URL";
            channelNr = "ext";
            channelPar = "";
            channelAgent = "";
            channelLogo = "";
            channelLogoSmall = "";
            channelArc = "";
        }

        try {
            arcDays = Integer.parseInt(channelArc);
        } catch (NumberFormatException e) {
            arcDays = 15;
        }

        // Favourite copies show their favourite number instead of their position.
        if (!channelFavPos.isEmpty()) {
            channelNumber.setText(channelFavPos);
            favLayout.setVisibility(View.VISIBLE);
        } else {
            channelNumber.setText(channelPos);
            favLayout.setVisibility(View.GONE);
        }
        channelNameText.setText(channelName);

        // Logo order: the high-resolution icon, the normal icon, the channel's own logo URL, then
        // the built-in "ext" image.
        if (hiResIconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
            RequestCreator requestCreator = Picasso.get().load("https://img.channel-logos.example/icons_hi/" + channelNr + ".png");
            requestCreator.fit();
            requestCreator.into(channelIcon);
        } else if (iconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
            RequestCreator requestCreator = Picasso.get().load("https://img.channel-logos.example/icons/" + channelNr + ".png");
            requestCreator.fit();
            requestCreator.into(channelIcon);
        } else {
            //load with picasso and autofit to view size
            if (channelLogo != null && channelLogo.trim().length() != 0) {
                RequestCreator requestCreator = Picasso.get().load(channelLogo);
                requestCreator.fit();
                requestCreator.into(channelIcon);
            } else {
                RequestCreator requestCreator = Picasso.get().load(ixnolix.app.R.drawable.ext);
                requestCreator.fit();
                requestCreator.into(channelIcon);
            }
        }
        debugText.setText(groupName + " - " + channelUrl);
        // Runs last, because it reads channelUrl and channelNr set above.
        resolveVideoUri();
    }

    private void toggleFavorite(Boolean favorite) {
        JSONObject obj;
        Integer pos = null;

        try {
            obj = new JSONObject(channelList.getSelectedItem().toString());
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }

        // true removes the favourite matching the highlighted row's pos, as used inside the
        // favourites group; false removes the one with the same URL, as updateFavorites does for
        // rows of other groups.
        boolean remove = favorite;

        if (remove) {
            for (int i = 0; i < favorites.length(); i++) {
                try {
                    pos = Integer.parseInt(obj.optString("pos"));
                } catch (NumberFormatException e) {
                    Logger.logError(e);
                    pos = null;
                }
                if (favorites.optJSONObject(i).optString("pos").equals(pos.toString())) {
                    favorites.remove(i);
                    break;
                }
            }
        } else {
            String url = obj.optString("chUrl");
            for (int i = 0; i < favorites.length(); i++) {
                if (favorites.optJSONObject(i).optString("chUrl").equals(url)) {
                    try {
                        pos = Integer.parseInt(favorites.optJSONObject(i).optString("pos"));
                    } catch (NumberFormatException e) {
                        Logger.logError(e);
                    }
                    favorites.remove(i);
                    break;
                }
            }
        }
        // The favourite list is saved first; then the favourite copy at pos, when known, is
        // removed from playlist and later entries move down one index.
        Prefs.putPref("favList", favorites.toString());

        //remove old favorites
        if (pos != null)
            playlist.remove(pos);

        // Remaining favourites are renumbered at the end: with a playlist of length 51 and 3
        // favourites they get pos 48, 49 and 50 and favPos 1 to 3, and are written back at those
        // indices.
        if (favorites.length() > 0) {
            //re-populate with new favorites
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject item = favorites.optJSONObject(i);
                try {
                    item.put("pos", playlist.length() - favorites.length() + i);
                    item.put("origPos", playlist.length() - favorites.length() + i);
                    item.put("favPos", i + 1);
                    playlist.put(playlist.length() - favorites.length() + i, item);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            initGroupIndex();
            channelAdapter.reload(playlist, categoryArray, currentGroup, favorites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // With no favourites left, the last category (the favourites group) is dropped.
            playlist.optJSONArray(0).remove(playlist.optJSONArray(0).length() - 1);
            initGroupIndex();
            // Removing from inside the favourites group moves to group 1, since the current group
            // no longer exists.
            if (remove)
                selectGroup(channelList, channelAdapter, 1);
            else {
                channelAdapter.reload(playlist, categoryArray, currentGroup, favorites);
                channelAdapter.notifyDataSetChanged();
            }
        }

        // History loses the removed position and any position now beyond channelCount.
        for (int i = 0; i < channelHistory.size(); i++) {
            if (channelHistory.get(i).equals(pos) || channelHistory.get(i) > (channelCount)) {
                channelHistory.remove(i--);
            }
        }
    }

    private int findProgramIndex(EpgAdapter adapter, long target) {
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // Rows are in time order, so the first whose "stop" lies after target is the
                // programme running then. Stops 100, 200, 300 with target 150 give 1; target 400
                // gives 0.
                if (target < Long.parseLong(adapter.getItem(i).optString("stop"))) {
                    index = i;
                    break;
                }
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }
        return index;
    }

    private void restoreOriginalOrder() {
        ArrayList<JSONObject> sortedJsonArray = new ArrayList<JSONObject>();

        for (int i = 1; i < playlist.length(); i++) {
            try {
                sortedJsonArray.add(playlist.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Orders by origPos, which applyChannelSort records before the first sort.
        Collections.sort(sortedJsonArray, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
                int result = 0;
                try {
                    int valA = jsonObjectA.getInt("origPos");
                    int valB = jsonObjectB.getInt("origPos");
                    result = valA - valB;
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });

        int favNumber = 0;
        // pos returns to origPos and favPos is renumbered 1, 2, ... in that order. Entry i is
        // written at index i + 1, after the category array.
        for (int i = 0; i < sortedJsonArray.size(); i++) {
            try {
                JSONObject item = sortedJsonArray.get(i);
                item.put("pos", sortedJsonArray.get(i).optInt("origPos"));
                if (!item.optString("favPos").isEmpty()) {
                    favNumber++;
                    item.put("favPos", favNumber);
                }
                playlist.put(i + 1, item);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Abbreviated weekday, then month and day.
        return DateFormat.format("EEE MM/dd", cal).toString();
    }

    private void resetTracks() {
        // Called at each startPlayer, so a new stream starts with no remembered tracks until the
        // per-channel prefs are read again.
        streamEnded = false;
        audioId = null;
        selectedAudioPos = -1;
        subtitleId = null;
        selectedSubsPos = -1;
        selectedTrackType = 1;

        audioTrackGroups = null;
        subtitleTrackGroups = null;
        audioTrackOverride = null;
        trackInfo = null;

        audioTracks.clear();
        subtitleTracks.clear();
    }

    private Integer historyChannelAt(Integer index) {
        // The history adapter's item id is used as the channel position.
        Long id = historyList.getAdapter().getItemId(index);
        return id != null ? id.intValue() : null;
    }

    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    private boolean readSelectedChannel() {
        try {
            JSONObject json = new JSONObject(channelList.getSelectedItem().toString());

            // Copies the highlighted row into the sel* fields and channelNr; returns false when no
            // row is selected or it cannot be parsed.
            selChNr = json.optString("chNr");
            channelNr = selChNr;
            selChUrl = json.optString("chUrl");
            selChName = json.optString("chName");
            selPos = json.optString("pos");
            selPar = json.optString("par");
            selLogo = json.optString("logo");
            selLogoSmall = json.optString("logoSmall");
            selChArc = json.optString("chArc");
        } catch (Throwable e) {
            Logger.logError(e);
            return false;
        }

        return true;
    }

    private void restartPlayback() {
        //restart playback of the current channel
        if (!streamEnded) {
            if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE)
                loadingSpinner.setVisibility(View.VISIBLE);

            if (infoBar.getVisibility() == View.GONE && channelPanel.getVisibility() == View.GONE)
                showToastMessage("Restarting");
            else
                statusText.setText("Restarting...");
        }

        // The player is rebuilt only after a settings change; otherwise startPlayer prepares the
        // same player again.
        releasePlayerIfNeeded();
        startPlayer();
    }

    private boolean updateFavorites() {
        JSONObject channelObj;
        boolean added = true;                                                                      //true = channel added, false = removed

        try {
            channelObj = new JSONObject(channelList.getSelectedItem().toString());
            selPos = channelObj.optString("pos");
            selChNr = channelObj.optString("chNr");
            selChName = channelObj.optString("chName");
            selChUrl = channelObj.optString("chUrl");
            selChUdp = channelObj.optString("chUdp");
            selPar = channelObj.optString("par");
            selLogo = channelObj.optString("logo");
            selLogoSmall = channelObj.optString("logoSmall");
            selChArc = channelObj.optString("chArc");
            selAgent = channelObj.optString("agent");
        } catch (Throwable e) {
            Logger.logError(e);                                                                    //in case there is no selected channel
            return false;
        }

        //check if favorites group exists at index 0 and if not create it
        JSONObject favoritesObj = new JSONObject();
        // Without a category array, one is created with a "Channels" group at pos 0 and a
        // favourites group starting after the last regular channel.
        if (playlist.optJSONArray(0) == null) {
            JSONArray favoritesArray = new JSONArray();
            JSONObject channelsObj = new JSONObject();
            try {
                channelsObj.put("name", "Channels");
                channelsObj.put("pos", 0);
                favoritesObj.put("name", "Favourites");
                // With 50 channels (length 51) the favourites group's pos is 50, so it holds
                // positions 51 and up.
                favoritesObj.put("pos", playlist.length() - 1);
                favoritesObj.put("new", true);
                favoritesArray.put(0, channelsObj);
                favoritesArray.put(1, favoritesObj);
                playlist.put(0, favoritesArray);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        // A favourites group is appended when the last category is not one.
        if (!playlist.optJSONArray(0).optJSONObject(playlist.optJSONArray(0).length() - 1).optString("name").contains("Favourites")) {
            JSONArray favoritesArray = playlist.optJSONArray(0);
            try {
                favoritesObj.put("name", "Favourites");
                favoritesObj.put("pos", playlist.length() - 1);
                favoritesObj.put("new", true);
                favoritesArray.put(favoritesArray.length(), favoritesObj);
                playlist.put(0, favoritesArray);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        //find channel position in channel list if available
        boolean found = false;
        // A channel counts as a favourite only when both URL and number match an entry.
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.optJSONObject(i).optString("chUrl").equals(selChUrl) && favorites.optJSONObject(i).optString("chNr").equals(selChNr)) {
                found = true;
                break;
            }
        }

        if (!found) {                                                                                //in case channel isn't in the list already
            JSONObject item = new JSONObject();
            try {
                item.put("gr", "Favourites");
                // The copy goes at the end of playlist: with length 51 it gets pos and origPos 51,
                // and favPos one above the current favourite count.
                item.put("pos", playlist.length());
                item.put("origPos", playlist.length());
                item.put("favPos", favorites.length() + 1);
                item.put("chNr", selChNr);
                item.put("chName", selChName);
                item.put("chUrl", selChUrl);
                item.put("par", selPar);
                item.put("chUdp", selChUdp);
                item.put("logo", selLogo);
                item.put("logoSmall", selLogoSmall);
                item.put("chArc", selChArc);
                item.put("agent", selAgent);
                playlist.put(playlist.length(), item);
                favorites.put(playlist.optJSONObject(playlist.length() - 1));
            } catch (JSONException e) {
                Logger.logError(e);
            }
            initGroupIndex();
        } else {
            // Already a favourite: it is removed by URL, and the method returns false.
            added = false;
            toggleFavorite(added);
        }

        Prefs.putPref("favList", favorites.toString());

        return added;
    }

    private ChannelSources collectAviChannels(int channelPos) {
        // collect the video files in the group of the channel at the given index
        ArrayList<String> allUrls = new ArrayList<>();
        ArrayList<String> allTitles = new ArrayList<>();
        // channelPos is an index into channels; that entry's "gr" value picks the group.
        for (int i = 1; i < playlist.length(); i++) {
            JSONObject channelObj = playlist.optJSONObject(i);
            String group = channelObj.optString("gr");
            String number = (channelObj.optString("chNr"));
            String chUrl = (playlist.optJSONObject(i).optString("chUrl"));
            String currentGroupName = playlist.optJSONObject(channelPos).optString("gr");
            // Only "avi" entries that are not YouTube or VK links count. They must share the
            // channel's "gr"; when the channel has none, only other entries without a group are
            // taken.
            if (number.equals("avi") && !chUrl.contains("youtube.com") && !chUrl.contains("youtu.be") && !chUrl.contains("vk.com") && !chUrl.contains("vkontakte.com")) {
                if (!currentGroupName.isEmpty()) {
                    if (!group.isEmpty() && group.equals(currentGroupName)) {
                        allUrls.add(channelObj.optString("chUrl"));
                        allTitles.add(channelObj.optString("chName"));
                    }
                } else {
                    if (currentGroupName.isEmpty() && group.isEmpty()) {
                        allUrls.add(channelObj.optString("chUrl"));
                        allTitles.add(channelObj.optString("chName"));
                    }
                }
            }
        }

        Uri[] url = new Uri[allUrls.size()];
        String[] name = new String[allUrls.size()];

        for (int i = 0; i < allUrls.size(); i++) {
            url[i] = Uri.parse(allUrls.get(i));
            name[i] = allTitles.get(i);
        }

        ChannelSources result = new ChannelSources();
        result.uris = url;
        result.names = name;
        return result;
    }

    private void loadSubsPref() {

        updateActiveChannel();

        if (!Prefs.getPref("subs-" + channelKey).isEmpty()) {
            subtitleId = Prefs.getPref("subs-" + channelKey);                                       //*load settings for this specific channel
            if (subtitleId.contains("off"))                                                        //subtitles are switched off for this channel
                subtitleId = null;
        } else {
            subtitleId = null;
        }
    }

    private void scrollToEnd(ListView listView) {
        listView.setSelection(listView.getCount() - 1);
    }

    private void loadEpg() {
        JSONObject epg = ChannelParser.cachedJson;
        // Local EPG opens the list at once, and an empty cached schedule opens nothing. Otherwise
        // EpgScheduleTask fetches the schedule and opens the list when it arrives.
        if (epg != null && epg.has(channelNr)) {
            epgSchedule = ChannelParser.getChannelEpg(channelNr);
            if (epgSchedule.length() != 0)
                showEpgList();
        } else {
            if (epgTask != null) epgTask.cancel(true);
            epgTask = new EpgScheduleTask().execute();
        }
    }

    private boolean readSelectedChannelInfo() {
        boolean found;
        try {
            // Unlike readSelectedChannel, this fills the channel* fields that launchChannel and
            // the parental check read.
            Object selected = channelList.getSelectedItem();
            found = selected != null;
            if (found) {
                JSONObject json = new JSONObject(selected.toString());
                channelUrl = json.optString("chUrl");
                channelName = json.optString("chName");
                channelPos = json.optString("pos");
                channelPar = json.optString("par");
                channelArc = json.optString("chArc");
            }
        } catch (JSONException e) {
            found = false;
            Logger.logError(e);
        }
        return found;
    }

    private void scrollToTop(ListView listView) {
        // Scroll the list to zero index
        listView.setSelection(0);
    }

    private void shiftDay(ListView listView) {
        JSONObject epg = ChannelParser.cachedJson;
        // Channels with local EPG have no archive days to page through.
        boolean redirected = (epg != null && epg.has(channelNr));
        if (redirected)
            return;

        dayOffset--;
        // dayOffset may go back no further than arcDays days. With arcDays 7, stepping from -7
        // would reach -8, so it is reset to -7 and no reload starts.
        if (dayOffset < arcDays * -1) {
            dayOffset = arcDays * -1;
            return;
        }
        // The previous day's request replaces any request still running.
        updateDayTimestamp();
        if (archiveTask != null) archiveTask.cancel(true);
        archiveTask = new ArchiveEpgTask().execute();
    }

    private void updateGroupIndex() {
        //find the group that holds the current channel
        previousGroup = currentGroup;

        // Only inside a group: group i holds positions after the previous category's pos up to
        // category i's pos. With pos values 0, 12 and 30 and 45 channels, channel 20 lands in
        // group 2, and channel 40 runs past the loop into group 3.
        if (previousGroup != 0 && categoryArray.length() != 0) {
            int i = 1;
            while (i < categoryArray.length()) {
                if (currentChannel <= playlist.optJSONArray(0).optJSONObject(i).optInt("pos")) {
                    currentGroup = i;
                    break;
                }
                i++;
                currentGroup = i;
            }

            // The found group is saved so restoreState reopens it.
            Prefs.putPref("currentGroup", Integer.toString(currentGroup));
        }

        if (currentGroup != previousGroup)                                                             //mark the group as changed
            groupChanged = true;
    }

    private void updateDayTimestamp() {
        // dayOffset -2 gives now minus 172800 s.
        dayStamp = System.currentTimeMillis() / 1000L + (dayOffset * 24 * 60 * 60);
    }

    private void loadNextPage(ListView listView) {
        JSONObject cachedJson = ChannelParser.cachedJson;
        if (cachedJson != null && cachedJson.has(channelNr)) return;
        // Stepping forward to 0 leaves the archive and shows the live schedule again; a step above
        // 0 is undone.
        dayOffset += 1;
        if (dayOffset == 0) {
            arcDate.setVisibility(View.GONE);
            loadEpg();
            return;
        }
        if (dayOffset > 0) {
            dayOffset = 0;
            return;
        }
        updateDayTimestamp();
        if (archiveTask != null) archiveTask.cancel(true);
        archiveTask = new ArchiveEpgTask().execute();
    }

    private void saveAudioPreference(String value) {
        // Same key rule as updateActiveChannel: the number, or the position for "ext" channels.
        Prefs.putPref("audio-" + (channelNr.equals("ext") ? channelPos : channelNr), value);
    }

    private void showChannelsView() {
        progressLayout.setVisibility(View.GONE);
        arcDate.setVisibility(View.GONE);
        arcFooter.setVisibility(View.GONE);
        // Opened from full screen, the whole panel closes; opened from the menu, the channel list
        // comes back with focus.
        if (arcMode == false) {
            channelPanel.setVisibility(View.GONE);
        } else {
            arcList.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            arcBar.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }

        // The EPG detail panel reopens for the highlighted row when it was open before.
        if (infoBarVisible) {
            loadChannelInfo2();
        }
        arcMode = false;
    }

    private void showGroupList() {
        if (categoryArray == null) return;
        bottomBar.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.GONE);
        chipLayout.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.VISIBLE);
        groupAdapter = new GroupAdapter(this, categoryArray, channelCount);
        groupList.setAdapter(groupAdapter);

        if (groupList.getCount() <= pageSize) {
            groupList.setPadding(0, 0, 0, 0);
            groupList.setScrollBarSize(0);
        } else {
            float dp = getResources().getDisplayMetrics().density;
            groupList.setPadding(0, 0, (int) (12 * dp), 0);
            groupList.setScrollBarSize((int) (8 * dp));
        }

        // Group g is row g - 1, placed seven rows down.
        groupList.setSelectionFromTop(currentGroup - 1, groupList.getHeight() / pageSize * (pageSize / 2));
        groupList.requestFocus();
        groupList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean navigationKey = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
                if (navigationKey) {
                    // Up on the first item and down on the last one wrap around; the other keys of this set go to the list
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFirstItemSelected(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToEnd(groupList);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isLastItemSelected(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToTop(groupList);
                    } else {
                        return false;
                    }
                }

                // Key releases: back-type keys close the list, play/pause-type keys switch to all
                // channels, and gamepad A opens the highlighted group. Any other release is
                // consumed.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_L:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_PROG_BLUE:
                            hideGroupList();
                            return true;
                        case KeyEvent.KEYCODE_U:
                        case KeyEvent.KEYCODE_Y:
                        case KeyEvent.KEYCODE_SPACE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_BUTTON_Y:
                        case KeyEvent.KEYCODE_PROG_YELLOW:
                        case 999999999:
                            selectGroup(channelList, channelAdapter, 0);
                            hideGroupList();
                            return true;
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_BUTTON_THUMBL:
                        case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            selectGroup(channelList, channelAdapter, groupList.getSelectedItemPosition() + 1);
                            hideGroupList();
                            return true;
                        default:
                            return true;
                    }
                }

                // Key presses: left and right page by pageSize, next or fast-forward jumps to the
                // last group, previous or rewind to the first.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        scrollListBy(groupList, pageSize * -1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        scrollListBy(groupList, pageSize);
                        return true;
                    case KeyEvent.KEYCODE_F:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        groupList.setSelection(groupList.getAdapter().getCount() - 1);
                        return true;
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        groupList.setSelection(0);
                        return true;
                    default:
                        return true;
                }
            }
        });
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are 0-based and groups 1-based.
                selectGroup(channelList, channelAdapter, position + 1);
                hideGroupList();
            }
        });
    }

    private void applyAudioTrack(String trackString, Integer id) {
        // trackString is "1-group-track", and TrackIds splits it into the group and track index
        // for renderer 1.
        Integer trackGroup = TrackIds.parseTrackGroup(trackString);
        Integer trackIndex = TrackIds.parseTrackIndex(trackString);
        audioTrackOverride = new DefaultTrackSelector.SelectionOverride(trackGroup.intValue(), trackIndex.intValue());
        DefaultTrackSelector.ParametersBuilder overrideMap = trackSelector.buildUponParameters();
        // The override is applied, changed by clearSelectionOverride(1, audioTrackGroups), then applied a second time.
        overrideMap.setSelectionOverride(1, audioTrackGroups, audioTrackOverride);
        try {
            trackSelector.setParameters(overrideMap);
            overrideMap.clearSelectionOverride(1, audioTrackGroups);
            trackSelector.setParameters(overrideMap);
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }
        // Records the choice so the menu marks it, and saves it for this channel.
        selectedTrackType = 1;
        FullscreenActivity.audioId = trackString;
        selectedAudioPos = id;
        saveAudioPreference(trackString);
    }

    private void openArchive() {
        Logger.logInfo("arcLaunch");
        Tracker analytics = analyticsTracker;
        HitBuilders.EventBuilder analyticsBuilder = new HitBuilders.EventBuilder();
        analyticsBuilder.setCategory("Launch");
        analyticsBuilder.setAction("Archive");
        analytics.send(analyticsBuilder.build());
        startActivity(new Intent(this, ArchiveActivity.class));
    }

    private void hideGroupList() {
        groupList.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        chipLayout.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    // Mode numbers below 2 return to the default display mode; deferred calls retry after a delay
    private void switchDisplayMode(int modeNumber, Boolean deferred) {
        if (Util.SDK_INT >= 23 || App.isTv) {
            Window window = getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // A queued measurement is cancelled either way.
            uiHandler2.removeCallbacks(frameRateRunnable);
            if (deferred) {
                // Deferred: matchRefreshRate runs 1.2 s later with frameTicks 1, the step where a
                // fixed frameRate mode is applied.
                frameTicks = 1;
                uiHandler2.postDelayed(frameRateRunnable, 1200L);
            } else {
                try {
                    frameTicks = 0;
                    currentMode = display.getMode();
                    // Mode number n maps to modeIds[n - 2], so 2 is the first mode of the current
                    // resolution.
                    int nextIndex = modeNumber - 2;
                    if (nextIndex < 0) {
                        // The default is restored only when another mode is active; the indices
                        // are set so matchRefreshRate sees no pending change.
                        if (currentModeIndex != defaultModeIndex) {
                            windowParams.preferredDisplayModeId = modeIds.get(defaultModeIndex).intValue();
                            window.setAttributes(windowParams);
                            currentMode = displayModes[defaultModeIndex];
                            appliedModeIndex = defaultModeIndex;
                            currentModeIndex = defaultModeIndex;
                        }
                    } else if (modeIds.get(nextIndex).intValue() != currentMode.getModeId()) {
                        windowParams.preferredDisplayModeId = modeIds.get(nextIndex).intValue();
                        window.setAttributes(windowParams);
                        currentMode = displayModes[nextIndex];
                    }
                    uiHandler2.removeCallbacks(frameRateRunnable);
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }
    }

    private void pageArchiveList(ListView listView, int distance) {
        // Paging past the first row loads the previous day, and past the last row the next day.
        // This needs distance to be exactly -pageSize or pageSize, the archive enabled and a fresh
        // press (firstPress).
        if (listView.getSelectedItemPosition() == 0 && distance == pageSize * -1) {
            if (arcEnabled && firstPress) {
                shiftDay(listView);
            }
        } else if (listView.getSelectedItemPosition() == listView.getAdapter().getCount() - 1 && distance == pageSize) {
            if (arcEnabled && firstPress) {
                loadNextPage(listView);
            }
        } else if (listView.getSelectedItemPosition() + distance >= listView.getAdapter().getCount()) {
            // Other positions page by distance like scrollListBy, stopping at the ends.
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (listView.getSelectedItemPosition() + distance < 0) {
            listView.setSelection(0);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() / pageSize * (pageSize / 2));
        }
    }

    private void saveSubtitlePreference(String value) {
        Prefs.putPref("subs-" + (channelNr.equals("ext") ? channelPos : channelNr), value);
    }

    private void moveSelectionWithTimer(ListView listView, int distance) {
        // Used after a timer toggle to step to the next programme; at the end of the list it
        // refreshes the timer button label for the last row.
        if (listView.getSelectedItemPosition() + distance >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
            if (listView.getSelectedView().findViewById(ixnolix.app.R.id.eachTimerItem).getVisibility() == View.VISIBLE)
                timerLabel.setText(getText(ixnolix.app.R.string.stop_timer));
            else timerLabel.setText(getText(ixnolix.app.R.string.set_timer));
        } else if (listView.getSelectedItemPosition() + distance < 0)
            listView.setSelection(0);
        else {
            // Near the bottom (row 14 or lower of 15) the new row is pinned to the last visible
            // slot; otherwise it goes one slot below the old one. With 60 px rows and the old row
            // in slot 3, the new top is 240 px.
            if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > pageSize - 2)
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() - listView.getHeight() / (pageSize));
            else
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() / pageSize * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    private void hideInfoBar() {
        // Two steps: the first call closes only the description panel and the next closes the bar;
        // both remove the hide timer and the minute refresh.
        if (infoBar.getVisibility() == View.VISIBLE && channelInfoPanel.getVisibility() == View.VISIBLE) {
            channelInfoPanel.setVisibility(View.GONE);
            infoBar.requestFocus();
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(infoRefreshRunnable);
    }

    private void applySubtitleTrack(String trackString, Integer id) {
        DefaultTrackSelector.ParametersBuilder overrideBuilder = trackSelector.buildUponParameters();
        // "3-off" disables the text renderer, so no subtitles show.
        if (trackString.equals("3-off")) {
            overrideBuilder.setRendererDisabled(3, true);
            try {
                trackSelector.setParameters(overrideBuilder);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            // After subtitles are turned off, the menu focuses the audio row next time.
            selectedTrackType = 1;
        } else {
            Integer trackGroup = TrackIds.parseTrackGroup(trackString);
            Integer trackIndex = TrackIds.parseTrackIndex(trackString);
            // This shares audioTrackOverride with the audio path, so the field always holds the
            // last override from either one.
            DefaultTrackSelector.SelectionOverride override = audioTrackOverride =
                    new DefaultTrackSelector.SelectionOverride(trackGroup.intValue(), trackIndex.intValue());
            overrideBuilder.setSelectionOverride(3, subtitleTrackGroups, override);
            overrideBuilder.setRendererDisabled(3, false);
            try {
                trackSelector.setParameters(overrideBuilder);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            selectedTrackType = 3;
        }
        // Records and saves the choice for this channel, as the audio path does.
        FullscreenActivity.subtitleId = trackString;
        selectedSubsPos = id;
        saveSubtitlePreference(trackString);
    }

    private void showEpgList() {
        // Forgets the row views highlighted in an earlier list.
        infoStatusView = null;
        overlayView = null;
        toast.cancel();
        // "ext", "avi" and "live" entries have no EPG, so nothing opens for them.
        if (!channelNr.equals("ext") && !channelNr.equals("avi") && !channelNr.equals("live")) {
            final long now = System.currentTimeMillis() / 1000;

            // The list opens on today.
            dayOffset = 0;

            uiHandler.removeCallbacks(hideInfoRunnable);
            infoBar.setVisibility(View.GONE);
            if (volumeLevel > 0) {
                volumePanel.setVisibility(View.GONE);
            }

            // Opened for the playing channel: its fields become the arc* fields and the panel
            // opens.
            if (!arcMode) {
                arcChannelUrl = channelUrl;
                arcChannelPos = channelPos;
                arcChNr = channelNr;
                arcLogo = channelLogo;
                arcLogoSmall = channelLogoSmall;
                arcChArc = channelArc;
                // The catch-up limit goes with them: an empty or non-numeric chArc gives 15 days.
                try {
                    arcDays = Integer.parseInt(channelArc);
                } catch (NumberFormatException e) {
                    arcDays = 15;
                }
                channelPanel.setVisibility(View.VISIBLE);
            }

            bottomBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            // hiResIconChannels and iconChannels are searched as text for the quoted channel number, so "1"
            // does not match "12". Channels found in hiResIconChannels use the first icon path, and those
            // found in iconChannels use the second. All other channels fall back to their own logo
            // fields.
            if (hiResIconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {

                arcChannelIcon.setVisibility(View.VISIBLE);

                RequestCreator creator = Picasso.get().load("https://img.example/icons_hi/small_hi/" + channelNr + ".png");
                creator.fit();
                creator.into(arcChannelIcon);

            } else if (iconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {

                arcChannelIcon.setVisibility(View.VISIBLE);

                RequestCreator creator = Picasso.get().load("https://img.example/icons/small/" + channelNr + ".png");
                creator.fit();
                creator.into(arcChannelIcon);

            } else {
                // The fallback order is the small logo, then arcLogo, which holds
                // channelLogo. If both are null or empty, the icon is hidden.
                if (arcLogoSmall != null && !arcLogoSmall.isEmpty()) {
                    arcChannelIcon.setVisibility(View.VISIBLE);

                    RequestCreator creator = Picasso.get().load(arcLogoSmall);
                    creator.error(R.drawable.ch_tvg_logo);
                    creator.fit();
                    creator.into(arcChannelIcon);
                } else if (arcLogo != null && !arcLogo.isEmpty()) {
                    arcChannelIcon.setVisibility(View.VISIBLE);

                    RequestCreator creator = Picasso.get().load(arcLogo);
                    creator.error(R.drawable.ch_tvg_logo);
                    creator.fit();
                    creator.into(arcChannelIcon);
                } else {
                    arcChannelIcon.setVisibility(View.GONE);
                }
            }
            arcChannelName.setText(channelName + " EPG");
            channelList.setVisibility(View.GONE);
            arcList.setVisibility(View.VISIBLE);

            // Today's schedule from epgSchedule, tied to the arc* channel; populateChannelList
            // builds the same kind of adapter for past days.
            arcAdapter = new EpgAdapter(this, epgSchedule, arcChecks, channelNr, arcChannelUrl, Boolean.TRUE, arcChannelPos, timersJson, arcChArc);
            arcList.setAdapter(arcAdapter);

            if (arcList.getCount() <= pageSize) {
                arcList.setPadding(0, 0, 0, 0);
                arcList.setScrollBarSize(0);
            } else {
                float scale = getResources().getDisplayMetrics().density;
                arcList.setPadding(0, 0, (int) (12 * scale), 0);
                arcList.setScrollBarSize((int) (8 * scale));
            }

            // If its chArc is non-empty, the archive is always on. Otherwise the "arc" flag of
            // the first programme decides. A null adapter item disables the archive instead of
            // crashing.
            try {
                String firstItem = arcList.getAdapter().getItem(0).toString();
                if (!arcChArc.isEmpty()) {
                    arcEnabled = true;
                } else {
                    arcEnabled = HttpClient.toJsonObject(firstItem).optBoolean("arc");
                }
            } catch (NullPointerException e) {
                Logger.logError(e);
                arcEnabled = false;
            }

            // With archive the day buttons show; the tools row is hidden in both cases.
            if (arcEnabled) {
                arcBar.setVisibility(View.VISIBLE);
                menuToolPanel.setVisibility(View.GONE);
                dayDownButton.setVisibility(View.VISIBLE);
                dayUpButton.setVisibility(View.VISIBLE);
            } else {
                dayDownButton.setVisibility(View.GONE);
                dayUpButton.setVisibility(View.GONE);
                menuToolPanel.setVisibility(View.GONE);
            }

            arcFooter.setVisibility(View.VISIBLE);
            // Starts on the programme running now.
            arcList.setSelectionFromTop(findProgramIndex(arcAdapter, now), arcList.getHeight() / pageSize * (pageSize / 2));
            arcList.requestFocus();

            arcList.setOnKeyListener((v, keyCode, event) -> {
                // Navigation, select and volume keys go to the list's own handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_MUTE: return false;
                }
                // Actions run on key release; key presses only move the selection
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_MENU -> {
                            if (App.menuKeysEnabled) { showChannelsView(); }
                        }
                        case KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_E,
                             KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SEARCH,
                             KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                             KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN -> showChannelsView();
                        // The right-key release that follows the long press opening this list only
                        // arms paging; later right presses page forward.
                        case KeyEvent.KEYCODE_DPAD_RIGHT -> controlsShown = true;
                        case KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                             KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_CHANNEL_DOWN,
                             KeyEvent.KEYCODE_PROG_BLUE -> {
                            // Moves to the next day only while a past day is shown; otherwise R1
                            // closes the list.
                            if (arcEnabled && dayOffset != 0) {
                                loadNextPage(arcList);
                            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                showChannelsView();
                            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
                                showChannelsView();
                            }
                        }
                        case KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_SPACE,
                             KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_BUTTON_L2,
                             KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            // Only a programme that has already started can be played from the
                            // archive, here in an external player.
                            final long keyTime = System.currentTimeMillis() / 1000;
                            final String start = getSelectedStart();
                            archiveLoading = true;
                            statusText.setText("External player");
                            if (keyTime > Long.parseLong(start) && arcEnabled) {
                                launchArchive(arcChannelPos, start);
                            }
                        }
                        case KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_MEDIA_REWIND,
                             KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_CHANNEL_UP,
                             KeyEvent.KEYCODE_PROG_YELLOW -> {
                            // Previous day, bounded by arcDays inside shiftDay.
                            if (arcEnabled) { shiftDay(arcList); }
                        }
                        case KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_THUMBL,
                             KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                            // Gamepad A opens a started programme in ArchiveActivity.
                            final long keyTime = System.currentTimeMillis() / 1000;
                            final String start = getSelectedStart();
                            if (keyTime > Long.parseLong(start) && arcEnabled) {
                                // Channel data, channel and offset are stored before openArchive is called.
                                Prefs.putPref("arcData", (arcMode ? channelList.getSelectedItem() : playlist.optJSONObject(currentChannel)).toString());
                                Prefs.putPref("arcChannel", arcChannelPos);
                                Prefs.putPref("arcOffset", start);
                                openArchive();
                            }
                        }
                    }
                    return true;
                }
                // Key presses: left and right page, with day changes at the list ends.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT -> {
                        event.startTracking();
                        // firstPress is true only for the first press. It becomes false on
                        // auto-repeat while the key is held.
                        firstPress = event.getRepeatCount() == 0;
                        pageArchiveList(arcList, pageSize * -1);
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        event.startTracking();
                        firstPress = event.getRepeatCount() == 0;
                        if (controlsShown) { pageArchiveList(arcList, pageSize); }
                    }
                    case KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_SEARCH,
                         KeyEvent.KEYCODE_PROG_RED -> {
                        // R toggles a timer on a future programme, shows or hides its marker, then
                        // moves to the next row.
                        if (arcAdapter.isFuture(arcList.getSelectedItemPosition())) {
                            final String start = HttpClient.toJsonObject(
                                    arcList.getAdapter().getItem(arcList.getSelectedItemPosition()).toString()
                            ).optString("start");
                            if (arcList.getSelectedView() != null) {
                                View timerView = arcList.getSelectedView().findViewById(R.id.eachTimerItem);
                                if (timerView != null) {
                                    if (toggleTimer(arcChannelPos, start)) {
                                        timerView.setVisibility(View.VISIBLE);
                                    } else {
                                        timerView.setVisibility(View.GONE);
                                    }
                                }
                            }
                            moveSelectionWithTimer(arcList, 1);
                        }
                    }
                    case KeyEvent.KEYCODE_W,
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> arcList.setSelection(0);
                    case KeyEvent.KEYCODE_F,
                            KeyEvent.KEYCODE_MEDIA_NEXT -> arcList.setSelection(arcList.getAdapter().getCount() - 1);
                }
                return true;
            });

            arcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Click: a started programme opens in ArchiveActivity, and a future one
                    // toggles its timer.
                    final long now = System.currentTimeMillis() / 1000;
                    final String start = HttpClient.toJsonObject(parent.getAdapter().getItem(position).toString()).optString("start");

                    if (now > Long.parseLong(start) && arcEnabled) {
                        // In archive mode the channel data comes from the list selection.
                        // Otherwise it comes from playlist at currentChannel.
                        if (arcMode) {
                            Prefs.putPref("arcData", channelList.getSelectedItem().toString());
                        } else {
                            Prefs.putPref("arcData", playlist.optJSONObject(currentChannel).toString());
                        }
                        Prefs.putPref("arcChannel", arcChannelPos);
                        Prefs.putPref("arcOffset", start);
                        openArchive();
                    }

                    if (arcAdapter.isFuture(position)) {
                        if (view != null) {
                            View timerView = view.findViewById(R.id.eachTimerItem);
                            if (timerView != null) {
                                if (toggleTimer(arcChannelPos, start)) {
                                    timerView.setVisibility(View.VISIBLE);
                                } else {
                                    timerView.setVisibility(View.GONE);
                                }
                            }
                        }
                        moveSelectionWithTimer(arcList, 1);
                    }

                }
            });

            arcList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // Long click: a started programme goes to the external player, and a future
                    // one toggles its timer.
                    final long now = System.currentTimeMillis() / 1000;
                    final String start = HttpClient.toJsonObject(parent.getAdapter().getItem(position).toString()).optString("start");
                    archiveLoading = true;
                    statusText.setText("External player");
                    if (now > Long.parseLong(start) && arcEnabled) {
                        launchArchive(arcChannelPos, start);
                    }

                    if (arcAdapter.isFuture(position)) {
                        if (view != null) {
                            View timerView = view.findViewById(R.id.eachTimerItem);
                            if (timerView != null) {
                                if (toggleTimer(arcChannelPos, start)) {
                                    timerView.setVisibility(View.VISIBLE);
                                } else {
                                    timerView.setVisibility(View.GONE);
                                }
                            }
                        }
                        moveSelectionWithTimer(arcList, 1);
                    }
                    return true;

                }
            });

            arcList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The previous row's text and timer icon are reset before the new row is
                    // styled.
                    if (infoStatusView != null) {
                        infoStatusView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (overlayView != null) {
                        overlayView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        clockText = (TextView) view.findViewById(R.id.eachArcEPG);
                        currentTimerView = view.findViewById(R.id.eachArcTimer);

                        uiHandler.removeCallbacks(ellipsizeRunnable);
                        // getEllipsisCount(1) checks the second text line; the marquee starts 600
                        // ms after selection only when that line is cut.
                        if (clockText != null && clockText.getLayout() != null && clockText.getLayout().getEllipsisCount(1) > 0) {
                            uiHandler.postDelayed(ellipsizeRunnable, 600);
                        }
                        // Future programmes show the timer icon while highlighted.
                        if (currentTimerView != null && arcAdapter.isFuture(position)) {
                            currentTimerView.setVisibility(View.VISIBLE);
                        }

                        infoStatusView = clockText;
                        overlayView = currentTimerView;

                        // The timer button label says stop when this row already has a timer.
                        if (view.findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
                            timerLabel.setText(getString(R.string.stop_timer));
                        } else {
                            timerLabel.setText(getString(R.string.set_timer));
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Logger.logInfo("onNothingSelected");
                }
            });
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean toggleTimer(String channelId, String startTime) {

        Logger.logInfo("SetTimer");
        boolean added; //Return the timer status (on/off)
        JSONArray timerArray = new JSONArray();
        added = Boolean.FALSE;

        // channelId is a channel position; its array of start times is created when missing.
        if (timersJson.length() != 0 && timersJson.optJSONArray(channelId) != null) {
            timerArray = timersJson.optJSONArray(channelId);
        }

        // A text search for the quoted start decides whether it exists: "1000" matches ["1000"]
        // but not ["10000"].
        boolean timerExists = timerArray.toString().contains("\"" + startTime + "\"");
        if (timerExists) {
            for (int i = 0; i < timerArray.length(); i++) {
                if (timerArray.optString(i).equals(startTime)) {
                    timerArray.remove(i);
                    break;
                }
            }

        } else {
            try {
                // put stores the array under the key, which creates the entry for a channel seen
                // for the first time.
                timersJson.put(channelId, timerArray.put(startTime));
                added = Boolean.TRUE;
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // The channel adapter redraws so timer marks appear.
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }

        // Saved on every toggle, so checkTimers and later starts see the change.
        Prefs.putPref("allTimers", timersJson.toString());

        return added;
    }

    private void showAudioMenu() {
        // Both lists are built on first use for a stream and reused until resetTracks.
        loadAudioTracks();
        loadSubtitleTracks();

        // Without audio tracks the menu does not open, even if subtitles exist.
        if(audioTracks.size() == 0){
            return;
        }
        hideExitPrompt();
        audioListPanel.setVisibility(View.VISIBLE);

        final AudioAdapter audioAdapter = new AudioAdapter(audioTracks, subtitleTracks);
        audioList.setAdapter(audioAdapter);

        // With one audio track and no subtitles there is nothing to choose, so the selector is
        // made invisible.
        if(audioTracks.size()>1 || subtitleTracks.size()>=1){
            updateActiveChannel();
            audioList.setSelector(R.drawable.list_selector);
            // Find and select audio index
            if (audioId != null) {
                // Row layout: one row precedes the audio rows, so audio track i is row i + 1 and
                // subtitle j is row audioCount + j + 2.
                for (int a = 0; a < audioTracks.size(); a++) {
                    if (audioId.equals(audioTracks.get(a).getId())) {
                        selectedAudioPos = a;
                    }
                }
            }

            if (subtitleId != null) {
                for(int index=0;index<subtitleTracks.size();index++){
                    // With "off", the loop ends with selectedSubsPos = audio count + subtitle
                    // count, which is the row after the last subtitle. If there are no subtitles
                    // it is unchanged. Example: 2 audio tracks and 3 subtitles give 5, so
                    // selection goes to row 7.
                    if (subtitleId.contains("off")) {
                        selectedSubsPos = audioTracks.size() + index + 1;
                    } else {
                        if (subtitleId.equals(subtitleTracks.get(index).getId())) {
                            selectedSubsPos = audioTracks.size() + index;
                        }
                    }
                }
            }

            // selectedTrackType holds the type of the row last used to close the panel. Type 1 (audio)
            // focuses the audio row, and anything else focuses the subtitle row.
            if (selectedTrackType != 1) {
                audioList.setSelection(selectedSubsPos + 2);
            } else {
                audioList.setSelection(selectedAudioPos + 1);
            }

        } else {
            audioList.setSelector(new StateListDrawable());
        }
        audioList.requestFocus();

        audioList.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_MUTE: return false;
                }

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK,
                                KeyEvent.KEYCODE_B,
                                KeyEvent.KEYCODE_DEL,
                                KeyEvent.KEYCODE_BUTTON_B -> hideAudioMenu();
                        case KeyEvent.KEYCODE_BUTTON_A,
                                KeyEvent.KEYCODE_BUTTON_THUMBL,
                                KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                            // On gamepad A release, an inactive audio row (in a list of more than
                            // two rows) or an inactive subtitle row is applied; the active row
                            // closes the menu.
                            final int type = TrackIds.trackTypeOf(trackIdAt(audioList.getSelectedItemPosition()));
                            if (type == 1 && audioList.getCount() > 2
                                    && audioList.getSelectedItemPosition() != selectedAudioPos + 1) {
                                applyAudioTrack(trackIdAt(audioList.getSelectedItemPosition()), (audioList.getSelectedItemPosition() - 1));
                                audioAdapter.notifyDataSetChanged();

                            } else if (type == 3
                                    && audioList.getSelectedItemPosition() != selectedSubsPos + 2) {
                                applySubtitleTrack(trackIdAt(audioList.getSelectedItemPosition()), (audioList.getSelectedItemPosition() - 2));
                                audioAdapter.notifyDataSetChanged();

                            } else {
                                selectedTrackType = type;
                                hideAudioMenu();
                            }
                        }
                    }
                    return true;
                }
                switch (keyCode) {
                    // Left and right jump to the first and last rows.
                    case KeyEvent.KEYCODE_DPAD_LEFT  -> clampListSelection(audioList, audioList.getCount() * -1);
                    case KeyEvent.KEYCODE_DPAD_RIGHT -> clampListSelection(audioList, audioList.getCount());
                    case KeyEvent.KEYCODE_R,
                            KeyEvent.KEYCODE_SEARCH,
                            KeyEvent.KEYCODE_MEDIA_REWIND,
                            KeyEvent.KEYCODE_BUTTON_L1,
                            KeyEvent.KEYCODE_CAPTIONS,
                            KeyEvent.KEYCODE_PROG_RED,
                            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                            999999999 -> hideAudioMenu();
                }
                return true;
            }
        });
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final int type = TrackIds.trackTypeOf(trackIdAt(position));

                // Same rule for clicks: position - 1 is the audio index, and position - 2 is the
                // subtitle index as counted by selectedSubsPos.
                if (type == 1 && audioList.getCount() > 2 && position != selectedAudioPos + 1) {
                    applyAudioTrack(trackIdAt(position), (position - 1));
                    audioAdapter.notifyDataSetChanged();

                } else if (type == 3 && position != selectedSubsPos + 2) {
                    applySubtitleTrack(trackIdAt(position), (position - 2));
                    audioAdapter.notifyDataSetChanged();

                } else {
                    selectedTrackType = type;
                    hideAudioMenu();
                }

            }
        });

    }

    private void showChannelHistory() {
        hideExitPrompt();
        previousChannel = currentChannel;
        channelNames.clear();
        // Index 0, the channel playing, is left out, so the list starts at the previous channel.
        for (int i = 1; i < channelHistory.size(); i++) {
            channelNames.put(channelHistory.get(i), playlist.optJSONObject(channelHistory.get(i)).optString("chName"));
        }
        historyList.setVisibility(View.VISIBLE);
        ChannelNameAdapter adapter = new ChannelNameAdapter(channelNames);
        historyList.setAdapter(adapter);
        historyList.setSelection(0);
        historyList.requestFocus();
        // The first row is preselected as the channel hideHistoryRunnable tunes to.
        historyChannel = historyChannelAt(historyList.getSelectedItemPosition());
        historyList.setOnKeyListener((view, keyCode, event) -> {
            // Navigation and select keys go to the list and cancel the automatic tune.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_X
                    || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                uiHandler.removeCallbacks(hideHistoryRunnable);
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // C or last-channel steps down the list, wrapping to the top, and restarts the
                    // 1.5 s automatic tune.
                    case KeyEvent.KEYCODE_C:
                    case KeyEvent.KEYCODE_LAST_CHANNEL:

                        uiHandler.removeCallbacks(hideHistoryRunnable);
                        uiHandler.postDelayed(hideHistoryRunnable, 1500);

                        int currentPos = historyList.getSelectedItemPosition() + 1;
                        if (currentPos > historyList.getCount() - 1) {
                            currentPos = 0;
                        }

                        historyList.setSelection(currentPos);
                        historyChannel = historyChannelAt(currentPos);
                        return true;

                    // Right jumps to the last row.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:

                        clampListSelection(historyList, historyList.getCount());
                        uiHandler.removeCallbacks(hideHistoryRunnable);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:

                        // Left jumps to the first row while controlsShown is set; onKeyUp sets it
                        // when it opens the history.
                        if (controlsShown) {
                            clampListSelection(historyList, (historyList.getCount()) * -1);
                            uiHandler.removeCallbacks(hideHistoryRunnable);
                        }

                        return true;

                    default:
                        break;
                }
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:

                        controlsShown = true;
                        return true;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_DEL:
                    case KeyEvent.KEYCODE_BUTTON_B:

                        uiHandler.removeCallbacks(hideHistoryRunnable);
                        hideHistoryList();
                        return true;

                    // Gamepad A release tunes to the highlighted row.
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    case KeyEvent.KEYCODE_BUTTON_THUMBR:

                        hideHistoryList();

                        setTargetIndex(historyChannelAt(historyList.getSelectedItemPosition()));
                        return true;

                    default:
                        break;
                }
            }
            return true;
        });

        historyList.setOnItemSelectedListener(new ListView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Marquee for long names, as in the channel list.
                if (lastSelectedText != null) {
                    lastSelectedText.setEllipsize(TextUtils.TruncateAt.END);
                }

                if (view != null) {
                    programTitleView = (TextView) view.findViewById(R.id.historyItem);
                    uiHandler.removeCallbacks(scrollTextRunnable);

                    if (programTitleView != null && programTitleView.getLayout() != null && programTitleView.getLayout().getEllipsisCount(1) > 0) {
                        uiHandler.postDelayed(scrollTextRunnable, 600);
                    }

                    lastSelectedText = programTitleView;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        historyList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideHistoryList();
                setTargetIndex(historyChannelAt(position));
            }
        });
    }

    private void checkTimers() {
        if (timersJson.length() == 0) {
            return;
        }

        // Keys are channel positions; values are start times in epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        String groupToDelete = "";
        Iterator<String> groups = timersJson.keys();

        while (groups.hasNext()) {
            String group = groups.next();

            try {
                // A copy of the array is edited and put back under its key.
                JSONArray timerList = new JSONArray(timersJson.get(group).toString());

                // Empty arrays are removed after the loop, one per pass: the last one found.
                if (timerList.length() == 0) {
                    groupToDelete = group;
                }

                for (int i = 0; i < timerList.length(); i++) {
                    // A past start is removed and saved; i-- keeps the loop on the entry that
                    // moved into its place.
                    if (Long.parseLong(timerList.optString(i)) < now) {

                        if (timerList.remove(i) != null) {
                            i--;
                        }

                        try {
                            timersJson.put(group, timerList);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }

                        Prefs.putPref("allTimers", timersJson.toString());

                    } else if (Long.parseLong(timerList.optString(i)) == now) {
                        // The channel being left is kept in previousChannel before currentChannel
                        // takes the timer's key.
                        previousChannel = currentChannel;
                        currentChannel = Integer.parseInt(group);
                        // Menus and pending inputs are closed and the fields loaded; the switch
                        // itself runs 1 s later through switchChannelRunnable.
                        uiHandler.removeCallbacks(hideInfoRunnable);
                        uiHandler.removeCallbacks(channelInputRunnable);
                        channelNumberInput.setVisibility(View.GONE);
                        hideHistoryList();
                        loadCurrentChannelFields();
                        arcMode = false;
                        showChannelsView();
                        updateGroupIndex();
                        Prefs.putPref("currentChannel", Integer.toString(currentChannel));

                        uiHandler.removeCallbacks(switchChannelRunnable);
                        uiHandler.postDelayed(switchChannelRunnable, 1000);
                    }
                }
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        if (!groupToDelete.isEmpty()) {
            timersJson.remove(groupToDelete);
            Prefs.putPref("allTimers", timersJson.toString());
        }
    }

    private void hideAudioMenu() {
        audioListPanel.setVisibility(View.GONE);
        focusInfoBar();
    }

    private void hideHistoryList() {
        historyList.setVisibility(View.GONE);
        focusInfoBar();
    }

    private void adjustVolume(Integer direction) {

        // direction is the step, ±5 from the callers, and the result is clamped to 0..100.
        volumeLevel = volumeLevel + direction;

        if (volumeLevel < 0) {
            volumeLevel = 0;
        }

        if (volumeLevel > 100) {
            volumeLevel = 100;
        }

        if (volumePanel.getVisibility() == View.GONE) {
            volumePanel.setVisibility(View.VISIBLE);
        }

        // At 0 the mute layout replaces the bar and stays on screen; above 0 the panel hides 1.5 s
        // after the last change.
        if (volumeLevel == 0) {
            if (muteLayout.getVisibility() == View.GONE) {
                muteLayout.setVisibility(View.VISIBLE);
                volumeLayout.setVisibility(View.GONE);
            }
            uiHandler.removeCallbacks(hideVolumeRunnable);
            uiHandler.removeCallbacks(clearVolumeFocusRunnable);
            uiHandler.postDelayed(clearVolumeFocusRunnable, 1500);

        } else {
            if (muteLayout.getVisibility() == View.VISIBLE) {
                muteLayout.setVisibility(View.GONE);
                volumeLayout.setVisibility(View.VISIBLE);
            }
            uiHandler.removeCallbacks(hideVolumeRunnable);
            uiHandler.removeCallbacks(clearVolumeFocusRunnable);
            uiHandler.postDelayed(hideVolumeRunnable, 1500);
        }

        volumePanel.requestFocus();
        // While the panel has focus, up and down (and fast-forward and rewind) change the volume
        // on each key-down, including repeats; back-type releases hide it.
        volumePanel.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    adjustVolume(5);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    adjustVolume(-5);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                volumePanel.setVisibility(View.GONE);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }
            return false;
        });

        volumeBar.setProgress(volumeLevel);
        if (player != null) {
            // ExoPlayer takes volume as 0.0 to 1.0, so 35 gives 0.35.
            player.setVolume((float) volumeLevel / 100);
        }

        Prefs.putPref("currentVolume", Integer.toString(volumeLevel));
    }

    private void clampListSelection(ListView menuView, int offset) {
        // Moves only at the ends: past the last row it selects the last, at or before row 0 the
        // first, and other offsets do nothing. Callers pass ±getCount() to jump to an end.
        if (menuView.getSelectedItemPosition() + offset >= menuView.getAdapter().getCount()) {
            menuView.setSelection(menuView.getAdapter().getCount() - 1);
        } else if (menuView.getSelectedItemPosition() + offset <= 0) {
            menuView.setSelection(0);
        }
    }

    private void updateSortLabel() {
        if (sortType == 0) {
            sortLabel.setText("A-Z");
        } else if (sortType == 1) {
            sortLabel.setText("Z-A");
        } else if (sortType == 2) {
            sortLabel.setText("Unsort");
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((App) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void openInfoScreen() {
        Tracker tracker = analyticsTracker;
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Launch");
        event.setAction("Settings");
        tracker.send(event.build());

        final Intent intent = new Intent(this, NoListActivity.class);
        this.startActivity(intent);
    }

    private void showSettings() {
        toast.cancel();
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(infoRefreshRunnable);

        infoBar.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        if (volumeLevel > 0) {
            volumePanel.setVisibility(View.GONE);
        }

        hideExitPrompt();
        settingsLayout.setVisibility(View.VISIBLE);
        // The adapter is built once from the display modes and modeIds, and built again by the
        // first menu key press in onKeyDown.
        if (settingsAdapter == null) {
            settingsAdapter = new ChannelGroup(displayModes, modeIds);
        }
        settingsList.setAdapter(settingsAdapter);
        Integer settingsPosition;
        // Reopens on the row saved as "settingsItem".
        if (Prefs.hasPref("settingsItem")) {
            settingsPosition = Integer.parseInt(Prefs.getPref("settingsItem"));
        } else {
            settingsPosition = 0;
        }

        settingsList.setSelection(settingsPosition);
        settingsList.requestFocus();

        settingsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String settingKey = settingsAdapter.getKey(position);

                // Action rows run their action; every other row steps its value forward.
                switch (settingKey) {
                    case "appRestart":
                        Prefs.putPref("plistUpdate", "1");
                        restartApp();
                        break;

                    case "infoMenu":
                        openInfoScreen();
                        break;

                    case "privacyPolicy":
                        openPolicy();
                        break;

                    case "newVersion":
                        downloadUpdate(false);
                        break;

                    default:
                        changeSettingValue(settingsList, 1);
                }
            }
        });

        settingsList.setOnKeyListener((view, keyCode, event) -> {
            // Key presses: left and right change the value, up and down wrap at the ends only on a
            // fresh press so holding stops there, and back-type keys are consumed until release.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                event.startTracking();

                // firstPress is true only for the first key-down of a press. Holding UP or DOWN
                // stops at the ends; only a fresh press wraps around.
                firstPress = false;
                if (event.getRepeatCount() == 0) {
                    firstPress = true;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X
                        || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_L) {
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
                    // Menu presses are consumed only when menu keys are enabled.
                    return App.menuKeysEnabled;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    changeSettingValue(settingsList, -1);
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    changeSettingValue(settingsList, 1);
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (isLastItemSelected(settingsList) && firstPress) {
                        scrollToTop(settingsList);
                        return true;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (isFirstItemSelected(settingsList) && firstPress) {
                        scrollToEnd(settingsList);
                        return true;
                    }
                }

                return false;

            } else {
                // Release of a back-type key closes the menu and reloads the changed settings.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X
                        || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_L) {
                    hideSettings();
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
                    if (App.menuKeysEnabled) {
                        if (firstPress) {
                            hideSettings();
                        }

                        return true;
                    }

                    return false;
                }
                return false;
            }
        });
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // Util.inferContentType returns 0 for DASH, 1 SmoothStreaming, 2 HLS and 3 other; an
        // extension decides the type by name, so "m3u8" gives HLS.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case 1: // SmoothStreaming
                // DASH and SmoothStreaming load their manifests through a factory built without
                // the bandwidth meter.
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(uri);
            case 0: // DASH
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(uri);
            case 2: // HLS
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case 3: // other, progressive
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void startPlayer() {
        // Order: clear old tracks, read this channel's audio and subtitle prefs, then set the user
        // agent, because buildMediaSource uses dataSourceFactory.
        resetTracks();
        loadAudioTrack();
        loadSubsPref();
        applyUserAgent();

        // The player and its load control are built only when none exists, so buffer settings
        // apply only after a release.
        if (player == null) {

            DefaultRenderersFactory renderersFactory = ((App) getApplication()).buildRenderersFactory(true);
            trackSelector = new AppTrackSelector();
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Allocates in 64 KiB blocks and trims memory on reset.
            loadControlBuilder.setAllocator(new DefaultAllocator(true, 64 * 1024));
            // Arguments follow the library's order: minimum buffer, maximum buffer, buffer needed
            // to start and buffer needed after a rebuffer. So maxBufferMs is the maximum
            // and bufferForPlaybackMs is the start threshold. Keep the positions.
            loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs);
            // -1 leaves the byte target unset, and the time thresholds win over size.
            loadControlBuilder.setTargetBufferBytes(-1);
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl);
            player.addListener(new PlayerListener());
            playerView.setPlayer(player);

        }

        String extension = "";
        // Any URL containing "m3u8" is treated as HLS, whatever its ending.
        if (streamUri.toString().contains("m3u8")) {
            extension = "m3u8";
        }

        if (player != null) {
            DefaultTrackSelector.ParametersBuilder trackSelectionParameters = trackSelector.buildUponParameters();
            // The text renderer stays off unless a subtitle id is known for this channel.
            if (subtitleId == null) {
                trackSelectionParameters.setRendererDisabled(3, true);
            } else {
                trackSelectionParameters.setRendererDisabled(3, false);
            }
            try {
                trackSelector.setParameters(trackSelectionParameters);
            } catch (NullPointerException e) {
                Logger.logError(e);
            }

            // With zap type "0" or a retry pending, the last frame is cleared on reset.
            // Otherwise it stays on screen until the new stream renders.
            if (zapType.equals("0") || retryPending) {
                playerView.setKeepContentOnPlayerReset(false);
            } else {
                playerView.setKeepContentOnPlayerReset(true);
            }

            // prepare resets position and state, so the new stream starts fresh.
            player.prepare(buildMediaSource(streamUri, extension), true, true);
            player.setVolume((float) volumeLevel / 100);
            // Restores the channel's saved aspect mode.
            applyAspectMode("auto");
            player.setPlayWhenReady(true);
        }
    }

    private void hideSettings() {
        // Re-reads the prefs the menu may have changed; buffer and zap changes take effect when
        // the player is next built.
        settingsLayout.setVisibility(View.GONE);
        loadButtonLayout();
        loadFfrwSetting();
        configureBuffering();
        loadZapType();
    }

    /**
     * Sets the channel range of currentGroup. groupStart is its first position and
     * groupEnd is where the next group starts. currentGroup is 1-based into the array at
     * index 0 of playlist. The group equal to groupCount ends at channelCount.
     */
    private void computeChannelPositions() {
        if (currentGroup > 0) {
            inFavouriteGroup = playlist.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            inFavouriteGroup = false;
        }

        if (currentGroup > 0) {
            groupStart = playlist.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");

            // E.g. group positions 0, 12 and 30, groupCount 3 and channelCount 45: group 2
            // spans 12 to 30, group 3 spans 30 to 45.
            if (currentGroup == groupCount) {
                groupEnd = channelCount;
            } else {
                groupEnd = playlist.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }

        } else {
            // All channels: the range ends where the first favourites group starts, so
            // changeChannel does not reach the favourite copies.
            if (!inFavouriteGroup) {
                groupStart = 0;
                groupEnd = channelCount;

                for (int i = 0; i < groupCount; i++) {
                    if (playlist.optJSONArray(0).optJSONObject(i).optBoolean("new")) {
                        groupEnd = playlist.optJSONArray(0).optJSONObject(i).optInt("pos");
                        break;
                    }
                }
            } else {
                groupStart = playlist.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                if (currentGroup == groupCount) {
                    groupEnd = channelCount;

                } else {
                    groupEnd = playlist.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
                }
            }
        }
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors can carry this cause, and the whole cause chain is searched.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        for (Throwable cause = e.getSourceException(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    private void changeSettingValue(ListView listView, int direction) {
        int selectedPos = listView.getSelectedItemPosition();

        if (selectedPos == -1) {
            return;
        }

        // Rows without options, such as actions, do nothing.
        Integer optionCount = settingsAdapter.getOptionCount(selectedPos);
        if (optionCount == 0) {
            return;
        }

        TextView valueView = (TextView) listView.getSelectedView().findViewById(R.id.settingsValue);
        Integer valueIndex = settingsAdapter.getSelectedIndex(selectedPos) + direction;

        if (settingsAdapter.getKey(selectedPos).equals("bufferSize")) {
            // Buffer size stops at both ends instead of wrapping.
            if (valueIndex < 0 || valueIndex > optionCount - 1) {
                return;
            }

            // playerSettingsChanged is set for a bufferSize or zapType change.
            playerSettingsChanged = true;

        } else if (settingsAdapter.getKey(selectedPos).equals("newVersion") || settingsAdapter.getKey(selectedPos).equals("appRestart")) {
            return;

        } else {
            if (settingsAdapter.getKey(selectedPos).equals("zapType")) {
                playerSettingsChanged = true;

            }
            // Other settings wrap: below 0 gives the last option, and past the last gives 0.
            if (valueIndex < 0) {
                valueIndex = optionCount - 1;
            }
            if (valueIndex > optionCount - 1) {
                valueIndex = 0;
            }
        }

        String displayText = settingsAdapter.getValueText(selectedPos, valueIndex);

        // For frameRate, the new index is applied at once through switchDisplayMode.
        if (settingsAdapter.getKey(selectedPos).equals("frameRate")) {
            switchDisplayMode(valueIndex, true);
        }

        // Shows the new value text in the row.
        valueView.setText(displayText);
    }

    private void hideChannelInfo() {
        channelEpgPanel.setVisibility(View.GONE);
        channelPanel.requestFocus();
        infoBarVisible = false;
        clearInfoPanel();
    }

    private void clearInfoPanel() {
        currentTitleInfo.setText("");
        timeText.setText("");
        descriptionInfo.setText("");
        currentTimeInfo.setText("");
        clockLabelView.setText("");
        loadingBar.setProgress(0);
        loadingBar.setVisibility(View.GONE);
        logoView.setBackgroundColor(Color.TRANSPARENT);
    }

    private boolean isFirstItemSelected(ListView view) {
        return view.getSelectedItemPosition() == 0;
    }

    private boolean isLastItemSelected(ListView view) {
        return view.getSelectedItemPosition() == view.getCount() - 1;
    }

    private void showToastResource(int stringResId) {
        showToast(getString(stringResId));
    }

    private void showToastMessage(String message) {
        // Cancels the previous toast, so only one short message shows.
        toast.cancel();
        toast = Toast.makeText(FullscreenActivity.this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void updateEpgInfo() {
        // No EPG or no current title clears the bar.
        if (channelObject == null || channelObject.length() == 0) {
            clearInfoBar();
            return;
        }
        long currentTime = System.currentTimeMillis() / 1000L;
        String title = channelObject.optString("epg1");
        String nextTitle = channelObject.optString("epg2");
        String description = channelObject.optString("description").replaceAll("<br />", "\n");

        if (title.isEmpty()) {
            clearInfoBar();
            return;
        }

        // start1 is the current programme's start, start2 both the next programme's start and the
        // current one's end, and stop2 the next one's end.
        int start1 = channelObject.optInt("start1");
        int start2 = channelObject.optInt("start2");
        int begin2 = channelObject.optInt("start2");
        int end2 = channelObject.optInt("stop2");
        // Example: start1 0 and start2 3600 give length 60; at now 2400, leftToStart is 20 and the
        // bar shows round(40 / 60 × 100) = 67. leftToEnd is the next programme's length in
        // minutes.
        int length = (begin2 - start1) / 60;
        int leftToStart = (int) Math.ceil((begin2 - currentTime) / 60f);
        int leftToEnd = (int) Math.ceil((end2 - start2) / 60f);

        // Once the next programme has begun, the bar keeps its last value.
        if (leftToStart > 0) {
            epgProgressBar.setVisibility(View.VISIBLE);
            int progress = Math.round((length - leftToStart) / (float) length * 100);
            epgProgressBar.setProgress(progress);
        }
        if (leftToEnd < 0) leftToEnd = 0;

        Date from1 = new Date(start1 * 1000L);
        String time1 = new SimpleDateFormat("HH:mm").format(from1);
        Date from2 = new Date(begin2 * 1000L);
        String time2 = new SimpleDateFormat("HH:mm").format(from2);
        Date to2 = new Date(start2 * 1000L);
        String timeStart2 = new SimpleDateFormat("HH:mm").format(to2);
        Date to3 = new Date(end2 * 1000L);
        String timeEnd2 = new SimpleDateFormat("HH:mm").format(to3);

        channelStartTime.setText(time1 + " - " + time2);
        channelEndTime.setText(timeStart2 + " - " + timeEnd2);
        channelEpgNow.setText(title);
        channelEpgNext.setText(nextTitle);

        channelTitle.setText(title);
        if (!description.isEmpty()) {
            channelDesc.setText(description);
            channelDesc.setVisibility(View.VISIBLE);
        } else {
            channelDesc.setText("");
            channelDesc.setVisibility(View.GONE);
        }
        // Minutes left in the current programme and the next one's length, both shown with "+".
        channelLeftTime.setText("+" + Integer.toString(leftToStart));
        channelLeftTime2.setText("+" + Integer.toString(leftToEnd));
    }

    private void showChannelInfo2() {
        channelEpgPanel.setVisibility(View.VISIBLE);
        infoBarVisible = true;
        channelScroll.requestFocus();
        channelScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                int action = keyEvent.getAction();
                if (action != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            hideChannelInfo();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_GUIDE:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // favoritesOnly false makes the next select press track repeats again.
                            favoritesOnly = false;
                            // only a short press opens the channel
                            if (firstPress) {
                                hideChannelInfo();
                                infoBarVisible = true;
                                if (readArcChannel()) {
                                    loadEpg();
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_M:
                        case KeyEvent.KEYCODE_MENU:
                            // Menu keys reach the shared step only while App.menuKeysEnabled is true.
                            // Otherwise the event goes unhandled.
                            if (!App.menuKeysEnabled) return false;
                            break;
                        default:
                            return false;
                    }
                    hideChannelInfo();
                    infoBarVisible = true;
                    if (readArcChannel()) {
                        loadEpg();
                    }
                    return true;
                }
                // Key presses scroll the text; back-type presses are consumed so their release
                // closes the panel.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        channelScroll.arrowScroll(View.FOCUS_UP);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        channelScroll.arrowScroll(View.FOCUS_DOWN);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        keyEvent.startTracking();
                        // After a long press opened the menu tools (favoritesOnly), the next
                        // select counts as a short press.
                        if (!favoritesOnly) {
                            firstPress = keyEvent.getRepeatCount() == 0;
                        } else {
                            firstPress = true;
                        }
                        return true;
                    default:
                        return keyCode == KeyEvent.KEYCODE_DEL;
                }
            }
        });
    }

    private void loadChannelList() {
        // Runs on the ChannelLoadTask thread.
        Logger.logInfo("loadChannelList start!");
        userId = Prefs.getPref("myUzer");
        privateList = Prefs.getPref("privateList");
        channelId = Prefs.getPref("secret");
        epgId = Prefs.getPref("epgId");

        JSONObject params = new JSONObject();
        try {
            // Account values from prefs go into the request body.
            params.put("cid", userId);
            params.put("keep", privateList);
            params.put("secret", channelId);
            params.put("arc", 0);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        // The server list is requested first, and the branches below decide which list is used.
        playlist = HttpClient.toJsonArray(HttpClient.postJson(
                "https://scr.tvlist.example/common/scripts/get_data_local_fs.php",
                params));

        // Stored list when no update was asked for and a private list and saved data exist;
        // otherwise the server list when it has channels, which clears the update and sort flags;
        // otherwise the stored copy as a fallback.
        if (Prefs.getPref("plistUpdate").isEmpty() && !Prefs.getPref("privateList").isEmpty() && Prefs.hasPref("chData")) {
            Logger.logInfo("Reading chData from Memory!!!");
            playlist = HttpClient.toJsonArray(HttpClient.readStored("chData"));
            if (playlist.length() > 1)
                categoryArray = playlist.optJSONArray(0);
        } else if (playlist.length() > 1) {
            Logger.logInfo("Reading chData from Server!!");
            categoryArray = playlist.optJSONArray(0);
            Prefs.removePref("plistUpdate");
            Prefs.removePref("sortSet");
        } else if (Prefs.hasPref("chData")) {
            Logger.logInfo("Reading rescue chData from Memory!!!");
            playlist = HttpClient.toJsonArray(HttpClient.readStored("chData"));
            if (playlist.length() > 1)
                categoryArray = playlist.optJSONArray(0);
        } else {
            // No list from either source opens NoListActivity. playlist still holds the server
            // response, so the check below skips the URL parameters.
            Intent intent = new Intent(FullscreenActivity.this, NoListActivity.class);
            startActivity(intent);
        }

        // EPG parameters are built only for a list with channels.
        if (playlist.length() > 1)
            buildUrlParameters();
    }

    private void showDescriptionView() {
        uiHandler.removeCallbacks(hideInfoRunnable);
        // Without a programme title there is nothing to describe, so the bar closes.
        if (channelTitle.getText().toString().isEmpty()) {
            infoBar.setVisibility(View.GONE);
            uiHandler2.removeCallbacks(infoRefreshRunnable);
        } else {
            channelInfoPanel.setVisibility(View.VISIBLE);
            channelInfoScroll.requestFocus();
            channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                    int action = keyEvent.getAction();
                    // Presses scroll; releases of back-type keys, I, Y and info close both panels.
                    if (action == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_B:
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                channelInfoScroll.arrowScroll(View.FOCUS_UP);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                channelInfoScroll.arrowScroll(View.FOCUS_DOWN);
                                return true;
                            default:
                                return false;
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                        channelInfoPanel.setVisibility(View.GONE);
                        infoBar.setVisibility(View.GONE);
                        uiHandler2.removeCallbacks(infoRefreshRunnable);
                        return true;
                    }
                    return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                }
            });
        }
    }

    private void loadChannelInfo2() {
        if (!readSelectedChannel()) {
            return;
        }
        if (channelNr.equals("ext")) {
            clearInfoPanel();
        } else {
            channelScroll.scrollTo(0, 0);
            // Same local-first rule as showChannelInfo, filling the menu panel instead.
            if (ChannelParser.cachedJson == null || !ChannelParser.cachedJson.has(channelNr)) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                }
                infoTask = new SingleEpgTask("menu").execute();
            } else {
                channelObject = ChannelParser.getChannelInfo(channelNr);
                updateChannelInfo2();
            }
        }
    }

    private void loadEpgData() {
        // Runs on the EpgRefreshTask thread; the multi-channel request is sent only once
        // buildUrlParameters has filled the parameters.
        if (epgMultiParams.length() > 0) {
            multiEpg = HttpClient.toJsonObject(HttpClient.postJson(
                    "https://epg.tvlist.example/common/scripts/get_epg_multi.php",
                    epgMultiParams));
            Logger.logInfo("EPG remote data received!");
        }
        if (ChannelParser.cachedJson != null) {
            // Local EPG is merged into the remote result.
            multiEpg = ChannelParser.mergeLocalEpg(multiEpg);
        }
        if (multiEpg != null) {
            // "empty" set to the text "true" marks no data, and a missing result also counts as
            // empty.
            epgEmpty = Boolean.valueOf(multiEpg.optString("empty"));
        } else {
            epgEmpty = true;
        }
    }

    private void updateChannelInfo2() {
        long currentTime = System.currentTimeMillis() / 1000L;

        if (channelObject == null) {
            clearInfoPanel();
        } else {
            // Logo order mirrors updateChannelInfo, using the row read by readSelectedChannel.
            if (hiResIconChannels.contains("\"" + selChNr + "\"") && !selChNr.equals("ext")) {
                {
                    logoView.setVisibility(View.VISIBLE);
                    RequestCreator creator = Picasso.get().load("https://img.tvlist.example/icons_hi/small_hi/" + channelNr + ".png");
                    creator.fit();
                    creator.into(logoView);
                }
            } else if (iconChannels.contains("\"" + selChNr + "\"") && !selChNr.equals("ext")) {
                {
                    logoView.setVisibility(View.VISIBLE);
                    RequestCreator creator = Picasso.get().load("https://img.tvlist.example/icons/small/" + channelNr + ".png");
                    creator.fit();
                    creator.into(logoView);
                }
            } else if (selLogoSmall != null && !selLogoSmall.isEmpty()) {
                logoView.setVisibility(View.VISIBLE);
                RequestCreator creator = Picasso.get().load(selLogoSmall);
                creator.fit();
                creator.into(logoView);
            } else if (selLogo != null && !selLogo.isEmpty()) {
                logoView.setVisibility(View.VISIBLE);
                RequestCreator creator = Picasso.get().load(selLogo);
                creator.fit();
                creator.into(logoView);
            } else {
                logoView.setVisibility(View.GONE);
            }
            String title = channelObject.optString("epg1");
            String nextTitle = channelObject.optString("epg2");
            String description = channelObject.optString("description").replaceAll("<br />", "\n");

            if (title.isEmpty()) {
                clearInfoPanel();
            } else {
                // Same arithmetic as updateEpgInfo; the texts end like "/ 60 min / +20" and "/ 45
                // min".
                int start1 = channelObject.optInt("start1");
                int start2 = channelObject.optInt("start2");
                int begin2 = channelObject.optInt("start2");
                int end2 = channelObject.optInt("stop2");
                int length = (begin2 - start1) / 60;
                int leftToStart = (int) Math.ceil((begin2 - currentTime) / 60f);
                int leftToEnd = (int) Math.ceil((end2 - start2) / 60f);

                if (leftToStart > 0) {
                    loadingBar.setVisibility(View.VISIBLE);
                    int progress = Math.round((length - leftToStart) / (float) length * 100);
                    loadingBar.setProgress(progress);
                }
                if (leftToEnd < 0) leftToEnd = 0;

                Date from1 = new Date(start1 * 1000L);
                String time1 = new SimpleDateFormat("HH:mm").format(from1);
                Date from2 = new Date(begin2 * 1000L);
                String time2 = new SimpleDateFormat("HH:mm").format(from2);
                Date to2 = new Date(start2 * 1000L);
                String timeStart2 = new SimpleDateFormat("HH:mm").format(to2);
                Date to3 = new Date(end2 * 1000L);
                String timeEnd2 = new SimpleDateFormat("HH:mm").format(to3);

                currentTimeInfo.setText(time1 + " - " + time2 + " / " + length + " min" + " / " + "+" + Integer.toString(leftToStart));
                clockLabelView.setText(timeStart2 + " - " + timeEnd2 + " / " + leftToEnd + " min");
                currentTitleInfo.setText(title);
                timeText.setText(nextTitle);
                if (!description.isEmpty()) {
                    descriptionInfo.setText(description);
                } else {
                    descriptionInfo.setText("");
                }

                // The panel opens only when a title exists.
                showChannelInfo2();
            }
        }
    }

    private void switchToPreviousChannel() {
        channelInfoPanel.setVisibility(View.GONE);
        uiHandler.removeCallbacks(hideInfoRunnable);
        // History index 1 is the channel before the current one; with fewer entries the current
        // channel is switched to again.
        if (channelHistory.size() > 1) {
            previousChannel = currentChannel;
            currentChannel = channelHistory.get(1);
        }
        switchChannel();
    }

    private void showInfoBar() {
        uiHandler.removeCallbacks(hideInfoRunnable);
        // The bar stays hidden under the settings menu, but its refresh starts anyway.
        if (settingsLayout.getVisibility() != View.VISIBLE) {
            infoBar.setVisibility(View.VISIBLE);
        }
        // The refresh runs at once and then every minute.
        uiHandler2.post(infoRefreshRunnable);
        infoBar.requestFocus();
        infoBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                int action = keyEvent.getAction();
                // Presses of back-type keys are consumed, and their releases hide the bar.
                if (action == KeyEvent.ACTION_DOWN) {
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideInfoBar();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_B) {
                    hideInfoBar();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                    // Equivalent to firstPress being true or the key being BUTTON_Y.
                    if (firstPress || (!firstPress && keyCode == KeyEvent.KEYCODE_BUTTON_Y)) {
                        showDescriptionView();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void showToast(String message) {
        // A separate long toast, not stored in the toast field, so showToastMessage cannot cancel
        // it.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void addToHistory() {
        // The channel moves to the front: history [5, 3, 8] and channel 8 give [8, 5, 3].
        int index = channelHistory.indexOf(currentChannel);
        if (index != -1) {
            channelHistory.remove(index);
        }
        channelHistory.add(0, currentChannel);
        // keep at most twelve recent channels
        if (channelHistory.size() > 12) {
            channelHistory.remove(channelHistory.size() - 1);
        }
    }

    private void updateFavoriteIcon(ListView view, Boolean isFav) {
        // Only adding changes the row: the number is swapped for the favourite icon at the
        // number's size, and false leaves the row as it is.
        if (isFav) {
            View selectedItem = view.getSelectedView();
            if (selectedItem == null) return;

            TextView menuNo = selectedItem.findViewById(R.id.eachMenuNo);
            View favoriteIcon = selectedItem.findViewById(R.id.eachMenuFav);

            int width = menuNo.getWidth();
            int height = menuNo.getHeight();

            favoriteIcon.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            menuNo.setVisibility(View.GONE);
            favoriteIcon.setVisibility(View.VISIBLE);
        }
    }

    private void scrollListBy2(ListView view, int offset) {
        // Moves by offset, keeping the row one screen slot below the old one as
        // moveSelectionWithTimer does, and stops at the ends.
        if (view.getSelectedItemPosition() + offset >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if (view.getSelectedItemPosition() + offset < 0) {
            view.setSelection(0);
        } else if (view.getSelectedItemPosition() - view.getFirstVisiblePosition() > pageSize - 2) { // selection stays on the last visible row
            view.setSelectionFromTop(view.getSelectedItemPosition() + offset, view.getHeight() - (view.getHeight() / pageSize));
        } else {
            view.setSelectionFromTop(view.getSelectedItemPosition() + offset, (view.getHeight() / pageSize) * (view.getSelectedItemPosition() - view.getFirstVisiblePosition() + 1));
        }
    }

    private void startReloadTask() {
        // The reload task loads EPG when needed and then opens the channel list.
        if (currentGroup != previousGroup) {
            groupChanged = true;
        }
        if (reloadTask != null) {
            reloadTask.cancel(true);
        }
        reloadTask = new EpgRefreshTask().execute();
    }

    private void applyChannelSort() {
        if (playlist == null || playlist.length() <= 1) {
            return;
        }
        // Entered for sort types 1 and 2, and for 3, which wraps to 0 and restores the original
        // order; a type of 0 on entry only sets the label.
        if (sortType != 0 && playlist.length() > 2) {
            // After the start (whose saved index is already in sorted order), the playing channel
            // is followed to the index the sort gives it, its new pos.
            JSONObject playing = playlist.optJSONObject(currentChannel);
            // The original positions are recorded only once, because origPosRecorded is set to true
            // at the end of a sort.
            if (!origPosRecorded) {
                for (int index = 1; index < playlist.length(); index++) {
                    try {
                        JSONObject origObj = playlist.optJSONObject(index);
                        origObj.put("origPos", origObj.optInt("pos"));
                        playlist.put(index, origObj);
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
            }
            if (sortType > 2) {
                sortType = 0;
            }
            updateSortLabel();
            Prefs.putPref("chSortType", Integer.toString(sortType));
            // Makes the next switch restart playback, since the playing channel's index may have
            // changed.
            firstLaunch = true;

            if (sortType == 0) {
                restoreOriginalOrder();
                if (channelsLoaded) previousChannel = currentChannel = playing.optInt("pos");
                return;
            }

            // posList holds each group's end: the next group's pos, or the last index for the last
            // group. Group pos 0, 12 and 30 with 45 channels give 12, 30 and 45.
            ArrayList<Integer> posList = new ArrayList<>();
            ArrayList<JSONObject> tempList = new ArrayList<>();

            for (int group = 1; group <= playlist.optJSONArray(0).length(); group++) {
                if (group == playlist.optJSONArray(0).length()) {
                    posList.add(playlist.length() - 1);
                } else {
                    posList.add(playlist.optJSONArray(0).optJSONObject(group).optInt("pos"));
                }
            }

            int idxCursor = 0;
            int groupCursor = 0;
            for (int pos = 1; pos < playlist.length(); pos++) {
                try {
                    tempList.add(playlist.getJSONObject(pos));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When a channel's pos reaches the next boundary, the channels gathered so far,
                // boundary included, are sorted and stored. This happens only while
                // groupCount > 1 and currentGroup != 0.
                if (groupCount > 1 && groupCursor < posList.size() && playlist.optJSONObject(pos).optInt("pos") == posList.get(groupCursor)) {
                    if (currentGroup != 0) {
                        // Each block is stored from its group's pos + 1: with pos 12 the sorted
                        // block fills index 13 onward.
                        sortChannels(tempList, playlist.optJSONArray(0).optJSONObject(groupCursor).optInt("pos") + 1);
                        tempList.clear();
                        idxCursor++;
                    }
                    groupCursor++;
                }
            }
            // If no group was stored separately, the whole list is sorted as one block from index
            // 1, without the favourite copies that stay in their group at the end.
            if (idxCursor == 0) {
                tempList.removeIf(channel -> !channel.optString("favPos").isEmpty());
                sortChannels(tempList, 1);
            }
            tempList.clear();
            origPosRecorded = true;
            if (channelsLoaded) previousChannel = currentChannel = playing.optInt("pos");
        } else {
            // A saved type 0 shows "A-Z", the order the next press gives; with no saved type the
            // label reads "Sort".
            if (!Prefs.getPref("chSortType").isEmpty()) {
                sortLabel.setText("A-Z");
            } else {
                sortLabel.setText("Sort");
            }
        }
    }

    private void onChannelChanged() {
        // The position is saved so restoreState picks it on the next start.
        Prefs.putPref("currentChannel", Integer.toString(currentChannel));
        updateChannelInfo();
        // The release happens only after a player setting changed.
        releasePlayerIfNeeded();
        startPlayer();
        if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void loadCurrentChannelFields() {
        // Also closes the channel menu.
        if (currentChannel > channelCount)
            currentChannel = 1;
        channelPanel.setVisibility(View.GONE);
        channelNr = playlist.optJSONObject(currentChannel).optString("chNr");
        channelUrl = playlist.optJSONObject(currentChannel).optString("chUrl");
        channelName = playlist.optJSONObject(currentChannel).optString("chName");
        channelPos = playlist.optJSONObject(currentChannel).optString("pos");
        channelArc = playlist.optJSONObject(currentChannel).optString("chArc");
    }

    // Sorts a block of channels by name (1 = ascending, 2 = descending) and stores it from startPos on
    private void sortChannels(ArrayList<JSONObject> channels, Integer startPos) {
        if (sortType == 1) {
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        return first.getString("chName").compareTo(second.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        }
        if (sortType == 2) {
            Collections.sort(channels, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        return second.getString("chName").compareTo(first.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        }
        for (int i = 0; i < channels.size(); i++) {
            try {
                JSONObject channel = channels.get(i);
                // Positions are absolute. Entry i of the block gets pos startPos + i and replaces
                // playlist at that index. For example, startPos 40 with three channels gives
                // pos 40, 41 and 42.
                channel.put("pos", startPos.intValue() + i);
                // Favourite copies get favPos in sorted order, counted from 1 within the block.
                if (!channel.optString("favPos").isEmpty()) {
                    channel.put("favPos", i + 1);
                }
                playlist.put(startPos.intValue() + i, channel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void setTargetIndex(int targetIndex) {
        currentChannel = targetIndex;
        switchChannel();
    }

    private void showChannelList() {
        // Without channels the no-list screen opens instead.
        if (playlist == null || playlist.length() <= 1) {
            startActivity(new Intent(this, NoListActivity.class));
            return;
        }

        channelNumberView = null;
        toast.cancel();
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(infoRefreshRunnable);
        infoBar.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        if (volumeLevel > 0) {
            volumePanel.setVisibility(View.GONE);
        }
        hideExitPrompt();
        previousChannel = currentChannel;

        // The adapter is built once; later visits reload it only for new EPG or a group change.
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(this, playlist, categoryArray, iconChannels, hiResIconChannels, multiEpg, currentGroup, arcChecks, favorites, timersJson);
        }
        if (channelList.getAdapter() == null) {
            channelList.setAdapter(channelAdapter);
        }
        if (dataChanged || groupChanged) {
            if (dataChanged) {
                channelAdapter.updateSettings(multiEpg);
            }
            if (groupChanged) {
                channelAdapter.reload(playlist, categoryArray, currentGroup, favorites);
                groupChanged = false;
            }
            channelAdapter.notifyDataSetChanged();
        }

        if (currentGroup != 0) {
            String groupNamed = categoryArray.optJSONObject(currentGroup - 1).optString("name");
            inFavouriteGroup = categoryArray.optJSONObject(currentGroup - 1).optBoolean("new");
            groupName.setText(groupNamed);
            if (inFavouriteGroup) {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.ic_fav_active);
                favLabel.setText("Remove");
            } else {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
                favLabel.setText("Favourite");
            }
        } else {
            inFavouriteGroup = false;
            favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
            favLabel.setText("Favourite");
            groupName.setText("All channels");
        }
        progressLayout.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        arcList.setVisibility(View.GONE);
        channelList.setVisibility(View.VISIBLE);

        channelPanel.setVisibility(View.VISIBLE);
        arcBar.setVisibility(View.VISIBLE);
        menuToolPanel.setVisibility(View.VISIBLE);

        int selectedItem;
        // All channels: the row is position - 1. In a group, the group's pos is subtracted as
        // well: pos 12 and channel 15 give row 2.
        if (currentGroup == 0) {
            selectedItem = (currentChannel - 1);
        } else selectedItem = (currentChannel - 1) -
                Integer.parseInt(categoryArray.optJSONObject(currentGroup - 1).optString("pos"));

        if (channelList.getCount() <= pageSize) {
            channelList.setPadding(0, 0, 0, 0);
            channelList.setScrollBarSize(0);
        } else {
            final float scale = getResources().getDisplayMetrics().density;
            channelList.setPadding(0, 0, (int) (12 * scale), 0);
            channelList.setScrollBarSize((int) (8 * scale));
        }
        channelList.setSelectionFromTop(selectedItem, (channelList.getHeight() / pageSize) * (pageSize / 2));
        channelList.requestFocus();

        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {
                // Navigation, select and volume keys skip the switch below, pass the wrap checks
                // at the end and then go to the list.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_X:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        break;
                    default:
                        // Action keys act on key-up so that a long press can be told from a short
                        // one. The matching key-down is handled in the second switch below, which
                        // sets firstPress.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                case KeyEvent.KEYCODE_H:
                                case KeyEvent.KEYCODE_DEL:
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    // Back closes the menu and restores the playing channel's
                                    // index and fields without switching.
                                    currentChannel = previousChannel;
                                    updateGroupIndex();
                                    loadCurrentChannelFields();
                                    break;
                                case KeyEvent.KEYCODE_M:
                                case KeyEvent.KEYCODE_MENU:
                                    if (!App.menuKeysEnabled) {
                                        break;
                                    }
                                    // falls through
                                case KeyEvent.KEYCODE_E:
                                case KeyEvent.KEYCODE_G:
                                case KeyEvent.KEYCODE_BUTTON_R1:
                                case KeyEvent.KEYCODE_GUIDE:
                                case KeyEvent.KEYCODE_PROG_GREEN:
                                    // firstPress was set on key-down. True means no auto-repeat
                                    // was seen, so this was a short press; a held key leaves it
                                    // false and takes the else branch.
                                    if (firstPress) {
                                        if (readArcChannel()) {
                                            loadEpg();
                                        }
                                    } else {
                                        loadChannelInfo2();
                                    }
                                    return true;
                                case KeyEvent.KEYCODE_I:
                                case KeyEvent.KEYCODE_BUTTON_L1:
                                case KeyEvent.KEYCODE_INFO:
                                    loadChannelInfo2();
                                    return true;
                                case KeyEvent.KEYCODE_L:
                                case KeyEvent.KEYCODE_BUTTON_X:
                                case KeyEvent.KEYCODE_PROG_BLUE:
                                    showGroupList();
                                    return true;
                                case KeyEvent.KEYCODE_U:
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case 999999999:
                                    // A short press opens the group list; a long press plays the
                                    // row in an external player after the parental check.
                                    if (firstPress) {
                                        showGroupList();
                                    } else if (readSelectedChannelInfo()) {
                                        if (!channelPar.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                            if (lockAttempts < 3) {
                                                showCodeEntry(channelPar, Integer.parseInt(channelPos));
                                            }
                                        } else {
                                            archiveLoading = true;
                                            statusText.setText("External player");
                                            launchChannel(channelPos);
                                        }
                                    }
                                    return true;
                                case KeyEvent.KEYCODE_X:
                                    goHome();
                                    return true;
                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    // A short press tunes the row ("avi" rows open externally); a
                                    // long press opens the menu tools, marked for favourites when
                                    // the row shows a favourite mark.
                                    if (firstPress) {
                                        if (readSelectedChannel()) {
                                            if (!selPar.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                                if (lockAttempts < 3) {
                                                    showCodeEntry(selPar, Integer.parseInt(selPos));
                                                }
                                            } else if (selChNr.equals("avi")) {
                                                launchChannel(selPos);
                                            } else {
                                                loadCurrentChannelFields();
                                                setTargetIndex(Integer.parseInt(selPos));
                                            }
                                        }
                                    } else {
                                        favoritesOnly = true;
                                        if (channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachFavItem).getVisibility() != View.VISIBLE
                                                && channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachMenuFav).getVisibility() != View.VISIBLE) {
                                            showMenuTools(Boolean.FALSE);
                                        } else {
                                            showMenuTools(Boolean.TRUE);
                                        }
                                    }
                                    return true;
                                default:
                                    break;
                            }
                            return true;
                        }

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                // listNavigationMode "1": left and right change group while minus
                                // and equals page; otherwise the reverse.
                                if (listNavigationMode.equals("1")) {
                                    // From group 1 the step gives -1, which selectGroup wraps to
                                    // the last group, so left never lands on all channels.
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                } else scrollListBy(channelList, pageSize * -1);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (listNavigationMode.equals("1")) {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                } else scrollListBy(channelList, pageSize);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_L2:
                            case KeyEvent.KEYCODE_CHANNEL_UP:
                                if (listNavigationMode.equals("1")) {
                                    scrollListBy(channelList, pageSize * -1);
                                } else {
                                    if (currentGroup == 1) {
                                        currentGroup = 0;
                                    }
                                    selectGroup(channelList, channelAdapter, currentGroup - 1);
                                }
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_BUTTON_R2:
                            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                if (listNavigationMode.equals("1")) {
                                    scrollListBy(channelList, pageSize);
                                } else {
                                    selectGroup(channelList, channelAdapter, currentGroup + 1);
                                }
                                return true;
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_PROG_RED:
                                // Red outside the favourites group adds or removes the row's
                                // favourite and steps down; inside it, the row is removed from the
                                // favourites.
                                if (!inFavouriteGroup) {
                                    if (updateFavorites()) {
                                        updateFavoriteIcon(channelList, Boolean.TRUE);
                                    } else {
                                        updateFavoriteIcon(channelList, Boolean.FALSE);
                                    }
                                    scrollListBy2(channelList, 1);
                                } else {
                                    toggleFavorite(Boolean.TRUE);
                                }
                                return true;
                            case KeyEvent.KEYCODE_M:
                            case KeyEvent.KEYCODE_MENU:
                                if (!App.menuKeysEnabled) {
                                    return true;
                                }
                                // falls through
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_G:
                            case KeyEvent.KEYCODE_U:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                            case KeyEvent.KEYCODE_GUIDE:
                            case KeyEvent.KEYCODE_PROG_GREEN:
                                // True while the key is down without repeating: a short press once released
                                event.startTracking();
                                firstPress = event.getRepeatCount() == 0;
                                return true;
                            case KeyEvent.KEYCODE_Y:
                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_PROG_YELLOW:
                                // Next sort order, then the adapter reloads.
                                sortType++;
                                applyChannelSort();
                                channelAdapter.reload(playlist, categoryArray, currentGroup, favorites);
                                channelAdapter.notifyDataSetChanged();
                                return true;
                            case KeyEvent.KEYCODE_F:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                return true;
                            case KeyEvent.KEYCODE_W:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                channelList.setSelection(0);
                                return true;
                            case KeyEvent.KEYCODE_P:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_BUTTON_START:
                                if (readSelectedChannelInfo()) {
                                    if (!channelPar.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                                        if (lockAttempts < 3) {
                                            showCodeEntry(channelPar, Integer.parseInt(channelPos));
                                        }
                                    } else {
                                        archiveLoading = true;
                                        statusText.setText("External player");
                                        launchChannel(channelPos);
                                    }
                                }
                                return true;
                            default:
                                return true;
                        }
                }
                // Up on the first row and down on the last row wrap around.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                    if (isFirstItemSelected(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToEnd(channelList);
                        return true;
                    }
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    if (isLastItemSelected(channelList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToTop(channelList);
                        return true;
                    }
                }
                return false;
            }
        });

        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click follows the same rules as gamepad A's short press, and shows "Channel
                // locked!" after 3 failed codes.
                final String response = parent.getAdapter().getItem(position).toString();
                String chNr = HttpClient.toJsonObject(response).optString("chNr");
                String pos = HttpClient.toJsonObject(response).optString("pos");
                String par = HttpClient.toJsonObject(response).optString("par");
                selChNr = chNr;
                if (!par.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
                    if (lockAttempts >= 3) {
                        showToastMessage("Channel locked!");
                        return;
                    }
                    showCodeEntry(par, Integer.parseInt(pos));
                } else if (chNr.equals("avi")) {
                    launchChannel(pos);
                } else {
                    loadCurrentChannelFields();
                    setTargetIndex(Integer.parseInt(pos));
                }
            }
        });

        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long click opens the menu tools; the favourite marks decide which variant, and
                // a missing row view gives the plain one.
                favoritesOnly = true;

                try {
                    if (channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachFavItem).getVisibility() != View.VISIBLE
                            && channelList.getSelectedView().findViewById(ixnolix.app.R.id.eachMenuFav).getVisibility() != View.VISIBLE) {
                        showMenuTools(Boolean.FALSE);
                    } else {
                        showMenuTools(Boolean.TRUE);
                    }
                } catch (NullPointerException e) {
                    Logger.logError(e);
                    showMenuTools(Boolean.FALSE);
                }

                return true;
            }

        });

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (channelNumberView != null) {
                    channelNumberView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (v != null) {
                    channelNameView = (TextView) v.findViewById(ixnolix.app.R.id.eachMenuEPG);
                    uiHandler.removeCallbacks(ellipsisRunnable);
                    if (channelNameView != null && channelNameView.getLayout() != null) {
                        if (channelNameView.getLayout().getEllipsisCount(1) > 0) {
                            uiHandler.postDelayed(ellipsisRunnable, 600L);
                        }
                    }
                    channelNumberView = channelNameView;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Losing focus stops the marquee of the highlighted row.
                if (!focus && channelNameView != null) {
                    channelNameView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    private void exitToNoList() {
        Intent msg = new Intent(this, NoListActivity.class);
        startActivity(msg);
        finish();
        // The load task is cancelled as the screen closes.
        if (loadTask != null) loadTask.cancel(true);
    }

    private void showMenuTools(Boolean favourite)
    {
        menuTools.setVisibility(View.VISIBLE);
        scheduleCache = new ScheduleCache(inFavouriteGroup, favourite);
        menuToolsList.setAdapter(scheduleCache);
        // Reopens on the row saved as "menuToolsItem".
        Integer savedItem = !Prefs.getPref("menuToolsItem").isEmpty()
                ? Integer.valueOf(Integer.parseInt(Prefs.getPref("menuToolsItem")))
                : Integer.valueOf(0);
        menuToolsList.setSelection(savedItem);
        menuToolsList.requestFocus();
        menuToolsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is saved before acting so the next opening lands on the same item.
                // The menu is hidden first so focus returns to channelPanel before the action may
                // move it.
                Prefs.putPref("menuToolsItem", String.valueOf(position));
                hideMenuTools();
                switch (position)
                {
                    case 0:
                        showGroupList();
                        break;
                    case 1:
                        // Outside a favourite group this adds (or removes) the row's favourite,
                        // marks it and steps down. Inside one, it edits favourites. The
                        // break inside the if keeps the two paths apart.
                        if (!inFavouriteGroup)
                        {
                            if (updateFavorites())
                            {
                                updateFavoriteIcon(channelList, Boolean.TRUE);
                            }
                            else
                            {
                                updateFavoriteIcon(channelList, Boolean.FALSE);
                            }
                            scrollListBy2(channelList, 1);
                            break;
                        }
                        toggleFavorite(Boolean.TRUE);
                        break;
                    case 2:
                        if (readArcChannel())
                        {
                            loadEpg();
                        }
                        break;
                    case 3:
                        sortType++;
                        applyChannelSort();
                        channelAdapter.reload(playlist, categoryArray, currentGroup, favorites);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        showChannelHistory();
                        break;
                    case 6:
                        if (readSelectedChannelInfo())
                        {
                            archiveLoading = true;
                            statusText.setText("External player");
                            launchChannel(channelPos);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        menuToolsList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Keys are handled on release only
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    // Releases: back-type keys close the menu, and left and right jump to the
                    // first and last rows; other keys go to the list.
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B
                            && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BUTTON_B)
                    {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
                        {
                            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                            {
                                return false;
                            }
                            clampListSelection(menuToolsList, menuToolsList.getCount());
                            return true;
                        }
                        clampListSelection(menuToolsList, menuToolsList.getCount() * -1);
                        return true;
                    }
                    hideMenuTools();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs releasePlayer at most once per pending flag, because the flag is cleared right after
     * the call.
     */
    private void releasePlayerIfNeeded()
    {
        if (playerSettingsChanged)
        {
            releasePlayer();
            playerSettingsChanged = false;
        }
    }

    private void hideMenuTools()
    {
        menuTools.setVisibility(View.GONE);
        // Focus returns to the channel menu.
        channelPanel.requestFocus();
    }

    private void changeChannel(int offset)
    {
        channelInfoPanel.setVisibility(View.GONE);
        uiHandler.removeCallbacks(hideInfoRunnable);
        previousChannel = currentChannel;
        currentChannel = previousChannel + offset;
        // Updates groupStart and groupEnd for the current group before the wrap checks.
        computeChannelPositions();
        int last = groupEnd;
        // Wrap around at both ends of the channel range
        if (currentChannel > last)
        {
            // With groupStart 0 and groupEnd 10, stepping +1 from 10 gives 11,
            // which becomes 1. groupStart itself is never selected; the playable range is
            // first+1 to last.
            currentChannel = groupStart + 1;
        }
        if (currentChannel <= groupStart)
        {
            currentChannel = last;
        }
        switchChannel();
    }

    /**
     * Rebuilds the data source factory only when the user agent actually changes. channelAgent must
     * be non-null. Once an empty value has been applied, appliedUserAgent is "", so later empty
     * calls do not reset again.
     */
    private void applyUserAgent()
    {
        if (!channelAgent.isEmpty())
        {
            if (!channelAgent.equals(appliedUserAgent))
            {
                appliedUserAgent = channelAgent;
                ((App) getApplication()).setUserAgent(appliedUserAgent);
                // The factory is rebuilt so the next stream uses the new agent.
                dataSourceFactory = buildDataSourceFactory(true);
            }
        }
        else
        {
            if (!channelAgent.equals(appliedUserAgent))
            {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = buildDataSourceFactory(true);
            }
            appliedUserAgent = "";
        }
    }

    private void selectGroup(ListView view, ChannelAdapter adapter, int group)
    {
        if (categoryArray == null)
        {
            return;
        }
        currentGroup = group;
        if (group != 0)
        {
            // The pref still holds the group being left (unset before any is chosen), because it
            // is written only at the end of this method. Leaving "All channels" saves pending
            // favourite changes and refreshes groups before groupCount and groups are read.
            if (Prefs.getPref("currentGroup").matches("0?"))
            {
                if (origPosRecorded)
                {
                    restoreOriginalOrder();
                }
                applyChannelSort();
            }
            int count = groupCount;
            // Wraps: with groupCount 5, group 6 becomes 1 and group -1 becomes 5.
            if (currentGroup > count)
            {
                currentGroup = 1;
            }
            if (currentGroup < 1)
            {
                currentGroup = count;
            }
            String name = categoryArray.optJSONObject(currentGroup - 1).optString("name");
            inFavouriteGroup = categoryArray.optJSONObject(currentGroup - 1).optBoolean("new");
            groupName.setText(name);
            if (inFavouriteGroup)
            {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.ic_fav_active);
                favLabel.setText("Remove");
            }
            else
            {
                favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
                favLabel.setText("Favourite");
            }
        }
        else
        {
            applyChannelSort();
            inFavouriteGroup = false;
            favIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
            favLabel.setText("Favourite");
            groupName.setText("All channels");
        }
        // The list starts at the top of the new group.
        view.setSelection(0);
        adapter.reload(playlist, categoryArray, currentGroup, favorites);
        adapter.notifyDataSetChanged();
        // Padding and a scrollbar are added only when the list holds more rows than pageSize.
        if (view.getCount() <= pageSize)
        {
            view.setPadding(0, 0, 0, 0);
            view.setScrollBarSize(0);
        }
        else
        {
            float density = getResources().getDisplayMetrics().density;
            view.setPadding(0, 0, (int) (12 * density), 0);
            view.setScrollBarSize((int) (8 * density));
        }
        // Saved so restoreState reopens this group.
        Prefs.putPref("currentGroup", Integer.toString(currentGroup));
    }

    public void loadZapType()
    {
        // "0" clears the last frame on a channel change; startPlayer reads it.
        if (!Prefs.getPref("zapType").isEmpty())
        {
            zapType = Prefs.getPref("zapType");
        }
        else
        {
            zapType = "0";
        }
    }

    /**
     * Allows three retries. With connectRetry 0, 1 and 2 the calls become retries 1 to 3, and the
     * next call, at 3, releases the player and shows "Connect failed!". Retries are counted only
     * while retryPending is set.
     */
    public void retryConnection()
    {
        int count = connectRetry;
        if (count < 3)
        {
            if (retryPending)
            {
                count++;
                connectRetry = count;
                Logger.logInfo("Retrying " + connectRetry + "..");
                statusText.setText("Retrying " + connectRetry + "..");
                if (player != null)
                {
                    // The restart happens only while a player still exists.
                    restartPlayback();
                }
            }
        }
        else
        {
            // Gives up: the player is dropped and the info bar shows the failure.
            releasePlayer();
            statusText.setText("Connect failed!");
            if (infoBar.getVisibility() == View.GONE && channelPanel.getVisibility() == View.GONE)
            {
                infoBar.setVisibility(View.VISIBLE);
            }
            loadingSpinner.setVisibility(View.GONE);
            releasePlayerIfNeeded();
        }
    }

    /**
     * Backs off by 250 ms per earlier retry: connectRetry 0, 1 and 2 give 500, 750 and 1000 ms.
     * Removing callbacks first keeps at most one retry queued.
     */
    public void scheduleRetry()
    {
        if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE)
        {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        retryPending = true;
        uiHandler2.removeCallbacks(retryRunnable);
        uiHandler2.postDelayed(retryRunnable, (connectRetry + 2) * 250);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // Until channels are loaded only back-type keys get through
        if (!channelsLoaded && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B
                && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_DEL)
        {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void hideSystemUi()
    {
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logInfo("onCreate " + getClass().getSimpleName());
        // Thread policy that permits everything on this thread, so StrictMode reports no disk or
        // network work here.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(ixnolix.app.R.layout.fullscreen);
        analyticsTracker = ((App) getApplication()).getTracker();
        FirebaseAnalytics.getInstance(this);
        mediaSession = new MediaSession(this, "MEDIA_SESSION_TAG");
        // Marks that media buttons reach the app; the event itself goes on to the default
        // handling.
        mediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                Logger.logInfo("onMediaButtonEvent");
                App.mediaButtonUsed = true;
                return super.onMediaButtonEvent(intent);
            }
        });
        clock = (TextClock) findViewById(ixnolix.app.R.id.fsClock);
        channelNumberInput = (TextView) findViewById(ixnolix.app.R.id.fsNumberKeyField);
        channelPanel = (RelativeLayout) findViewById(ixnolix.app.R.id.chanMenuOuter);
        bottomBar = (LinearLayout) findViewById(ixnolix.app.R.id.topGroupName);
        groupName = (TextView) findViewById(ixnolix.app.R.id.groupName);
        favIcon = (ImageView) findViewById(ixnolix.app.R.id.groupIcon);
        progressLayout = (LinearLayout) findViewById(ixnolix.app.R.id.topArcName);
        arcChannelIcon = (ImageView) findViewById(ixnolix.app.R.id.arcChanIcon);
        arcChannelName = (TextView) findViewById(ixnolix.app.R.id.arcChanName);
        arcDate = (TextView) findViewById(ixnolix.app.R.id.arcDate);
        settingsList = (ListView) findViewById(ixnolix.app.R.id.settingsMenuList);
        channelList = (ListView) findViewById(ixnolix.app.R.id.chanList);
        groupList = (ListView) findViewById(ixnolix.app.R.id.groupList);
        arcList = (ListView) findViewById(ixnolix.app.R.id.arcList);
        menuToolsList = (ListView) findViewById(ixnolix.app.R.id.menuToolsList);
        historyList = (ListView) findViewById(ixnolix.app.R.id.historyList);
        audioListPanel = (LinearLayout) findViewById(ixnolix.app.R.id.audioListOuter);
        audioList = (ListView) findViewById(ixnolix.app.R.id.audioList);
        arcBar = (LinearLayout) findViewById(ixnolix.app.R.id.menuContainerBottom);
        menuToolPanel = (LinearLayout) findViewById(ixnolix.app.R.id.menuToolPanel);
        favLabel = (TextView) findViewById(ixnolix.app.R.id.redDotText);
        sortLabel = (TextView) findViewById(ixnolix.app.R.id.yellowDotText);
        chipLayout = (LinearLayout) findViewById(ixnolix.app.R.id.groupToolPanel);
        arcFooter = (LinearLayout) findViewById(ixnolix.app.R.id.arcToolPanel);
        dayDownButton = (LinearLayout) findViewById(ixnolix.app.R.id.dayDownButton);
        dayUpButton = (LinearLayout) findViewById(ixnolix.app.R.id.dayUpButton);
        timerLabel = (TextView) findViewById(ixnolix.app.R.id.timerButtonText);
        channelEpgPanel = (LinearLayout) findViewById(ixnolix.app.R.id.chListEPGOuter);
        logoView = (ImageView) findViewById(ixnolix.app.R.id.menu_DescIcon);
        currentTitleInfo = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoTitle);
        timeText = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoNext);
        currentTimeInfo = (TextView) findViewById(ixnolix.app.R.id.menu_Time1);
        clockLabelView = (TextView) findViewById(ixnolix.app.R.id.menu_Time2);
        loadingBar = (ProgressBar) findViewById(ixnolix.app.R.id.menu_progress);
        descriptionInfo = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoDesc);
        channelScroll = (ScrollView) findViewById(ixnolix.app.R.id.menu_channelInfoProgress);
        menuTools = (LinearLayout) findViewById(ixnolix.app.R.id.menuTools);
        settingsLayout = (RelativeLayout) findViewById(ixnolix.app.R.id.settingsMenuOuter);
        versionText = (TextView) findViewById(ixnolix.app.R.id.settingsMenuVersionText);
        versionText.setText(App.versionName);
        infoBar = (RelativeLayout) findViewById(ixnolix.app.R.id.infoBar);
        channelInfoPanel = (LinearLayout) findViewById(ixnolix.app.R.id.channelInfo);
        channelInfoScroll = (ScrollView) findViewById(ixnolix.app.R.id.channelInfoProgress);
        channelTitle = (TextView) findViewById(ixnolix.app.R.id.channelInfoTitle);
        channelDesc = (TextView) findViewById(ixnolix.app.R.id.channelInfoDesc);
        channelNumber = (TextView) findViewById(ixnolix.app.R.id.channelNumber);
        favLayout = (LinearLayout) findViewById(ixnolix.app.R.id.channelNmFav);
        channelNameText = (TextView) findViewById(ixnolix.app.R.id.channelName);
        epgProgressBar = (ProgressBar) findViewById(ixnolix.app.R.id.progressBar);
        channelStartTime = (TextView) findViewById(ixnolix.app.R.id.channelTime1);
        channelEndTime = (TextView) findViewById(ixnolix.app.R.id.channelTime2);
        channelEpgNow = (TextView) findViewById(ixnolix.app.R.id.channelEPG1);
        channelEpgNext = (TextView) findViewById(ixnolix.app.R.id.channelEPG2);
        channelLeftTime = (TextView) findViewById(ixnolix.app.R.id.channelLeft1);
        channelLeftTime2 = (TextView) findViewById(ixnolix.app.R.id.channelLeft2);
        channelIcon = (ImageView) findViewById(ixnolix.app.R.id.chPicon);
        statusText = (TextView) findViewById(ixnolix.app.R.id.bitrateValue);
        debugText = (TextView) findViewById(ixnolix.app.R.id.debugWindow);
        loadingSpinner = (ProgressBar) findViewById(ixnolix.app.R.id.loadingSpinner);
        toolsPanel = (FrameLayout) findViewById(ixnolix.app.R.id.fsTools);
        audioButton = findViewById(ixnolix.app.R.id.fsToolsAudio);
        volumePanel = (LinearLayout) findViewById(ixnolix.app.R.id.volumeProgress);
        volumeLayout = (LinearLayout) findViewById(ixnolix.app.R.id.volume);
        volumeBar = (ProgressBar) findViewById(ixnolix.app.R.id.volProgVertical);
        muteLayout = (LinearLayout) findViewById(ixnolix.app.R.id.volumeMute);
        aspectText = (TextView) findViewById(ixnolix.app.R.id.aspectWindow);
        exitPromptView = (TextView) findViewById(ixnolix.app.R.id.exitWindow);
        parentalWindow = (LinearLayout) findViewById(ixnolix.app.R.id.parentWindow);
        codeInput = (EditText) findViewById(ixnolix.app.R.id.parentPIN);
        clearPlaybackState();
        // Default factory, used until a channel sets a user agent.
        dataSourceFactory = buildDataSourceFactory(true);
        playerView = (SimpleExoPlayerView) findViewById(ixnolix.app.R.id.player_view);
        playerView.requestFocus();
        playerView.setClickable(false);
        // Placeholder, so cancel() can be called before any message was shown.
        toast = new Toast(this);
        // Display modes are read only on API 23 and later or on TV devices.
        if (Util.SDK_INT >= 23 || App.isTv)
        {
            try
            {
                display = getWindowManager().getDefaultDisplay();
                displayModes = display.getSupportedModes();
                currentMode = display.getMode();
                originalMode = currentMode;
                if (displayModes != null)
                {
                    // Keep only the modes with the current resolution
                    for (int i = 0; i < displayModes.length; i++)
                    {
                        if (currentMode.getPhysicalWidth() == displayModes[i].getPhysicalWidth()
                                && currentMode.getPhysicalHeight() == displayModes[i].getPhysicalHeight())
                        {
                            modeIds.add(Integer.valueOf(displayModes[i].getModeId()));
                        }
                    }
                }
                // Index of the current mode within the filtered list; all three indices start
                // there, so no switch is pending.
                int modeIndex = modeIds.indexOf(display.getMode().getModeId());
                defaultModeIndex = modeIndex;
                appliedModeIndex = modeIndex;
                currentModeIndex = modeIndex;
            }
            catch (IllegalStateException e)
            {
                Logger.logError(e);
            }
        }
        // Loading starts last, after every view exists; keys stay blocked until it ends.
        loadTask = new ChannelLoadTask().execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logInfo("onDestroy " + getClass().getSimpleName());
        // Clears per-session prefs; the parental unlock ends here.
        Prefs.removePref("firstRun");
        Prefs.removePref("chanHistory");
        Prefs.removePref("parentCode");
        mediaSession.release();
    }

    @Override
    public boolean onKeyDown (final int keyCode, KeyEvent event) {
        // Default for keys without repeat tracking; the cases below overwrite it.
        firstPress = true;
        // Only when the video, the info bar or the description has focus; menus handle their own
        // keys.
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            // Digits 1 to 9 open the number field; 0 is handled on release as the previous-channel
            // key.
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
                // A held up or down (a repeat) changes the volume; a single press acts on release.
                case KeyEvent.KEYCODE_DPAD_UP:
                    event.startTracking();
                    firstPress = event.getRepeatCount() == 0;
                    if (! channelInfoScroll.isFocused() && ! firstPress)
                        adjustVolume(5);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking();
                    firstPress = event.getRepeatCount() == 0;
                    if (! channelInfoScroll.isFocused() && ! firstPress)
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
                    // Tracking enables onKeyLongPress; the action runs in onKeyUp, or in
                    // onKeyLongPress when the key is held.
                    event.startTracking();
                    firstPress = event.getRepeatCount() == 0;
                    return true;
                case KeyEvent.KEYCODE_F:
                    uiHandler2.removeCallbacks(delayedKeyRunnable);
                    return true;
                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_MENU:
                    // The first menu press is persisted as "1" and rebuilds settingsAdapter. This runs
                    // even when the menu key is disabled.
                    if (!App.menuButtonUsed) {
                        App.menuButtonUsed = Boolean.TRUE;
                        Prefs.putPref("menuButton", "1");
                        settingsAdapter = new ChannelGroup(displayModes, modeIds);
                    }
                    if (!App.menuKeysEnabled)
                        break;
                    event.startTracking();
                    firstPress = event.getRepeatCount() == 0;
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // When the fast-forward/rewind setting is not "0", rewind lowers the volume;
                    // otherwise it falls through to the audio menu.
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
                    showAudioMenu();
                    return true;
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    toggleClock();
                    // falls through
                case KeyEvent.KEYCODE_T:
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Likewise fast-forward raises the volume, or falls through to the aspect
                    // change.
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
                    changeChannel(1);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    changeChannel(-1);
                    return true;
                default:
                    break;
            }
        }
        // X and Escape ask to exit whatever has focus; other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_X
                && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return super.onKeyDown(keyCode, event);
        }
        confirmExit();
        return true;
    }

    @Override
    public boolean onKeyLongPress (final int keyCode, KeyEvent event) {
        // Needs startTracking in onKeyDown, and acts only over the video, the bars or the volume
        // panel.
        if (playerView.isFocused() || infoBar.isFocused() ||
                channelInfoScroll.isFocused() || volumePanel.isFocused())
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // controlsShown is cleared, so this key's release in the opened list only arms
                    // paging.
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
                    // A long select opens the tools panel.
                    showToolsPanel();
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
                    if (!App.menuKeysEnabled)
                        break;
                    // firstPress is recorded before the menu opens.
                    firstPress = event.getRepeatCount() == 0;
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
        if (playerView.isFocused() || infoBar.isFocused() ||
                channelInfoScroll.isFocused() || volumePanel.isFocused()) {
            // numeric pad channel selection
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digits move focus to the number field, so further digits go to its listener.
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
                    if (!App.menuKeysEnabled) return super.onKeyUp(keyCode, event);
                    // Menu key: a short press opens the EPG list.
                    if (firstPress)
                        loadEpg();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_H:
                    // Select on a short release opens the channel menu through the reload task.
                    if (firstPress)
                        startReloadTask();
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    confirmExit();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    if (firstPress)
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
                    if (! firstPress && keyCode != KeyEvent.KEYCODE_BUTTON_Y)
                        return false;
                    showInfoBar();
                    uiHandler.postDelayed(hideInfoRunnable, 5000L);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_P:
                    if (firstPress && player != null && ! player.getPlayWhenReady())
                        resumePlayback();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_A:
                    if (firstPress)
                        pausePlayback();
                    return true;
                case KeyEvent.KEYCODE_0:
                    switchToPreviousChannel();
                    return true;
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down or last-channel: with more than two history entries the history list
                    // opens with a 3 s auto-tune; otherwise it flips to the previous channel.
                    if (! firstPress)
                        return false;
                    if (channelHistory.size() > 2) {
                        controlsShown = true;
                        showChannelHistory();
                        uiHandler.removeCallbacks(hideHistoryRunnable);
                        uiHandler.postDelayed(hideHistoryRunnable, 3000L);
                    } else {
                        switchToPreviousChannel();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right change channel on a short release unless a list has focus.
                    if (channelList.isFocused() || groupList.isFocused() || arcList.isFocused())
                        return false;
                    if (firstPress)
                        changeChannel(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (channelList.isFocused() || groupList.isFocused() || arcList.isFocused())
                        return false;
                    if (firstPress)
                        changeChannel(1);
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
        // Request 0 comes from downloadUpdate; when granted, the download starts without checking
        // again.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfo("Permission granted!");
                    downloadUpdate(true);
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
        // Settings may have changed on another screen, so they are read again.
        configureBuffering();
        loadButtonLayout();
        loadFfrwSetting();
        if (playlist == null || playlist.length() <= 1) {
            exitToNoList();
            return;
        }
        // onStop released the player, so playback must restart even for the same channel.
        firstLaunch = true;
        // With the menu open the channel restarts directly, skipping the lock check, history and
        // info bar.
        if (channelPanel.getVisibility() == View.VISIBLE)
            onChannelChanged();
        else
            switchChannel();
        // Restarts the EPG file job that onStop removed.
        uiHandler2.post(epgFileRunnable);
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
        // Records that the app was last on this screen.
        Prefs.putPref("lastState", "fullscreen");
        hideSystemUi();
        if (player != null && ! player.getPlayWhenReady())
            player.setPlayWhenReady(true);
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
        analyticsTracker.setScreenName("Live");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Timer checks run only while the screen is started.
        uiHandler2.post(timerCheckRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo("onStop " + this.getClass().getSimpleName());
        uiHandler2.removeCallbacks(epgFileRunnable);
        uiHandler2.removeCallbacks(infoRefreshRunnable);
        uiHandler2.removeCallbacks(timerCheckRunnable);
        uiHandler.removeCallbacks(switchChannelRunnable);
        // The player is released here, and onRestart rebuilds it.
        releasePlayer();
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.logInfo("onVisibleBehindCanceled " + this.getClass().getSimpleName());
        if (player != null && player.getPlayWhenReady())
            player.setPlayWhenReady(false);
        super.onVisibleBehindCanceled();
    }

    public void fillErrorPlaylist() {
        // A missing or empty list becomes one error group and one placeholder "ext" channel, so
        // the screen can run and show the message.
        if (playlist == null || playlist.length() <= 1) {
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
            if (playlist == null)
                playlist = new JSONArray();
            try {
                jsonArray.put(0, arrayObject);
                playlist.put(0, jsonArray);
                playlist.put(1, dummyChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            currentChannel = 1;
            channelCount = 1;
            groupCount = 1;
            currentGroup = 1;
        }
    }

    // player connection
    public void resetRetryState() {
        // Called on every channel switch and when playback becomes ready.
        connectRetry = 0;
        streamEnded = false;
        retryPending = false;
        uiHandler2.removeCallbacks(retryRunnable);
    }

    private void clearPlaybackState() {}

    /**
     * Without the storage permission it is asked for (request 0, answered in
     * onRequestPermissionsResult); with it the update is downloaded and its install prompted.
     */
    private void downloadUpdate(Boolean flag) {
        if (!flag && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }
        showToastMessage("Downloading Update");
        // An older file of the same name is deleted first.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        if (file.exists())
            file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://tvportal.example/howto/android/files/app-debug.apk"));
        request.setDestinationUri(Uri.fromFile(file));
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // On completion, the file is offered to the package installer through a FileProvider
        // content URI; the receiver unregisters after its first broadcast.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // install the downloaded package
                Uri contentUri = FileProvider.getUriForFile(ctxt, ctxt.getPackageName() + ".provider", file);
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    ctxt.startActivity(promptInstall);
                } catch (ActivityNotFoundException e) {
                    Logger.logError(e);
                }
                unregisterReceiver(this);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Updates status, spinner, tracks and retries from player events; startPlayer registers it
     * once per new player.
     */
    private class PlayerListener implements Player.EventListener {
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters pi) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

        @Override
        public void onTracksChanged(TrackGroupArray mediaSource, TrackSelectionArray selections) {
            // Track info is kept for the audio and subtitle menus.
            trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                // Type 2 is video and 1 audio; support value 1 means tracks of that type exist but
                // none can play.
                if (trackInfo.getTypeSupport(2) == 1) {
                    showToastResource(ixnolix.app.R.string.error_unsupported_video);
                }
                if (trackInfo.getTypeSupport(1) == 1) {
                    showToastResource(ixnolix.app.R.string.error_unsupported_audio);
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String text = "Unknown";
            // States: 1 idle, 2 buffering, 3 ready, 4 ended.
            switch (playbackState) {
                case 1:
                    text = "Connecting...";
                    break;
                case 2:
                    lastFrameCount = 0;
                    if (infoBar.getVisibility() == View.GONE &&
                            loadingSpinner.getVisibility() == View.GONE)
                        loadingSpinner.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(bufferingRunnable);
                    uiHandler.postDelayed(bufferingRunnable, 300L);
                    text = "Connecting...";
                    break;
                case 3:
                    uiHandler.removeCallbacks(bufferingRunnable);
                    // Reaching ready clears the retry count.
                    resetRetryState();
                    if (loadingSpinner.getVisibility() == View.VISIBLE)
                        loadingSpinner.setVisibility(View.GONE);
                    Format fmt = player.getVideoFormat();
                    // Resolution such as "1920x1080", or "Live" when there is no video format.
                    text = fmt == null ? "Live" : fmt.width + "x" + fmt.height;
                    // While the info bar is up, it hides 4 s after playback starts, unless the
                    // description panel is open.
                    if (! aspectApplied && infoBar.getVisibility() == View.VISIBLE) {
                        uiHandler.removeCallbacks(hideInfoRunnable);
                        if (channelInfoPanel.getVisibility() != View.VISIBLE)
                            uiHandler.postDelayed(hideInfoRunnable, 4000L);
                    }
                    // Refresh-rate matching runs only when the "frameRate" preference is
                    // non-empty, and frameTicks is set to 1 before it.
                    if (! Prefs.getPref("frameRate").isEmpty()) {
                        frameTicks = 1;
                        matchRefreshRate();
                    }
                    break;
                case 4:
                    uiHandler.removeCallbacks(bufferingRunnable);
                    // An ended stream restarts quietly.
                    streamEnded = true;
                    restartPlayback();
                    text = "Ended";
                    break;
            }
            statusText.setText(text);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean flag) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.EventListener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Logger.logInfo("onPlayerError " + e.type);
            String errorString = null;
            // Type 1 is a renderer error; decoder failures get a specific message.
            if (e.type == 1) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(ixnolix.app.R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(ixnolix.app.R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(ixnolix.app.R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(ixnolix.app.R.string.error_instantiating_decoder,
                                decoderInitializationException.decoderName);
                    }
                }
            } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                // A "yt-fail" marker in the stream URI ends playback at once without retries.
                if (streamUri.toString().contains("yt-fail")) {
                    statusText.setText("Stream failed!");
                    loadingSpinner.setVisibility(View.GONE);
                    uiHandler.removeCallbacks(bufferingRunnable);
                    releasePlayer();
                    releasePlayerIfNeeded();
                    return;
                }
            }
            if (errorString != null) {
                showToast(errorString);
            }
            hasPendingSeek = true;
            // A behind-live-window error restarts the player at once. Both other branches schedule
            // a retry; the only difference is that streamEnded is set when connectRetry is 0 or
            // more.
            if (isBehindLiveWindow(e)) {
                clearPlaybackState();
                startPlayer();
            } else if (connectRetry >= 0) {
                streamEnded = true;
                scheduleRetry();
            } else {
                scheduleRetry();
            }
        }
    }

    /**
     * Fetches today's schedule for channelNr off the main thread, then opens the EPG list.
     */
    private class EpgScheduleTask extends AsyncTask<Void, Integer, Boolean> {
        protected void onPreExecute() {}

        protected Boolean doInBackground(Void... args0) {
            JSONObject jsQuery = new JSONObject();
            try {
                jsQuery.put("channel", URLEncoder.encode(channelNr, "UTF-8"));
                jsQuery.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (! isCancelled()) {
                epgSchedule = HttpClient.toJsonObject(HttpClient.postJson(
                        "https://epg.tvapp.example/common/scripts/get_epg_schedule.php", jsQuery));
            }
            // when failed parsing return false, else true
            return  epgSchedule != null;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Boolean parsed) {
            super.onPostExecute(parsed);
            // Only a parsed result opens the list.
            if (parsed) {
                showEpgList();
            }
        }
    }

    /**
     * Fetches one channel's now-and-next EPG into channelObject; mode picks which panel is
     * refreshed, "infobar" or "menu".
     */
    private class SingleEpgTask extends AsyncTask<Void, Integer, Boolean> {

        String mode;

        public SingleEpgTask(String mode) {
            this.mode = mode;
        }
        protected Boolean doInBackground(Void... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("channel", URLEncoder.encode(channelNr, "UTF-8"));
                json.put("ch_name", URLEncoder.encode(channelName, "UTF-8"));
                json.put("epgId", epgId);
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if(!this.isCancelled()) {
                channelObject = HttpClient.toJsonObject(HttpClient.postJson("https://epg.provider.example/common/scripts/get_epg_single.php",
                        json));
            }
            return Boolean.TRUE;
        }
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            switch(mode) {
                case "infobar": updateEpgInfo(); break;
                case "menu": updateChannelInfo2(); break;
            }
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        protected void onPreExecute() {}
    }

    private class EpgRefreshTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Runs in the background and clears dataChanged before checking.
         */
        protected Boolean doInBackground(Void... urls) {
            dataChanged = false;
            Calendar calendar = Calendar.getInstance();
            currentMinute = calendar.get(Calendar.MINUTE);
            // Skips the network when the EPG was loaded at the same minute value.
            if (epgLoadedMinute != currentMinute) {
                Logger.logInfo("Load new EPG data!");
                if(!this.isCancelled()) {
                    loadEpgData();
                }
                if (epgEmpty) {
                    epgLoadedMinute = -1;
                } else {
                    dataChanged = true;
                    epgLoadedMinute = calendar.get(Calendar.MINUTE);
                }
            }
            return dataChanged;
        }
        protected void onPostExecute(Boolean hasData) {
            super.onPostExecute(hasData);
            // The channel list opens with or without new data.
            showChannelList();
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        protected void onPreExecute() {}
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {
        /**
         * Background part: local EPG file, then the playlist, the favourites merge and the saved
         * state.
         */
        protected String doInBackground(Void... urls) {
            ChannelParser.loadEpgFile("epgData");
            // The EPG file job is posted to uiHandler2 and reloads every minute from then on.
            uiHandler2.post(epgFileRunnable);
            loadChannelList();
            ChannelUtils.mergeFavorites(playlist, favorites);
            restoreState();
            return "Channels loaded";
        }
        protected void onPostExecute(String title) {
            super.onPostExecute(title);
            // Main thread: a placeholder list replaces an empty one before settings, sort and
            // channel fields are read.
            fillErrorPlaylist();
            restoreSettings();
            applyChannelSort();
            updateChannelInfo();
            // Keys are accepted from here on, and the first switchChannel starts playback.
            channelsLoaded = true;
            switchChannel();
        }
        protected void onPreExecute() {}
    }
}
