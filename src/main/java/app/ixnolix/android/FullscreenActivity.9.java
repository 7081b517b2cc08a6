package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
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

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.ScheduleCache;
import app.ixnolix.android.data.ChannelParser;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelLists;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.util.h0;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Full-screen playback screen. Channels load on a background task started at the end of onCreate,
 * and until that task finishes, dispatchKeyEvent lets only back-type keys through.
 */
public class FullscreenActivity extends Activity
{
    /**
     * These three are static, so they are shared by every instance of this activity and outlive
     * any one of them. externalUrl and externalTitle start as null, and externalSource starts as
     * an empty string, so readers must handle both.
     */
    public static String externalUrl = null;
    public static String externalTitle = null;
    public static String externalSource = "";
    private TextView nextEpgTitle;
    private TextView nowTimeLeft;
    private TextView nextTimeLeft;
    private ListView channelList;
    private TextClock clock;
    private ChannelAdapter channelAdapter;
    private TextView numberKeyField;
    private ListView groupList;
    private int firstChannelIndex;
    private int lastChannelIndex;
    private ListView archiveList;
    private String currentStreamUrl;
    private ListView settingsMenuList;
    private LinearLayout parentWindow;
    private ListView menuToolsList;
    private EditText parentPinInput;
    private ScheduleCache menuToolsAdapter;
    private ImageView channelPicon;
    private ListView historyList;
    private String userAgent;
    private TextView bitrateText;
    private AsyncTask loadTask;
    private LinearLayout audioListOuter;
    private ListView audioList;
    private Display display;
    private Display.Mode[] supportedModes;
    private Display.Mode currentMode;
    private Display.Mode originalMode;
    private LinearLayout channelListEpgOuter;
    private int selectedModeIndex;
    private boolean externalPlayerActive;
    private ImageView menuDescIcon;
    private ProgressBar menuProgress;
    private String playlistUrl;
    private TextView menuInfoTitle;
    private TextView menuInfoNext;
    private String lastError;
    private RelativeLayout channelMenu;
    private int sortMode;
    private TextView menuTime1;
    private LinearLayout topGroupName;
    private TextView menuTime2;
    private com.google.android.exoplayer2.ui.g_2 playerView;
    private TextView groupName;
    private ProgressBar loadingSpinner;
    private TextView menuInfoDesc;
    private j.a dataSourceFactory;
    private ImageView groupIcon;
    private FrameLayout fsTools;
    private ScrollView menuInfoScroll;
    private t0 player;
    private LinearLayout topArchiveName;
    private View fsToolsAudio;
    private RelativeLayout settingsMenu;
    private ImageView archiveChannelIcon;
    private LinearLayout volumeProgressLayout;
    private TextView versionText;
    private boolean isPlaying;
    private TextView archiveChannelName;
    private LinearLayout volumeLayout;
    private LinearLayout menuTools;
    private TextView archiveDate;
    private LinearLayout volumeMute;
    private LinearLayout menuBottom;
    private RelativeLayout infoBar;
    private TextView aspectText;
    private LinearLayout menuToolPanel;
    private LinearLayout channelInfo;
    private TextView exitText;
    private TextView redDotText;
    private ScrollView channelInfoScroll;
    private ProgressBar volumeProgress;
    private TextView yellowDotText;
    private TextView channelInfoTitle;
    private JSONArray channels;
    private LinearLayout groupToolPanel;
    private TextView channelInfoDesc;
    private JSONArray groups;
    private LinearLayout archiveToolPanel;
    private int selectedTrack;
    private TextView debugText;
    private LinearLayout dayUpButton;
    private ProgressBar epgProgress;
    private LinearLayout dayDownButton;
    private TextView channelNumber;
    private TextView timerButtonText;
    private d0 mediaSource;
    private LinearLayout channelNameFav;
    private TextView channelName;
    private MediaSession mediaSession;
    private TextView channelTime1;
    private int previousChannel;
    private TextView channelTime2;
    private Toast screenToast;
    private TextView nowEpgTitle;
    private com.google.android.gms.analytics.j tracker;
    /**
     * Gate for dispatchKeyEvent. It is set to true only at the end of
     * ChannelLoadTask.onPostExecute.
     */
    private boolean channelsLoaded = false;
    private boolean needsRefresh = false;
    private JSONArray filteredChannels = new JSONArray();
    private boolean isFavouriteGroup;
    private int visibleRows;
    private int currentChannel;
    private int groupCount;
    private int currentGroup;
    private Handler uiHandler;
    private Handler handler;
    private Runnable hideInfoRunnable;
    private ArrayList<Integer> modeIds;
    private int initialModeIndex;
    private int currentModeIndex;
    private int targetModeIndex;
    private int retryCount;
    private boolean retryPending;
    private Runnable retryRunnable;
    private boolean pendingRestore;
    private String zapType;
    private String appliedUserAgent;

