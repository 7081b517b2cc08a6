package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.ChannelGroup;
import app.ixnolix.android.adapter.ChannelNameAdapter;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.player.AppTrackSelector;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.w;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.Tracker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

public class FullscreenActivity extends Activity {

    private LinearLayout channelInfoPanel;
    private LinearLayout arcFooter;
    private RelativeLayout arcPanel;
    private ImageView arcChannelIcon;
    private TextView arcDate;
    private ListView channelList2;
    private ListView searchListView;

    private PlayerView playerView;
    private LinearLayout progressLayout;
    private LinearLayout volumePanel;
    private LinearLayout muteButton;
    private LinearLayout sideMenuLayout;
    private TextView channelNumber;
    private TextView dateView;
    private ScrollView channelScroll;
    private TextView channelName2;
    private TextView channelNumberInput;
    private LinearLayout audioListPanel;
    private LinearLayout bottomBar2;
    private TextView sortLabel;
    private TextView lastSelectedText;
    private RelativeLayout epgLayout;
    private ProgressBar volumeBar;
    private Toast toast;

    private int volumeLevel;

    private int currentIndex;

    private int channelIndex;
    private boolean hasNewChannel;
    private int channelCount;
    private int lastFocusIndex;

    private int minBufferMs, bufferForPlaybackMs2, bufferForPlaybackMs, bufferForRebufferMs;

    private boolean controlsShown, guideOpen, canLoadMore;

    private int channelIndex2;
    private JSONArray categoryArray, channelList3;
    private JSONObject settingsJson = new JSONObject();

    private int sortType;
    private int aspectMode;

    private int bufferState;
    private int bufferTimeoutValue;

    private int currentGroup;
    private int connectRetry;
    private MediaSession mediaSession;
    private SimpleExoPlayer player;
    private ChannelAdapter channelAdapter;
    private ArrayList<Integer> channelHistory;
    private HashMap<Integer, String> channelNames;

    private DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private com.google.android.exoplayer2.a1.d_2.f_2 audioTrackOverride;
    private boolean hasPendingSeek;

    private JSONObject timersJson;
    private int currentChannelIndex;

    private String epgId, epgChannelId, currentEpgKey;
    private boolean epgEmpty;
    private TextView programTitleView;
    private ChannelGroup menuAdapter;
    private Uri streamUri;

    private Runnable scrollTextRunnable, hideInfoRunnable, hideVolumeRunnable, hideMutedRunnable, hideNumberRunnable;
    private Runnable hideChannelListRunnable, bufferTimeoutRunnable, cancelRunnable;

    private AsyncTask refreshTask = new EpgRefreshTask();
    private boolean arcMode = false;
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public static String cachedName = null;

    private String bufferSizeSetting;
    private boolean retryPending;

    private Handler uiHandler;
    private Handler uiHandler2;

    private Display.Mode[] displayModes;
    private ArrayList<Integer> modeIds;

    private Tracker analyticsTracker;

    public class StreamSources {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Shows the history list. Entry 0 of channelHistory is skipped; the rest map channel index to
     * name in channelNames, which feeds the adapter.
     */
    private void populateChannelList() {
        hideStatus();
        currentIndex = channelIndex2;
        channelNames.clear();
        for (int i = 1; i < channelHistory.size(); i++) {
            channelNames.put(channelHistory.get(i), channelList3.optJSONObject(channelHistory.get(i)).optString("chName"));
        }
        channelList2.setVisibility(View.VISIBLE);
        ChannelNameAdapter adapter = new ChannelNameAdapter(channelNames);
        channelList2.setAdapter(adapter);
        channelList2.setSelection(0);
        channelList2.requestFocus();
        currentChannelIndex = channelIdAt(channelList2.getSelectedItemPosition());
        channelList2.setOnKeyListener((view, keyCode, event) -> {
            // These keys cancel the pending auto-hide and return false, so the list and the
            // activity still handle them.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_X
                    || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                uiHandler.removeCallbacks(hideChannelListRunnable);
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // Moves to the next history entry, wrapping to the top, and restarts the 1.5 s
                    // hide timer.
                    case KeyEvent.KEYCODE_C:
                    case KeyEvent.KEYCODE_LAST_CHANNEL:

                        uiHandler.removeCallbacks(hideChannelListRunnable);
                        uiHandler.postDelayed(hideChannelListRunnable, 1500);

                        // E.g. with 4 items and item 3 selected, position 4 is out of range and
                        // wraps to 0.
                        int currentPos = channelList2.getSelectedItemPosition() + 1;
                        if (currentPos > channelList2.getCount() - 1) {
                            currentPos = 0;
                        }

                        channelList2.setSelection(currentPos);
                        currentChannelIndex = channelIdAt(currentPos);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:

                        // The offset equals the item count, so this always lands on the last item.
                        scrollListSelection(channelList2, channelList2.getCount());
                        uiHandler.removeCallbacks(hideChannelListRunnable);
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:

                        // LEFT jumps to the first item only once controlsShown is true. The LEFT
                        // key-up below sets it.
                        if (controlsShown) {
                            scrollListSelection(channelList2, (channelList2.getCount()) * -1);
                            uiHandler.removeCallbacks(hideChannelListRunnable);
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

                        uiHandler.removeCallbacks(hideChannelListRunnable);
                        hideChannelList();
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    case KeyEvent.KEYCODE_BUTTON_THUMBR:

                        hideChannelList();

                        setTargetIndex(channelIdAt(channelList2.getSelectedItemPosition()));
                        return true;

                    default:
                        break;
                }
            }
            // Every key not handled above is consumed here and goes no further.
            return true;
        });

