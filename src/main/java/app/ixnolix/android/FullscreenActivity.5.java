package app.ixnolix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.adapter.AudioAdapter;
import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.EpgAdapter;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelItem;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.common.TrackIds;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.upstream.j;
import com.squareup.picasso.t;
import com.squareup.picasso.x;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

public class FullscreenActivity extends Activity {
    /**
     * These statics are shared by every instance and keep their values after the activity is
     * recreated.
     */
    public static JSONArray arcTimers = new JSONArray();
    public static String audioId = null;
    public static String cachedName = null;
    public static String cachedLogo = "";
    public static String authToken = "";

    // --- Views ---
    private ListView    channelList;
    private ChannelAdapter channelAdapter;
    private TextView clockText;
    private TextView infoStatusView;
    private ListView    arcList;
    private View currentTimerView;
    private EpgAdapter arcAdapter;
    private String  channelId;
    private View overlayView;
    private String  channelNr;
    private String  channelName;
    private String  channelUrl2;
    private TextView statusText;
    private String  channelLogo;
    private String  channelLogoSmall;
    private String  channelArc;
    private LinearLayout audioListPanel;
    private ListView audioList;
    private boolean canLoadMore;
    private boolean controlsShown;
    private String  archiveStartTime;
    private boolean externalPlayerMode;
    private String  archiveChannel;
    private int     retryCount;
    private String  channelUrl;
    private String  arcChannelId;
    private String  channelPos;
    private String  arcEpgUrl;
    private String  epgId;
    private String  currentEpgKey;
    private RelativeLayout channelPanel;
    private String  lastChannelUrl;
    private LinearLayout  bottomBar;
    private String  arcDataSource;
    private com.google.android.exoplayer2.ui.g_2 playerUi;
    private boolean arcEnabled;
    private j.a dataSourceFactory;
    private ScrollView  channelScroll;
    private t0 player;
    private LinearLayout  progressLayout;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private ImageView arcChannelIcon;
    private LinearLayout  volumePanel;
    private com.google.android.exoplayer2.a1.d_2.f_2 audioTrackOverride;
    private TextView arcChannelName;
    private LinearLayout  channelPanel2;
    private JSONObject arcOptions;
    private LinearLayout   arcBar;
    private RelativeLayout arcPanel;
    private LinearLayout   arcTimerBar;
    private JSONArray channelList3;
    private LinearLayout arcFooter;
    private LinearLayout   bottomBar2;
    private LinearLayout   arcButtonsLayout;
    private TextView timerLabel;
    private JSONObject epgSchedule;
    private int dayOffsetDelta;
    private Toast toast;
    private int connectRetry2;
    /**
     * The task instance is created once per activity.
     */
    private AsyncTask refreshTask = new EpgRefreshTask();
    private boolean arcMode = false;
    private JSONObject timersJson;
    private ArrayList<ChannelItem> audioTracks;
    private ArrayList<ChannelItem> extraChannels;
    private int audioIdx;
    private int previousModeIndex;
    private int lastModeIndex;
    private int pageSize;
    private int channelIndex2;
    private int dayOffset;
    private int volumeLevel;
    private Handler uiHandler;
    private Runnable ellipsizeRunnable;
    private Runnable hideInfoRunnable;
    private boolean retryPending;
    private int retryDelay;
    private boolean firstLaunch;
    private Runnable retryRunnable;