    public class ChannelSources
    {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Loads the archive list off the UI thread. onPostExecute runs on the UI thread, so the list
     * refresh and the date visibility change happen there.
     */
    private class ArchiveLoadTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Cancellation is checked only once, before the load. A cancel after this point still
            // runs loadArchiveList to the end, and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            if (!isCancelled())
            {
                loadArchiveList();
            }
            // Always TRUE, so the result carries no success or failure information.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            refreshList(archiveList);
            archiveDate.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    /**
     * Loads and prepares channels on a worker thread, then builds the UI from them on the UI
     * thread.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected String doInBackground(Void... voids)
        {
            // Drops the stored "epgData" entry so the load below starts without it.
            ChannelParser.remove("epgData");
            // Posting hands tickRunnable to the handler's thread, so it does not run on this
            // worker thread.
            handler.post(tickRunnable);
            loadChannels();
            // Order matters: channels must be loaded before they are passed here and then to
            // prepareChannels.
            ChannelLists.collect(channels, filteredChannels);
            prepareChannels();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            setupViews();
            initLists();
            refreshGroups();
            setupMenus();
            // Set only after views, lists, groups and menus exist, and before playChannel. From
            // here on, dispatchKeyEvent passes every key.
            channelsLoaded = true;
            playChannel();
        }

        @Override
        protected void onPreExecute()
        {
        }
    }

    /**
     * Builds a fresh adapter each time the tools menu opens and restores the item last clicked.
     */
    private void showMenuTools(Boolean enabled)
    {
        menuTools.setVisibility(View.VISIBLE);
        menuToolsAdapter = new ScheduleCache(isFavouriteGroup, enabled);
        menuToolsList.setAdapter(menuToolsAdapter);
        // An empty pref means item 0. A non-numeric stored value makes parseInt throw
        // NumberFormatException.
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
                Boolean enabledTrue = Boolean.TRUE;
                // The position is saved before acting so the next opening lands on the same item.
                // The menu is hidden first so focus returns to channelMenu before the action may
                // move it.
                Prefs.setPref("menuToolsItem", String.valueOf(position));
                hideMenuTools();
                switch (position)
                {
                    case 0:
                        openGroupList();
                        break;
                    case 1:
                        // Outside a favourite group this opens the channel list in mode 1, passing
                        // whether favourite groups exist. Inside one, it edits favourites. The
                        // break inside the if keeps the two paths apart.
                        if (!isFavouriteGroup)
                        {
                            if (hasFavouriteGroups())
                            {
                                showChannelList(channelList, enabledTrue);
                            }
                            else
                            {
                                showChannelList(channelList, Boolean.FALSE);
                            }
                            setListMode(channelList, 1);
                            break;
                        }
                        editFavourites(enabledTrue);
                        break;
                    case 2:
                        if (hasArchive())
                        {
                            showArchive();
                        }
                        break;
                    case 3:
                        // sortMode is only incremented here and is never reset or wrapped in this
                        // class.
                        sortMode++;
                        refreshGroups();
                        channelAdapter.update(channels, groups, currentGroup, filteredChannels);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        // Group 0 takes the "All channels" branch of selectGroup.
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        showHistory();
                        break;
                    case 6:
                        if (hasExternalPlayer())
                        {
                            externalPlayerActive = true;
                            bitrateText.setText("External player");
                            openExternalPlayer(currentStreamUrl);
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
                    // Back-type keys (BACK, B, DEL, BUTTON_B) close the menu, and left and right
                    // jump to an end. Other keys, and all ACTION_DOWN events, return false so the
                    // list's default handling still runs.
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B
                            && keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BUTTON_B)
                    {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
                        {
                            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                            {
                                return false;
                            }
                            // An offset of the full count always reaches the end. For example,
                            // with 7 items and item 2 selected, 2+7=9 >= 7 selects item 6, and
                            // 2-7=-5 <= 0 selects item 0.
                            jumpSelection(menuToolsList, menuToolsList.getCount());
                            return true;
                        }
                        jumpSelection(menuToolsList, menuToolsList.getCount() * -1);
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
     * Runs restorePlayback at most once per pending flag, because the flag is cleared right after
     * the call.
     */
    private void restoreIfPending()
    {
        if (pendingRestore)
        {
            restorePlayback();
            pendingRestore = false;
        }
    }

    private void hideMenuTools()
    {
        menuTools.setVisibility(View.GONE);
        channelMenu.requestFocus();
    }

    private void changeChannel(int offset)
    {
        channelInfo.setVisibility(View.GONE);
        uiHandler.removeCallbacks(hideInfoRunnable);
        // The channel before the change is kept in previousChannel.
        previousChannel = currentChannel;
        currentChannel = previousChannel + offset;
        updateEpgIndex();
        int last = lastChannelIndex;
        // Wrap around at both ends of the channel range
        if (currentChannel > last)
        {
            // With firstChannelIndex 0 and lastChannelIndex 10, stepping +1 from 10 gives 11,
            // which becomes 1. firstChannelIndex itself is never selected; the playable range is
            // first+1 to last.
            currentChannel = firstChannelIndex + 1;
        }
        // In the same example, stepping -1 from 1 gives 0, and 0 <= 0 becomes 10.
        if (currentChannel <= firstChannelIndex)
        {
            currentChannel = last;
        }
        playChannel();
    }

    /**
     * Rebuilds the data source factory only when the user agent actually changes. userAgent must
     * be non-null. Once an empty value has been applied, appliedUserAgent is "", so later empty
     * calls do not reset again.
     */
    private void applyUserAgent()
    {
        if (!userAgent.isEmpty())
        {
            if (!userAgent.equals(appliedUserAgent))
            {
                appliedUserAgent = userAgent;
                ((App) getApplication()).setUserAgent(appliedUserAgent);
                dataSourceFactory = buildDataSourceFactory(true);
            }
        }
        else
        {
            if (!userAgent.equals(appliedUserAgent))
            {
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = buildDataSourceFactory(true);
            }
            appliedUserAgent = "";
        }
    }

    /**
     * Moves only to the first or last item. An offset that stays inside the list leaves the
     * selection as it is. The view must already have an adapter.
     */
    private void jumpSelection(ListView view, int offset)
    {
        if (view.getSelectedItemPosition() + offset >= view.getAdapter().getCount())
        {
            view.setSelection(view.getAdapter().getCount() - 1);
        }
        else if (view.getSelectedItemPosition() + offset <= 0)
        {
            view.setSelection(0);
        }
    }

    /**
     * Group 0 means all channels. Other groups are 1-based, so group n reads groups[n-1]. The
     * chosen group is stored in the "currentGroup" pref, and groupCount must be at least 1 for the
     * non-zero path.
     */
    private void selectGroup(ListView view, ChannelAdapter adapter, int group)
    {
        if (groups == null)
        {
            return;
        }
        currentGroup = group;
        if (group != 0)
        {
            // The pref still holds the group being left, because it is written only at the end of
            // this method. Leaving "All channels" saves pending favourite changes and refreshes
            // groups before groupCount and groups are read.
            if (Prefs.getPref("currentGroup").equals("0"))
            {
                if (needsRefresh)
                {
                    saveFavourites();
                }
                refreshGroups();
            }
            int count = groupCount;
            // This wraps at both ends: with groupCount 5, a value of 6 becomes 1 and -1 becomes 5.
            if (currentGroup > count)
            {
                currentGroup = 1;
            }
            if (currentGroup < 1)
            {
                currentGroup = count;
            }
            String name = groups.optJSONObject(currentGroup - 1).optString("name");
            // A group whose "new" flag is true is treated as the favourite group, which switches
            // the red button label to "Remove".
            isFavouriteGroup = groups.optJSONObject(currentGroup - 1).optBoolean("new");
            groupName.setText(name);
            if (isFavouriteGroup)
            {
                groupIcon.setBackgroundResource(ixnolix.app.R.drawable.ic_fav_active);
                redDotText.setText("Remove");
            }
            else
            {
                groupIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
                redDotText.setText("Favourite");
            }
        }
        else
        {
            refreshGroups();
            groupIcon.setBackgroundResource(ixnolix.app.R.drawable.groups);
            groupName.setText("All channels");
        }
        view.setSelection(0);
        adapter.update(channels, groups, currentGroup, filteredChannels);
        adapter.notifyDataSetChanged();
        // Padding and a scrollbar are added only when the list holds more rows than visibleRows.
        if (view.getCount() <= visibleRows)
        {
            view.setPadding(0, 0, 0, 0);
            view.setScrollBarSize(0);
        }
        else
        {
            float density = getResources().getDisplayMetrics().density;
            view.setPadding(0, 0, 12, 0);
            view.setScrollBarSize(8);
        }
        Prefs.setPref("currentGroup", Integer.toString(currentGroup));
    }

    public void loadZapType()
    {
        // An unset "zapType" pref falls back to "0".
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
     * Allows three retries. With retryCount 0, 1 and 2 the calls become retries 1 to 3, and the
     * next call, at 3, releases the player and shows "Connect failed!". Retries are counted only
     * while retryPending is set.
     */
    public void retryConnection()
    {
        int count = retryCount;
        if (count < 3)
        {
            if (retryPending)
            {
                count++;
                retryCount = count;
                Logger.appendLog("Retrying " + retryCount + "..");
                bitrateText.setText("Retrying " + retryCount + "..");
                if (player != null)
                {
                    restartPlayer();
                }
            }
        }
        else
        {
            releasePlayer();
            bitrateText.setText("Connect failed!");
            // The info bar is shown only if neither it nor the channel menu is already up, so an
            // open menu is not covered.
            if (infoBar.getVisibility() == View.GONE && channelMenu.getVisibility() == View.GONE)
            {
                infoBar.setVisibility(View.VISIBLE);
            }
            loadingSpinner.setVisibility(View.GONE);
            restoreIfPending();
        }
    }

    /**
     * Backs off by 250 ms per earlier retry: retryCount 0, 1 and 2 give 500, 750 and 1000 ms.
     * Removing callbacks first keeps at most one retry queued.
     */
    public void scheduleRetry()
    {
        if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE)
        {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        retryPending = true;
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, (retryCount + 2) * 250);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // Until channels are loaded only back-type keys get through
        if (!channelsLoaded && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_B
                && keyCode != KeyEvent.KEYCODE_BUTTON_B && keyCode != KeyEvent.KEYCODE_DEL)
        {
            // Returning false here drops the key entirely, so no view sees it. Back-type keys
            // still pass, so the screen can be left while loading.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * setSystemUiVisibility replaces the whole flag set on the decor view rather than adding to
     * it.
     */
    public void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.appendLog("onCreate " + getClass().getSimpleName());
        // Lifts StrictMode's thread checks, so disk and network calls on the main thread are not
        // reported or penalised by it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(ixnolix.app.R.layout.fullscreen);
        DisplayManager displayManager = (DisplayManager) getSystemService("display");
        tracker = ((App) getApplication()).getTracker();
        FirebaseAnalytics.getInstance(this);
        mediaSession = new MediaSession(this, "MEDIA_SESSION_TAG");
        // Flags the press on App before the default handling, which lets MediaSession turn the
        // button into its usual transport callbacks.
        mediaSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                Logger.appendLog("onMediaButtonEvent");
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                App.mediaButtonPressed = true;
                return super.onMediaButtonEvent(intent);
            }
        });
        FrameLayout frameLayout = (FrameLayout) findViewById(ixnolix.app.R.id.frameLayout);
        clock = (TextClock) findViewById(ixnolix.app.R.id.fsClock);
        numberKeyField = (TextView) findViewById(ixnolix.app.R.id.fsNumberKeyField);
        channelMenu = (RelativeLayout) findViewById(ixnolix.app.R.id.chanMenuOuter);
        topGroupName = (LinearLayout) findViewById(ixnolix.app.R.id.topGroupName);
        groupName = (TextView) findViewById(ixnolix.app.R.id.groupName);
        groupIcon = (ImageView) findViewById(ixnolix.app.R.id.groupIcon);
        topArchiveName = (LinearLayout) findViewById(ixnolix.app.R.id.topArcName);
        archiveChannelIcon = (ImageView) findViewById(ixnolix.app.R.id.arcChanIcon);
        archiveChannelName = (TextView) findViewById(ixnolix.app.R.id.arcChanName);
        archiveDate = (TextView) findViewById(ixnolix.app.R.id.arcDate);
        settingsMenuList = (ListView) findViewById(ixnolix.app.R.id.settingsMenuList);
        channelList = (ListView) findViewById(ixnolix.app.R.id.chanList);
        groupList = (ListView) findViewById(ixnolix.app.R.id.groupList);
        archiveList = (ListView) findViewById(ixnolix.app.R.id.arcList);
        menuToolsList = (ListView) findViewById(ixnolix.app.R.id.menuToolsList);
        historyList = (ListView) findViewById(ixnolix.app.R.id.historyList);
        audioListOuter = (LinearLayout) findViewById(ixnolix.app.R.id.audioListOuter);
        audioList = (ListView) findViewById(ixnolix.app.R.id.audioList);
        menuBottom = (LinearLayout) findViewById(ixnolix.app.R.id.menuContainerBottom);
        menuToolPanel = (LinearLayout) findViewById(ixnolix.app.R.id.menuToolPanel);
        redDotText = (TextView) findViewById(ixnolix.app.R.id.redDotText);
        yellowDotText = (TextView) findViewById(ixnolix.app.R.id.yellowDotText);
        groupToolPanel = (LinearLayout) findViewById(ixnolix.app.R.id.groupToolPanel);
        archiveToolPanel = (LinearLayout) findViewById(ixnolix.app.R.id.arcToolPanel);
        dayDownButton = (LinearLayout) findViewById(ixnolix.app.R.id.dayDownButton);
        dayUpButton = (LinearLayout) findViewById(ixnolix.app.R.id.dayUpButton);
        timerButtonText = (TextView) findViewById(ixnolix.app.R.id.timerButtonText);
        channelListEpgOuter = (LinearLayout) findViewById(ixnolix.app.R.id.chListEPGOuter);
        menuDescIcon = (ImageView) findViewById(ixnolix.app.R.id.menu_DescIcon);
        LinearLayout menuInfoTime = (LinearLayout) findViewById(ixnolix.app.R.id.menu_channelInfoTime);
        menuInfoTitle = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoTitle);
        menuInfoNext = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoNext);
        menuTime1 = (TextView) findViewById(ixnolix.app.R.id.menu_Time1);
        menuTime2 = (TextView) findViewById(ixnolix.app.R.id.menu_Time2);
        menuProgress = (ProgressBar) findViewById(ixnolix.app.R.id.menu_progress);
        menuInfoDesc = (TextView) findViewById(ixnolix.app.R.id.menu_channelInfoDesc);
        menuInfoScroll = (ScrollView) findViewById(ixnolix.app.R.id.menu_channelInfoProgress);
        menuTools = (LinearLayout) findViewById(ixnolix.app.R.id.menuTools);
        settingsMenu = (RelativeLayout) findViewById(ixnolix.app.R.id.settingsMenuOuter);
        versionText = (TextView) findViewById(ixnolix.app.R.id.settingsMenuVersionText);
        versionText.setText(App.versionName);
        infoBar = (RelativeLayout) findViewById(ixnolix.app.R.id.infoBar);
        channelInfo = (LinearLayout) findViewById(ixnolix.app.R.id.channelInfo);
        channelInfoScroll = (ScrollView) findViewById(ixnolix.app.R.id.channelInfoProgress);
        channelInfoTitle = (TextView) findViewById(ixnolix.app.R.id.channelInfoTitle);
        channelInfoDesc = (TextView) findViewById(ixnolix.app.R.id.channelInfoDesc);
        channelNumber = (TextView) findViewById(ixnolix.app.R.id.channelNumber);
        channelNameFav = (LinearLayout) findViewById(ixnolix.app.R.id.channelNmFav);
        channelName = (TextView) findViewById(ixnolix.app.R.id.channelName);
        epgProgress = (ProgressBar) findViewById(ixnolix.app.R.id.progressBar);
        channelTime1 = (TextView) findViewById(ixnolix.app.R.id.channelTime1);
        channelTime2 = (TextView) findViewById(ixnolix.app.R.id.channelTime2);
        nowEpgTitle = (TextView) findViewById(ixnolix.app.R.id.channelEPG1);
        nextEpgTitle = (TextView) findViewById(ixnolix.app.R.id.channelEPG2);
        nowTimeLeft = (TextView) findViewById(ixnolix.app.R.id.channelLeft1);
        nextTimeLeft = (TextView) findViewById(ixnolix.app.R.id.channelLeft2);
        channelPicon = (ImageView) findViewById(ixnolix.app.R.id.chPicon);
        bitrateText = (TextView) findViewById(ixnolix.app.R.id.bitrateValue);
        debugText = (TextView) findViewById(ixnolix.app.R.id.debugWindow);
        loadingSpinner = (ProgressBar) findViewById(ixnolix.app.R.id.loadingSpinner);
        fsTools = (FrameLayout) findViewById(ixnolix.app.R.id.fsTools);
        fsToolsAudio = findViewById(ixnolix.app.R.id.fsToolsAudio);
        volumeProgressLayout = (LinearLayout) findViewById(ixnolix.app.R.id.volumeProgress);
        volumeLayout = (LinearLayout) findViewById(ixnolix.app.R.id.volume);
        volumeProgress = (ProgressBar) findViewById(ixnolix.app.R.id.volProgVertical);
        volumeMute = (LinearLayout) findViewById(ixnolix.app.R.id.volumeMute);
        aspectText = (TextView) findViewById(ixnolix.app.R.id.aspectWindow);
        exitText = (TextView) findViewById(ixnolix.app.R.id.exitWindow);
        parentWindow = (LinearLayout) findViewById(ixnolix.app.R.id.parentWindow);
        LinearLayout parentBox = (LinearLayout) findViewById(ixnolix.app.R.id.parentBox);
        parentPinInput = (EditText) findViewById(ixnolix.app.R.id.parentPIN);
        loadSettings();
        dataSourceFactory = buildDataSourceFactory(true);
        new Handler();
        playerView = (SimpleExoPlayerView) findViewById(ixnolix.app.R.id.player_view);
        playerView.requestFocus();
        playerView.setClickable(false);
        screenToast = new Toast(this);
        // Only display modes with the same physical width and height as the current mode are
        // collected, so a mode change never changes resolution.
        if (h0.a >= 23 || App.forceDisplayModes)
        {
            try
            {
                display = getWindowManager().getDefaultDisplay();
                supportedModes = display.getSupportedModes();
                currentMode = display.getMode();
                originalMode = currentMode;
                if (supportedModes != null)
                {
                    // Keep only the modes with the current resolution
                    for (int i = 0; i < supportedModes.length; i++)
                    {
                        if (currentMode.getPhysicalWidth() == supportedModes[i].getPhysicalWidth()
                                && currentMode.getPhysicalHeight() == supportedModes[i].getPhysicalHeight())
                        {
                            modeIds.add(Integer.valueOf(supportedModes[i].getModeId()));
                        }
                    }
                }
                // indexOf returns -1 if the current mode id is not in the list. All three indices
                // start equal. If an IllegalStateException is caught above, they keep their
                // defaults.
                int modeIndex = modeIds.indexOf(display.getMode().getModeId());
                initialModeIndex = modeIndex;
                targetModeIndex = modeIndex;
                currentModeIndex = modeIndex;
            }
            catch (IllegalStateException e)
            {
                Logger.logError(e);
            }
        }
        // The task works off the UI thread, and its onPostExecute reaches the views on the UI
        // thread only after onCreate has returned.
        loadTask = new ChannelLoadTask().execute(new Void[0]);
    }

    /**
     * Runs on every destroy, including recreation after a configuration change, so these three
     * prefs never survive past one instance.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.appendLog("onDestroy " + getClass().getSimpleName());
        Prefs.removePref("firstRun");
        Prefs.removePref("chanHistory");
        Prefs.removePref("parentCode");
    }

}
