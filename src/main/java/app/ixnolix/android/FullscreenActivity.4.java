package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.GroupAdapter;
import app.ixnolix.android.data.ChannelParser;
import app.ixnolix.android.common.AJSONArray;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.common.TrackIds;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.util.h0;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {
    public static String audioId = null;
    public static String subtitleId = null;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private ListView groupList;
    private GroupAdapter groupAdapter;
    private ListView arcList;
    private String channelName;
    private String channelId;
    private EditText codeInput;
    private Display display;
    private Display.Mode[] displayModes;
    private boolean dateEnabled;
    private Display.Mode displayMode;
    private LinearLayout infoLayout;
    private int modeAttempts;
    private ImageView logoView;
    private int modeSwitchPending;
    private String playlistUrl;
    private String playlistName;
    private String lastChannel;
    private RelativeLayout channelPanel;
    private LinearLayout bottomBar;
    private com.google.android.exoplayer2.ui.g_2 playerView;
    private boolean arcEnabled;
    private t0 player;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private com.google.android.exoplayer2.a1.d_2.f_2 selectionOverride;
    private LinearLayout progressLayout;
    private LinearLayout detailsLayout;
    private TextView arcDate;
    private LinearLayout arcBar;
    private RelativeLayout infoPanel;
    private LinearLayout arcTimerBar;
    private LinearLayout infoDetails;
    private LinearLayout chipLayout;
    private JSONArray categoryArray;
    private LinearLayout arcFooter;
    private int minBufferMs;
    private TextView timerLabel;
    private d0 audioTracks;
    private d0 subtitleTracks;
    private int channelCount;
    private com.google.android.gms.analytics.j analyticsTracker;
    private AsyncTask archiveTask = new ArchiveLoadTask();
    private boolean infoBarVisible = false;
    private boolean arcMode = false;
    private int audioIndex;
    private int subtitleIndex;
    private int lastTrackType;
    private int pageSize;
    private int dayOffset;
    private int currentGroup;
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable hideInfoRunnable;
    private Runnable bufferTimeoutRunnable;
    private Runnable modeSwitchRunnable;
    private ArrayList<Integer> modeIds;
    private int defaultModeIndex;
    private int currentModeIndex;
    private int appliedModeIndex;
    private boolean modeSwitchEnabled;
    private int modeSwitchCount;
    private boolean modeSwitchActive;
    private Runnable frameRateRunnable;

    private class ArchiveLoadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A task cancelled before it starts skips the load but still returns TRUE.
            if (!isCancelled()) {
                loadEpgArchive();
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            populateArchiveList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread. The guide file loads before the clock is posted and before
            // channels are parsed, merged with favorites and restored.
            ChannelParser.loadEpgFile("epgData");
            uiHandler2.post(clockRunnable);
            loadChannelList();
            AJSONArray.merge(channelArray, favorites);
            restoreState();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            fillErrorPlaylist();
            restoreSettings();
            applyChannelSort();
            updateChannelInfo();
            // The loaded flag is set before switchChannel so that call sees the list as ready.
            channelsLoaded = true;
            switchChannel();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Returns early when the cached JSON already holds this channel. Otherwise it moves one day
     * forward: offset 0 is today and reloads the live guide, a positive offset is clamped back to
     * 0, and a negative offset loads that past day.
     */
    private void loadNextPage(ListView listView) {
        JSONObject cachedJson = ChannelParser.cachedJson;
        if (cachedJson != null && cachedJson.has(channelId)) return;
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
        // Any earlier archive load is cancelled before a new one starts. A cancelled AsyncTask
        // skips onPostExecute, so an older load never fills the list.
        AsyncTask task = archiveTask;
        if (task != null) task.cancel(true);
        archiveTask = new ArchiveLoadTask().execute(new Void[0]);
    }

    private void scrollSelectionBy(ListView listView, int distance) {
        // Clamps to the first or last row. Otherwise the target row is placed near mid-list, e.g.
        // height 900 and pageSize 9 give 100 * 4 = 400 px from the top. pageSize must not be 0.
        if (listView.getSelectedItemPosition() + distance >= listView.getAdapter().getCount())
            listView.setSelection(listView.getAdapter().getCount() - 1);
        else if (listView.getSelectedItemPosition() + distance < 0) listView.setSelection(0);
        else
        listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() / pageSize * (pageSize / 2));
    }

    private void saveAudioPreference(String value) {
        // External channels share the id "ext", so their key uses the channel name instead.
        Prefs.putPref("audio-" + (channelId.equals("ext") ? channelName : channelId), value);
    }

    private void showChannelsView() {
        progressLayout.setVisibility(View.GONE);
        arcDate.setVisibility(View.GONE);
        arcFooter.setVisibility(View.GONE);
        // Outside archive mode only the channel panel is hidden. In archive mode the channel views
        // replace the archive list and take focus.
        if (arcMode == false) {
            channelPanel.setVisibility(View.GONE);
        } else {
            arcList.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            arcBar.setVisibility(View.VISIBLE);
            arcTimerBar.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }

        if (infoBarVisible) {
            loadChannelInfo2();
        }
        // Cleared last, since the branch above depends on the value it had on entry.
        arcMode = false;
    }

    private void showGroupList() {
        if (categoryArray == null) return;
        bottomBar.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        arcTimerBar.setVisibility(View.GONE);
        chipLayout.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.VISIBLE);
        groupAdapter = new GroupAdapter(this, categoryArray, channelCount);
        groupList.setAdapter(groupAdapter);

        // A list that fits in one page gets no right padding and no scrollbar.
        if (groupList.getCount() <= pageSize) {
            groupList.setPadding(0, 0, 0, 0);
            groupList.setScrollBarSize(0);
        } else {
            float dp = getResources().getDisplayMetrics().density;
            groupList.setPadding(0, 0, 12, 0);
            groupList.setScrollBarSize(8);
        }

        // Group numbers are list positions plus one, so group N sits at row N - 1. Number 0 is
        // passed by the key-up shortcuts below.
        groupList.setSelectionFromTop(currentGroup - 1, groupList.getHeight() / pageSize * (pageSize / 2));
        groupList.requestFocus();
        groupList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean navigationKey = keyCode == 19 || keyCode == 20 || keyCode == 52 || keyCode == 66
                        || keyCode == 111 || keyCode == 160 || keyCode == 164
                        || keyCode == 23 || keyCode == 24 || keyCode == 25;
                if (navigationKey) {
                    // Up on the first item and down on the last one wrap around; the other keys of this set go to the list
                    if (keyCode == 19 && isFirstItemSelected(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToEnd(groupList);
                    } else if (keyCode == 20 && isLastItemSelected(groupList) && event.getAction() == KeyEvent.ACTION_DOWN) {
                        scrollToTop(groupList);
                    } else {
                        return false;
                    }
                }

                // Actions fire on key-up only. Every other key-up is consumed so the list does not
                // react to it.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 4:
                        case 30:
                        case 40:
                        case 67:
                        case 97:
                        case 99:
                        case 186:
                            hideGroupList();
                            return true;
                        case 49:
                        case 53:
                        case 62:
                        case 85:
                        case 100:
                        case 185:
                        case 999999999:
                            selectGroup(channelList, channelAdapter, 0);
                            hideGroupList();
                            return true;
                        case 96:
                        case 106:
                        case 107:
                            selectGroup(channelList, channelAdapter, groupList.getSelectedItemPosition() + 1);
                            hideGroupList();
                            return true;
                        default:
                            return true;
                    }
                }

                switch (keyCode) {
                    // D-pad left and right page by a full pageSize instead of moving one row.
                    case 21:
                        scrollSelectionBy(groupList, pageSize * -1);
                        return true;
                    case 22:
                        scrollSelectionBy(groupList, pageSize);
                        return true;
                    case 34:
                    case 87:
                    case 90:
                        groupList.setSelection(groupList.getAdapter().getCount() - 1);
                        return true;
                    case 51:
                    case 88:
                    case 89:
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
                selectGroup(channelList, channelAdapter, position + 1);
                hideGroupList();
            }
        });
    }

    /**
     * Group and index are unboxed before the try, so a null parse result throws outside it. A
     * NullPointerException while applying is only logged, and the ids and preference are still
     * saved.
     */
    private void applyAudioTrack(String trackString, Integer id) {
        Integer trackGroup = TrackIds.parseTrackGroup(trackString);
        Integer trackIndex = TrackIds.parseTrackIndex(trackString);
        selectionOverride = new com.google.android.exoplayer2.a1.d_2.f_2(trackGroup.intValue(), trackIndex.intValue());
        com.google.android.exoplayer2.a1.d_2.e_2 overrideMap = trackSelector.m();
        // The override is applied, changed by b(1, audioTracks), then applied a second time.
        overrideMap.e(1, audioTracks, selectionOverride);
        try {
            trackSelector.M(overrideMap);
            overrideMap.b(1, audioTracks);
            trackSelector.M(overrideMap);
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }
        lastTrackType = 1;
        // Static, so the last chosen track id is shared by every instance of this activity.
        FullscreenActivity.audioId = trackString;
        audioIndex = id;
        saveAudioPreference(trackString);
    }

    private void openArchive() {
        // The analytics event is sent before the archive screen starts.
        Logger.logInfo("arcLaunch");
        com.google.android.gms.analytics.j analytics = analyticsTracker;
        com.google.android.gms.analytics.d_2 analyticsBuilder = new com.google.android.gms.analytics.d_2();
        analyticsBuilder.d("Launch");
        analyticsBuilder.c("Archive");
        analytics.K0(analyticsBuilder.a());
        startActivity(new Intent(this, ArchiveActivity.class));
    }

    private void hideGroupList() {
        groupList.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        chipLayout.setVisibility(View.GONE);
        arcTimerBar.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    // Mode numbers below 2 return to the default display mode; deferred calls retry after a delay
    private void switchDisplayMode(int modeNumber, Boolean deferred) {
        if (h0.a >= 23 || App.modeSwitchSupported) {
            Window window = getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            uiHandler2.removeCallbacks(modeSwitchRunnable);
            if (deferred) {
                modeSwitchPending = 1;
                uiHandler2.postDelayed(modeSwitchRunnable, 1200L);
            } else {
                try {
                    modeSwitchPending = 0;
                    displayMode = display.getMode();
                    // Mode numbers start at 2, e.g. modeNumber 2 selects modeIds[0] and
                    // displayModes[0].
                    int nextIndex = modeNumber - 2;
                    if (nextIndex < 0) {
                        // Resetting to the default is skipped when the default is already the
                        // current mode.
                        if (currentModeIndex != defaultModeIndex) {
                            windowParams.preferredDisplayModeId = modeIds.get(defaultModeIndex).intValue();
                            window.setAttributes(windowParams);
                            displayMode = displayModes[defaultModeIndex];
                            appliedModeIndex = defaultModeIndex;
                            currentModeIndex = defaultModeIndex;
                        }
                    } else if (modeIds.get(nextIndex).intValue() != displayMode.getModeId()) {
                        windowParams.preferredDisplayModeId = modeIds.get(nextIndex).intValue();
                        window.setAttributes(windowParams);
                        displayMode = displayModes[nextIndex];
                    }
                    uiHandler2.removeCallbacks(modeSwitchRunnable);
                } catch (NullPointerException e) {
                    Logger.logError(e);
                }
            }
        }
    }

    private void pageArchiveList(ListView listView, int distance) {
        // Paging past the first row loads the previous day, and past the last row the next day.
        // This needs distance to be exactly -pageSize or pageSize, and both the archive and the
        // date to be enabled.
        if (listView.getSelectedItemPosition() == 0 && distance == pageSize * -1) {
            if (arcEnabled && dateEnabled) {
                loadPreviousPage(listView);
            }
        } else if (listView.getSelectedItemPosition() == listView.getAdapter().getCount() - 1 && distance == pageSize) {
            if (arcEnabled && dateEnabled) {
                loadNextPage(listView);
            }
        } else if (listView.getSelectedItemPosition() + distance >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if (listView.getSelectedItemPosition() + distance < 0) {
            listView.setSelection(0);
        } else {
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() / pageSize * (pageSize / 2));
        }
    }

    private void saveSubtitlePreference(String value) {
        Prefs.putPref("subs-" + (channelId.equals("ext") ? channelName : channelId), value);
    }

    private void moveSelectionWithTimer(ListView listView, int distance) {
        if (listView.getSelectedItemPosition() + distance >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
            // At the list end, the label follows the selected row's timer icon: visible offers
            // "stop", hidden offers "set".
            if (listView.getSelectedView().findViewById(ixnolix.app.R.id.eachTimerItem).getVisibility() == View.VISIBLE)
                timerLabel.setText(getText(ixnolix.app.R.string.stop_timer));
            else timerLabel.setText(getText(ixnolix.app.R.string.set_timer));
        } else if (listView.getSelectedItemPosition() + distance < 0)
            listView.setSelection(0);
        else {
            // Once the selection is more than pageSize - 2 rows below the first visible row, the
            // target stays one row above the bottom. E.g. height 900 and pageSize 9 give 900 - 100
            // = 800 px.
            if (listView.getSelectedItemPosition() - listView.getFirstVisiblePosition() > pageSize - 2)
                listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() - listView.getHeight() / (pageSize));
            else
            listView.setSelectionFromTop(listView.getSelectedItemPosition() + distance, listView.getHeight() / pageSize * ((listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()) + 1));
        }
    }

    private void hideInfoOverlay() {
        // Closing is two-step: the first call hides only the details and refocuses the panel, and
        // the next call hides the panel.
        if (infoPanel.getVisibility() == View.VISIBLE && infoDetails.getVisibility() == View.VISIBLE) {
            infoDetails.setVisibility(View.GONE);
            infoPanel.requestFocus();
        } else if (infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
        }
        // Pending hide and buffer timers are cancelled in every case, so they cannot act after the
        // overlay is closed.
        uiHandler.removeCallbacks(hideInfoRunnable);
        uiHandler2.removeCallbacks(bufferTimeoutRunnable);
    }

    private void applySubtitleTrack(String trackString, Integer id) {
        com.google.android.exoplayer2.a1.d_2.e_2 overrideBuilder = trackSelector.m();
        // "3-off" disables type 3. Any other id sets an override and re-enables it.
        if (trackString.equals("3-off")) {
            overrideBuilder.d(3, true);
            try {
                trackSelector.M(overrideBuilder);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            lastTrackType = 1;
        } else {
            Integer trackGroup = TrackIds.parseTrackGroup(trackString);
            Integer trackIndex = TrackIds.parseTrackIndex(trackString);
            // This shares selectionOverride with the audio path, so the field always holds the
            // last override from either one.
            com.google.android.exoplayer2.a1.d_2.f_2 override = selectionOverride =
                    new com.google.android.exoplayer2.a1.d_2.f_2(trackGroup.intValue(), trackIndex.intValue());
            overrideBuilder.e(3, subtitleTracks, override);
            overrideBuilder.d(3, false);
            try {
                trackSelector.M(overrideBuilder);
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            lastTrackType = 3;
        }
        FullscreenActivity.subtitleId = trackString;
        subtitleIndex = id;
        saveSubtitlePreference(trackString);
    }
}
