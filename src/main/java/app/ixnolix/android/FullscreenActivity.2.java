package app.ixnolix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.epg.ChannelParser;
import app.ixnolix.android.common.ChannelItem;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import app.ixnolix.android.common.TrackIds;
import com.google.android.exoplayer2.t0;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {

    public static String audioId = null;
    public static String authToken = "";
    private Uri streamUri;
    private ListView arcList;
    private TextClock clock;
    private int channelIndex;
    private ListView arcView;
    private String lastPlayedUrl;
    private String channelPos;
    private String channelNr;
    private String channelName;
    private LinearLayout channelMenuLayout;
    private String channelUrl;
    private EditText codeInput;
    private TextView statusText;
    private String channelType;
    private ListView audioList;
    private boolean canLoadMore;
    private String activeChannelNr;
    private String advSettings;
    private boolean archiveLoading;
    private String archiveChannel;
    private String arcChannelId;
    private String epgId;
    private String arcEpgUrl;
    private String currentEpgKey;
    private RelativeLayout channelPanel;
    private int sortType;
    private String lastChannelUrl;
    private String arcDataSource;
    private ProgressBar loadingBar2;
    private FrameLayout aspectBadgeLayout;
    private ScrollView channelScroll;
    private t0 player;
    private LinearLayout volumePanel;
    private Long dayStamp;
    private JSONObject arcOptions;
    private LinearLayout muteButton;
    private String currentUrlKey;
    private RelativeLayout arcPanel;
    private Integer pendingIndex;
    private TextView exitPromptView;
    private ProgressBar volumeBar;
    private JSONArray channelList3;
    private JSONArray categoryArray;
    private TextView debugText;
    private LinearLayout bottomBar2;
    private int aspectMode;
    private MediaSession mediaSession;
    private int currentIndex;
    private Long archiveTime;
    private Toast toast;
    private int channelCount;
    private com.google.android.gms.analytics.j analyticsTracker;
    private AsyncTask refreshTask = new EpgRefreshTask();
    private boolean arcMode = false;
    private boolean exitPending = false;
    private boolean isFullscreen = false;
    private JSONArray favorites = new JSONArray();
    private JSONObject settingsJson = new JSONObject();
    private boolean overlayVisible;
    private ArrayList<Integer> channelHistory;
    private JSONObject timersJson;
    private int channelIndex2;
    private int lockAttempts;
    private int arcValue;
    private int bufferTimeoutValue;
    private int currentGroup;
    private int lowWaterMarkMs;
    private int volumeLevel;
    private int currentModeIndex;
    private String defaultGroupId;
    private Handler uiHandler;
    private Runnable hideInfoRunnable;
    private Runnable exitRunnable;
    private int lastModeIndex;

    /**
     * i is the code that unlocks and args the channel index to open on success. Both are kept in
     * fields because the listeners read them later.
     */
    private void showCodeEntry(String i, Integer args) {
        currentUrlKey = i;
        pendingIndex = args;
        loadingBar2.setVisibility(View.GONE);
        // The menu background is drawn only when the channel panel is visible behind the entry;
        // over video it stays transparent.
        if (channelPanel.getVisibility() == View.VISIBLE)
            channelMenuLayout.setBackground(getResources().getDrawable(ixnolix.app.R.drawable.dback_menu));
        else channelMenuLayout.setBackground(null);
        channelMenuLayout.setVisibility(View.VISIBLE);
        codeInput.requestFocus();
        codeInput.setOnKeyListener(new View.OnKeyListener() {

                                       @Override
                                       public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                           // Left deletes the last digit on press, and Up is
                                           // consumed so focus cannot leave the field.
                                           if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                               switch (i) {
                                                   case KeyEvent.KEYCODE_DPAD_LEFT:
                                                       int length = codeInput.getText().length();
                                                       if (length > 0) codeInput.getText().delete(length - 1, length);
                                                       return true;
                                                   case KeyEvent.KEYCODE_DPAD_UP:
                                                       return true;
                                               }
                                           } else {
                                               // Back-type keys act on release. They set
                                               // isFullscreen so hideCodeEntry may reopen the
                                               // channel list through maybeShowMenu.
                                               switch (i) {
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
        codeInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field, both after a wrong code and in hideCodeEntry, fires this
                // watcher again; returning on empty text keeps that re-entry from counting as an
                // attempt.
                if (codeInput.getText().toString().isEmpty()) return;
                if (codeInput.getText().toString().equals(currentUrlKey)) {
                    Prefs.putPref("parentCode", "on");
                    // isFullscreen goes false before hideCodeEntry, so maybeShowMenu inside it
                    // does not reload the list while the unlocked channel is opened.
                    isFullscreen = false;
                    hideSoftKeyboard(getApplicationContext(), codeInput);
                    hideCodeEntry();
                    if (channelPanel.getVisibility() == View.VISIBLE) {
                        // Channels of type "avi" are handed to an external player by index; others
                        // are selected inside the open panel.
                        if (channelType.equals("avi")) launchChannel(Integer.toString(pendingIndex));
                        else {
                            loadCurrentChannelFields();
                            setTargetIndex(pendingIndex);
                        }
                    } else {
                        channelIndex2 = pendingIndex;
                        switchChannel();
                    }
                } else {
                    // Only a full four-character entry counts as a failed try, so shorter input
                    // just waits. After the third failure the entry closes; the count is not reset
                    // on success here, so later wrong entries close it at once.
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
            defaultGroupId = Prefs.getPref("lrButtonsInMenu");
        }
    }

    /**
     * The queued exitRunnable is removed first so it cannot run after the prompt is hidden.
     * Clearing exitPending makes the next back press start over.
     */
    private void hideStatus() {
        uiHandler.removeCallbacks(exitRunnable);
        exitPromptView.setVisibility(View.GONE);
        exitPending = false;
    }

    private void hideCodeEntry() {
        codeInput.setText("");
        channelMenuLayout.setVisibility(View.GONE);
        if (channelPanel.getVisibility() == View.VISIBLE) channelPanel.requestFocus();
        else maybeShowMenu();
        hideSystemUi();
    }

    private void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Reloads at channel 1, group 0 only when there is no history, the panel is hidden and
     * isFullscreen is set.
     */
    private void maybeShowMenu() {
        if (channelHistory.size() == 0 && channelPanel.getVisibility() != View.VISIBLE && isFullscreen) {
            channelIndex2 = 1;
            currentGroup = 0;
            startReloadTask();
        }

    }

    private void launchArchive(String path, String queryParam) {
        archiveTime = System.currentTimeMillis() / 1000;
        String url = channelList3.optJSONObject(Integer.parseInt(path)).optString("chUrl");
        String name = channelList3.optJSONObject(Integer.parseInt(path)).optString("chName");
        String number = channelList3.optJSONObject(Integer.parseInt(path)).optString("chNr");
        String tempUrl;
        // An existing query string means the parameters are appended with '&' rather than '?'.
        if (url.contains("?"))
            tempUrl = url + "&utc=" + queryParam + "&lutc=" + archiveTime;
        else
            tempUrl = url + "?utc=" + queryParam + "&lutc=" + archiveTime;
        Uri uri = Uri.parse(tempUrl);
        Intent intent = null;
        String host = uri.getHost();
        intent = new Intent(Intent.ACTION_VIEW);
        com.google.android.gms.analytics.d_2 eventBuilder = new com.google.android.gms.analytics.d_2();
        eventBuilder.d("Launch");
        eventBuilder.c("Player Archive");
        analyticsTracker.K0(eventBuilder.a());
        intent.putExtra("title", name);
        intent.setDataAndType(uri, "video/*");
        // ActivityNotFoundException is a RuntimeException, so a missing player is logged instead
        // of ending the activity.
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Logger.logError(e);
        }
    }

    private void focusPanel() {
        if (arcPanel.getVisibility() == View.VISIBLE)
            arcPanel.requestFocus();
    }

    private void pausePlayback() {
        if (player != null && player.l()) {
            player.d(false);
            statusText.setText("Paused");
            // The toast appears only while the archive panel is hidden. Reposting hideInfoRunnable
            // removes any earlier copy, so the status clears 2 s after the last change.
            if (arcPanel.getVisibility() == View.GONE) showToastMessage("Paused");
            uiHandler.removeCallbacks(hideInfoRunnable);
            uiHandler.postDelayed(
                    hideInfoRunnable,
                    2000);
        }
    }


    private void launchChannel(String args) {
        String URLid = "";
        String url = channelList3.optJSONObject(Integer.parseInt(args)).optString("chUrl");
        String name = channelList3.optJSONObject(Integer.parseInt(args)).optString("chName");
        String chNr = channelList3.optJSONObject(Integer.parseInt(args)).optString("chNr");
        Uri uri = Uri.parse(url);

        String host = "";
        try {
            host = uri.getHost();
        } catch (NullPointerException ex) {
            Logger.logError(ex);
        }

        if (url.contains("http://youtu.be/")) {
            URLid = url.replace("http://youtu.be/", "");
        } else if (url.contains("https://youtu.be/")) {
            URLid = url.replace("https://youtu.be/", "");
        } else if (url.contains("youtube.com")) {
            URLid = uri.getQueryParameter("v");
        } else if (url.contains("youtube.tvportaleu.example/li") || url.contains("youtube.tvportal.example/li")) {
            URLid = uri.getQueryParameter("urlid");
        } else if (url.contains("vk.com") || url.contains("vkontakte.com")) {
            // parseVkSource yields the display name at [0] and the real stream URL at [1]. Both
            // replace the originals, and a YouTube id is taken only when that resolved host is
            // youtube.com.
            String[] vkParts = TrackIds.parseVkSource(url);
            name = vkParts[0];
            uri = Uri.parse(vkParts[1]);
            try {
                host = uri.getHost();
            } catch (NullPointerException ex) {
                Logger.logError(ex);
            }
            if (host.contains("youtube.com")) {
                try {
                    URLid = uri.getQueryParameter("v");
                } catch (NullPointerException ex) {
                    Logger.logError(ex);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Intent extrnPlayn = new Intent(Intent.ACTION_VIEW);
        // The YouTube branch needs both a non-empty id and a matching host. The intent then
        // carries only the watch URL with no MIME type, and the system picks a handler for that
        // link.
        if ((URLid != null && !URLid.isEmpty())
                && (host.contains("youtube.com")
                || host.contains("youtu.be")
                || host.contains("tvportaleu.example")
                || host.contains("tvportal.example")
        )) {
            com.google.android.gms.analytics.d_2 eventBuilder = new com.google.android.gms.analytics.d_2();
            eventBuilder.d("Launch");
            eventBuilder.c("Youtube");
            analyticsTracker.K0(eventBuilder.a());

            intent.putExtra("VIDEO_ID", URLid);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + URLid));

        } else {
            com.google.android.gms.analytics.d_2 eventBuilder = new com.google.android.gms.analytics.d_2();
            eventBuilder.d("Launch");
            eventBuilder.c("Player");
            analyticsTracker.K0(eventBuilder.a());

            if (chNr.equals("avi")
                    && !url.contains("youtube.com")
                    && !url.contains("youtu.be")
                    && !url.contains("vk.com")
                    && !url.contains("vkontakte.com")) {
                ChannelSources sources = collectAviChannels(Integer.parseInt(args));
                Uri[] videoList = sources.uris;
                String[] videoNames = sources.names;
                // Lists longer than 500 entries are sent without playlist extras, so the player
                // gets only the single channel.
                if (videoList.length <= 500) {
                    intent.putExtra("video_list", videoList);
                    intent.putExtra("video_list.name", videoNames);
                }
            }
            intent.putExtra("title", name);
            intent.setDataAndType(uri, "video/*");

        }
        // ActivityNotFoundException extends RuntimeException, so it must be caught first and is
        // only logged. Other runtime failures are retried once without the playlist extras; the
        // retry has no catch, so a second failure reaches the caller.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError(e);
        } catch (RuntimeException e) {
            Logger.logError(e);
            // Retry without the playlist extras
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    private void showOverlay() {
        loadSubtitleTracks();
        aspectBadgeLayout.setVisibility(View.VISIBLE);
        aspectBadgeLayout.requestFocus();
        aspectBadgeLayout.setOnKeyListener(new View.OnKeyListener()

                                           {
                                               // Actions run on key release; the press only records whether OK was a fresh press
                                               @Override
                                               public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                                   if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                                                       switch (i) {

                                                           case KeyEvent.KEYCODE_DPAD_UP:
                                                               applyAspectMode("manual");
                                                               return true;
                                                           case KeyEvent.KEYCODE_DPAD_CENTER:
                                                           case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                                           case KeyEvent.KEYCODE_ENTER: {
                                                               keyEvent.startTracking();
                                                               // canLoadMore is true only for a fresh press.
                                                               // Auto-repeat while OK is held sets it false, so
                                                               // releasing after a long hold opens nothing.
                                                               canLoadMore = keyEvent.getRepeatCount() == 0;
                                                           }
                                                           return true;
                                                           // These keys are consumed on press so focus cannot
                                                           // move away before their action runs on release.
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
                                                       switch (i) {

                                                           case KeyEvent.KEYCODE_DPAD_CENTER:
                                                           case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                                           case KeyEvent.KEYCODE_ENTER: {
                                                               if (canLoadMore) {
                                                                   showSettings();
                                                                   hideOverlay();
                                                               }
                                                           }
                                                           return true;
                                                           // Cancels any visible toast and marks archive
                                                           // loading before handing the current channel
                                                           // position to an external player.
                                                           case KeyEvent.KEYCODE_DPAD_DOWN: {
                                                               toast.cancel();
                                                               archiveLoading = true;
                                                               launchChannel(channelPos);
                                                               hideOverlay();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DPAD_LEFT: {
                                                               setupChannelList();
                                                               hideOverlay();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DPAD_RIGHT: {
                                                               toggleClock();
                                                               hideOverlay();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_DEL: {
                                                               hideOverlay();
                                                               return true;
                                                           }
                                                           case KeyEvent.KEYCODE_BACK:
                                                           case KeyEvent.KEYCODE_B:
                                                           case KeyEvent.KEYCODE_BUTTON_B: {
                                                               hideOverlay();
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

    /**
     * Parallel arrays: names[i] is the title for uris[i].
     */
    public class ChannelSources {
        public Uri[] uris;
        public String[] names;
    }

    private void togglePlayback() {
        if (player != null) {
            if (player.l()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    private void hideOverlay() {
        aspectBadgeLayout.setVisibility(View.GONE);
    }


    private void resumePlayback() {
        if (player != null) {
            if (!player.l()) {
                player.d(true);
                // The same condition is checked again after the request, so "Resumed" is shown
                // only if it took effect.
                if (player != null && player.l()) {
                    statusText.setText("Resumed");
                    if (arcPanel.getVisibility() == View.GONE) showToastMessage("Resumed");
                    uiHandler.removeCallbacks(hideInfoRunnable);
                    uiHandler.postDelayed(
                            hideInfoRunnable,
                            2000
                    );
                }
            }
        }
    }


    /**
     * Reads the archive list's selected row, stored as JSON text. arcMode is set before parsing,
     * so it stays true even when parsing fails and false is returned.
     */
    private boolean loadChannelInfo() {

        Logger.logInfo("getArcChanPosition");
        arcMode = true;

        try {
            JSONObject channelInfo = new JSONObject(arcList.getSelectedItem().toString());
            channelNr = channelInfo.optString("chNr");
            channelName = channelInfo.optString("chName");
            archiveChannel = channelNr;
            arcEpgUrl = channelInfo.optString("chUrl");
            arcChannelId = channelInfo.optString("pos");
            currentEpgKey = channelInfo.optString("logo");
            lastChannelUrl = channelInfo.optString("logoSmall");
            arcDataSource = channelInfo.optString("chArc");

            // A chArc that is not an integer, including "", falls back to 15; "7" gives 7.
            try {
                arcValue = Integer.parseInt(arcDataSource);
            } catch (NumberFormatException e) {
                arcValue = 15;
            }
            return true;
        } catch (Throwable t) {
            Logger.logError(t);
            return false;
        }
    }

    /**
     * Element 0 of channelList3 is the category array and channels occupy 1..length-1. A length of
     * 11 gives channelCount 10, and fewer than two entries means no channels.
     */
    private void restoreState() {
        if (channelList3 != null && channelList3.length() > 1) {
            channelCount = channelList3.length() - 1;
            int totalItems = channelList3.length();
            categoryArray = channelList3.optJSONArray(0);
            if (categoryArray != null) {
                bufferTimeoutValue = categoryArray.length();
            } else {
                // With no category array the group pref is reset to "0", and bufferTimeoutValue
                // keeps whatever value it had before.
                Prefs.putPref("currentGroup", "0");
            }
            if (!Prefs.getPref("currentChannel").isEmpty()) {
                try {
                    channelIndex2 = Integer.parseInt(Prefs.getPref("currentChannel"));
                } catch (NumberFormatException e) {
                    Logger.logError(e);
                    channelIndex2 = 1;
                }
                // A stored channel outside 1..channelCount falls back to 1 and is saved back, so
                // the next start reads a valid index.
                if (channelIndex2 > channelCount || channelIndex2 < 1) {
                    channelIndex2 = 1;
                    Prefs.putPref("currentChannel", Integer.toString(channelIndex2));
                }
            }
            if (!Prefs.getPref("chSortType").isEmpty())
                sortType = Integer.parseInt(Prefs.getPref("chSortType"));
            else sortType = 0;
            currentIndex = channelIndex2;

            // The stored group is used only if it has no '/' and does not exceed the category
            // count. Any other non-numeric text makes parseInt throw here.
            if (Prefs.hasPref("currentGroup") && !Prefs.getPref("currentGroup").contains("/") && Integer.parseInt(Prefs.getPref("currentGroup")) <= bufferTimeoutValue)
                currentGroup = Integer.parseInt(Prefs.getPref("currentGroup"));
            lowWaterMarkMs = currentGroup;
            channelIndex = 0;
            if (!Prefs.getPref("allTimers").isEmpty())
                timersJson = HttpClient.parseArchiveJson(Prefs.getPref("allTimers"));
        } else exitToNoList();

    }

    /**
     * The channel is URL-encoded before being sent. If encoding or a put fails, the request still
     * goes out with the fields set so far.
     */
    private void loadEpgArchive() {
        JSONObject json = new JSONObject();
        try {
            json.put("channel", URLEncoder.encode(archiveChannel, "UTF-8"));
            json.put("day", dayStamp);
            json.put("epgId", epgId);

        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        arcOptions = HttpClient.parseArchiveJson(HttpClient.postEpgRequest("https://epg.tvportal.example/common/scripts/get_epg_archive.php", json));
    }


    private void restoreSettings() {

        if (Prefs.getPref("fsClock").equals("on")) clock.setVisibility(View.VISIBLE);

        if (!Prefs.getPref("currentVolume").isEmpty()) {
            volumeLevel = Integer.parseInt(Prefs.getPref("currentVolume"));
            volumeBar.setProgress(volumeLevel);
            // A saved volume of 0 shows the volume panel and mute marker, but only if the panel is
            // hidden.
            if (volumeLevel == 0 && volumePanel.getVisibility() == View.GONE) {
                volumePanel.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);

            }
        }
        configureBuffering();
        loadButtonLayout();
        loadFfrwSetting();
        loadZapType();
    }

    /**
     * Returns "0" when nothing is selected or the row is not JSON.
     */
    private String getSelectedStart() {
        try {
            return new JSONObject(arcView.getSelectedItem().toString()).optString("start");
        } catch (Throwable t) {
            Logger.logError(t);
            return "0";
        }
    }

    private void openPolicy() {
        com.google.android.gms.analytics.d_2 eventBuilder = new com.google.android.gms.analytics.d_2();
        eventBuilder.d("Launch");
        eventBuilder.c("Policy");
        analyticsTracker.K0(eventBuilder.a());
        Intent launchMsg = new Intent(FullscreenActivity.this,
                PrivacyPolicyActivity.class);
        FullscreenActivity.this.startActivity(launchMsg);
    }

    /**
     * "ext" channels are keyed by their position rather than their number, so per-channel prefs
     * for them use the position.
     */
    private void updateActiveChannel() {

        if (channelNr.equals("ext")) activeChannelNr = channelPos;
        else activeChannelNr = channelNr;
    }

    /**
     * Builds "list[]=<nr>&" pairs for numbers not yet in ChannelParser.cachedJson, skipping the
     * pseudo-numbers ext, avi and live. Entries 12, 12, ext give "list[]=12&", with the trailing
     * '&' kept.
     */
    private void buildUrlParameters() {
        ArrayList<String> processedNumbers = new ArrayList<>();
        JSONObject channelInfo = new JSONObject();
        StringBuilder parameterBuffer = new StringBuilder();

        // Starts at 1 because element 0 holds categories, not a channel.
        for (int j = 1; j < channelList3.length(); j++) {
            String chNr = channelList3.optJSONObject(j).optString("chNr");
            if (!processedNumbers.contains(chNr) && !ChannelParser.cachedJson.has(chNr) && !chNr.equals("ext") && !chNr.equals("avi") && !chNr.equals("live")) {
                try {
                    String encoded = URLEncoder.encode(chNr, "UTF-8");
                    processedNumbers.add(encoded);
                    parameterBuffer.append("list[]=").append(encoded).append("&");
                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }

        // Favourites are reloaded from prefs into the favorites field and merged into the same
        // parameter list.
        if (Prefs.hasPref("favList")) {
            favorites = HttpClient.parseJsonArray(Prefs.getPref("favList"));

            for (int index = 0; index < favorites.length(); index++) {
                String favNumber = favorites.optJSONObject(index).optString("chNr");
                if (!processedNumbers.contains(favNumber) && !ChannelParser.cachedJson.has(favNumber) && !favNumber.equals("ext") && !favNumber.equals("avi") && !favNumber.equals("live")) {
                    try {
                        String encodedFav = URLEncoder.encode(favorites.optJSONObject(index).optString("chNr"), "UTF-8");
                        processedNumbers.add(encodedFav);
                        parameterBuffer.append("list[]=").append(encodedFav).append("&");
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(e);
                    }
                }
            }
        }

        // settingsJson is written only when at least one number was added; otherwise any earlier
        // urlParameters stay in place.
        if (processedNumbers.size() > 0) {
            try {
                settingsJson.put("urlParameters", parameterBuffer.toString());
                settingsJson.put("epgId", epgId);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    private void loadAudioTrack() {
        updateActiveChannel();


        // The audio track is stored per channel key as "audio-<key>"; audioId is null when none is
        // saved.
        if (!Prefs.getPref("audio-" + activeChannelNr).isEmpty())
            audioId = Prefs.getPref("audio-" + activeChannelNr);
        else audioId = null;
    }

    private void resolveVideoUri() {
        String quality = "";
        // Entries numbered "avi" skip YouTube resolution and fall through to the plain URI branch.
        if ((channelUrl.contains("youtube.com") || channelUrl.contains("youtu.be")) && !channelNr.equals("avi")) {
            // Quality is the res value up to the next '&', so "...&res=720&x=1" gives "720"; with
            // no res it stays "".
            if (channelUrl.contains("res="))
                quality = channelUrl.split("res=")[1].split("&")[0];
            streamUri = Uri.parse(TrackIds.buildYoutubeUrl(channelUrl, quality));
        } else if (channelUrl.contains("youtube.tvportaleu.example/li") || channelUrl.contains("youtube.tvportal.example/li")) {
            // Expects "urlid=" in the URL; without it the split has no element 1 and throws.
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
            streamUri = Uri.parse(channelUrl);
        }
    }

    /**
     * arg is an adapter position in audioList, not a channel number.
     */
    private String getChannelNr(Integer arg) {
        return ((ChannelItem) audioList.getAdapter().getItem(arg)).getNumber();
    }

    /**
     * bufferTimeoutValue becomes the category count, which restoreState uses as the upper bound
     * for currentGroup.
     */
    private void initGroupIndex() {
        if (channelList3 != null && channelList3.length() > 1) {
            channelCount = channelList3.length() - 1;
            categoryArray = channelList3.optJSONArray(0);
            bufferTimeoutValue = categoryArray.length();
        }
    }

}
