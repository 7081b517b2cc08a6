package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.adapter.ChannelAdapter;
import app.ixnolix.android.adapter.EpgAdapter;
import app.ixnolix.android.common.ChannelItem;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.parser.ChannelParser;
import com.google.android.exoplayer2.source.c0;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.google.android.exoplayer2.upstream.j;
import com.squareup.picasso.t;
import com.squareup.picasso.x;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {
    public static String audioId = null;
    public static String cachedName = null;
    public static String iconChannels = "";
    public static String hiResIconChannels = "";
    public static String cachedLogo = "";
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private String channelPos;
    private String channelFavPos;
    private String channelNr;
    private String channelName;
    private String channelUrl;
    private String channelPar;
    private ImageView channelIcon;
    private ListView itemList;
    private String channelAgent;
    private TextView statusText;
    private String channelLogo;
    private String channelLogoSmall;
    private String channelArc;
    private String channelType;
    private String lastEpgKey;
    private String lastRawUrl;
    private String lastStreamKey;
    private String lastCategoryKey;
    private String currentChannelKey;
    private String lastSearch;
    private String fallbackIconUrl;
    private Display.Mode bestMode;
    private String iconUrl;
    private String lastPlaylistKey;
    private String epgChannelId;
    private int modeWidth;
    private ImageView infoImage;
    private int modeHeight;
    private ProgressBar infoProgress;
    private String infoTitle;
    private TextView infoText;
    private String infoDescription;
    private RelativeLayout channelPanel;
    private com.google.android.exoplayer2.ui.g_2 playerView;
    private ProgressBar loadingSpinner;
    private j.a dataSourceFactory;
    private ScrollView infoScroll;
    private t0 player;
    private View audioButton;
    private com.google.android.exoplayer2.a1.d_2 trackSelector;
    private Long dayStamp;
    private com.google.android.exoplayer2.a1.d_2.f_2 audioTrackOverride;
    private RelativeLayout arcPanel;
    private ScrollView categoryScroll;
    private JSONArray channels;
    private JSONArray categoryArray;
    private TextView debugText;
    private LinearLayout infoLayout;
    private int trackCount;
    private com.google.android.exoplayer2.a1.f_2.a trackInfo;
    private TextView channelNumber;
    private JSONObject epgInfo;
    private d0 audioTrackGroups;
    private LinearLayout favLayout;
    private d0 subtitleTrackGroups;
    private TextView channelNameView;
    private JSONObject epgSchedule;
    private int previousIndex;
    private Toast toast;
    private int channelCount;
    /**
     * An AsyncTask runs only once, so each run replaces the stored task with a new one.
     */
    private AsyncTask infoTask = new SingleEpgTask("infobar");
    private AsyncTask archiveTask = new ChannelLoadTask2();
    private AsyncTask epgTask = new EpgScheduleTask();
    private boolean exitConfirmed = false;
    private boolean hadSchedule = false;
    private JSONArray favorites = new JSONArray();
    private boolean groupLoaded;
    private boolean groupChanged;
    private ArrayList<Integer> channelHistory;
    private ArrayList<ChannelItem> audioTracks;
    private ArrayList<ChannelItem> subtitleTracks;
    private int audioIdx;
    private int previousModeIndex;
    private int lastModeIndex;
    private int currentChannel;
    private int codeAttempts;
    private int dayOffset;
    private int arcValue;
    private int currentGroup;
    private int previousGroup;
    private int selectedIndex;
    private Handler infoHandler;
    private Handler backHandler;
    private Runnable hideInfoRunnable;
    private Runnable cancelRunnable;
    private Runnable backRunnable;
    private int modeId;
    private boolean firstLaunch;

    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    private class ChannelLoadTask2 extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Skips loading if the task was cancelled before it started.
            if (!isCancelled()) loadEpgArchive();
            return Boolean.TRUE;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the list and date view can be updated here.
            populateChannelList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }
    }

    private void loadAudioTracks() {
        //collect available audio tracks
        if (trackInfo == null || audioTracks.size() > 0 || trackInfo.c() <= 1)
            return;

        audioTrackGroups = this.trackInfo.f(1);

        for (int groupIndex = 0; groupIndex < audioTrackGroups.b; ++groupIndex) {

            c0 trackGroup = audioTrackGroups.a(groupIndex);
            for (int trackId = 0; trackId < trackGroup.b; ++trackId) {
                String name1 = trackGroup.a(trackId).B;
                // Strips the MIME prefixes to get a short codec label; "audio/vnd.dts" becomes
                // "dts".
                String extension = trackGroup.a(trackId).j.replace("audio/", "").replace("vnd.", "");
                Integer channels = trackGroup.a(trackId).w;

                String title = "";

                // "und", "Non" and empty languages count as unnamed. Tracks with more than 2
                // channels get the codec appended; an "eng" 6-channel "audio/ac3" track reads "ENG
                // AC3".
                if (name1 != null && !name1.equals("und") && !name1.equals("Non") && !name1.equals("")) {
                    if (channels > 2)
                        name1 = name1 + " " + extension;
                    title = name1.toUpperCase();
                } else if (channels > 2)
                    title = extension.toUpperCase();
                else
                    title = "Audio " + (groupIndex + trackId + 1);

                // The id encodes renderer type, group and track as "1-group-track"; subtitles use
                // 3.
                audioTracks.add(new ChannelItem(title, 1 + "-" + groupIndex + "-" + trackId));
            }
        }
    }

    private void loadSubtitleTracks() {
        //collect available subtitle tracks
        if (this.trackInfo == null || subtitleTracks.size() > 0 || this.trackInfo.a <= 1)
            return;

        subtitleTrackGroups = this.trackInfo.f(3);

        for (int groupIndex = 0; groupIndex < subtitleTrackGroups.b; ++groupIndex) {

            c0 trackGroup = subtitleTrackGroups.a(groupIndex);
            for (int trackId = 0; trackId < trackGroup.b; ++trackId) {
                String name1 = trackGroup.a(trackId).B;
                String extension = trackGroup.a(trackId).j.replace("application/", "");
                int channels = trackGroup.a(trackId).w;
                String title = "";

                //unnamed CEA-608 tracks are skipped
                if (name1 != null || !extension.equals("cea-608")) {
                    // The label is the track name if present, otherwise the shortened MIME type.
                    if (name1 != null)
                        title = name1.toUpperCase();
                    else
                        title = extension.toUpperCase();


                    // Falls back to "SUB n" when the chosen label is empty.
                    if (title.equals(""))
                        title = "SUB " + (groupIndex * 1 + trackId + 1);

                    subtitleTracks.add(new ChannelItem(title, 3 + "-" + groupIndex + "-" + trackId));
                }
            }
        }

        // The button icon shows whether any subtitle tracks exist.
        if (subtitleTracks.size() > 0)
            audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio_subs);
        else
            audioButton.setBackgroundResource(ixnolix.app.R.drawable.ic_audio);
    }

    private void switchChannel() {
        //switch to the current channel, asking for the parental code when it is locked
        resetRetryState();
        infoHandler.removeCallbacks(cancelRunnable);
        backHandler.removeCallbacks(backRunnable);
        hideStatus();
        toast.cancel();

        String pass = "";
        JSONObject json = channels.optJSONObject(currentChannel);
        if (json != null)
            pass = json.optString("par");
        // The code is asked for only when the channel has a "par" value and no parental code is
        // stored. After 3 attempts the view jumps to channel 1 in group 0 instead.
        if (!pass.isEmpty() && Prefs.getPref("parentCode").isEmpty()) {
            if (codeAttempts < 3)
                showCodeEntry(pass, currentChannel);
            else {
                showToastMessage("Channel locked!");
                currentChannel = 1;
                currentGroup = 0;
            }
        } else {
            updateGroupIndex();
            addToChannelHistory();
            showSearchPanel();
            // Choosing the channel already playing only schedules hiding the info bar after 4
            // seconds. A real change, or the first launch, goes through onChannelChanged.
            if (currentChannel == previousIndex && !firstLaunch)
                infoHandler.postDelayed(hideInfoRunnable, 4000L);
            else
                onChannelChanged();
            // Cleared here, so only the first switch is forced through onChannelChanged.
            firstLaunch = false;
        }
    }

    private void showChannelInfo() {
        //show channel info panel and schedule
        categoryScroll.scrollTo(0, 0);
        // Channels without a number have no schedule lookup, so the info bar is cleared.
        if (channelNr.equals("ext")) {
            clearInfoBar();
        } else {
            JSONObject schedule = ChannelParser.infoSchedules;
            if (schedule != null && schedule.has(channelNr)) {
                epgInfo = ChannelParser.getInfoSchedule(channelNr);
                updateEpgInfo();
            } else {
                // Any earlier fetch is cancelled so that only the latest result fills the info
                // bar.
                if (infoTask != null) infoTask.cancel(true);
                infoTask = new SingleEpgTask("infobar").execute();
            }
        }
    }

    private void releasePlayer() {
        // make sure the subtitles are removed
        if (player != null) {

            playerView.getSubtitleView().k(null);

            clearPlaybackState();

            player.y0();
            // Clearing the references makes a second call do nothing.
            player = null;
            trackSelector = null;
        }
    }

    private void updateChannelInfo() {
        //read the current channel's details and show them in the info bar
        JSONObject currentChannelRef = channels.optJSONObject(currentChannel);

        // Slot 0 of channels holds the group array, not a channel.
        categoryArray = channels.optJSONArray(0);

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
            // "ext" marks a channel without a number; the icon lookup, the info bar and the
            // channel key all check for it.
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
            // An empty or non-numeric "chArc" gives a 15-day archive range.
            arcValue = Integer.parseInt(channelArc);
        } catch (NumberFormatException e) {
            arcValue = 15;
        }

        // Favourites show their favourite number instead of their list position.
        if (!channelFavPos.isEmpty()) {
            channelNumber.setText(channelFavPos);
            favLayout.setVisibility(View.VISIBLE);
        } else {
            channelNumber.setText(channelPos);
            favLayout.setVisibility(View.GONE);
        }
        channelNameView.setText(channelName);

        // The number is matched with its quotes so that "12" does not match "123". Hi-res icons
        // are preferred over normal ones.
        if (hiResIconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
            x requestCreator = t.g().k("https://img.channel-logos.example/icons_hi/" + channelNr + ".png");
            requestCreator.g();
            requestCreator.e(channelIcon);
        } else if (iconChannels.contains("\"" + channelNr + "\"") && !channelNr.equals("ext")) {
            x requestCreator = t.g().k("https://img.channel-logos.example/icons/" + channelNr + ".png");
            requestCreator.g();
            requestCreator.e(channelIcon);
        } else {
            //load with picasso and autofit to view size
            if (channelLogo != null && channelLogo.trim().length() != 0) {
                x requestCreator = t.g().k(channelLogo);
                requestCreator.g();
                requestCreator.e(channelIcon);
            } else {
                x requestCreator = t.g().i(ixnolix.app.R.drawable.ext);
                requestCreator.g();
                requestCreator.e(channelIcon);
            }
        }
        debugText.setText(groupName + " - " + channelUrl);
        // Runs after all channel fields are set, since it depends on them.
        resolveVideoUri();
    }

    private void toggleFavorite(Boolean favorite) {
        JSONObject obj;
        Integer pos = null;

        try {
            // The selected item's text is parsed as JSON; with no selection this throws and the
            // method returns without changes.
            obj = new JSONObject(channelList.getSelectedItem().toString());
        } catch (Throwable e) {
            Logger.logError(e);
            return;
        }

        boolean remove = favorite;

        // A removal matches the favourite by the selected item's "pos". Otherwise the match is by
        // "chUrl", and that favourite's pos is kept so its slot in channels can be removed.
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
        Prefs.putPref("favList", favorites.toString());

        //remove old favorites
        if (pos != null)
            channels.remove(pos);

        if (favorites.length() > 0) {
            //re-populate with new favorites
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject item = favorites.optJSONObject(i);
                try {
                    // Favourites sit at the end of channels. With 12 entries and 3 favourites they
                    // take positions 9, 10 and 11, and favPos runs 1 to 3.
                    item.put("pos", channels.length() - favorites.length() + i);
                    item.put("origPos", channels.length() - favorites.length() + i);
                    item.put("favPos", i + 1);
                    channels.put(channels.length() - favorites.length() + i, item);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            initGroupIndex();
            channelAdapter.setData(channels, categoryArray, currentGroup, favorites);
            channelAdapter.notifyDataSetChanged();
        } else {
            // With no favourites left, the last entry of the group array (the Favourites group) is
            // dropped.
            channels.optJSONArray(0).remove(channels.optJSONArray(0).length() - 1);
            initGroupIndex();
            if (remove)
                selectGroup(channelList, channelAdapter, 1);
            else {
                channelAdapter.setData(channels, categoryArray, currentGroup, favorites);
                channelAdapter.notifyDataSetChanged();
            }
        }

        for (int i = 0; i < channelHistory.size(); i++) {
            if (channelHistory.get(i).equals(pos) || channelHistory.get(i) > (channelCount)) {
                channelHistory.remove(i);
            }
        }
    }

    private int findProgramIndex(EpgAdapter adapter, long target) {
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // Returns the first programme whose "stop" is later than target; with stops 100,
                // 200 and 300, a target of 250 gives 2. Returns 0 when none match, and unparsable
                // stops are skipped.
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

    private void sortGroups() {
        ArrayList<JSONObject> sortedJsonArray = new ArrayList<JSONObject>();

        // Index 0 holds the group array, so channel entries start at 1.
        for (int i = 1; i < channels.length(); i++) {
            try {
                sortedJsonArray.add(channels.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Collections.sort(sortedJsonArray, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
                int result = 0;
                try {
                    int valA = jsonObjectA.getInt("origPos");
                    int valB = jsonObjectB.getInt("origPos");
                    // Sorts ascending by origPos. An entry without a numeric origPos compares as
                    // equal.
                    result = valA - valB;
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });

        int favNumber = 0;
        for (int i = 0; i < sortedJsonArray.size(); i++) {
            try {
                JSONObject item = sortedJsonArray.get(i);
                // Each entry's pos is reset to its origPos, and favourites are renumbered 1, 2,
                // 3... in sorted order.
                item.put("pos", sortedJsonArray.get(i).optInt("origPos"));
                if (!item.optString("favPos").isEmpty()) {
                    favNumber++;
                    item.put("favPos", favNumber);
                }
                // Written back from index 1 so the group array in slot 0 stays in place.
                channels.put(i + 1, item);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Abbreviated weekday followed by month/day, for example "Mon 03/04"; the weekday follows
        // the device locale.
        return DateFormat.format("EEE MM/dd", cal).toString();
    }

    private void resetTracks() {
        hadSchedule = false;
        audioId = null;
        audioIdx = -1;
        cachedName = null;
        previousModeIndex = -1;
        lastModeIndex = 1;

        audioTrackGroups = null;
        subtitleTrackGroups = null;
        audioTrackOverride = null;
        trackInfo = null;

        // Empty lists let loadAudioTracks and loadSubtitleTracks collect again.
        audioTracks.clear();
        subtitleTracks.clear();
    }

    private Integer channelIdAt(Integer index) {
        Long id = itemList.getAdapter().getItemId(index);
        return id != null ? id.intValue() : null;
    }

    private void goToMainMenu() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Closes this activity together with the activities below it in the task, so Back does not
        // return here.
        finishAffinity();
    }

    private boolean readSelectedChannel() {
        try {
            JSONObject json = new JSONObject(channelList.getSelectedItem().toString());

            channelType = json.optString("chNr");
            // channelNr is overwritten with the selected channel's number as well.
            channelNr = channelType;
            lastRawUrl = json.optString("chUrl");
            lastStreamKey = json.optString("chName");
            lastEpgKey = json.optString("pos");
            lastCategoryKey = json.optString("par");
            fallbackIconUrl = json.optString("logo");
            iconUrl = json.optString("logoSmall");
            lastPlaylistKey = json.optString("chArc");
        } catch (Throwable e) {
            Logger.logError(e);
            return false;
        }

        return true;
    }

    private void restartPlayback() {
        //restart playback of the current channel
        if (!hadSchedule) {
            if (arcPanel.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE)
                loadingSpinner.setVisibility(View.VISIBLE);

            // A toast is used when no panel is open; otherwise the status line reports the
            // restart.
            if (arcPanel.getVisibility() == View.GONE && channelPanel.getVisibility() == View.GONE)
                showToastMessage("Restarting");
            else
                statusText.setText("Restarting...");
        }

        // Pending refresh settings are applied before the player starts again.
        applyPendingRefresh();
        startPlayer();
    }

    private boolean updateFavorites() {
        JSONObject channelObj;
        boolean added = true;                                                                      //true = channel added, false = removed

        try {
            channelObj = new JSONObject(channelList.getSelectedItem().toString());
            lastEpgKey = channelObj.optString("pos");
            channelType = channelObj.optString("chNr");
            lastStreamKey = channelObj.optString("chName");
            lastRawUrl = channelObj.optString("chUrl");
            lastSearch = channelObj.optString("chUdp");
            lastCategoryKey = channelObj.optString("par");
            fallbackIconUrl = channelObj.optString("logo");
            iconUrl = channelObj.optString("logoSmall");
            lastPlaylistKey = channelObj.optString("chArc");
            epgChannelId = channelObj.optString("agent");
        } catch (Throwable e) {
            Logger.logError(e);                                                                    //in case there is no selected channel
            return false;
        }

        //check if favorites group exists at index 0 and if not create it
        JSONObject favoritesObj = new JSONObject();
        // Slot 0 of channels holds the group array. When it is missing, one is built with
        // "Channels" at pos 0 and "Favourites" at the last current index.
        if (channels.optJSONArray(0) == null) {
            JSONArray favoritesArray = new JSONArray();
            JSONObject channelsObj = new JSONObject();
            try {
                channelsObj.put("name", "Channels");
                channelsObj.put("pos", 0);
                favoritesObj.put("name", "Favourites");
                favoritesObj.put("pos", channels.length() - 1);
                favoritesObj.put("new", true);
                favoritesArray.put(0, channelsObj);
                favoritesArray.put(1, favoritesObj);
                channels.put(0, favoritesArray);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        // The Favourites group must be the last entry of the group array, so only the last entry's
        // name is checked before one is appended.
        if (!channels.optJSONArray(0).optJSONObject(channels.optJSONArray(0).length() - 1).optString("name").contains("Favourites")) {
            JSONArray favoritesArray = channels.optJSONArray(0);
            try {
                favoritesObj.put("name", "Favourites");
                favoritesObj.put("pos", channels.length() - 1);
                favoritesObj.put("new", true);
                favoritesArray.put(favoritesArray.length(), favoritesObj);
                channels.put(0, favoritesArray);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        //find channel position in channel list if available
        boolean found = false;
        for (int i = 0; i < favorites.length(); i++) {
            // A channel counts as a favourite only when both its URL and its channel number match.
            if (favorites.optJSONObject(i).optString("chUrl").equals(lastRawUrl) && favorites.optJSONObject(i).optString("chNr").equals(channelType)) {
                found = true;
                break;
            }
        }

        if (!found) {                                                                                //in case channel isn't in the list already
            JSONObject item = new JSONObject();
            try {
                item.put("gr", "Favourites");
                // Appended at index channels.length(), so pos and origPos equal the item's index
                // in channels. favPos continues the 1-based numbering.
                item.put("pos", channels.length());
                item.put("origPos", channels.length());
                item.put("favPos", favorites.length() + 1);
                item.put("chNr", channelType);
                item.put("chName", lastStreamKey);
                item.put("chUrl", lastRawUrl);
                item.put("par", lastCategoryKey);
                item.put("chUdp", lastSearch);
                item.put("logo", fallbackIconUrl);
                item.put("logoSmall", iconUrl);
                item.put("chArc", lastPlaylistKey);
                item.put("agent", epgChannelId);
                channels.put(channels.length(), item);
                // The favourites array gets the same object that was just appended to channels, so
                // edits to one show in the other.
                favorites.put(channels.optJSONObject(channels.length() - 1));
            } catch (JSONException e) {
                Logger.logError(e);
            }
            initGroupIndex();
        } else {
            // An existing favourite is taken out through toggleFavorite, which matches it by URL.
            added = false;
            toggleFavorite(added);
        }

        Prefs.putPref("favList", favorites.toString());

        return added;
    }

    private void updateCurrentKey() {
        //used to determine the channel identifier
        currentChannelKey = (channelNr.equals("ext") ? channelPos : channelNr);
    }

    private ChannelSources collectAviChannels(int groupIndex) {
        // collect the video files in the group of the channel at the given index
        ArrayList<String> allUrls = new ArrayList<>();
        ArrayList<String> allTitles = new ArrayList<>();
        // groupIndex is an index into channels; that entry's "gr" value picks the group.
        for (int i = 1; i < channels.length(); i++) {
            JSONObject channelObj = channels.optJSONObject(i);
            String chNr = channelObj.optString("gr");
            String chName = (channelObj.optString("chNr"));
            String chUrl = (channels.optJSONObject(i).optString("chUrl"));
            String currentGroupName = channels.optJSONObject(groupIndex).optString("gr");
            // Only "avi" entries count, excluding links to YouTube and VK.
            if (chName.equals("avi") && !chUrl.contains("youtube.com") && !chUrl.contains("youtu.be") && !chUrl.contains("vk.com") && !chUrl.contains("vkontakte.com")) {
                if (!currentGroupName.isEmpty()) {
                    if (!chNr.isEmpty() && chNr.equals(currentGroupName)) {
                        allUrls.add(channelObj.optString("chUrl"));
                        allTitles.add(channelObj.optString("chName"));
                    }
                } else {
                    // When the channel has no group, only other ungrouped entries are collected.
                    if (currentGroupName.isEmpty() && chNr.isEmpty()) {
                        allUrls.add(channelObj.optString("chUrl"));
                        allTitles.add(channelObj.optString("chName"));
                    }
                }
            }
        }

        // Both arrays share one order, so uris[i] belongs to names[i].
        Uri[] url = new Uri[allUrls.size()];
        String[] name = new String[allUrls.size()];

        for (int i = 0; i < allUrls.size(); i++) {
            url[i] = Uri.parse((String) allUrls.get(i));
            name[i] = ((String) allTitles.get(i));
        }

        ChannelSources result = new ChannelSources();
        result.uris = url;
        result.names = name;
        return result;
    }

    private void loadSubsPref() {

        updateCurrentKey();

        // The subtitle setting is stored per channel as "subs-<key>"; a value containing "off"
        // switches subtitles off.
        if (!Prefs.getPref("subs-" + currentChannelKey).isEmpty()) {
            cachedName = Prefs.getPref("subs-" + currentChannelKey);                                       //*load settings for this specific channel
            if (cachedName.contains("off"))                                                        //subtitles are switched off for this channel
                cachedName = null;
        } else {
            cachedName = null;
        }
    }

    private void scrollToEnd(ListView listView) {
        listView.setSelection(listView.getCount() - 1);
    }

    private void loadEpg() {
        JSONObject epg = ChannelParser.archiveSchedules;
        // A cached schedule is used directly, and an empty one shows nothing. Otherwise any
        // running fetch is cancelled and a new one starts.
        if (epg != null && epg.has(channelNr)) {
            epgSchedule = ChannelParser.getArchiveSchedule(channelNr);
            if (epgSchedule.length() != 0)
                showArcChannel();
        } else {
            if (epgTask != null) epgTask.cancel(true);
            epgTask = new EpgScheduleTask().execute();
        }
    }

    /**
     * Returns false when nothing is selected or the item cannot be parsed; the fields then keep
     * their previous values.
     */
    private boolean readSelectedChannelInfo() {
        boolean found;
        try {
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
        JSONObject epg = ChannelParser.archiveSchedules;
        // Channels whose archive schedule is already cached in ChannelParser do not shift by day
        // here.
        boolean redirected = (epg != null && epg.has(channelNr));
        if (redirected)
            return;

        dayOffset--;
        // dayOffset may go back no further than arcValue days. With arcValue 7, stepping from -7
        // would reach -8, so it is reset to -7 and no reload starts.
        if (dayOffset < arcValue * -1) {
            dayOffset = arcValue * -1;
            return;
        }
        updateDayTimestamp();
        if (archiveTask != null) archiveTask.cancel(true);
        archiveTask = new ChannelLoadTask2().execute();
    }

    private void updateGroupIndex() {
        //find the group that holds the current channel
        previousGroup = currentGroup;

        // Group entries hold the last channel position of each group, so the first group whose pos
        // is at least currentChannel is taken. With group positions 5 and 10, channel 7 falls in
        // group 2. Group 0 is never recalculated.
        if (previousGroup != 0 && categoryArray.length() != 0) {
            int i = 1;
            while (i < categoryArray.length()) {
                if (currentChannel <= channels.optJSONArray(0).optJSONObject(i).optInt("pos")) {
                    currentGroup = i;
                    break;
                }
                i++;
                currentGroup = i;
            }

            // Saved so the same group can be restored later.
            Prefs.putPref("currentGroup", Integer.toString(currentGroup));
        }

        // Only sets the flag; it is not cleared here.
        if (currentGroup != previousGroup)                                                             //mark the group as changed
            groupChanged = true;
    }

    private void updateDayTimestamp() {
        // Seconds rather than milliseconds, moved by whole days; for example a dayOffset of -2
        // subtracts 2 * 86400 = 172800 seconds from the current time.
        dayStamp = System.currentTimeMillis() / 1000L + (dayOffset * 24 * 60 * 60);
    }
}
