package app.ixnolix.android;

import android.app.Activity;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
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

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.ChannelGroup;
import app.ixnolix.android.adapter.EpgAdapter;
import app.ixnolix.android.adapter.EpgAdapter2;
import app.ixnolix.android.adapter.ScheduleCache;
import app.ixnolix.android.parser.ChannelParser;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelItem;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.n;
import com.google.android.exoplayer2.util.h0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {

    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    private class ChannelLoadTask2 extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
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

        /**
         * This runs on the UI thread after loadEpgArchive returns, so the list can be filled here.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            populateChannelList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These are static, so their values are shared by all instances and outlive a recreated
     * activity within the process.
     */
    public static JSONArray arcTimers = new JSONArray();
    public static String cachedName = null;
    public static String audioId = null;
    public static String cachedGroup = "";
    public static String cachedEpg = "";
    public static String cachedLogo = "";
    public static String authToken = "";
    private static final n bandwidthMeter = new n();
    private TextView channelEpgNext;
    private TextView channelLeftTime;
    private Uri streamUri;
    private int typedChannelNumber;
    private TextView channelLeftTime2;
    private ListView channelList;
    private TextClock clock;
    private TextView channelNameView;
    private ChannelAdapter channelAdapter;
    private TextView channelNumberInput;
    private TextView channelNumberView;
    private ListView groupList;
    private int channelIndex;
    private TextView programTitleView;
    private ChannelGroup menuAdapter;
    private int lastGroupIndex;
    private TextView groupName;
    private ListView arcList;
    private String channelUrl;
    private View currentTimerView;
    private EpgAdapter epgAdapter;
    private String lastPlaylistKey;
    private View currentTimerCell;
    private EpgAdapter favoritesAdapter;
    private String lastEpgKey;
    private TextView currentTitleInfo;
    private ListView epgList;
    private String channelNr;
    private TextView currentTimeInfo;
    private EpgAdapter2 epgListAdapter;
    private String channelAgent;
    private LinearLayout bottomBar;
    private ListView searchListView;
    private String channelLogo;
    private EditText codeInput;
    private ScheduleCache scheduleCache;
    private String fallbackIconUrl;
    private ImageView logoView;
    private ListView filterListView;
    private String iconUrl;
    private TextView statusText;
    private String channelPar;
    private AsyncTask loadTask;
    private String channelId;
    private String channelArc;
    private LinearLayout sideMenuLayout;
    private String streamTitle;
    private ListView channelList2;
    private String infoText;
    private Display display;
    private String channelType;
    private Display.Mode[] displayModes;
    private boolean groupMenuOpen;
    private String channelPos;
    private boolean epgEmpty;
    private String lastCategoryKey;
    private String channelUrl2;
    private Display.Mode originalMode;
    private String lastStreamKey;
    private String currentUrlKey;
    private String channelLogoSmall;
    private Display.Mode currentMode;
    private String audioKey;
    private String lastSearch;
    private LinearLayout audioListPanel;
    private String lastChannelUrl;
    private int lastLoadedIndex;
    private String lastRawUrl;
    private boolean channelsLoaded;
    private ImageView arcChannelIcon;
    private String archiveChannel;
    private int dayOffsetDelta;
    private String settingsText;
    private ProgressBar loadingBar;
    private String arcChannelId;
    private String epgUrl;
    private TextView arcChannelName;
    private String arcEpgUrl;
    private String reloadUrl;
    private TextView sortLabel;
    private String streamStart;
    private RelativeLayout channelPanel;
    private int audioIdx;
    private TextView epgChannelId;
    private String startTime;
    private LinearLayout bottomBar2;
    private TextView currentEpgInfo;
    private String endTime;
    private com.google.android.exoplayer2.ui.g_2 playerView;
    private TextView debugText;
    private ProgressBar loadingBar2;
    private TextView progressTitle;
    private boolean arcMode;
    private j.a dataSourceFactory;
    private ImageView favIcon;
    private FrameLayout aspectBadgeLayout;
    private ScrollView categoryScroll;
    private t0 player;
    private LinearLayout channelPanel2;
    private View timerLayout;
    private RelativeLayout arcPanel;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private ImageView arcChannelLogo;
    private LinearLayout volumePanel;
    private TextView descriptionInfo;
    private Long dayStamp;
    private com.google.android.exoplayer2.a1.d_2.f_2 audioTrackOverride;
    private TextView clockText;
    private LinearLayout channelMenuLayout;
    private LinearLayout arcButtonsLayout;
    private JSONObject arcOptions;
    private boolean retryPending;
    private TextView arcDate;
    private LinearLayout channelEpgPanel;
    private LinearLayout arcBar;
    private String pendingParentCode;
    private RelativeLayout epgLayout;
    private TextView aspectText;
    private LinearLayout arcFooter;
    private Integer pendingChannel;
    private LinearLayout channelInfoPanel;
    private TextView exitPromptView;
    private TextView aspectLabelView;
    private ScrollView channelScroll;
    private ProgressBar volumeBar;
    private TextView timeText;
    private int bufferForPlaybackMs;
    private TextView channelTitle;
    private JSONArray channelList3;
    private LinearLayout progressLayout;
    private int bufferForRebufferMs;
    private TextView channelDesc;
    private JSONArray categoryArr;
    private LinearLayout muteButton;
    private int minBufferMs;
    private TextView clockLabelView;
    private LinearLayout favoriteRow;
    private int bufferForPlaybackMs2;
    private ProgressBar epgProgressBar;
    private LinearLayout arcTimerBar;
    private com.google.android.exoplayer2.a1.f_2.a trackInfo;
    private TextView channelName2;
    private JSONObject settingsJson;
    private TextView descriptionView;
    private d0 mediaSource;
    private LinearLayout volumeBarLayout;
    private int audioIdx2;
    private d0 mediaSource2;
    private TextView groupTitleView;
    private JSONObject settingsObj;
    private MediaSession mediaSession;
    private TextView channelStartTime;
    private int currentIndex;
    private Long archiveTime;
    private TextView channelEndTime;
    private Toast toast;
    private TextView channelEpgNow;
    private int channelCount;
    private com.google.android.gms.analytics.j analyticsTracker;
    private AsyncTask infoTask = new EpgRefreshTask("infobar");
    private AsyncTask epgTask = new EpgScheduleTask();
    private AsyncTask channelLoadTask = new ChannelLoadTask2();
    private AsyncTask singleEpgTask = new SingleEpgTask();
    private boolean controlsShown = false;
    private boolean aspectApplied = false;
    private boolean guideOpen = false;
    private boolean groupChanged = false;
    private boolean epgShown = false;
    private boolean exitPending = false;
    private boolean archiveLoading = false;
    private boolean infoBarVisible = false;
    private boolean epgMode = false;
    private JSONArray timersArr = new JSONArray();
    private JSONObject channelObj = new JSONObject();
    private JSONObject epgSchedule = new JSONObject();
    private boolean audioApplied;
    private boolean canLoadMore;
    private boolean hasNewChannel;
    private boolean audioTrackSet;
    private ArrayList<Integer> channelHistory;
    private HashMap<Integer, String> channelNames;
    private JSONObject timersJson;
    private ArrayList<ChannelItem> channelItems;
    private ArrayList<ChannelItem> extraChannels;
    private int lastFocusIndex;
    private int cachedIndex;
    private int sortType;
    private int pageSize;
    private int channelIndex2;
    private int historyIndex;
    private int lockAttempts;
    private int reconnectCount;
    private int bufferTimeoutValue;
    private int channelLeftMinutes;
    private int currentGroup;
    private int forwardDays;
    private int volumeLevel;
    private int aspectMode;
    private String activeChannelNr;
    private String ffrwButtonsSetting;
    private int channelList2Index;
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable channelInputRunnable;
    private Runnable channelNameMarqueeRunnable;
    private Runnable programTitleMarqueeRunnable;
    private Runnable titleInfoMarqueeRunnable;
    private Runnable infoBarTimeoutRunnable;
    private Runnable volumeTimeoutRunnable;
    private Runnable volumeFocusRunnable;
    private Runnable aspectRunnable;
    private Runnable exitRunnable;
    private Runnable historyRunnable;
    private Runnable bufferingRunnable;
    private Runnable channelRefreshRunnable;
    private Runnable channelInfoRunnable;
    private Runnable timerCheckRunnable;
    private Runnable switchChannelRunnable;
    private Runnable backRunnable;
    private ArrayList<Integer> modeIds;
    private int defaultModeIndex;
    private int currentModeIndex;
    private int bufferState;
    private boolean bufferingState;
    private int connectRetry;
    private boolean loggingEnabled;
    private Runnable retryRunnable;
    private boolean hasPendingSeek;
    private String channelPosition;
    private String target;

    public FullscreenActivity() {
        new ArrayList<>(Collections.singletonList(new JSONArray()));
        new ArrayList<>(Collections.singletonList(new JSONObject()));
        new ArrayList<>(Collections.singletonList(new JSONArray()));
        audioApplied = false;
        canLoadMore = false;
        hasNewChannel = false;
        audioTrackSet = false;
        channelHistory = new ArrayList<>();
        channelNames = new LinkedHashMap<>();
        timersJson = new JSONObject();
        new ArrayList<>();
        channelItems = new ArrayList<>();
        extraChannels = new ArrayList<>();
        lastFocusIndex = -1;
        cachedIndex = -1;
        sortType = 1;
        // Rows per page, used to center the selection and to decide whether the scroll bar is
        // shown.
        pageSize = 15;
        channelIndex2 = 1;
        historyIndex = 1;
        lockAttempts = 0;
        reconnectCount = 0;
        bufferTimeoutValue = 15;
        channelLeftMinutes = 0;
        currentGroup = 0;
        forwardDays = 0;
        volumeLevel = 100;
        aspectMode = 1;
        activeChannelNr = "0";
        ffrwButtonsSetting = "0";
        channelList2Index = -1;
        // Both handlers use the looper of the thread constructing the activity. The repeating
        // tasks below post to uiHandler2, so removing them from uiHandler2 is what stops them.
        uiHandler = new Handler();
        uiHandler2 = new Handler();
        channelInputRunnable = new Runnable() {
            @Override
            public void run() {
                tuneToChannel(typedChannelNumber);
            }
        };
        channelNameMarqueeRunnable = new Runnable() {
            @Override
            public void run() {
                channelNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // -1 repeats the marquee without end.
                channelNameView.setMarqueeRepeatLimit(-1);
            }
        };
        programTitleMarqueeRunnable = new Runnable() {
            @Override
            public void run() {
                programTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                programTitleView.setMarqueeRepeatLimit(-1);
            }
        };
        titleInfoMarqueeRunnable = new Runnable() {
            @Override
            public void run() {
                currentTitleInfo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                currentTitleInfo.setMarqueeRepeatLimit(-1);
            }
        };
        infoBarTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("ibarTimeOut");
                hideOverlay2();
            }
        };
        volumeTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("volumeTimeout");
                volumePanel.setVisibility(View.GONE);
            }
        };
        volumeFocusRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("volumeFocusTimeout");
                volumePanel.clearFocus();
            }
        };
        aspectRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("aspectTimeout");
                aspectText.setVisibility(View.GONE);
                if (aspectBadgeLayout.getVisibility() == View.VISIBLE) {
                    aspectBadgeLayout.setVisibility(View.GONE);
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
        historyRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("historyTimeout");
                hideChannelList();
                setTargetIndex(historyIndex);
            }
        };
        bufferingRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("bufferingTimeout");
                statusText.setText("Buffering...");
            }
        };
        // This reschedules itself every 60 s until it is removed from uiHandler2.
        channelRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                ChannelParser.refresh();
                uiHandler2.postDelayed(this, 60000L);
            }
        };
        channelInfoRunnable = new Runnable() {
            @Override
            public void run() {
                showChannelInfo();
                uiHandler2.postDelayed(this, 60000L);
            }
        };
        // This reruns every second while posted.
        timerCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkTimers();
                uiHandler2.postDelayed(this, 1000L);
            }
        };
        switchChannelRunnable = new Runnable() {
            @Override
            public void run() {
                switchChannel();
            }
        };
        backRunnable = new Runnable() {
            @Override
            public void run() {
                matchRefreshRate();
            }
        };
        modeIds = new ArrayList<>();
        defaultModeIndex = 0;
        currentModeIndex = 0;
        // -1 means no display mode has been recorded yet.
        bufferState = -1;
        bufferingState = true;
        connectRetry = 0;
        loggingEnabled = true;
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                retryConnection();
            }
        };
        hasPendingSeek = false;
        channelPosition = "0";
        target = "";
    }

    // Measures the rendered frames per second and switches the display mode to a matching refresh rate.
    private void matchRefreshRate() {
        if (h0.a < 23 && !App.forceModeSwitch) {
            return;
        }
        t0 currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }

        int framesPerSecond = 0;
        try {
            // A stored reading below 24 counts as no baseline, so the first difference equals the
            // raw reading.
            if (lastLoadedIndex < 24) {
                lastLoadedIndex = 0;
            }
            // The rate is the rise of the value read from the player since the previous call.
            // backRunnable reruns this every second, so a previous reading of 1200 and a current
            // one of 1225 give 25.
            framesPerSecond = currentPlayer.u0().e - lastLoadedIndex;
            lastLoadedIndex = player.u0().e;
        } catch (NullPointerException ex) {
            Logger.logError(ex);
            lastLoadedIndex = 0;
        }
        // Differences below 24 are treated as no measurement.
        if (framesPerSecond < 24) {
            framesPerSecond = 0;
        }

        Integer preferredMode;
        try {
            // A non-numeric preference falls back to 0. A value of 1 selects automatic matching.
            // Values of 2 and above pick entry preferredMode - 2 of modeIds.
            preferredMode = Integer.valueOf(Prefs.getPref("frameRate"));
        } catch (NumberFormatException ex) {
            Logger.logError(ex);
            preferredMode = 0;
        }

        boolean autoRateEnabled = preferredMode == 1;
        // dayOffsetDelta counts calls since the last switch. Automatic matching runs only from the
        // 3rd through the 10th call, so the first readings after a switch are skipped.
        if (autoRateEnabled && dayOffsetDelta > 2 && dayOffsetDelta <= 10 && displayModes != null) {
            boolean matchFound = false;
            // There is no break, so when several modes match, the last one in displayModes wins.
            for (int i = 0; i < displayModes.length; i++) {
                if (framesPerSecond == Math.round(displayModes[i].getRefreshRate()) &&
                        modeIds.contains(displayModes[i].getModeId())) {
                    currentModeIndex = modeIds.indexOf(displayModes[i].getModeId());
                    matchFound = true;
                }
            }
            // Without a match, this tries again in one second. Removing the callback first keeps a
            // single pending run.
            if (!matchFound) {
                uiHandler2.removeCallbacks(backRunnable);
                uiHandler2.postDelayed(backRunnable, 1000L);
            }
        } else if (!autoRateEnabled && dayOffsetDelta == 1) {
            // A fixed mode is applied only when dayOffsetDelta is 1. An index beyond modeIds is
            // ignored.
            if ((preferredMode - 2) < modeIds.size()) {
                currentModeIndex = preferredMode - 2;
            }
        } else if (dayOffsetDelta > 10) {
            bufferState = -1;
        } else {
            uiHandler2.removeCallbacks(backRunnable);
            uiHandler2.postDelayed(backRunnable, 1000L);
        }

        dayOffsetDelta++;
        // -1 means no mode has been recorded yet. A switch happens only when the chosen index
        // differs from the previous pass. Adding 2 turns the index back into the preference
        // encoding.
        if (bufferState != -1 && bufferState != currentModeIndex) {
            int modeToApply = currentModeIndex + 2;
            switchRefreshRate(modeToApply, false);
            // Restart the call count so matching begins again after a switch.
            dayOffsetDelta = 0;
        }
        bufferState = currentModeIndex;
    }

    private void appendChannelDigit(int digit) {
        channelNumberInput.append(Integer.toString(digit));
        String inputText = channelNumberInput.getText().toString();
        // Input is at most five digits, which always fit in an int. A sixth digit starts a new
        // number with that digit, so 12345 followed by 6 gives 6.
        if (inputText.length() > 5) {
            channelNumberInput.setText(Integer.toString(digit));
            typedChannelNumber = digit;
        } else {
            typedChannelNumber = Integer.parseInt(inputText);
        }
        // Tuning happens 1.5 s after the last digit, and each digit restarts the wait.
        uiHandler.removeCallbacks(channelInputRunnable);
        uiHandler.postDelayed(channelInputRunnable, 1500L);
    }

    private void applyAspectMode(String mode) {
        if (mode.equals("manual")) {
            hideStatus();
            uiHandler.removeCallbacks(aspectRunnable);
            aspectText.setVisibility(View.VISIBLE);
            uiHandler.postDelayed(aspectRunnable, 1200L);

            // Manual presses cycle through 1, 2 and 3. Mode 3 is stored and then reset to 0 below,
            // so the next press returns to 1. Mode 1 is the default and is kept by removing the
            // per-channel key.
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
                // Reset so the next manual step wraps to 1.
                aspectMode = 0;
                break;
        }
    }

    private void clearInfoBar() {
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
        hideStatus();
        channelNumberInput.setVisibility(View.VISIBLE);
        channelNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key codes 7 to 16 are the digit keys 0 to 9. Digits are taken on key down, and
                // their key up is consumed as well so the field does not insert them itself.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (keyCode < 7 || keyCode > 16) {
                        // Enter, D-pad center and numpad Enter tune on key up. They cancel the
                        // pending timer so the same number is not tuned twice.
                        if (keyCode == 66 || keyCode == 23 || keyCode == 160) {
                            uiHandler.removeCallbacks(channelInputRunnable);
                            tuneToChannel(typedChannelNumber);
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else if (keyCode >= 7 && keyCode <= 16) {
                    appendChannelDigit(keyCode - 7);
                    return true;
                }
                return false;
            }
        });
    }

    private void populateChannelList(ListView listView) {
        // Nothing is shown until arcOptions exists.
        if (arcOptions == null) {
            return;
        }
        long currentTime = System.currentTimeMillis() / 1000L;
        // dayStamp holds seconds, while formatDate is given milliseconds.
        arcDate.setText(formatDate(dayStamp * 1000L));
        favoritesAdapter = new EpgAdapter(this, arcOptions, arcTimers, archiveChannel,
                arcEpgUrl, false, arcChannelId, timersJson, channelArc);
        listView.setAdapter(favoritesAdapter);
        // The scroll bar and its padding appear only when the rows exceed one page of pageSize.
        if (listView.getCount() <= pageSize) {
            listView.setPadding(0, 0, 0, 0);
            listView.setScrollBarSize(0);
        } else {
            float scale = getResources().getDisplayMetrics().density;
            listView.setPadding(0, 0, 12, 0);
            listView.setScrollBarSize(8);
        }
        int position = findProgramIndex(favoritesAdapter, currentTime);
        int listHeight = listView.getHeight();
        // This places the current program about half a page from the top. A height of 900 px with
        // pageSize 15 gives 60 * 7 = 420 px, and integer division drops the remainders.
        listView.setSelectionFromTop(position, listHeight / pageSize * (pageSize / 2));
        listView.requestFocus();
    }

    private void tuneToChannel(int channelNumber) {
        channelNumberInput.setVisibility(View.GONE);
        channelNumberInput.setText("");
        String parentalCode;
        // Group 0 shows all channels. Other groups sit at currentGroup - 1 in the first array of
        // channelList3. A group marked "new" numbers its channels from 1 on top of its "pos".
        if (currentGroup > 0) {
            hasNewChannel = channelList3.optJSONArray(0).optJSONObject(currentGroup - 1)
                    .optBoolean("new");
        } else {
            hasNewChannel = false;
        }
        // A number past the end goes to the "pos" of the last group when the last channel has a
        // "favPos" and the group is not renumbered. Otherwise it is clamped to channelCount.
        if (channelNumber > channelCount) {
            if (!channelList3.optJSONObject(channelCount).optString("favPos").isEmpty()
                    && !hasNewChannel) {
                channelNumber = channelList3.optJSONArray(0)
                        .optJSONObject(channelList3.optJSONArray(0).length() - 1).optInt("pos");
            } else {
                channelNumber = channelCount;
            }
        } else if (channelNumber == 0) {
            if (hasNewChannel) {
                channelIndex = channelList3.optJSONArray(0)
                        .optJSONObject(currentGroup - 1).optInt("pos");
                channelNumber = channelIndex + 1;
            } else {
                channelNumber = 1;
            }
        } else {
            // In a renumbered group, typed numbers are offsets: a "pos" of 40 and input 3 give
            // channel 43, clamped to channelCount.
            if (hasNewChannel) {
                channelIndex = channelList3.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                channelNumber += channelIndex;
                if (channelNumber > channelCount) {
                    channelNumber = channelCount;
                }
            }
        }
        JSONObject targetChannel = channelList3.optJSONObject(channelNumber);
        if (targetChannel != null) {
            parentalCode = targetChannel.optString("par");
        } else {
            parentalCode = "";
        }
        // A channel with a "par" value asks for the code unless a parent code is saved. Once
        // lockAttempts reaches 3, the request is dropped without prompting.
        if (!parentalCode.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
            if (lockAttempts >= 3) {
                return;
            }
            showCodeEntry(parentalCode, channelNumber);
            return;
        }

        // currentIndex keeps the channel being left.
        currentIndex = channelIndex2;
        channelIndex2 = channelNumber;

        // Channel numbers start at 1.
        if (channelIndex2 < 1) {
            channelIndex2 = 1;
        }

        switchChannel();
    }

    private void configureBuffering() {
        if (!Prefs.getPref("bufferSize").isEmpty()) {
            try {
                bufferForPlaybackMs = Integer.parseInt(Prefs.getPref("bufferSize"));
                // Values below 500 are taken as multiples of 500 ms, so 5 gives 2500 ms. Larger
                // values are milliseconds.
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
        bufferForPlaybackMs2 = 50000;
        // The rebuffer threshold is twice the start threshold, capped at 15000 ms: 2500 gives 5000
        // and 9000 gives 15000. A setting of 0 gets 1000 ms instead.
        if (bufferForPlaybackMs == 0) {
            bufferForRebufferMs = 1000;
        } else {
            bufferForRebufferMs = 2 * bufferForPlaybackMs > 15000 ? 15000 : 2 * bufferForPlaybackMs;
        }
    }

    private void toggleClock() {
        if (clock.getVisibility() == View.VISIBLE) {
            clock.setVisibility(View.GONE);
            Prefs.putPref("fsClock", "off");
        } else {
            clock.setVisibility(View.VISIBLE);
            Prefs.putPref("fsClock", "on");
        }
    }

    private void scrollListBy(ListView listView, int delta) {
        // The target is clamped to the first and last rows. Within range, the selection is kept
        // about half a page from the top, as in populateChannelList.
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
        uiHandler.removeCallbacks(exitRunnable);
        exitPromptView.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(exitRunnable, 3000L);
        // The check comes before exitPending is set, so the first press only shows the prompt for
        // 3 s. A second press within that time closes the app, and the timeout clears the flag.
        if (exitPending) {
            uiHandler.removeCallbacks(exitRunnable);
            finishAffinity();
        }
        exitPending = true;
    }

}
