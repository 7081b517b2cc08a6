package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnolix.android.epg.ChannelParser;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelSorter;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;
import com.google.android.exoplayer2.source.d0;
import com.google.android.exoplayer2.t0;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

/**
 * Full-screen player screen. channelList3 holds the category array at index 0 and channels from
 * index 1 on, so a length above 1 means at least one channel is present.
 */
public class FullscreenActivity extends Activity {

    private LinearLayout bottomBar2;
    private RelativeLayout arcPanel;
    private RelativeLayout epgLayout;
    private RelativeLayout channelPanel;
    private LinearLayout channelPanel2;
    private LinearLayout channelEpgPanel;
    private LinearLayout channelInfoPanel;
    private String infoText;
    private TextView channelLeftTime;
    private TextView channelLeftInfo;
    private TextView channelStartTime;
    private TextView channelEndTime;
    public static String cachedEpg = "";
    private TextView channelEpgNow;
    private TextView channelEpgNext;
    private Handler uiHandler;
    private Handler uiHandler2;
    private Runnable hideInfoRunnable;
    private int aspectMode;
    private int channelCount;
    private int channelIndex2;
    private int previousChannelIndex;
    private ArrayList<Integer> channelHistory;
    private int currentGroup;
    private int lowWaterMarkMs;
    private int sortType;
    private String channelUrl;
    private String channelName;
    private String channelId;
    private TextView currentTitleInfo;
    private String epgId;
    private TextView timeText;
    public static String audioId = null;
    private t0 player;
    private d0 mediaSource;
    private TextView currentTimeInfo;
    private TextView clockLabelView;
    private com.google.android.exoplayer2.a1.f_2.a trackInfo;
    private TextView descriptionInfo;
    private String currentEpgKey;
    private int minBufferMs;
    private int bufferForPlaybackMs;
    private int bufferForRebufferMs;
    private TextView sortLabel;
    private JSONObject arcOptions;
    private JSONArray channelList3;
    private JSONObject channelObject;
    private JSONArray categoryArray;
    private TextView channelTitle;
    private ImageView logoView;
    private ImageView iconView;
    private ProgressBar loadingBar;
    private String iconUrl;
    public static String cachedLogo = "";
    private String fallbackIconUrl;
    private TextView channelDesc;
    private ProgressBar loadingBar2;
    private ScrollView channelScroll;
    private ScrollView categoryScroll;
    /**
     * Both tasks exist before they first run, so the first cancel(true) in loadChannelInfo2 or
     * startReloadTask finds a non-null task.
     */
    private AsyncTask infoTask = new SingleEpgTask("infobar");
    private AsyncTask reloadTask = new EpgRefreshTask();
    private ProgressBar epgProgressBar;
    private String channelUrl2;
    private String channelType;
    public static String authToken = "";
    private String streamTitle;
    private String channelNr;
    private String channelPos;
    private boolean canLoadMore;
    private boolean favoritesOnly = false;
    private boolean groupChanged;
    private boolean infoBarVisible = false;
    private boolean groupMenuOpen = false;
    private JSONObject settingsJson = new JSONObject();
    private JSONObject settingsObject = new JSONObject();
    private int bufferForPlaybackMs2;

    private Runnable bufferTimeoutRunnable;
    private Toast toast;
    private boolean firstLaunch;
    private boolean epgEmpty;
    private int pageSize;
    private int dayOffset;
    private String channelArc;
    private int bufferTimeoutValue;
    private int lastLoadedIndex;

    private d0 mediaSource2;