    private void showEpgList() {
        // These references point at rows of the previous adapter. They are cleared so
        // onItemSelected does not restore ellipsis on, or hide, stale views.
        infoStatusView = null;
        overlayView = null;
        toast.cancel();
        // "ext", "avi" and "live" channels have no EPG, so the whole guide is skipped. channelNr
        // must not be null here.
        if (!channelNr.equals("ext") && !channelNr.equals("avi") && !channelNr.equals("live")) {
            final long now = System.currentTimeMillis() / 1000;

            dayOffset = 0;

            uiHandler.removeCallbacks(hideInfoRunnable);
            arcPanel.setVisibility(View.GONE);
            // The volume panel is hidden only when volumeLevel is positive.
            if (volumeLevel > 0) {
                volumePanel.setVisibility(View.GONE);
            }

            // Outside archive mode, the arc fields are copied from the playing channel so the EPG
            // belongs to it. In archive mode they keep the archive channel's values.
            if (!arcMode) {
                arcEpgUrl = channelUrl2;
                arcChannelId = channelId;
                archiveChannel = channelNr;
                currentEpgKey = channelLogo;
                lastChannelUrl = channelLogoSmall;
                arcDataSource = channelArc;
                channelPanel.setVisibility(View.VISIBLE);
            }

            bottomBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            // authToken and cachedLogo are searched as text for the quoted channel number, so "1"
            // does not match "12". Channels found in authToken use the first icon path, and those
            // found in cachedLogo use the second. All other channels fall back to their own logo
            // fields.
            if (authToken.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {

                arcChannelIcon.setVisibility(View.VISIBLE);

                x creator = t.g().k("https://img.example/icons_hi/small_hi/" + channelNr + ".png");
                creator.g();
                creator.e(arcChannelIcon);

            } else if (cachedLogo.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {

                arcChannelIcon.setVisibility(View.VISIBLE);

                x creator = t.g().k("https://img.example/icons/small/" + channelNr + ".png");
                creator.g();
                creator.e(arcChannelIcon);

            } else {
                // The fallback order is the small logo, then currentEpgKey, which holds
                // channelLogo. If both are null or empty, the icon is hidden.
                if (lastChannelUrl != null && !lastChannelUrl.isEmpty()) {
                    arcChannelIcon.setVisibility(View.VISIBLE);

                    x creator = t.g().k(lastChannelUrl);
                    creator.c(R.drawable.ch_tvg_logo);
                    creator.g();
                    creator.e(arcChannelIcon);
                } else if (currentEpgKey != null && !currentEpgKey.isEmpty()) {
                    arcChannelIcon.setVisibility(View.VISIBLE);

                    x creator = t.g().k(currentEpgKey);
                    creator.c(R.drawable.ch_tvg_logo);
                    creator.g();
                    creator.e(arcChannelIcon);
                } else {
                    arcChannelIcon.setVisibility(View.GONE);
                }
            }
            arcChannelName.setText(channelName + " EPG");
            channelList.setVisibility(View.GONE);
            arcList.setVisibility(View.VISIBLE);

            // The adapter is rebuilt on each call, using the current arc fields and the shared
            // timers.
            arcAdapter = new EpgAdapter(this, epgSchedule, arcTimers, channelNr, arcEpgUrl, Boolean.TRUE, arcChannelId, timersJson, arcDataSource);
            arcList.setAdapter(arcAdapter);

            // Padding and a scrollbar appear only when the programmes fill more than one page.
            if (arcList.getCount() <= pageSize) {
                arcList.setPadding(0, 0, 0, 0);
                arcList.setScrollBarSize(0);
            } else {
                float scale = getResources().getDisplayMetrics().density;
                arcList.setPadding(0, 0, 12, 0);
                arcList.setScrollBarSize(8);
            }

            // If channelArc is non-empty, the archive is always on. Otherwise the "arc" flag of
            // the first programme decides. A null adapter item disables the archive instead of
            // crashing.
            try {
                String firstItem = arcList.getAdapter().getItem(0).toString();
                if (!channelArc.isEmpty()) {
                    arcEnabled = true;
                } else {
                    arcEnabled = HttpClient.parseArchiveJson(firstItem).optBoolean("arc");
                }
            } catch (NullPointerException e) {
                Logger.logError(e);
                arcEnabled = false;
            }

            if (arcEnabled) {
                arcBar.setVisibility(View.VISIBLE);
                arcTimerBar.setVisibility(View.GONE);
                arcButtonsLayout.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.VISIBLE);
            } else {
                arcButtonsLayout.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                arcTimerBar.setVisibility(View.GONE);
            }

            arcFooter.setVisibility(View.VISIBLE);
            // The offset puts the current programme near the middle of the page. It uses integer
            // division, so pageSize must not be zero. Example: height 600 and pageSize 7 give
            // 600/7 = 85, times 7/2 = 3, which is 255 px from the top.
            arcList.setSelectionFromTop(findProgramIndex(arcAdapter, now), arcList.getHeight() / pageSize * (pageSize / 2));
            arcList.requestFocus();

            // Returning false for the listed keys leaves list navigation, clicks and system volume
            // to the default handling.
            arcList.setOnKeyListener((v, keyCode, event) -> {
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
                            if (App.menuClosesLists) { showChannelsView(); }
                        }
                        case KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_E,
                             KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SEARCH,
                             KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                             KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_GREEN -> showChannelsView();
                        // The first right press does not page, because the down handler pages only
                        // once controlsShown has been set by an earlier release.
                        case KeyEvent.KEYCODE_DPAD_RIGHT -> controlsShown = true;
                        case KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                             KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_CHANNEL_DOWN,
                             KeyEvent.KEYCODE_PROG_BLUE -> {
                            // Paging forward by day needs the archive and a non-zero dayOffset.
                            // Otherwise R1 returns to the channel list.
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
                            final long keyTime = System.currentTimeMillis() / 1000;
                            final String start = getSelectedStart();
                            externalPlayerMode = true;
                            statusText.setText("External player");
                            // start is a string of epoch seconds. parseLong throws if it is empty
                            // or not numeric. Only programmes that have already started can be
                            // played from the archive. The external-player mode and status are set
                            // even when nothing is launched.
                            if (keyTime > Long.parseLong(start) && arcEnabled) {
                                launchArchive(arcChannelId, start);
                            }
                        }
                        case KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_MEDIA_REWIND,
                             KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_CHANNEL_UP,
                             KeyEvent.KEYCODE_PROG_YELLOW -> {
                            if (arcEnabled) { shiftDay(arcList); }
                        }
                        case KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_THUMBL,
                             KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                            final long keyTime = System.currentTimeMillis() / 1000;
                            final String start = getSelectedStart();
                            if (keyTime > Long.parseLong(start) && arcEnabled) {
                                // Channel and offset are stored before openArchive is called.
                                Prefs.putPref("arcChannel", arcChannelId);
                                Prefs.putPref("arcOffset", start);
                                openArchive();
                            }
                        }
                    }
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT -> {
                        event.startTracking();
                        // canLoadMore is true only for the first press. It becomes false on
                        // auto-repeat while the key is held.
                        canLoadMore = event.getRepeatCount() == 0;
                        moveSelection(arcList, pageSize * -1);
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        event.startTracking();
                        canLoadMore = event.getRepeatCount() == 0;
                        if (controlsShown) { moveSelection(arcList, pageSize); }
                    }
                    case KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_SEARCH,
                         KeyEvent.KEYCODE_PROG_RED -> {
                        // Timers can be toggled only on future programmes. Selection then moves
                        // down one row so several timers can be set in a row.
                        if (arcAdapter.isFuture(arcList.getSelectedItemPosition())) {
                            final String start = HttpClient.parseArchiveJson(
                                    arcList.getAdapter().getItem(arcList.getSelectedItemPosition()).toString()
                            ).optString("start");
                            if (arcList.getSelectedView() != null) {
                                View timerView = arcList.getSelectedView().findViewById(R.id.eachTimerItem);
                                if (timerView != null) {
                                    if (toggleTimer(arcChannelId, start)) {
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

                    final long now = System.currentTimeMillis() / 1000;
                    final String start = HttpClient.parseArchiveJson(parent.getAdapter().getItem(position).toString()).optString("start");

                    if (now > Long.parseLong(start) && arcEnabled) {
                        // In archive mode the channel data comes from the list selection.
                        // Otherwise it comes from channelList3 at channelIndex2.
                        if (arcMode) {
                            Prefs.putPref("arcData", channelList.getSelectedItem().toString());
                        } else {
                            Prefs.putPref("arcData", channelList3.optJSONObject(channelIndex2).toString());
                        }
                        Prefs.putPref("arcChannel", arcChannelId);
                        Prefs.putPref("arcOffset", start);
                        openArchive();
                    }

                    // A click opens the archive for past programmes and toggles a timer for future
                    // ones.
                    if (arcAdapter.isFuture(position)) {
                        if (view != null) {
                            View timerView = view.findViewById(R.id.eachTimerItem);
                            if (timerView != null) {
                                if (toggleTimer(arcChannelId, start)) {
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

            // A long press sends past programmes to the external player. It returns true so no
            // click follows.
            arcList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    final long now = System.currentTimeMillis() / 1000;
                    final String start = HttpClient.parseArchiveJson(parent.getAdapter().getItem(position).toString()).optString("start");
                    externalPlayerMode = true;
                    statusText.setText("External player");
                    if (now > Long.parseLong(start) && arcEnabled) {
                        launchArchive(arcChannelId, start);
                    }

                    if (arcAdapter.isFuture(position)) {
                        if (view != null) {
                            View timerView = view.findViewById(R.id.eachTimerItem);
                            if (timerView != null) {
                                if (toggleTimer(arcChannelId, start)) {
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
                public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                    if (infoStatusView != null) {
                        infoStatusView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (overlayView != null) {
                        overlayView.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        clockText = (TextView) view1.findViewById(R.id.eachArcEPG);
                        currentTimerView = view1.findViewById(R.id.eachArcTimer);

                        // Any pending ellipsize is cancelled first, so fast scrolling leaves at
                        // most one pending, and only for the current row.
                        uiHandler.removeCallbacks(ellipsizeRunnable);
                        // The delayed ellipsize is scheduled only when line index 1 of the text is
                        // ellipsized.
                        if (clockText != null && clockText.getLayout() != null && clockText.getLayout().getEllipsisCount(1) > 0) {
                            uiHandler.postDelayed(ellipsizeRunnable, 600);
                        }
                        if (currentTimerView != null && arcAdapter.isFuture(position)) {
                            currentTimerView.setVisibility(View.VISIBLE);
                        }

                        // These are kept so the next selection can restore ellipsis and hide this
                        // row's timer icon.
                        infoStatusView = clockText;
                        overlayView = currentTimerView;

                        // Every row must contain eachTimerItem. Its visibility decides whether the
                        // label offers to set or stop the timer.
                        if (view1.findViewById(R.id.eachTimerItem).getVisibility() == View.VISIBLE) {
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

    /**
     * timersJson maps a channel id to an array of programme start strings. The method returns true
     * only when it adds a timer and false when it removes one. Every toggle is saved to
     * "allTimers". Example: starting from {"5":["100"]}, toggleTimer("5","100") leaves {"5":[]}
     * and returns false, and toggleTimer("5","200") then gives {"5":["200"]} and returns true.
     */
    private boolean toggleTimer(String channelId, String startTime) {

        Logger.logInfo("SetTimer");
        boolean s; //Return the timer status (on/off)
        JSONArray timerArray = new JSONArray();
        s = Boolean.FALSE;

        if (timersJson.length() != 0 && timersJson.optJSONArray(channelId) != null) {
            // optJSONArray returns the stored array, so the removal below changes timersJson in
            // place. A channel without an array gets a fresh one, which put() attaches only when a
            // timer is added.
            timerArray = timersJson.optJSONArray(channelId);
        }

        // Wrapping the start in quotes matches a whole array element. Without the quotes, "10"
        // would also match "100".
        boolean timerExists = timerArray.toString().contains("\"" + startTime + "\"");
        if (timerExists) {
            // Only the first matching entry is removed. A duplicate start would leave the timer
            // showing as set.
            for (int i = 0; i < timerArray.length(); i++) {
                if (timerArray.optString(i).equals(startTime)) {
                    timerArray.remove(i);
                    break;
                }
            }


        } else {
            try {
                timersJson.put(channelId, timerArray.put(startTime));
                s = Boolean.TRUE;
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }

        Prefs.putPref("allTimers", timersJson.toString());

        return s;
    }

    /**
     * The list holds audio rows at positions 1..n and subtitle rows from n+2 on. "Off" comes after
     * the last subtitle. If there are no audio tracks, the panel is never shown.
     */
    private void setupChannelList() {
        loadAudioTracks();
        loadSubtitleTracks();

        if(audioTracks.size() == 0){
            return;
        }
        hideStatus();
        audioListPanel.setVisibility(View.VISIBLE);

        final AudioAdapter myAdapter = new AudioAdapter(audioTracks, extraChannels);
        audioList.setAdapter(myAdapter);

        // The selector is shown only when there is a real choice. Otherwise an empty
        // StateListDrawable hides the highlight.
        if(audioTracks.size()>1 || extraChannels.size()>=1){
            updateActiveChannel();
            updateCurrentKey();
            audioList.setSelector(R.drawable.list_selector);
            // Find and select audio index
            if (audioId != null) {
                // If several tracks share the key, the last match wins.
                for (int a = 0; a < audioTracks.size(); a++) {
                    if (audioId.equals(audioTracks.get(a).getKey())) {
                        audioIdx = a;
                    }
                }
            }

            if (cachedName != null) {
                for(int index=0;index<extraChannels.size();index++){
                    // With "off", the loop ends with previousModeIndex = audio count + subtitle
                    // count, which is the row after the last subtitle. If there are no subtitles
                    // it is unchanged. Example: 2 audio tracks and 3 subtitles give 5, so
                    // selection goes to row 7.
                    if (cachedName.contains("off")) {
                        previousModeIndex = audioTracks.size() + index + 1;
                    } else {
                        if (cachedName.equals(extraChannels.get(index).getKey())) {
                            previousModeIndex = audioTracks.size() + index;
                        }
                    }
                }
            }

            // lastModeIndex holds the type of the row last used to close the panel. Type 1 (audio)
            // focuses the audio row, and anything else focuses the subtitle row.
            if (lastModeIndex != 1) {
                audioList.setSelection(previousModeIndex + 2);
            } else {
                audioList.setSelection(audioIdx + 1);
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
                                KeyEvent.KEYCODE_BUTTON_B -> hideOverlay3();
                        case KeyEvent.KEYCODE_BUTTON_A,
                                KeyEvent.KEYCODE_BUTTON_THUMBL,
                                KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                            final int type = TrackIds.trackTypeOf(getChannelNr(audioList.getSelectedItemPosition()));
                            // Audio is switched only when the list has more than two rows and the
                            // row is not the current track. The track index is the position minus
                            // the leading row.
                            if (type == 1 && audioList.getCount() > 2
                                    && audioList.getSelectedItemPosition() != audioIdx + 1) {
                                applyAudioTrack(getChannelNr(audioList.getSelectedItemPosition()), (audioList.getSelectedItemPosition() - 1));
                                myAdapter.notifyDataSetChanged();

                            } else if (type == 3
                                    && audioList.getSelectedItemPosition() != previousModeIndex + 2) {
                                applySubtitleTrack(getChannelNr(audioList.getSelectedItemPosition()), (audioList.getSelectedItemPosition() - 2));
                                myAdapter.notifyDataSetChanged();

                            } else {
                                // Choosing the current track, or any other row type, closes the
                                // panel and records its type for the next opening.
                                lastModeIndex = type;
                                hideOverlay3();
                            }
                        }
                    }
                    return true;
                }
                switch (keyCode) {
                    // A step of the full count lands on the first or last row once clamped.
                    case KeyEvent.KEYCODE_DPAD_LEFT  -> clampListSelection(audioList, audioList.getCount() * -1);
                    case KeyEvent.KEYCODE_DPAD_RIGHT -> clampListSelection(audioList, audioList.getCount());
                    case KeyEvent.KEYCODE_R,
                            KeyEvent.KEYCODE_SEARCH,
                            KeyEvent.KEYCODE_MEDIA_REWIND,
                            KeyEvent.KEYCODE_BUTTON_L1,
                            KeyEvent.KEYCODE_CAPTIONS,
                            KeyEvent.KEYCODE_PROG_RED,
                            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
                            999999999 -> hideOverlay3();
                }
                return true;
            }
        });
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view1, int position, long id) {

                final int type = TrackIds.trackTypeOf(getChannelNr(position));

                if (type == 1 && audioList.getCount() > 2 && position != audioIdx + 1) {
                    applyAudioTrack(getChannelNr(position), (position - 1));
                    myAdapter.notifyDataSetChanged();

                } else if (type == 3 && position != previousModeIndex + 2) {
                    applySubtitleTrack(getChannelNr(position), (position - 2));
                    myAdapter.notifyDataSetChanged();

                } else {
                    lastModeIndex = type;
                    hideOverlay3();
                }

            }
        });

    }
}