        channelList2.setOnItemSelectedListener(new ListView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lastSelectedText != null) {
                    lastSelectedText.setEllipsize(TextUtils.TruncateAt.END);
                }

                if (view != null) {
                    programTitleView = (TextView) view.findViewById(R.id.historyItem);
                    uiHandler.removeCallbacks(scrollTextRunnable);

                    // scrollTextRunnable is posted after 600 ms only when line index 1 of the
                    // title is ellipsized. The previously selected title gets end-ellipsis back
                    // first.
                    if (programTitleView != null && programTitleView.getLayout() != null && programTitleView.getLayout().getEllipsisCount(1) > 0) {
                        uiHandler.postDelayed(scrollTextRunnable, 600);
                    }

                    lastSelectedText = programTitleView;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        channelList2.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideChannelList();
                setTargetIndex(channelIdAt(position));
            }
        });
    }

    /**
     * timersJson maps a channel index, as a string key, to an array of start times in Unix
     * seconds. Times in the past are dropped and saved. A time equal to the current second
     * switches to that channel.
     */
    private void checkTimers() {
        if (timersJson.length() == 0) {
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        String groupToDelete = "";
        Iterator<String> groups = timersJson.keys();

        while (groups.hasNext()) {
            String group = groups.next();

            try {
                // Works on a parsed copy; the put below writes the trimmed list back under the
                // same key.
                JSONArray timerList = new JSONArray(timersJson.get(group).toString());

                if (timerList.length() == 0) {
                    groupToDelete = group;
                }

                for (int i = 0; i < timerList.length(); i++) {
                    // Matching is to the exact second, so a timer fires only if this runs during
                    // that second. On any later pass it counts as expired and is deleted.
                    if (Long.parseLong(timerList.optString(i)) < now) {

                        // Removal shifts the rest left, so i steps back to check the element that
                        // moved into this slot.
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
                        // The channel being left is kept in currentIndex before channelIndex2
                        // takes the timer's key.
                        currentIndex = channelIndex2;
                        channelIndex2 = Integer.parseInt(group);
                        uiHandler.removeCallbacks(hideInfoRunnable);
                        uiHandler.removeCallbacks(hideNumberRunnable);
                        channelNumberInput.setVisibility(View.GONE);
                        hideChannelList();
                        loadCurrentChannelFields();
                        arcMode = false;
                        showChannelsView();
                        updateGroupIndex();
                        Prefs.putPref("currentChannel", Integer.toString(channelIndex2));

                        uiHandler.removeCallbacks(cancelRunnable);
                        uiHandler.postDelayed(cancelRunnable, 1000);
                    }
                }
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // Empty groups are deleted after the key loop, so the keys iterator is not changed while
        // in use. Only the last empty group seen is removed per call.
        if (!groupToDelete.isEmpty()) {
            timersJson.remove(groupToDelete);
            Prefs.putPref("allTimers", timersJson.toString());
        }
    }

    private void hideOverlay3() {
        audioListPanel.setVisibility(View.GONE);
        focusPanel();
    }

    private void hideChannelList() {
        channelList2.setVisibility(View.GONE);
        focusPanel();
    }

    /**
     * Steps the volume by direction and clamps it to 0–100, e.g. 98 + 5 gives 100. The level is
     * saved and applied to the player as level/100.
     */
    private void adjustVolume(Integer direction) {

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

        // At zero the mute indicator replaces the side menu for 1.5 s. Both hide runnables are
        // cancelled first, so only one timer is pending.
        if (volumeLevel == 0) {
            if (muteButton.getVisibility() == View.GONE) {
                muteButton.setVisibility(View.VISIBLE);
                sideMenuLayout.setVisibility(View.GONE);
            }
            uiHandler.removeCallbacks(hideVolumeRunnable);
            uiHandler.removeCallbacks(hideMutedRunnable);
            uiHandler.postDelayed(hideMutedRunnable, 1500);

        } else {
            if (muteButton.getVisibility() == View.VISIBLE) {
                muteButton.setVisibility(View.GONE);
                sideMenuLayout.setVisibility(View.VISIBLE);
            }
            uiHandler.removeCallbacks(hideVolumeRunnable);
            uiHandler.removeCallbacks(hideMutedRunnable);
            uiHandler.postDelayed(hideVolumeRunnable, 1500);
        }

        volumePanel.requestFocus();
        // Each call sets this listener again, replacing the previous one. UP/fast-forward and
        // DOWN/rewind step by 5 on key-down. Back keys are consumed on key-down and close the
        // panel on key-up.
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
            player.setVolume((float) volumeLevel / 100);
        }

        Prefs.putPref("currentVolume", Integer.toString(volumeLevel));
    }

    /**
     * Moves the selection to the last or first item only when the offset would pass that end. An
     * offset that stays in range changes nothing, e.g. 10 items, position 3, offset 2.
     */
    private void clampListSelection(ListView menuView, int offset) {
        if (menuView.getSelectedItemPosition() + offset >= menuView.getAdapter().getCount()) {
            menuView.setSelection(menuView.getAdapter().getCount() - 1);
        } else if (menuView.getSelectedItemPosition() + offset <= 0) {
            menuView.setSelection(0);
        }
    }

    /**
     * Same rule as clampListSelection.
     */
    private void scrollListSelection(ListView listView, int offset) {
        if (listView.getSelectedItemPosition() + offset >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (listView.getSelectedItemPosition() + offset <= 0) {
            listView.setSelection(0);
        }
    }

    private void updateSortLabel() {
        // Only 0, 1 and 2 are mapped; any other sortType leaves the label as it was.
        if (sortType == 0) {
            sortLabel.setText("A-Z");
        } else if (sortType == 1) {
            sortLabel.setText("Z-A");
        } else if (sortType == 2) {
            sortLabel.setText("Unsort");
        }
    }

    /**
     * The shared static bandwidth meter is attached only when bandwidth is true.
     */
    private DataSource.Factory buildDataSourceFactory(boolean bandwidth) {
        return ((App) getApplication()).buildDataSourceFactory(bandwidth ? bandwidthMeter : null);
    }

    private void openInfoScreen() {
        Tracker tracker = analyticsTracker;
        com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
        event.d("Launch");
        event.c("Settings");
        tracker.send(event.a());

        final Intent intent = new Intent(this, NoListActivity.class);
        this.startActivity(intent);
    }

    private void showSettings() {
        toast.cancel();
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(bufferTimeoutRunnable);

        arcPanel.setVisibility(View.GONE);
        channelInfoPanel.setVisibility(View.GONE);
        // When muted, the volume panel stays up so the mute indicator remains visible.
        if (volumeLevel > 0) {
            volumePanel.setVisibility(View.GONE);
        }

        hideStatus();
        epgLayout.setVisibility(View.VISIBLE);
        if (menuAdapter == null) {
            menuAdapter = new ChannelGroup(displayModes, modeIds);
        }
        searchListView.setAdapter(menuAdapter);
        Integer settingsPosition;
        // Reopens at the saved settingsItem position, or at the top.
        if (Prefs.hasPref("settingsItem")) {
            settingsPosition = Integer.parseInt(Prefs.getPref("settingsItem"));
        } else {
            settingsPosition = 0;
        }

        searchListView.setSelection(settingsPosition);
        searchListView.requestFocus();

        searchListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String settingKey = menuAdapter.getKey(position);

                switch (settingKey) {
                    case "appRestart":
                        Prefs.putPref("plistUpdate", "1");
                        goToMainMenu();
                        break;

                    case "infoMenu":
                        openInfoScreen();
                        break;

                    case "privacyPolicy":
                        openPolicy();
                        break;

                    case "newVersion":
                        setPermissionGranted(false);
                        break;

                    // Any other item advances its value by one, the same as DPAD_RIGHT.
                    default:
                        changeSettingValue(searchListView, 1);
                }
            }
        });

        searchListView.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                event.startTracking();

                // canLoadMore is true only for the first key-down of a press. Holding UP or DOWN
                // stops at the ends; only a fresh press wraps around.
                canLoadMore = false;
                if (event.getRepeatCount() == 0) {
                    canLoadMore = true;
                }

                // Back-type keys are only consumed on key-down; the settings close on the matching
                // key-up below.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X
                        || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_L) {
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
                    return App.menuKeyEnabled;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    changeSettingValue(searchListView, -1);
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    changeSettingValue(searchListView, 1);
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (isLastItemSelected(searchListView) && canLoadMore) {
                        scrollToTop(searchListView);
                        return true;
                    }

                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (isFirstItemSelected(searchListView) && canLoadMore) {
                        scrollToEnd(searchListView);
                        return true;
                    }
                }

                return false;

            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X
                        || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_L) {
                    hideSettings();
                    return true;

                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
                    // With the menu key enabled, key-up closes the settings only if the last
                    // key-down was not a repeat.
                    if (App.menuKeyEnabled) {
                        if (canLoadMore) {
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

    private com.google.android.exoplayer2.source.t buildMediaSource(Uri uri, String overrideExtension) {
        // An explicit extension wins over the URI. It is prefixed with "." so type inference reads
        // it as a file name.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case 1: // SmoothStreaming
                // Only the manifest loader gets a factory without the bandwidth meter; chunk loads
                // use dataSourceFactory.
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(uri);
            case 0: // DASH
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(uri);
            case 2: // HLS
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case 3: // other, progressive
                return new w.a(dataSourceFactory).a(uri);
            // Any other type code fails at once instead of preparing nothing.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void startPlayer() {
        // These four calls run before prepare() below, so their state is in place when the new
        // source starts.
        resetTracks();
        loadAudioTrack();
        loadSubsPref();
        applyParentCode();

        // The player and its load control are built only once and then reused. Buffer settings
        // changed later take effect only when player is null again.
        if (player == null) {

            RenderersFactory renderersFactory = ((App) getApplication()).buildRenderersFactory(true);
            com.google.android.exoplayer2.a1.b.d_2 trackSelectionFactory = new com.google.android.exoplayer2.a1.b.d_2();
            trackSelector = new AppTrackSelector();
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // Buffer memory comes in 64 KiB segments, trimmed when the load control resets (first
            // argument true).
            loadControlBuilder.setAllocator(new DefaultAllocator(true, 64 * 1024));
            // Arguments follow the library's order: minimum buffer, maximum buffer, buffer needed
            // to start and buffer needed after a rebuffer. So bufferForPlaybackMs2 is the maximum
            // and bufferForPlaybackMs is the start threshold. Keep the positions.
            loadControlBuilder.setBufferDurationsMs(minBufferMs, bufferForPlaybackMs2, bufferForPlaybackMs, bufferForRebufferMs);
            // -1 leaves the byte target unset, so the library derives it from the selected tracks.
            // With the next line, the time thresholds take priority over any byte limit.
            loadControlBuilder.setTargetBufferBytes(-1);
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl);
            player.y(new PlayerListener());
            playerView.setPlayer(player);

        }

        String extension = "";
        // Any URI containing "m3u8" anywhere, not only as the path extension, is forced to HLS
        // through the override in buildMediaSource.
        if (streamUri.toString().contains("m3u8")) {
            extension = "m3u8";
        }

        if (player != null) {
            com.google.android.exoplayer2.a1.d_2.e_2 trackSelectionParameters = trackSelector.m();
            if (cachedName == null) {
                trackSelectionParameters.d(3, true);
            } else {
                trackSelectionParameters.d(3, false);
            }
            try {
                trackSelector.M(trackSelectionParameters);
            } catch (NullPointerException e) {
                Logger.logError(e);
            }

            // With buffer size "0" or a retry pending, the last frame is cleared on reset.
            // Otherwise it stays on screen until the new stream renders.
            if (bufferSizeSetting.equals("0") || retryPending) {
                playerView.setKeepContentOnPlayerReset(false);
            } else {
                playerView.setKeepContentOnPlayerReset(true);
            }

            // Both flags reset position and state, so nothing carries over from the previous
            // source. Volume is reapplied as a fraction, e.g. 35 becomes 0.35.
            player.prepare(buildMediaSource(streamUri, extension), true, true);
            player.setVolume((float) volumeLevel / 100);
            applyAspectMode("auto");
            player.d(true);
        }
    }

    /**
     * Reloads the state that depends on settings once the panel closes.
     */
    private void hideSettings() {
        epgLayout.setVisibility(View.GONE);
        loadButtonLayout();
        loadFfrwSetting();
        configureBuffering();
        loadZapType();
    }

    /**
     * Sets the channel range of currentGroup. channelIndex is its first position and
     * lastFocusIndex is where the next group starts. currentGroup is 1-based into the array at
     * index 0 of channelList3. The group equal to bufferTimeoutValue ends at channelCount.
     */
    private void computeChannelPositions() {
        if (currentGroup > 0) {
            hasNewChannel = channelList3.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            hasNewChannel = false;
        }

        if (currentGroup > 0) {
            channelIndex = channelList3.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");

            // E.g. group positions 0, 12 and 30, bufferTimeoutValue 3 and channelCount 45: group 2
            // spans 12 to 30, group 3 spans 30 to 45.
            if (currentGroup == bufferTimeoutValue) {
                lastFocusIndex = channelCount;
            } else {
                lastFocusIndex = channelList3.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }

        } else {
            // Group 0 starts at 0 and ends at the first group flagged "new", or at channelCount if
            // none is.
            if (!hasNewChannel) {
                channelIndex = 0;
                lastFocusIndex = channelCount;

                for (int i = 0; i < bufferTimeoutValue; i++) {
                    if (channelList3.optJSONArray(0).optJSONObject(i).optBoolean("new")) {
                        lastFocusIndex = channelList3.optJSONArray(0).optJSONObject(i).optInt("pos");
                        break;
                    }
                }
            } else {
                channelIndex = channelList3.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                if (currentGroup == bufferTimeoutValue) {
                    lastFocusIndex = channelCount;

                } else {
                    lastFocusIndex = channelList3.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
                }
            }
        }
    }

    /**
     * Only source errors are checked. The whole cause chain is searched because the
     * BehindLiveWindowException may be nested.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.b != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        for (Throwable cause = e.f(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the selected setting by direction and shows the new value text. No selection (-1) or
     * an item without options is ignored.
     */
    private void changeSettingValue(ListView listView, int direction) {
        int selectedPos = listView.getSelectedItemPosition();

        if (selectedPos == -1) {
            return;
        }

        Integer maxValueIndex = menuAdapter.getOptionCount(selectedPos);
        if (maxValueIndex == 0) {
            return;
        }

        TextView valueView = (TextView) listView.getSelectedView().findViewById(R.id.settingsValue);
        Integer valueIndex = menuAdapter.getSelectedOption(selectedPos) + direction;

        // bufferSize stops at its ends instead of wrapping.
        if (menuAdapter.getKey(selectedPos).equals("bufferSize")) {
            if (valueIndex < 0 || valueIndex > maxValueIndex - 1) {
                return;
            }

            // guideOpen is set for a bufferSize or zapType change.
            guideOpen = true;

        } else if (menuAdapter.getKey(selectedPos).equals("newVersion") || menuAdapter.getKey(selectedPos).equals("appRestart")) {
            return;

        } else {
            if (menuAdapter.getKey(selectedPos).equals("zapType")) {
                guideOpen = true;

            }
            // Other settings wrap: with 3 options, 2 + 1 gives 0 and 0 − 1 gives 2.
            if (valueIndex < 0) {
                valueIndex = maxValueIndex - 1;
            }
            if (valueIndex > maxValueIndex - 1) {
                valueIndex = 0;
            }
        }

        String displayText = menuAdapter.getValueText(selectedPos, valueIndex);

        // For frameRate, the new index is applied at once through switchRefreshRate.
        if (menuAdapter.getKey(selectedPos).equals("frameRate")) {
            switchRefreshRate(valueIndex, true);
        }

        valueView.setText(displayText);
    }
}