    private class ChannelLoadTask2 extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... unusedParams) {
            // A task cancelled before it starts skips the archive load but still reports true, so
            // onPostExecute fills arcList either way.
            if (!isCancelled()) {
                loadEpgArchive();
            }
            boolean result = true;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            populateChannelList(arcList);
            arcDate.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * The network and file work stays off the main thread here. Every view update waits for
         * onPostExecute.
         */
        @Override
        protected String doInBackground(Void... unusedParams) {
            ChannelParser.loadEpgFile("epgData");
            uiHandler2.post(clockRunnable);
            loadChannelList();
            ChannelSorter.applyFavorites(channelList3, favorites);
            restoreState();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String unusedResult) {
            super.onPostExecute(unusedResult);
            // channelsLoaded is set before switchChannel so the switch already sees a loaded list.
            fillErrorPlaylist();
            restoreSettings();
            applyChannelSort();
            updateChannelInfo();
            channelsLoaded = true;
            switchChannel();
        }
    }

    private void hideChannelInfo() {
        channelEpgPanel.setVisibility(View.GONE);
        channelPanel.requestFocus();
        infoBarVisible = false;
        clearInfoPanel();
    }

    /**
     * Also hides and resets the progress bar, so a channel without guide data shows no stale
     * progress.
     */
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

    /**
     * On an empty list the count minus one is -1, the same value ListView returns when nothing is
     * selected, so this also returns true then.
     */
    private boolean isLastItemSelected(ListView view) {
        return view.getSelectedItemPosition() == view.getCount() - 1;
    }


    private void showToastResource(int stringResId) {
        String string = getString(stringResId);
        showToast(string);
    }

    /**
     * Cancelling the previous toast lets quick messages replace each other instead of queueing.
     * toast must already hold a Toast before the first call.
     */
    private void showToastMessage(String message) {
        toast.cancel();
        toast = Toast.makeText(FullscreenActivity.this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void updateEpgInfo() {
        // Times in channelObject are Unix seconds. They are multiplied by 1000L below so the
        // millisecond value is computed as a long rather than overflowing an int.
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

        int start1 = channelObject.optInt("start1");
        int start2 = channelObject.optInt("start2");
        // begin2 and start2 read the same key. Both mark the start of the next programme, which is
        // also the end of the current one.
        int begin2 = channelObject.optInt("start2");
        int end2 = channelObject.optInt("stop2");
        // Minutes of the current programme. For example, start1 = 1000 and begin2 = 4600 gives 60.
        int length = (begin2 - start1) / 60;
        // Minutes until the next programme starts, rounded up. With now = 2800 this gives
        // ceil(1800 / 60) = 30.
        int leftToStart = (int) Math.ceil((begin2 - currentTime) / 60f);
        // Length of the next programme in minutes, not time left until its end.
        int leftToEnd = (int) Math.ceil((end2 - start2) / 60f);

        // When the next programme has already begun, the bar keeps its previous state. With the
        // numbers above, progress = round(30 / 60 * 100) = 50.
        if (leftToStart > 0) {
            epgProgressBar.setVisibility(View.VISIBLE);
            int progress = Math.round((length - leftToStart) / (float) length * 100);
            epgProgressBar.setProgress(progress);
        }
        if (leftToEnd < 0) leftToEnd = 0;

        Date from1 = new Date(start1 * 1000L);
        // HH:mm uses a 24-hour clock in the device's default time zone.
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
        channelLeftTime.setText("+" + Integer.toString(leftToStart));
        channelLeftInfo.setText("+" + Integer.toString(leftToEnd));
    }

    private void showChannelInfo2() {
        channelEpgPanel.setVisibility(View.VISIBLE);
        infoBarVisible = true;
        channelScroll.requestFocus();
        channelScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                // Actions are taken on key-up. Key-down only records state or scrolls, so the
                // matching up event still reaches this listener.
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
                        // Guide keys fall through to the shared step after the switch, which
                        // closes this panel and reopens channel info.
                        case KeyEvent.KEYCODE_GUIDE:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            favoritesOnly = false;
                            // only a short press opens the channel
                            if (!canLoadMore) {
                                hideChannelInfo();
                                infoBarVisible = true;
                                if (loadChannelInfo()) {
                                    loadEpg();
                                }
                            }
                            return true;
                        case KeyEvent.KEYCODE_M:
                        case KeyEvent.KEYCODE_MENU:
                            // Menu keys reach the shared step only while App.enabled is true.
                            // Otherwise the event goes unhandled.
                            if (!App.enabled) return false;
                            break;
                        default:
                            return false;
                    }
                    hideChannelInfo();
                    infoBarVisible = true;
                    if (loadChannelInfo()) {
                        loadEpg();
                    }
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        // Back keys are consumed on key-down so the system does not handle Back
                        // before the key-up closes the panel.
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // 33 and 130 are the values of View.FOCUS_UP and View.FOCUS_DOWN.
                        channelScroll.arrowScroll(33);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        channelScroll.arrowScroll(130);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        // Tracking lets later down events of the same press arrive with a repeat
                        // count above zero.
                        keyEvent.startTracking();
                        if (!favoritesOnly) {
                            canLoadMore = keyEvent.getRepeatCount() == 0;
                        } else {
                            canLoadMore = true;
                        }
                        return true;
                    default:
                        return keyCode == KeyEvent.KEYCODE_DEL;
                }
            }
        });
    }

    private void loadChannelList() {
        Logger.logInfo("loadChannelList start!");
        streamTitle = Prefs.getPref("myUzer");
        channelUrl2 = Prefs.getPref("privateList");
        channelId = Prefs.getPref("secret");
        epgId = Prefs.getPref("epgId");

        JSONObject params = new JSONObject();
        try {
            params.put("cid", streamTitle);
            params.put("keep", channelUrl2);
            params.put("secret", channelId);
            params.put("arc", 0);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        // The server list is always fetched first. The branches below then decide whether it or
        // the stored copy is used.
        channelList3 = HttpClient.toJsonArray(HttpClient.postJson(
                "https://scr.tvlist.example/common/scripts/get_data_local_fs.php",
                params));

        // When no update is pending, a private list is set and a stored copy exists, the stored
        // copy replaces the server response.
        if (Prefs.getPref("chListUpdate").isEmpty() && !Prefs.getPref("privateList").isEmpty() && Prefs.hasPref("chData")) {
            Logger.logInfo("Reading chData from Memory!!!");
            channelList3 = HttpClient.toJsonArray(HttpClient.readStored("chData"));
            if (channelList3.length() > 1)
                categoryArray = channelList3.optJSONArray(0);
        } else if (channelList3.length() > 1) {
            Logger.logInfo("Reading chData from Server!!");
            categoryArray = channelList3.optJSONArray(0);
            // A fresh server list clears the pending-update flag and the saved sort setting.
            Prefs.removePref("chListUpdate");
            Prefs.removePref("sortSet");
        } else if (Prefs.hasPref("chData")) {
            Logger.logInfo("Reading rescue chData from Memory!!!");
            channelList3 = HttpClient.toJsonArray(HttpClient.readStored("chData"));
            if (channelList3.length() > 1)
                categoryArray = channelList3.optJSONArray(0);
        } else {
            // No list from either source opens NoListActivity. channelList3 still holds the server
            // response, so the check below skips the URL parameters.
            Intent intent = new Intent(FullscreenActivity.this, NoListActivity.class);
            startActivity(intent);
        }

        if (channelList3.length() > 1)
            buildUrlParameters();
    }

    private void showDescriptionView() {
        uiHandler.removeCallbacks(hideInfoRunnable);
        // An empty title means no guide data, so the archive panel and its timeout are dropped
        // instead of showing the info panel.
        if (channelTitle.getText().toString().isEmpty()) {
            arcPanel.setVisibility(View.GONE);
            uiHandler2.removeCallbacks(bufferTimeoutRunnable);
        } else {
            channelInfoPanel.setVisibility(View.VISIBLE);
            categoryScroll.requestFocus();
            categoryScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                    int action = keyEvent.getAction();
                    if (action == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_DEL:
                            case KeyEvent.KEYCODE_BUTTON_B:
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                categoryScroll.arrowScroll(33);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                categoryScroll.arrowScroll(130);
                                return true;
                            default:
                                return false;
                        }
                    }
                    // Any of these keys on release closes both the info panel and the archive
                    // panel and stops their timeout.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                        channelInfoPanel.setVisibility(View.GONE);
                        arcPanel.setVisibility(View.GONE);
                        uiHandler2.removeCallbacks(bufferTimeoutRunnable);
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
        // "ext" channels have no guide lookup, so the panel is only cleared.
        if (channelNr.equals("ext")) {
            clearInfoPanel();
        } else {
            channelScroll.scrollTo(0, 0);
            // A guide miss starts a fresh lookup and cancels any earlier one, so a late result
            // cannot overwrite a newer selection.
            if (ChannelParser.getChannelEpg == null || !ChannelParser.getChannelEpg.has(channelNr)) {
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
        // The remote request is sent only when there is something to ask for. Local guide data is
        // merged afterwards in either case.
        if (settingsJson.length() > 0) {
            settingsObject = HttpClient.toJsonObject(HttpClient.sendPost(
                    "https://epg.tvlist.example/common/scripts/get_epg_multi.php",
                    settingsJson));
            Logger.logInfo("EPG remote data received!");
        }
        if (ChannelParser.localEpg != null) {
            settingsObject = ChannelParser.mergeLocalEpg(settingsObject);
        }
        if (settingsObject != null) {
            // Boolean.valueOf is true only for "true", ignoring case. A missing key gives "" and
            // so false, while a null result counts as empty.
            epgEmpty = Boolean.valueOf(settingsObject.optString("empty"));
        } else {
            epgEmpty = true;
        }
    }

    private void updateChannelInfo2() {
        long currentTime = System.currentTimeMillis() / 1000L;

        if (channelObject == null) {
            clearInfoPanel();
        } else {
            // The logo source is tried in this order: high-resolution icon, standard icon, channel
            // icon URL, fallback URL. The surrounding quotes make the type match a whole quoted
            // entry, not a substring.
            if (authToken.contains("\"" + channelType + "\"") && !channelType.equals("ext")) {
                {
                    logoView.setVisibility(View.VISIBLE);
                    RequestCreator creator = Picasso.get().load("https://img.tvlist.example/icons_hi/small_hi/" + channelNr + ".png");
                    creator.g();
                    creator.into(logoView);
                }
            } else if (cachedLogo.contains("\"" + channelType + "\"") && !channelType.equals("ext")) {
                {
                    logoView.setVisibility(View.VISIBLE);
                    RequestCreator creator = Picasso.get().load("https://img.tvlist.example/icons/small/" + channelNr + ".png");
                    creator.g();
                    creator.into(logoView);
                }
            } else if (iconUrl != null && !iconUrl.isEmpty()) {
                logoView.setVisibility(View.VISIBLE);
                RequestCreator creator = Picasso.get().load(iconUrl);
                creator.g();
                creator.into(logoView);
            } else if (fallbackIconUrl != null && !fallbackIconUrl.isEmpty()) {
                logoView.setVisibility(View.VISIBLE);
                RequestCreator creator = Picasso.get().load(fallbackIconUrl);
                creator.g();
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

                // For a 20:00 to 21:00 programme with 30 minutes to go, this reads "20:00 - 21:00
                // / 60 min / +30".
                currentTimeInfo.setText(time1 + " - " + time2 + " / " + length + " min" + " / " + "+" + Integer.toString(leftToStart));
                clockLabelView.setText(timeStart2 + " - " + timeEnd2 + " / " + leftToEnd + " min");
                currentTitleInfo.setText(title);
                timeText.setText(nextTitle);
                if (!description.isEmpty()) {
                    descriptionInfo.setText(description);
                } else {
                    descriptionInfo.setText("");
                }

                // The panel opens only when a current title exists. With no title, the panel stays
                // as it was after clearing.
                showChannelInfo2();
            }
        }
    }

    private void switchToPreviousChannel() {
        channelInfoPanel.setVisibility(View.GONE);
        uiHandler.removeCallbacks(hideInfoRunnable);
        // Index 0 of the history is the current channel, since addToHistory puts it first. With
        // fewer than two entries, the current channel is replayed.
        if (channelHistory.size() > 1) {
            previousChannelIndex = channelIndex2;
            channelIndex2 = channelHistory.get(1);
        }
        switchChannel();
    }

    private void showSearchPanel() {
        uiHandler.removeCallbacks(hideInfoRunnable);
        if (epgLayout.getVisibility() != View.VISIBLE) {
            arcPanel.setVisibility(View.VISIBLE);
        }
        uiHandler2.post(bufferTimeoutRunnable);
        arcPanel.requestFocus();
        arcPanel.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View unusedView, int keyCode, KeyEvent keyEvent) {
                int action = keyEvent.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    // Down events for the close keys are consumed so the close happens on key-up
                    // only.
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideOverlay2();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_B) {
                    hideOverlay2();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_I || keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_INFO) {
                    // Equivalent to canLoadMore being true or the key being BUTTON_Y.
                    if (canLoadMore || (!canLoadMore && keyCode == KeyEvent.KEYCODE_BUTTON_Y)) {
                        showDescriptionView();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void showToast(String message) {
        // Uses the application context and is not cancelled by showToastMessage, so both toasts
        // can appear together.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void addToHistory() {
        // The int is boxed here, so this searches by value. remove below takes a primitive int and
        // so removes by position.
        int index = channelHistory.indexOf(channelIndex2);
        if (index != -1) {
            channelHistory.remove(index);
        }
        channelHistory.add(0, channelIndex2);
        // keep at most twelve recent channels
        if (channelHistory.size() > 12) {
            channelHistory.remove(channelHistory.size() - 1);
        }
    }

    private void updateFavoriteIcon(ListView view, Boolean isFav) {
        // Only turns the icon on. The favorite icon takes the number field's current size so the
        // row does not change size.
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
        // The selection is clamped to the list bounds. pageSize is the number of visible rows and
        // must be above zero, since each row height is taken as height / pageSize.
        if (view.getSelectedItemPosition() + offset >= view.getAdapter().getCount()) {
            view.setSelection(view.getAdapter().getCount() - 1);
        } else if (view.getSelectedItemPosition() + offset < 0) {
            view.setSelection(0);
        } else if (view.getSelectedItemPosition() - view.getFirstVisiblePosition() > pageSize - 2) { // selection stays on the last visible row
            view.setSelectionFromTop(view.getSelectedItemPosition() + offset, view.getHeight() - (view.getHeight() / pageSize));
        } else {
            // With height 900 and pageSize 9, each row is 100. A selection 3 rows below the first
            // visible one moves to 400 from the top.
            view.setSelectionFromTop(view.getSelectedItemPosition() + offset, (view.getHeight() / pageSize) * (view.getSelectedItemPosition() - view.getFirstVisiblePosition() + 1));
        }
    }

    private void startReloadTask() {
        // groupChanged is only ever set here, never cleared.
        if (currentGroup != lowWaterMarkMs) {
            groupChanged = true;
        }
        if (reloadTask != null) {
            reloadTask.cancel(true);
        }
        reloadTask = new EpgRefreshTask().execute();
    }

    private void applyChannelSort() {
        if (channelList3 == null || channelList3.length() <= 1) {
            return;
        }
        // Sorting needs a sort type and at least two channels.
        if (sortType != 0 && channelList3.length() > 2) {
            // The original positions are recorded only once, because groupMenuOpen is set to true
            // at the end of a sort.
            if (!groupMenuOpen) {
                for (int index = 1; index < channelList3.length(); index++) {
                    try {
                        JSONObject origObj = channelList3.optJSONObject(index);
                        origObj.put("origPos", origObj.optInt("pos"));
                        channelList3.put(index, origObj);
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
            }
            // Sort types cycle 0, 1, 2. Anything above 2 wraps to 0, which restores group order.
            if (sortType > 2) {
                sortType = 0;
            }
            updateSortLabel();
            Prefs.putPref("chSortType", Integer.toString(sortType));
            firstLaunch = true;

            if (sortType == 0) {
                sortGroups();
                return;
            }

            ArrayList<Integer> posList = new ArrayList<>();
            ArrayList<JSONObject> tempList = new ArrayList<>();

            // One boundary per category entry after the first, taken from its pos. The last
            // channel index is added as a closing boundary.
            for (int group = 1; group <= channelList3.optJSONArray(0).length(); group++) {
                if (group == channelList3.optJSONArray(0).length()) {
                    posList.add(channelList3.length() - 1);
                } else {
                    posList.add(channelList3.optJSONArray(0).optJSONObject(group).optInt("pos"));
                }
            }

            int idxCursor = 0;
            int groupCursor = 0;
            for (int pos = 1; pos < channelList3.length(); pos++) {
                try {
                    tempList.add(channelList3.getJSONObject(pos));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When a channel's pos reaches the next boundary, the channels gathered so far,
                // boundary included, are sorted and stored. This happens only while
                // bufferTimeoutValue > 1 and currentGroup != 0.
                if (bufferTimeoutValue > 1 && groupCursor < posList.size() && channelList3.optJSONObject(pos).optInt("pos") == posList.get(groupCursor)) {
                    if (currentGroup != 0) {
                        sortAndStore(tempList, channelList3.optJSONArray(0).optJSONObject(groupCursor).optInt("pos") + 1);
                        tempList.clear();
                        idxCursor++;
                    }
                    groupCursor++;
                }
            }
            // If no group was stored separately, the whole list is sorted as one block from index
            // 1.
            if (idxCursor == 0) {
                sortAndStore(tempList, 1);
            }
            tempList.clear();
            groupMenuOpen = true;
        } else {
            if (!Prefs.getPref("chSortType").isEmpty()) {
                sortLabel.setText("A-Z");
            } else {
                sortLabel.setText("Sort");
            }
        }
    }

    private void onChannelChanged() {
        // The index is saved before playback starts, so it is stored even if starting the player
        // fails.
        Prefs.putPref("currentChannel", Integer.toString(channelIndex2));
        updateChannelInfo();
        applyPendingRefresh();
        startPlayer();
        if (arcPanel.getVisibility() == View.GONE && loadingBar2.getVisibility() == View.GONE) {
            loadingBar2.setVisibility(View.VISIBLE);
        }
    }

    private void loadCurrentChannelFields() {
        // An index past the last channel wraps to 1, the first channel, because index 0 holds the
        // categories.
        if (channelIndex2 > channelCount)
            channelIndex2 = 1;
        channelPanel.setVisibility(View.GONE);
        channelNr = channelList3.optJSONObject(channelIndex2).optString("chNr");
        channelUrl = channelList3.optJSONObject(channelIndex2).optString("chUrl");
        channelName = channelList3.optJSONObject(channelIndex2).optString("chName");
        channelPos = channelList3.optJSONObject(channelIndex2).optString("pos");
        channelArc = channelList3.optJSONObject(channelIndex2).optString("chArc");
    }
}
