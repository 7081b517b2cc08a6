package app.ixnolix.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ixnolix.android.common.ChannelUtils;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.data.ChannelParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenActivity extends Activity {

    /**
     * Static, so shared by every instance of this activity.
     */
    public static JSONArray arcTimers = new JSONArray();

    private String channelNr;
    private String channelName;
    private LinearLayout infoPanel;
    private String currentUrl;
    private String currentTitle;
    private ProgressBar loadingBar;
    private String epgId;
    private TextView infoText;
    private String currentGroup;
    private RelativeLayout mainLayout;
    private JSONArray channelList3;
    private LinearLayout menuPanel;
    private int selectedIndex;
    private JSONObject channelObject;
    private int currentMinute;
    private boolean channelsLoaded = false;
    private JSONArray favorites = new JSONArray();
    private boolean dataChanged;
    private boolean epgEmpty;
    // minute of the hour at which the EPG data was last loaded, -1 to force a reload
    private int modeSwitchAttempts;
    private Handler uiHandler2;
    private Runnable clockRunnable;

    private class SingleEpgTask extends AsyncTask<Void, Integer, Boolean> {

        String mode;

        public SingleEpgTask(String m) {
            this.mode = m;
        }
        /**
         * If encoding or JSON building fails, the error is only logged and the request still goes
         * out with whatever fields were set. Always returns TRUE, even when cancelled before the
         * request.
         */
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
                channelObject = HttpClient.parseArchiveJson(HttpClient.postEpgRequest("https://epg.provider.example/common/scripts/get_epg_single.php",
                        json));
            }
            return Boolean.TRUE;
        }
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            // Only "infobar" and "menu" refresh the UI; any other mode leaves channelObject set
            // but shows nothing.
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
        protected Boolean doInBackground(Void... urls) {
            dataChanged = false;
            Calendar calendar = Calendar.getInstance();
            currentMinute = calendar.get(Calendar.MINUTE);
            // Reloads at most once per minute of the hour, e.g. after a load at minute 14 every
            // run is skipped until the clock reads 15.
            if (modeSwitchAttempts != currentMinute) {
                Logger.logInfo("Load new EPG data!");
                if(!this.isCancelled()) {
                    loadEpgData();
                }
                // An empty result keeps dataChanged false and stores -1, so the next run retries.
                if (epgEmpty) {
                    modeSwitchAttempts = -1;
                } else {
                    dataChanged = true;
                    modeSwitchAttempts = calendar.get(Calendar.MINUTE);
                }
            }
            return dataChanged;
        }
        protected void onPostExecute(Boolean hasData) {
            super.onPostExecute(hasData);
            // Runs whether or not new data was loaded.
            showChannelList();
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        protected void onPreExecute() {}
    }

    private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {
        protected String doInBackground(Void... urls) {
            ChannelParser.loadEpgFile("epgData");
            // Hands the clock update to the handler's thread rather than running it on this
            // background thread.
            uiHandler2.post(clockRunnable);
            loadChannelList();
            // Favorites need the loaded channel list, and state is restored only after the merge.
            ChannelUtils.mergeFavorites(channelList3, favorites);
            restoreState();
            return "Channels loaded";
        }
        protected void onPostExecute(String title) {
            super.onPostExecute(title);
            fillErrorPlaylist();
            restoreSettings();
            applyChannelSort();
            updateChannelInfo();
            // Set only once list, settings, sort and info are in place, just before switching
            // channel.
            channelsLoaded = true;
            switchChannel();
        }
        protected void onPreExecute() {}
    }

}
