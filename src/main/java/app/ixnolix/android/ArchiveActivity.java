/*
 * Plays a channel's archived programme full screen with ExoPlayer, starting from a timestamp saved
 * in prefs, and lets a remote control seek, pause, change volume, aspect, tracks, settings and
 * display mode. On create, ChannelLoadTask reads the archive prefs and the programme guide off the
 * UI thread; its onPostExecute then restores volume and buffer settings, fills the info bar and
 * calls initPlayer. The player never seeks inside a stream. timeOffset counts seconds from
 * archiveStart, one tick per second on playbackHandler, and a seek changes timeOffset and
 * re-prepares the player on a URL whose utc parameter is archiveStart plus timeOffset. The same
 * tick drives updateEpgProgress, which moves archiveStart on to the next programme when the
 * current one runs out. Keys go first to the listener of whichever overlay has focus, otherwise to
 * onKeyDown, onKeyLongPress and onKeyUp, where firstPress tells short presses from held ones;
 * hideHandler runs the overlay timeouts.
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
import android.graphics.drawable.StateListDrawable;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import app.ixnolix.android.adapter.ChannelGroup;
import app.ixnolix.android.common.App;
import app.ixnolix.android.common.ChannelItem;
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.R;

@SuppressWarnings("deprecation")
public class ArchiveActivity extends Activity {
	
	/**
	 * Id of the chosen audio track in the form 1-group-track built by buildAudioTracks, or null
	 * for the player's default. Being static it is shared by every instance, and it is copied into
	 * FullscreenActivity.audioId whenever it changes.
	 */
	public static String audioTrackId;
	/**
	 * Id of the chosen subtitle track in the form 3-group-track, or an id containing off.
	 * initPlayer disables the subtitle renderer while this is null, and it is mirrored into
	 * FullscreenActivity.subtitleId.
	 */
	public static String subtitleTrackId;
	
	/**
	 * One meter for all instances; it is passed to the application's factory builder only for
	 * factories created with useBandwidthMeter true, which includes dataFactory.
	 */
	private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
	
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
	 * resume the update download.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	
	/**
	 * Full stream URL: channelUrl plus the utc (archive time) and lutc (device time) query
	 * parameters, rebuilt by refreshArcUrl and buildArchiveUrl.
	 */
	private String archiveUrl;
	private String channelUrl;
	private String channelNr;
	private String epgId;
	private String channelName;
	
	private String logoUrl;
	private String channelPos;
	private String channelFavPos;
	private String channelHeader;
	private String epgTitle;
	private String epgDesc;
	/**
	 * Start and stop of the programme being shown, in epoch seconds, taken from the guide's start
	 * and stop arrays by updateEpgInfo.
	 */
	private int epgStart;
	private int epgStop;
	/**
	 * Length of that programme in whole minutes. updateEpgProgress also uses it to move
	 * archiveStart forward when the programme ends, and it stays 0 until a programme has matched.
	 */
	private int epgDurationMin = 0;
	/**
	 * Minutes remaining in the programme, rounded up; EpgLoadTask reads a value of exactly 0 after
	 * a reload as a signal to step on one more programme.
	 */
	private int minutesLeft = 0;
	private JSONObject epgData;
	
	/**
	 * The utc value put into the stream URL, in epoch seconds; buildArchiveUrl always resets it to
	 * archiveStart + timeOffset.
	 */
	private Long archiveTime;
	/**
	 * Start of the current programme in epoch seconds. updateEpgInfo looks for the guide entry
	 * whose start equals it, and it is null until restoreArcState has read the arcOffset pref.
	 */
	private Long archiveStart;
	/**
	 * Device clock in epoch seconds at the moment the URL was built, sent as lutc.
	 */
	private Long localUtc;
	
	/**
	 * Pref suffix for per-channel audio and subtitle choices: the channel number, or the list
	 * position when the number is ext.
	 */
	private String channelKey, subsKey;
	
	private Toast toast;
	
	private Tracker tracker;
	
	/**
	 * Buffer durations in milliseconds, computed by applyBufferSettings. They are read only when
	 * initPlayer creates a new player, so changes reach playback only after the player has been
	 * released.
	 */
	private int bufferForPlaybackMs;
	private int minBufferMs;
	private int maxBufferMs;
	private int bufferAfterRebufferMs;

	private boolean playerError;
	/**
	 * Rendered video buffer count seen at the previous checkFrameRate run; the difference between
	 * runs gives frames per interval.
	 */
	private int lastFrameCount;
		
	/**
	 * Track selection state. trackSelector lives as long as the player, trackInfo is refreshed in
	 * onTracksChanged, and the group arrays are filled when the menus build their lists;
	 * resetState clears all but the selector.
	 */
	private DefaultTrackSelector trackSelector;
	private MappingTrackSelector.MappedTrackInfo trackInfo;
	private DefaultTrackSelector.SelectionOverride selectionOverride;
	private TrackGroupArray audioGroups;
	private TrackGroupArray subsGroups;

	private DataSource.Factory dataFactory;
	private MediaSession mediaSession;
	private PlayerView playerView;
	private TextView statusView, channelNumberView, timeView, aspectView, exitView;
	private TextView channelNameView;
	private TextView infoTitleView, infoDescView, debugView;
	private RelativeLayout infoBar;
	private LinearLayout channelInfo;
	private ScrollView channelInfoScroll;
	private LinearLayout volumeProgressLayout, volumeLayout, muteLayout;
	private ProgressBar volumeBar, epgProgress;
	private LinearLayout favLayout;
	private TextView epgView, leftView, versionView;
	private ImageView iconView;
	private SimpleExoPlayer player;
	private TextClock clockView;
	private FrameLayout toolsPanel;
	private ProgressBar loadingSpinner;
	private ListView audioList;
	private LinearLayout audioListOuter;
	private ListView settingsList;
	private ChannelGroup settingsAdapter;
	private RelativeLayout settingsLayout;
	private View audioButton;

	/**
	 * Stream URI prepared by initPlayer; refreshArcUrl or buildArchiveUrl must set it before
	 * initPlayer runs.
	 */
	private Uri streamUri;
	/**
	 * Set when the bufferSize or zapType setting is changed. While it is set, startLoading and
	 * restartPlayback release the player, so initPlayer builds one with fresh load control values.
	 */
	private boolean audioPrefChanged = false;	
	/**
	 * User agent from arcData; lastUserAgent remembers the one last applied, so the data source
	 * factory is rebuilt only when it changes.
	 */
	private String userAgent;
	private String lastUserAgent = "";
	
	/**
	 * True from the moment the stream reports ended until the next initPlayer, so restartPlayback
	 * skips its Restarting message for that automatic reload.
	 */
	private boolean streamEnded;
	/**
	 * True when the current key was not auto-repeated. onKeyDown sets it, and the key-up handlers
	 * run short-press actions only while it holds, so releasing a held key does not also fire its
	 * short action.
	 */
	private boolean firstPress;
	/**
	 * While true, reaching the ready state does not schedule the info bar to hide.
	 */
	private boolean infoBarPinned = false;
	/**
	 * True for pressDelayMs after a centre press that showed the info bar; a second centre press
	 * inside that window opens the programme details instead of hiding the bar.
	 */
	private boolean urlTimeoutActive = false;
	private int pressDelayMs = 350;
	/**
	 * Armed by the first exit key; a second exit key before hideExitTask fires closes the app.
	 */
	private boolean exitPending = false;
	
	/**
	 * Menu entries for the current stream's tracks. They are built only while empty and cleared by
	 * resetState, so each new player gets fresh lists.
	 */
	private ArrayList<ChannelItem> audioItems = new ArrayList<ChannelItem>();
	private ArrayList<ChannelItem> subtitleItems = new ArrayList<ChannelItem>();

	/**
	 * Both handlers are created with the activity on the UI thread. hideHandler holds one-shot
	 * overlay timeouts; playbackHandler holds the repeating tick, the EPG refresh, the frame-rate
	 * checks and the retries.
	 */
	private Handler hideHandler = new Handler();
	private Handler playbackHandler = new Handler();
	
	/**
	 * selectedAudioPos indexes audioItems, and selectedSubsPos counts on from the audio entries;
	 * the audio menu shows them at list positions plus 1 and plus 2. selectedTrackType is 1 when
	 * audio was chosen last and 3 for subtitles, and it decides which row the menu cursor starts
	 * on.
	 */
	private int selectedAudioPos = -1, selectedSubsPos = -1, selectedTrackType = 1;
	/**
	 * timeOffset is the seconds played since archiveStart, seekTicks the seconds ticked since the
	 * last seek, and seekStep the seconds one seek moves (60 or 300).
	 */
	private int timeOffset = 0, seekTicks = 0, seekStep;
	/**
	 * tickOffset adds exactly one second per run, so this interval must stay at 1000 for
	 * timeOffset to follow real time.
	 */
	private int tickIntervalMs = 1000;
	/**
	 * Volume as a percentage, kept within 0..100 by adjustVolume and handed to the player as
	 * volume / 100.
	 */
	private int volume = 100;
	/**
	 * Aspect cycle state for applyAspectMode: 1 Letterbox, 2 Fullscreen, 3 Zoom. After Zoom it is
	 * left at 0, so the next manual step lands on 1.
	 */
	private int aspectMode = 1;
	/**
	 * Copy of the ffrwButtonsInMenu pref. 0 makes fast-forward and rewind seek five minutes; any
	 * other value makes them change volume.
	 */
	private String ffrwButtons = "0";
	
	/**
	 * Fires 4 or 5 seconds after the info bar is shown. hideInfoBar closes the details panel
	 * first, so one timeout never hides both.
	 */
	private Runnable hideInfoBarTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("ibarTimeOut");
			hideInfoBar();
		}
	};

	/**
	 * Ends the double-press window opened by a centre press in onKeyUp.
	 */
	private Runnable urlTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("urlTimeout");
			urlTimeoutActive = false;
		}
	};
	
	private Runnable hideVolumeTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("volumeTimeout");
			volumeProgressLayout.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Used instead of hideVolumeTask when volume reaches 0, so the mute indicator stays on screen
	 * and only gives up focus.
	 */
	private Runnable clearVolumeFocusTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("volumeFocusTimeout");
			volumeProgressLayout.clearFocus();
		}
	};
	
	/**
	 * The aspect label can be changed from the tools panel, so its timeout also closes that panel.
	 */
	private Runnable hideAspectTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("aspectTimeout");
			aspectView.setVisibility(View.GONE);
			if (toolsPanel.getVisibility() == View.VISIBLE) toolsPanel.setVisibility(View.GONE);
		}
	};
	
	private Runnable hideExitTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("exitTimeout");
			exitPending = false;
			exitView.setVisibility(View.GONE);
		}
	};
   
	/**
	 * Seeks remove any pending copy of this task and post it again one second later, so a burst of
	 * presses ends in a single reload at the final offset.
	 */
	private Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			Logger.logInfo("setChUrlArcTimeout");
			reloadStream();
		}
	};
	
	/**
	 * Posted 300 ms after buffering starts, so a short stall shows only Connecting... and the
	 * Buffering label appears only if the stall lasts.
	 */
	private Runnable bufferingTask = new Runnable() {
		@Override
		public void run() {
			statusView.setText("Buffering...");
		}
	};

	/**
	 * Reposts itself every minute; hideInfoBar, showSettingsMenu and showChannelOptions remove it.
	 */
	private Runnable epgRefreshTask = new Runnable() {
		@Override
		public void run() {
			updateEpgInfo();
	   		playbackHandler.postDelayed(this, 60000);
		}
	};
   
	/**
	 * Counts playback seconds. Every caller removes it before posting so only one chain runs, and
	 * pausePlayback, onStop and onDestroy remove it to freeze timeOffset.
	 */
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			tickOffset();
		   	playbackHandler.postDelayed(this, tickIntervalMs);
		}
	};

	/**
	 * For example, channel number 12 saves under audio-12, while an ext channel at list position 7
	 * saves under audio-7; loadAudioPref reads the same key.
	 */
	private void saveAudioPref(String val) {
        String key = "audio-"+(channelNr.equals("ext") ? channelPos : channelNr);
		Prefs.putPref(key, val);
	}

	/**
	 * Display mode data for frame-rate matching. modeIds holds the ids of supported modes that
	 * have the default mode's resolution, and a setting value n maps to modeIds index n - 2. The
	 * index fields track the default, current and last applied entries, and a lastModeIdx of -1
	 * blocks a switch.
	 */
	private Display display;
	private Display.Mode[] supportedModes;
    private Display.Mode defaultMode;
    private ArrayList<Integer> modeIds = new ArrayList<>();
	private int defaultModeIdx = 0, currentModeIdx = 0, lastModeIdx = -1;
	private Display.Mode currentMode;
	/**
	 * Number of checkFrameRate runs since the last switch or reset; automatic matching only acts
	 * on runs 3 through 10.
	 */
	private int frameTicks;

	private Runnable frameRateTask = new Runnable() {
		@Override
		public void run() {
			checkFrameRate();
		}
	};

	/**
	 * Attempts made by retryConnect, capped at 3; cancelRetry zeroes it and clears canRetry.
	 */
	private int retryCount = 0;
	private boolean canRetry = true;
	
	private Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			retryConnect();
		}
	};


	/**
	 * Binds the views, records the display modes and starts ChannelLoadTask; the player is built
	 * only after that task's onPostExecute.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logInfo("onCreate " + this.getClass().getSimpleName());
        // The permissive thread policy stops StrictMode from flagging disk and network work done
        // on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.archive);
	    
		tracker = ((App) getApplication()).getTracker();
		FirebaseAnalytics.getInstance(this);

		// The media session lets media button presses reach the app; its callback only records
		// that one was used and then keeps the default handling.
		mediaSession = new MediaSession(App.appContext, "MEDIA_SESSION_TAG");
		mediaSession.setCallback(new MediaSession.Callback() { //media buttons remote
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				Logger.logInfo("onMediaButtonEvent");
				App.mediaButtonUsed = true;
				return super.onMediaButtonEvent(mediaButtonEvent);
			}
		});
		
		clockView = (TextClock) findViewById(R.id.fsClock);
		settingsList = (ListView) findViewById(R.id.settingsMenuList);
        audioListOuter = (LinearLayout) findViewById(R.id.audioListOuter);
        audioList = (ListView) findViewById(R.id.audioList);
		infoBar = (RelativeLayout) findViewById(R.id.infoBar);
		channelInfo = (LinearLayout) findViewById(R.id.channelInfo);
		channelInfoScroll = (ScrollView) findViewById(R.id.channelInfoProgress);
		infoTitleView = (TextView) findViewById(R.id.channelInfoTitle);
		infoDescView = (TextView) findViewById(R.id.channelInfoDesc);

		settingsLayout = (RelativeLayout) findViewById(R.id.settingsMenuOuter);
		versionView = (TextView) findViewById(R.id.settingsMenuVersionText);
		versionView.setText(App.versionName);
		channelNumberView = (TextView) findViewById(R.id.channelNumber);
		favLayout = (LinearLayout) findViewById(R.id.channelNmFav);
		channelNameView = (TextView) findViewById(R.id.channelName);
		epgProgress = (ProgressBar) findViewById(R.id.progressBar);
		timeView = (TextView) findViewById(R.id.channelTime1);
		epgView = (TextView) findViewById(R.id.channelEPG1);
		leftView = (TextView) findViewById(R.id.channelLeft1);
		iconView = (ImageView) findViewById(R.id.chPicon);
        statusView = (TextView) findViewById(R.id.bitrateValue);
		debugView = (TextView) findViewById(R.id.debugWindow);
		loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
		toolsPanel = (FrameLayout) findViewById(R.id.fsTools);
		audioButton = findViewById(R.id.fsToolsAudio);
		volumeProgressLayout = (LinearLayout) findViewById(R.id.volumeProgress);
		volumeLayout = (LinearLayout) findViewById(R.id.volume);
		volumeBar = (ProgressBar) findViewById(R.id.volProgVertical);
		muteLayout = (LinearLayout) findViewById(R.id.volumeMute);
		aspectView = (TextView) findViewById(R.id.aspectWindow);
		exitView = (TextView) findViewById(R.id.exitWindow);

		resetSubtitleState();
		// Built before any user agent is known; updateUserAgent rebuilds it once arcData supplies
		// one.
		dataFactory = createDataSourceFactory(true);
		playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
		// Focus must start on the player view, because onKeyDown and onKeyUp act only while the
		// player view, the info bar or the details scroll has focus.
		playerView.requestFocus();
		playerView.setClickable(false);
		
		// An empty toast gives showToast something to cancel on its first call.
		toast = new Toast(this);
		
		// Keeps only modes with the default's physical resolution, so frame-rate switching changes
		// the refresh rate and never the resolution; with a 1920x1080 default, 3840x2160 modes are
		// left out. The index of the current mode becomes the default, current and last index.
		if (Util.SDK_INT >= 23 || App.isTv) { //framerate
			try {
                display = getWindowManager().getDefaultDisplay();
				supportedModes = display.getSupportedModes();
				defaultMode = display.getMode();
				currentMode = defaultMode;
				if (supportedModes != null) {
					for (int i = 0; i < supportedModes.length; i++) {
						if (defaultMode.getPhysicalWidth() == supportedModes[i].getPhysicalWidth() && defaultMode.getPhysicalHeight() == supportedModes[i].getPhysicalHeight()) {
							modeIds.add(supportedModes[i].getModeId());
						}
					}
				}
				currentModeIdx = defaultModeIdx = lastModeIdx = modeIds.indexOf(display.getMode().getModeId());
			} catch (IllegalStateException e) {
				Logger.logError(e);
			}
		}
		
		new ChannelLoadTask().execute();
		
	}

	/**
	 * Runs the archive load on a worker thread: it reads the EPG file, restores the archive prefs,
	 * builds the stream URL and gets the programme guide. onPostExecute then fills the screen and
	 * starts playback on the UI thread.
	 */
	private class ChannelLoadTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			Logger.logInfo("Backgounding archive! Please wait...!");
			ChannelParser.loadEpgFile("epgData");
			restoreArcState();
			// Without the archive prefs the screen goes back and nothing is loaded.
			if (archiveStart == null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no player is
				// created; restoreArcState has already posted the back navigation.
				cancel(false);
				return "No archive";
			}
			refreshArcUrl();
			// The channel's guide comes from the cached file when the file has it, otherwise from
			// a blocking HTTP request on this worker thread.
			if (ChannelParser.cachedJson != null && ChannelParser.cachedJson.has(channelNr)) {
				epgData = ChannelParser.getChannelEpg(channelNr);
			} else {
				fetchArchiveEpg();
			}
			return "Channels loaded";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Logger.logInfo("result " + result);
			// Volume and buffer settings must be restored first, because startLoading, reached
			// through refreshAfterLoad, builds the player from them.
			restoreVolumeAndClock();
			updateChannelInfo();
			updateEpgInfo();
			refreshAfterLoad();
		}
		
		@Override
		protected void onPreExecute() {
			Logger.logInfo("Downloading archive! Please wait..!");
		}
	}
	
	/**
	 * Fetches the guide for the new archiveTime after a programme has run out and its channel was
	 * not in the cache.
	 */
	private class EpgLoadTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			Logger.logInfo("Backgounding archive EPG! Please wait...!");
			fetchArchiveEpg();
			return "EPG loaded";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Logger.logInfo("result " + result);
			updateEpgInfo();
			hideHandler.removeCallbacks(hideInfoBarTask);
			hideHandler.postDelayed(hideInfoBarTask, 4000);
			// If the freshly loaded guide leaves minutesLeft at exactly 0, the start moves on by
			// one more programme length (the last matched duration), the offset restarts at 0 and
			// the tick chain is started again.
			if(minutesLeft == 0) {
				playbackHandler.removeCallbacks(tickTask);
				timeOffset = 0;
				archiveStart += (epgDurationMin * 60);
				playbackHandler.removeCallbacks(tickTask);
				playbackHandler.post(tickTask);
			}
		}
		
		@Override
		protected void onPreExecute() {
			Logger.logInfo("Downloading archive EPG! Please wait..!");
		}
	}
	
	/**
	 * Applies the group and track parsed from an id of the form 1-group-track to renderer 1. It
	 * then stores the choice in the static id, in FullscreenActivity and in a per-channel pref
	 * that loadAudioPref restores on the next initPlayer.
	 */
	private void selectAudioTrack(String id, Integer listPos) {
		Integer groupIndex = TrackIds.parseTrackGroup(id), trackIndex = TrackIds.parseTrackIndex(id);
		selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
		DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
		parameters.setSelectionOverride(1, audioGroups, selectionOverride);
		try {
			trackSelector.setParameters(parameters);
			parameters.clearSelectionOverride(1, audioGroups);
			trackSelector.setParameters(parameters);
		} catch (NullPointerException e) {
			Logger.logError(e);
		}
		selectedTrackType = 1;
		audioTrackId = id;
		selectedAudioPos = listPos;
		FullscreenActivity.audioId = audioTrackId;
        saveAudioPref(id);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo("onRestoreInstanceState " + this.getClass().getSimpleName());
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Finds the guide entry whose start equals archiveStart and fills the title, description,
	 * times, progress and minutes left from it. Only the first match is used, and when none
	 * matches the views keep their previous values.
	 */
	private void updateEpgInfo() {
		
		channelInfoScroll.scrollTo(0, 0);
		
		long utcTime = System.currentTimeMillis()/1000L;
		
		if (epgData == null || epgData.length() == 0) {
			clearEpgInfo();
		} else {
			for (int i = 0; i < epgData.optJSONArray("epg").length(); i++) {
				if (archiveStart == Long.parseLong(epgData.optJSONArray("start").optString(i))) {
					epgTitle = epgData.optJSONArray("epg").optString(i);

					try {
						// A missing desc array makes optJSONArray return null; the
						// NullPointerException is caught and the description is left empty.
						epgDesc = epgData.optJSONArray("desc").optString(i).replaceAll("<br />","\n");
					} catch (NullPointerException e) {
						epgDesc = "";
					}

					epgStart = epgData.optJSONArray("start").optInt(i);
					epgStop = epgData.optJSONArray("stop").optInt(i);

					// Example: start 72000 and stop 75600 give 60 minutes. With timeOffset 900 the
					// next line gives ceil(2700 / 60) = 45 minutes left, and the bar shows (60 -
					// 45) / 60 = 25 percent.
					epgDurationMin = (epgStop - epgStart)/60;

					minutesLeft = (int) Math.ceil(((epgDurationMin * 60) - timeOffset)/60.00);

					if (minutesLeft >= 0) {
						epgProgress.setVisibility(View.VISIBLE);
						int diffMin = (epgDurationMin - minutesLeft);
						int diffPercent = (int) Math.floor(diffMin/(float)epgDurationMin*100);
						epgProgress.setProgress(diffPercent);
					}

					// Epoch seconds are turned into milliseconds and shown as HH:mm in the
					// device's default time zone.
					Date start = new Date( (long)epgStart * 1000 );
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					String epgStartTimeStr = sdf.format(start);
					
					Date stop = new Date( (long)epgStop * 1000 );
					sdf = new SimpleDateFormat("HH:mm");
					String epgStopTimeStr = sdf.format(stop); 

					timeView.setText(epgStartTimeStr + " - " + epgStopTimeStr);
					epgView.setText(epgTitle);
					infoTitleView.setText(epgTitle);
					if (!epgDesc.isEmpty()) {
						infoDescView.setText(epgDesc);
						infoDescView.setVisibility(View.VISIBLE);
					} else {
						infoDescView.setText("");
						infoDescView.setVisibility(View.GONE);
					}
					leftView.setText("+" + Integer.toString(minutesLeft));
					break;
				}
			}
		}
	}
	
	/**
	 * With false it only asks for storage permission; that path calls back with true at once when
	 * access is already granted, or later from onRequestPermissionsResult. With true it deletes
	 * any earlier file, queues the download into the public Downloads folder and waits for a
	 * download-complete broadcast before offering the package for install.
	 */
	private void downloadUpdate(Boolean permission) {
		
		if (!permission) {
			requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
	
			showToast("Downloading Update");
			
			String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"; 							  
			String fileName = "TvPortal.apk";
			destination += fileName;
			final Uri uri = Uri.parse("file://" + destination);

			final File file = new File(destination);
			if (file.exists())
				file.delete();
	
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://tvportal.example/howto/android/files/app-debug.apk"));
			request.setDescription("Description");
			request.setTitle("Title");
	
			request.setDestinationUri(uri);
	
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
			
			BroadcastReceiver onComplete = new BroadcastReceiver() {
				// The file is exposed through the FileProvider authority, package name plus
				// .provider, and the read grant lets the installer open it. Afterwards the
				// receiver unregisters itself and the activity finishes.
				@Override
				public void onReceive(Context ctxt, Intent intent) {
					// install the downloaded package
					Uri contentUri = FileProvider.getUriForFile(ctxt,
					ctxt.getApplicationContext().getPackageName() + ".provider",
					file);
					Intent promptInstall = new Intent(Intent.ACTION_VIEW, contentUri);
					promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
					promptInstall.setDataAndType(contentUri,"application/vnd.android.package-archive");
					promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					try {
						ctxt.startActivity(promptInstall);
					} catch (ActivityNotFoundException e) {
						Logger.logError(e);
						showToast("Update failed!");
					}

					unregisterReceiver(this);
					finish();
				}
			};
			
			registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}
	
	/**
	 * A favourites position, when arcData has one, is shown in place of the list position,
	 * together with the favourites marker. The logo comes from arcData or else from a per-channel
	 * icon address built from the channel number, and Picasso fits it to the image view.
	 */
	private void updateChannelInfo() {
		
		// loadArcData fills these with optString, which yields an empty string rather than null
		// for a missing key.
		if (!channelFavPos.isEmpty()) {
			channelNumberView.setText(channelFavPos);
			favLayout.setVisibility(View.VISIBLE);
		} else {
			channelNumberView.setText(channelPos);
			favLayout.setVisibility(View.GONE);
		}

		channelNameView.setText(channelName);
		
		if (logoUrl != null && !logoUrl.isEmpty()) {
			RequestCreator requestCreator = Picasso.get().load(logoUrl);
			requestCreator.fit();
			requestCreator.into(iconView);
		} else {
			RequestCreator requestCreator = Picasso.get().load("https://img.tvportal.example/icons/"+channelNr+".png");
			requestCreator.fit();
			requestCreator.into(iconView);
		}
		debugView.setText(channelHeader + " - " + channelUrl);
	}
	
	/**
	 * Removes the tick chain so timeOffset freezes, and the offset used by the next seek or reload
	 * then matches the paused frame. The info bar is shown unless an exit is pending.
	 */
	private void pausePlayback() {
		if (player != null) {
			if (player.getPlayWhenReady()) //avoid multiple calls
				player.setPlayWhenReady(false);
			statusView.setText("Paused");
			if (!exitPending)
				resumeInfoBar();
			playbackHandler.removeCallbacks(tickTask);
		}
	}
	
	/**
	 * With autoSwitch, a frame-rate check is scheduled 1.2 s ahead with frameTicks 1. Otherwise,
	 * modeNumber 0 or 1 restores the default mode if it was changed, and a value n of 2 or more
	 * asks the window for modeIds[n - 2]; for example, 3 picks index 1.
	 */
	private void applyDisplayMode(int modeNumber, Boolean autoSwitch) {
		
		if (Util.SDK_INT >= 23 || App.isTv) {
			
			Window window = getWindow();
			WindowManager.LayoutParams windowParams = window.getAttributes();

			playbackHandler.removeCallbacks(frameRateTask);

			if (autoSwitch) {
				frameTicks = 1;
				playbackHandler.postDelayed(frameRateTask, 1200);
            } else {
				frameTicks = 0;
				if (modeNumber - 2 < 0) {
					if (currentModeIdx != defaultModeIdx) {
						windowParams.preferredDisplayModeId = modeIds.get(defaultModeIdx); // reset
						window.setAttributes(windowParams);
						currentMode = defaultMode;
						lastModeIdx = currentModeIdx = defaultModeIdx;
					}
				} else {
					// No request is made when the wanted mode is already the current one.
					if (modeIds.get(modeNumber - 2) != currentMode.getModeId()) {
						windowParams.preferredDisplayModeId = modeIds.get(modeNumber - 2);
						window.setAttributes(windowParams);
						for (Display.Mode mode : supportedModes) {
							if (mode.getModeId() == modeIds.get(modeNumber - 2)) currentMode = mode;
						}
					}
				}
				playbackHandler.removeCallbacks(frameRateTask);
            }
		}
	}
	
	/**
	 * Runs about once a second while a player exists. The rendered-frame delta since the previous
	 * run approximates the source frame rate, and fewer than 24 frames count as 0. A frameRate
	 * pref of 1 matches a mode to the measured rate, and 2 or more names a fixed modeIds entry.
	 */
	private void checkFrameRate() {
		
		if (Util.SDK_INT >= 23 || App.isTv) {
			if (player != null) {

				int frameCount = 0, frameRateId = 0;
				boolean rateFound = false;

				try {
					// A previous count under 24 is treated as 0, so after buffering has reset
					// lastFrameCount the first delta is the full counter value.
					if (lastFrameCount < 24) {lastFrameCount = 0;}
					frameCount = player.getVideoDecoderCounters().renderedOutputBufferCount - lastFrameCount;
					lastFrameCount = player.getVideoDecoderCounters().renderedOutputBufferCount;
				} catch (NullPointerException e) {
					Logger.logError(e);
					lastFrameCount = 0;
				}

				if (frameCount < 24) {frameCount = 0;}

				try {
					frameRateId = Integer.valueOf(Prefs.getPref("frameRate"));
				} catch (NumberFormatException e) {
					Logger.logError(e);
				}

				boolean autoSwitch = frameRateId == 1;

				// Example: 25 frames counted on run 4 select the kept mode whose rounded refresh
				// rate is 25. With no such mode the check is posted again for another second, and
				// after run 10 lastModeIdx -1 stops any switch.
				if (autoSwitch && frameTicks > 2 && frameTicks <= 10) {
					for (int i = 0; i < supportedModes.length; i++) {
						if (Math.round(supportedModes[i].getRefreshRate()) == frameCount && modeIds.contains(supportedModes[i].getModeId())) {
							currentModeIdx = modeIds.indexOf(supportedModes[i].getModeId());
							rateFound = true;
						}
					}
					if (!rateFound) {
						playbackHandler.removeCallbacks(frameRateTask);
						playbackHandler.postDelayed(frameRateTask, 1000);
					}
				} else if (!autoSwitch && frameTicks == 1) {
					if (frameRateId - 2 < modeIds.size()) currentModeIdx = frameRateId - 2;
				} else if (frameTicks > 10) {
					lastModeIdx = -1;
				} else {
					playbackHandler.removeCallbacks(frameRateTask);
					playbackHandler.postDelayed(frameRateTask, 1000);
				}

				frameTicks++;

				// A switch is made only when the previous index is known and differs; frameTicks
				// restarts so that a later check begins counting again.
				if (lastModeIdx != -1 && lastModeIdx != currentModeIdx) {
					applyDisplayMode(currentModeIdx + 2, false);
					frameTicks = 0; //reset check ticks
                }

				lastModeIdx = currentModeIdx;
			}
		}
	}
	
	/**
	 * Makes up to three attempts, each re-preparing the existing player or creating one. The
	 * fourth call gives up, resets the count and shows Connect failed.
	 */
	public void retryConnect() {
		Logger.logInfo("retryCount " + retryCount);
		if (retryCount < 3) {
			Logger.logInfo("Retrying " + retryCount + "..");
			if (canRetry) {
				retryCount++;
				statusView.setText("Retrying " + retryCount + "..");
				if (player != null) {
					restartPlayback();
				} else {
					initPlayer();
				}
			}
		} else {
			cancelRetry();
			statusView.setText("Connect failed!");
			loadingSpinner.setVisibility(View.GONE);
		}
	}
	
	public void cancelRetry() {
		retryCount = 0;
		canRetry = false;
		playbackHandler.removeCallbacks(retryTask);
	}
	
	/**
	 * Restarts the one-second tick chain and schedules the info bar to hide after 4 s. onResume
	 * calls it even before a player exists, and then only the status text and the ticks change.
	 */
	private void resumePlayback() {
		if (player != null) {
			if (!player.getPlayWhenReady()) { //avoid multiple calls
				player.setPlayWhenReady(true);
			}
		}
		statusView.setText("Resumed");
		playbackHandler.removeCallbacks(tickTask);
	   	playbackHandler.post(tickTask);
		hideHandler.removeCallbacks(hideInfoBarTask);
		hideHandler.postDelayed(hideInfoBarTask, 4000);
	}
	
	/**
	 * Re-prepares the stream at archiveStart + timeOffset; the spinner is shown only while neither
	 * the spinner nor the info bar is on screen.
	 */
	private void reloadStream() {
		playbackHandler.removeCallbacks(tickTask);
		buildArchiveUrl();
		initPlayer();
		if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) loadingSpinner.setVisibility(View.VISIBLE);
		statusView.setText(getResources().getText(R.string.connecting));
	}
	
	/**
	 * Example: timeOffset 300 and seekStep 60 give 360, so the reload posted for one second later
	 * requests archiveStart + 360. seekTicks restarts so that it counts seconds since this seek.
	 */
	private void seekForward() {
		timeOffset += seekStep;
		archiveTime = archiveStart + timeOffset;
	   	seekTicks = 0;
	   	hideHandler.removeCallbacks(reloadTask);
		hideHandler.postDelayed(reloadTask, 1000);
		showInfoBar();
	}

	private void saveSubsPref(String val) {
        String key = "subs-"+(channelNr.equals("ext") ? channelPos : channelNr);
		Prefs.putPref(key, val);
	}

	private void togglePlayPause() {
		if (player != null) {
			if (player.getPlayWhenReady()) {
				pausePlayback();
			} else {
				resumePlayback();
			}
		}
	}

	/**
	 * The offset stops at 0, so seeking back never leaves the current programme. The reload it
	 * schedules runs buildArchiveUrl, which sets archiveTime again from archiveStart + timeOffset.
	 */
	private void seekBackward() {
		timeOffset -= seekStep;
		if (timeOffset <= 0) {
			timeOffset = 0;
			archiveTime = archiveStart;
		} else {
			archiveTime = (archiveTime + seekTicks) - seekStep - 1;
		}
		seekTicks = 0;
		hideHandler.removeCallbacks(reloadTask);
		hideHandler.postDelayed(reloadTask, 1000);
		showInfoBar();
	}
	
	/**
	 * The id 3-off disables renderer 3 and puts the menu cursor back on audio. Any other id is
	 * parsed as 3-group-track, set as the override on renderer 3, and enables that renderer. The
	 * id is kept in the static field, in FullscreenActivity and in a per-channel pref, and
	 * loadSubsPref turns a saved off id back into null.
	 */
	private void selectSubtitle(String id, Integer listPos) {
		DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
		if (id.equals("3-off")) {
			parameters.setRendererDisabled(3, true);
			try {
				trackSelector.setParameters(parameters);
			} catch (NullPointerException e) {
				Logger.logError(e);
			}
			selectedTrackType = 1;
		} else {
			Integer groupIndex, trackIndex;
			groupIndex = TrackIds.parseTrackGroup(id);
			trackIndex = TrackIds.parseTrackIndex(id);
			selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
			parameters.setSelectionOverride(3, subsGroups, selectionOverride);
			parameters.setRendererDisabled(3, false);
			try {
				trackSelector.setParameters(parameters);
			} catch (NullPointerException e) {
				Logger.logError(e);
			}
			selectedTrackType = 3;
		}
		subtitleTrackId = id;
		selectedSubsPos = listPos;
		FullscreenActivity.subtitleId = subtitleTrackId;
        saveSubsPref(id);
	}
	
	/**
	 * Clamps to 0..100, so 100 + 5 stays 100. At 0 the mute indicator replaces the level bar and
	 * stays up, losing only focus after 1.5 s; above 0 the whole overlay hides after 1.5 s. The
	 * level is applied to the player and saved as currentVolume for restoreVolumeAndClock.
	 */
	private void adjustVolume(Integer val) {
		volume += val;
		if (volume < 0) { volume = 0; }
		if (volume > 100) { volume = 100; }
		if (volumeProgressLayout.getVisibility() == View.GONE) { volumeProgressLayout.setVisibility(View.VISIBLE); }
		if (volume == 0) {
			if (muteLayout.getVisibility() == View.GONE) {
				muteLayout.setVisibility(View.VISIBLE);
				volumeLayout.setVisibility(View.GONE);
			}
			hideHandler.removeCallbacks(hideVolumeTask);
			hideHandler.removeCallbacks(clearVolumeFocusTask);
			hideHandler.postDelayed(clearVolumeFocusTask, 1500);
		} else {
			if (muteLayout.getVisibility() == View.VISIBLE) {
				muteLayout.setVisibility(View.GONE);
				volumeLayout.setVisibility(View.VISIBLE);
			}
			hideHandler.removeCallbacks(hideVolumeTask);
			hideHandler.removeCallbacks(clearVolumeFocusTask);
			hideHandler.postDelayed(hideVolumeTask, 1500);
		}
		volumeProgressLayout.requestFocus();
		// The overlay takes focus so that further up and down presses come to this listener and
		// keep adjusting the volume in steps of 5.
		volumeProgressLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			   
			   	// On key release, back keys hide the overlay, and up and down releases are
			   	// consumed so they go no further.
			   	if (event.getAction() != KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_DEL:
						case KeyEvent.KEYCODE_BUTTON_B:
							volumeProgressLayout.setVisibility(View.GONE);
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
							return true;
						default:
							return false;
					}
				}
			   	
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_B:
					case KeyEvent.KEYCODE_DEL:
					case KeyEvent.KEYCODE_BUTTON_B:
						return true;
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						adjustVolume(5);
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						adjustVolume(-5);
						return true;
					default:
						return false;
				}
			}
		});
		volumeBar.setProgress(volume);
		if (player != null) player.setVolume(volume / 100f);
		Prefs.putPref("currentVolume", Integer.toString(volume));
	}
	
	private void goBack() {
		this.onBackPressed();
	}
	
	/**
	 * Hides the info bar and its timers, shows the settings list and restores the last highlighted
	 * row from the settingsItem pref. The adapter is created once, from the display modes
	 * collected in onCreate. A click runs the row's action or steps its value forward, left and
	 * right step values back and forward, and releasing back closes the menu through
	 * hideSettingsMenu.
	 */
	private void showSettingsMenu() {
		toast.cancel();
		hideHandler.removeCallbacks(hideInfoBarTask);
		playbackHandler.removeCallbacks(epgRefreshTask);
		infoBar.setVisibility(View.GONE);
		channelInfo.setVisibility(View.GONE);
		if (volume > 0) volumeProgressLayout.setVisibility(View.GONE);
		settingsLayout.setVisibility(View.VISIBLE);
		if (settingsAdapter == null) {
			settingsAdapter = new ChannelGroup(supportedModes, modeIds);
		}

		settingsList.setAdapter(settingsAdapter);
		
		int selectionPosition = 0;

		if (!Prefs.getPref("settingsItem").isEmpty()) {
			// A non-numeric settingsItem pref throws NumberFormatException here.
			selectionPosition = Integer.parseInt(Prefs.getPref("settingsItem"));
		}
		
		settingsList.setSelection(selectionPosition);
		settingsList.requestFocus();
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String menuId = settingsAdapter.getKey(position);
                switch (menuId) {
                    case "newVersion":
                        downloadUpdate(false);
                        break;
                    case "appRestart":
                        Prefs.putPref("plistUpdate", "1");
                        restartApp();
                        break;
                    case "infoMenu":
                        openSettingsActivity();
                        hideSettingsMenu();
                        break;
                    case "privacyPolicy":
                        startActivity(new Intent(ArchiveActivity.this, PrivacyPolicyActivity.class));
                        break;
                    default:
                        adjustSetting(settingsList, 1);
                }
            }
        });
		settingsList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			   
			   	// Presses, not releases: back presses are consumed so that only the release closes
			   	// the menu, and up and down return false so the list moves its selection.
			   	if (event.getAction() != KeyEvent.ACTION_UP) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_DEL:
						case KeyEvent.KEYCODE_BUTTON_B:
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
							resetPlaybackState();
							return false;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							adjustSetting(settingsList, -1);
							return true;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							adjustSetting(settingsList, 1);
							return true;
						default:
							return false;
					}
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_B:
					case KeyEvent.KEYCODE_DEL:
					case KeyEvent.KEYCODE_BUTTON_B:
						hideSettingsMenu();
						return true;
					default:
						return false;
				}
			}
		});
	}
	
	/**
	 * Builds the track lists if they are still empty and shows nothing when there is no audio
	 * entry, which is the case until onTracksChanged has supplied track info. With a single audio
	 * track and no subtitles there is nothing to choose, so the highlight is removed.
	 */
	private void showAudioMenu() {
		
		buildAudioTracks();
		buildSubtitleTracks();
		
		if (audioItems.size() == 0) return;
		
		audioListOuter.setVisibility(View.VISIBLE);
		final AudioAdapter audioAdapter = new AudioAdapter(audioItems, subtitleItems);
		audioList.setAdapter(audioAdapter);
		
		if (audioItems.size() <= 1 && subtitleItems.size() < 1) {
			audioList.setSelector(new StateListDrawable()); //remove highlight
		} else {
			resolveAudioKey();
			resolveSubsKey();
			audioList.setSelector(R.drawable.list_selector);
		
			if (audioTrackId != null) {
				for (int i = 0; i < audioItems.size(); i++) {
					if (audioTrackId.equals(audioItems.get(i).getId())) {
						selectedAudioPos = i;
					}
				}
			}
			
			if (subtitleTrackId != null) {
				for (int i = 0; i < subtitleItems.size(); i++) {
				   	// For an id containing off, the loop leaves selectedSubsPos at
				   	// audioItems.size() + subtitleItems.size(), one past the last subtitle entry.
				   	// For example, 2 audio and 3 subtitle entries give 5, and the cursor starts at
				   	// 7.
				   	if (subtitleTrackId.contains("off")) {
						selectedSubsPos = audioItems.size() + i + 1;
					} else {
						if (subtitleTrackId.equals(subtitleItems.get(i).getId())) {
							selectedSubsPos = audioItems.size() + i;
						}
					}
				}
			}
			
			// The cursor starts on the current subtitle row (+2) when subtitles were chosen last,
			// otherwise on the current audio row (+1).
			if (selectedTrackType != 1) {
				audioList.setSelection(selectedSubsPos + 2);
			} else {
				audioList.setSelection(selectedAudioPos + 1);
			}
		}
		
		audioList.requestFocus();
		audioList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			
				// Navigation, confirm and volume keys are left to the list and the system, so
				// centre and enter reach onItemClick.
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
						return false;
					default:
				}
			   
			   	if (event.getAction() != KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_DEL:
						case KeyEvent.KEYCODE_BUTTON_B:
							hideAudioMenu();
							return true;
						case KeyEvent.KEYCODE_BUTTON_A:
						case KeyEvent.KEYCODE_BUTTON_THUMBL:
						case KeyEvent.KEYCODE_BUTTON_THUMBR:
							// On a gamepad confirm release, a different audio row is applied (list
							// position minus 1 is its index), and likewise a different subtitle
							// row (minus 2). Choosing the row already in use closes the menu.
							int trackType = TrackIds.trackTypeOf(trackIdAt(audioList.getSelectedItemPosition()));
							if (trackType == 1 && audioList.getCount() > 2 && audioList.getSelectedItemPosition() != selectedAudioPos + 1) {
								selectAudioTrack(trackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
								audioAdapter.notifyDataSetChanged();
							} else if (trackType == 3 && audioList.getSelectedItemPosition() != selectedSubsPos + 2) {
								selectSubtitle(trackIdAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
								audioAdapter.notifyDataSetChanged();
							} else {
								selectedTrackType = trackType;
								hideAudioMenu();
							}
							return true;
						default:
							return true;
					}
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						// An offset equal to the row count always overshoots, so scrollList lands
						// on the first or the last row.
						scrollList(audioList, audioList.getCount() * -1);
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						scrollList(audioList, audioList.getCount());
						return true;
					case KeyEvent.KEYCODE_R:
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_MEDIA_REWIND:
					case KeyEvent.KEYCODE_BUTTON_L1:
					case KeyEvent.KEYCODE_CAPTIONS:
					case KeyEvent.KEYCODE_PROG_RED:
					case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
						hideAudioMenu();
						return true;
					default:
						return true;
				}
			}
		});

		// Same rules as the gamepad keys: a different track is applied and the menu stays open
		// with its marks refreshed, while picking the current one closes it.
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int itemPos, long arg3) {

				int trackType = TrackIds.trackTypeOf(trackIdAt(itemPos));
				if (trackType == 1 && audioList.getCount() > 2 && itemPos != selectedAudioPos + 1) {
                    selectAudioTrack(trackIdAt(itemPos), itemPos - 1);
					audioAdapter.notifyDataSetChanged();
					return;
				} else if (trackType == 3 && itemPos != selectedSubsPos + 2) {
                    selectSubtitle(trackIdAt(itemPos), itemPos - 2);
					audioAdapter.notifyDataSetChanged();
					return;
				}
				selectedTrackType = trackType;
				hideAudioMenu();
			}
		});
	}
	
	/**
	 * Reloads the settings changed in the menu; new buffer values are used only by the next player
	 * created.
	 */
	private void hideSettingsMenu() {
		settingsLayout.setVisibility(View.GONE);
		loadLrSetting();
		loadFfrwSetting();
		applyBufferSettings();
		loadZapType();
	}

	private void hideAudioMenu() {
		audioListOuter.setVisibility(View.GONE);
		focusInfoBar();
	}

	/**
	 * Steps the highlighted setting's value by adj and shows the new text; rows with no options
	 * and the newVersion row are left alone. bufferSize stops at the ends of its list, while other
	 * settings wrap: with 3 options, index 2 + 1 becomes 0 and 0 - 1 becomes 2. Changing
	 * bufferSize or zapType marks the player for release on the next load, and a frameRate change
	 * triggers a frame-rate check 1.2 s later.
	 */
	private void adjustSetting(ListView list, int adj) {
		int pos = list.getSelectedItemPosition();
		Integer maxPos = settingsAdapter.getOptionCount(pos);
		if(maxPos == 0) return; //ignore this listitem

		View childAt = list.getSelectedView();
		TextView itemVal = (TextView) childAt.findViewById(R.id.settingsValue);
		
		Integer currentId = settingsAdapter.getSelectedIndex(pos) + adj;
		
		if (settingsAdapter.getKey(pos).equals("bufferSize")) {
			if (currentId < 0 || currentId > (maxPos - 1)) return; //start/end of list
			audioPrefChanged = true;
		} else {
			if (settingsAdapter.getKey(pos).equals("newVersion")) return; //block action
			if (settingsAdapter.getKey(pos).equals("zapType")) audioPrefChanged = true;
			if (currentId < 0) currentId = maxPos - 1;
			if (currentId > (maxPos - 1)) currentId = 0;
		}
	
		String currentVal = settingsAdapter.getValueText(pos, currentId);
		if (settingsAdapter.getKey(pos).equals("frameRate")) applyDisplayMode(currentId, true);
		itemVal.setText(currentVal);
	}
	
	/**
	 * Moves the selection only when the target falls outside the list, clamping it to the first or
	 * last row; for example, row 3 of 8 with offset 8 selects row 7.
	 */
	private void scrollList(ListView list, int offset) {
		int newPos = list.getSelectedItemPosition() + offset;
		if (newPos >= list.getAdapter().getCount()) {
			list.setSelection(list.getAdapter().getCount() - 1);
		} else if (newPos <= 0) {
			list.setSelection(0);
		}
	}
	
	/**
	 * Cancels the previous toast, so rapid messages replace each other instead of queuing.
	 */
	private void showToast(String text) {
		toast.cancel();
		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Clears the track state, reloads the saved track choices and the user agent, then prepares
	 * streamUri. The player and the selector are created only when none exist, so the load
	 * control's buffer values stay fixed until releasePlayer runs. Any URL containing m3u8 is
	 * forced to HLS; any other is typed from the URI.
	 */
	private void initPlayer() {
		resetState();
		loadAudioPref();
		loadSubsPref();
		
		updateUserAgent();
		
		if (player == null) {
			DefaultRenderersFactory renderersFactory = ((App) getApplication()).buildRenderersFactory(true);
			trackSelector = new AppTrackSelector();
			DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
			// Allocator with 64 KiB segments that trims its memory on reset.
			loadControlBuilder.setAllocator(new DefaultAllocator(true, 64*1024));
			loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs); // set buffer
			// -1 lets the load control derive its byte target from the selected tracks, and the
			// time thresholds take priority over that size limit.
			loadControlBuilder.setTargetBufferBytes(-1);
			loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
			DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();
			player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl);
			player.addListener(new PlayerEventListener());
			playerView.setPlayer(player);
			// The last frame stays on screen while the player is re-prepared after a seek.
			playerView.setKeepContentOnPlayerReset(true);
		}
		
		String streamType = "m3u8";
		if (!streamUri.toString().contains(streamType)) {
			streamType = "";
		}
		
		if (player != null) {
			DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
			// Subtitle rendering stays off unless a saved subtitle choice was loaded.
			if (subtitleTrackId == null) {
				parameters.setRendererDisabled(3, true); //subtitles check
			} else {
				parameters.setRendererDisabled(3, false);
			} try {
				trackSelector.setParameters(parameters);
			} catch (NullPointerException e) {
				Logger.logError(e);
			}
			// The position is reset because the time offset lives in the URL, so every prepared
			// stream plays from its own beginning.
			player.prepare(buildMediaSource(streamUri, streamType), true, false);
			player.setVolume(volume / 100f); //set volume from saved pref
			applyAspectMode("auto");
			player.setPlayWhenReady(true);
		}
	}
	
	/**
	 * Picks the media source from the extension override or from the URI. DASH and SmoothStreaming
	 * fetch chunks through dataFactory and manifests through a factory without the bandwidth
	 * meter; HLS and plain streams use dataFactory for everything. Any other type throws
	 * IllegalStateException.
	 */
	private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
		int type;
		if (TextUtils.isEmpty(overrideExtension)) {
			type = Util.inferContentType(uri);
		} else {
			type = Util.inferContentType("." + overrideExtension);
		}
		switch (type) {
			case 0: // DASH
				return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataFactory), createDataSourceFactory(false))
						.createMediaSource(uri);
			case 1: // SmoothStreaming
				return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataFactory),
						createDataSourceFactory(false)).createMediaSource(uri);
			case 2: // HLS
				return new HlsMediaSource.Factory(dataFactory).createMediaSource(uri);
			case 3: // other
				return new ExtractorMediaSource.Factory(dataFactory).createMediaSource(uri);
			default:
				throw new IllegalStateException("Unsupported type: " + type);
		}
	}
	
	/**
	 * Without an arcData pref it leaves streamUri unchanged. Otherwise it reloads the channel
	 * fields and appends the archive time: a URL that already has a query string gets
	 * &utc=T&lutc=L, and one without gets ?utc=T&lutc=L.
	 */
	private void refreshArcUrl() {
		if(Prefs.hasPref("arcData")) {
			localUtc = System.currentTimeMillis()/1000L;
			loadArcData();
			if (channelUrl.contains("?")) {
				archiveUrl = channelUrl + "&utc=" + archiveTime + "&lutc=" + localUtc;
			} else {
				archiveUrl = channelUrl + "?utc=" + archiveTime + "&lutc=" + localUtc;
			}
			streamUri = Uri.parse(archiveUrl);
		}
	}
	
	/**
	 * Reads the channel fields from the arcData pref's JSON; optString returns an empty string for
	 * any missing key.
	 */
	private void loadArcData() {
		JSONObject arcData = HttpClient.toJsonObject(Prefs.getPref("arcData"));
		channelPos = arcData.optString("pos");
		channelFavPos = arcData.optString("favPos");
		channelName = arcData.optString("chName");
		channelUrl = arcData.optString("chUrl");
		channelNr = arcData.optString("chNr");
		userAgent = arcData.optString("agent");
		logoUrl = arcData.optString("logo");
	}
	
	/**
	 * Posts channel, day (archiveTime in epoch seconds) and epgId as JSON to the archive guide
	 * service and parses the reply into epgData. The request blocks, so it is called only from the
	 * background tasks. channelNr falls back to ext when arcData never set it.
	 */
	private void fetchArchiveEpg() {
		if (channelNr == null) channelNr = "ext";
		JSONObject chParams = new JSONObject();
		try {
			chParams.put("channel", URLEncoder.encode(channelNr, "UTF-8"));
			chParams.put("day", archiveTime);
			chParams.put("epgId", epgId);
		} catch (JSONException | UnsupportedEncodingException e) {
			Logger.logError(e);
		}

		String jsonString = HttpClient.postJson("https://epg.tvportal.example/common/scripts/get_epg_archive.php", chParams);
	
		epgData = HttpClient.toJsonObject(jsonString);
	}
	
	/**
	 * One tick is one second of playback; updateEpgProgress then checks whether the programme has
	 * run out.
	 */
	private void tickOffset() {
		timeOffset += 1;
		seekTicks += 1;
		updateEpgProgress();
	}
	
	/**
	 * Adapter rows are ChannelItems whose ids carry the track type prefix, 1 or 3, given by
	 * buildAudioTracks and buildSubtitleTracks.
	 */
	private String trackIdAt(Integer position) {
		ChannelItem item = (ChannelItem) audioList.getAdapter().getItem(position);
		return item.getId();
	}
	
	private void releasePlayerIfNeeded() {
		if(audioPrefChanged) {
			releasePlayer();
		}
	}
	
	/**
	 * Runs on ChannelLoadTask's worker thread, so when the arcChannel or arcOffset pref is missing
	 * the back navigation is posted to the UI thread, and archiveStart stays null, which makes the
	 * task cancel. Otherwise arcOffset becomes both the programme start and the first URL time. A
	 * non-numeric arcChannel, arcOffset or chSortType throws NumberFormatException.
	 */
	private void restoreArcState() {
		if (Prefs.getPref("arcChannel").isEmpty() || Prefs.getPref("arcOffset").isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
		} else {
			Integer.parseInt(Prefs.getPref("arcChannel"));
			archiveStart = Long.parseLong(Prefs.getPref("arcOffset")); //epg data
			archiveTime = archiveStart; //arcUrl time key
			if (!Prefs.getPref("chSortType").isEmpty()) Integer.parseInt(Prefs.getPref("chSortType"));
			epgId = Prefs.getPref("epgId");
		}
	}

	/**
	 * Asks for write access when it is missing; when it is already granted it goes straight to
	 * downloadUpdate(true).
	 */
	private void requestStoragePermission(int requestCode) {
        int permissionStorage = ContextCompat.checkSelfPermission(ArchiveActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(ArchiveActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
			downloadUpdate(true);
        }
    }
	
	/**
	 * Restores the clock visibility, the saved volume (showing the mute indicator when it is 0),
	 * the buffer durations and the fast-forward/rewind mode.
	 */
	private void restoreVolumeAndClock() {
		String currentClockPreference = Prefs.getPref("fsClock"); //clock
		if (currentClockPreference.equals("on")) clockView.setVisibility(View.VISIBLE);
		if (!Prefs.getPref("currentVolume").isEmpty()) {
			volume = Integer.parseInt(Prefs.getPref("currentVolume"));
			volumeBar.setProgress(volume);
			if (volume == 0 && volumeProgressLayout.getVisibility() == View.GONE) {
				volumeProgressLayout.setVisibility(View.VISIBLE);
				muteLayout.setVisibility(View.VISIBLE);
			}
		}
		applyBufferSettings();
		loadFfrwSetting();
	}
	
	private void refreshAfterLoad() {
		showInfoBar();
		startLoading();
	}
	
	/**
	 * Releases the player first, but only when a changed setting needs a rebuilt one.
	 */
	private void startLoading() {
		releasePlayerIfNeeded();
		initPlayer();
		if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) loadingSpinner.setVisibility(View.VISIBLE);
		statusView.setText(getResources().getText(R.string.connecting)); //display connecting text
	}
	
	private void resumeInfoBar() {
		showInfoBar();
		updateEpgProgress();
	}
	
	private void loadLrSetting() {
		if(!Prefs.getPref("lrButtonsInMenu").isEmpty()) {
			String setVal = Prefs.getPref("lrButtonsInMenu");
		}
	}

	/**
	 * Unlike the other settings this checks hasPref, so an empty stored value is copied, and
	 * fast-forward and rewind then adjust volume.
	 */
	private void loadFfrwSetting() {
		if(Prefs.hasPref("ffrwButtonsInMenu")) {
			ffrwButtons = Prefs.getPref("ffrwButtonsInMenu");
		}
	}
	
	public void loadZapType() {
		if(!Prefs.getPref("zapType").isEmpty()) {
			String zapType = Prefs.getPref("zapType");
		}
	}
 	
	/**
	 * Cancels any pending hide, since callers schedule their own, keeps the bar hidden while
	 * settings are open, refreshes progress and takes focus. The bar's listener hides on a back
	 * release, opens details on an up or info release that was not a held key, and consumes back
	 * presses so that only the release acts.
	 */
	private void showInfoBar() {
		hideHandler.removeCallbacks(hideInfoBarTask);
		if (settingsLayout.getVisibility() != View.VISIBLE) infoBar.setVisibility(View.VISIBLE); //hide for settings menu
		updateEpgProgress();
		infoBar.requestFocus();
		infoBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_DEL:
						case KeyEvent.KEYCODE_BUTTON_B:
							hideInfoBar();
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_I:
						case KeyEvent.KEYCODE_BUTTON_Y:
						case KeyEvent.KEYCODE_INFO:
							if (firstPress) showChannelOptions();
							return true;
						default:
							return false;
					}
				}
				return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_B
						|| keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BUTTON_B;
			}
		});
	}
	
	private void focusInfoBar() {
		if(infoBar.getVisibility() == View.VISIBLE) infoBar.requestFocus();
	}
	
	/**
	 * Hides in two steps: an open details panel closes first and the bar keeps focus, otherwise
	 * the bar itself hides. Either way, the hide timeout and the minute EPG refresh stop.
	 */
	private void hideInfoBar() {
		if(infoBar.getVisibility() == View.VISIBLE && channelInfo.getVisibility() == View.VISIBLE) {
		   	channelInfo.setVisibility(View.GONE);
			infoBar.requestFocus();
		} else if (infoBar.getVisibility() == View.VISIBLE) {
			infoBar.setVisibility(View.GONE);
		}
		hideHandler.removeCallbacks(hideInfoBarTask); //stop hide timeout
		playbackHandler.removeCallbacks(epgRefreshTask); //stop epg refresh
	}
	
	/**
	 * Runs on every tick. Example: a 60 minute programme with timeOffset 3600 leaves 0 minutes, so
	 * archiveStart moves on 3600 s, archiveTime becomes the new start plus the remaining offset,
	 * and timeOffset drops to 0. The next guide entry then comes from the cache or from
	 * EpgLoadTask; while minutes remain, only the bar and the label change.
	 */
	private void updateEpgProgress() {
		
		if (epgData == null) {
			Logger.logInfo("arcEPGData is null!");
			return;
		}
		
		minutesLeft = (int) Math.ceil(((epgDurationMin * 60) - timeOffset)/60.00);
		if (minutesLeft <= 0) {
			// programme finished, move on to the next one
			archiveStart += (epgDurationMin * 60);
			// Computed before timeOffset is reduced, which is why the programme length is
			// subtracted here.
			archiveTime = (archiveStart + timeOffset) - (epgDurationMin * 60);
			timeOffset -= (epgDurationMin * 60);
			if (ChannelParser.cachedJson != null && ChannelParser.cachedJson.has(channelNr)) {
				epgData = ChannelParser.getChannelEpg(channelNr);
				updateEpgInfo();
			} else {
				EpgLoadTask epgLoadTask = new EpgLoadTask();
				epgLoadTask.execute();
			}
		} else if (minutesLeft > 0){
			epgProgress.setVisibility(View.VISIBLE);
			int diffMin = (epgDurationMin - minutesLeft);
			int diffPercent = (int) Math.floor(diffMin/(float)epgDurationMin*100);
			epgProgress.setProgress(diffPercent);
		}
		leftView.setText("+" + Integer.toString(minutesLeft));
	}
	
	/**
	 * With no programme title there are no details to show, so the whole bar closes. Otherwise the
	 * details panel opens and its scroll view takes the keys: releases of back, info or confirm
	 * keys close both panel and bar, confirm keys also unpin the bar, and up and down presses
	 * scroll.
	 */
	private void showChannelOptions() {
		hideHandler.removeCallbacks(hideInfoBarTask); //stop hide timeout
		if (infoTitleView.getText().toString().isEmpty()) {
			infoBar.setVisibility(View.GONE);
			playbackHandler.removeCallbacks(epgRefreshTask);
		} else {
			channelInfo.setVisibility(View.VISIBLE);
			channelInfoScroll.requestFocus();
			channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
				   	if (event.getAction() != KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_B:
							case KeyEvent.KEYCODE_I:
							case KeyEvent.KEYCODE_BUTTON_B:
							case KeyEvent.KEYCODE_BUTTON_Y:
							case KeyEvent.KEYCODE_NUMPAD_ENTER:
							case KeyEvent.KEYCODE_INFO:
							case KeyEvent.KEYCODE_ENTER:
							case KeyEvent.KEYCODE_DEL:
								channelInfo.setVisibility(View.GONE);
								infoBar.setVisibility(View.GONE);
								playbackHandler.removeCallbacks(epgRefreshTask);
								if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
									infoBarPinned = false;	
								}
								return true;
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_DPAD_DOWN:
								return true;
							default:
								return false;
						}
					}
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_SPACE:
						case KeyEvent.KEYCODE_DEL:
						case KeyEvent.KEYCODE_BUTTON_B:
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							channelInfoScroll.arrowScroll(View.FOCUS_DOWN);
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
							channelInfoScroll.arrowScroll(View.FOCUS_UP);
							return true;
						default:
							return false;
					}
				}
			});
		}
	}
	
	/**
	 * manual steps the cycle and saves it per channel, removing the pref when it returns to
	 * Letterbox; any other argument restores the channel's saved mode or Letterbox. Trace: 1 to 2
	 * saves 2, 2 to 3 saves 3 and then leaves 0, and the next step gives 1 and removes the pref; a
	 * saved 3 restored automatically also leaves 0.
	 */
	private void applyAspectMode(String navMode) {
		if (navMode.equals("manual")) {
			hideHandler.removeCallbacks(hideAspectTask); //stop aspect hide timeout
			aspectView.setVisibility(View.VISIBLE);
			hideHandler.postDelayed(hideAspectTask, 1200);
			aspectMode++;
			if (aspectMode == 1) {
				Prefs.removePref("ar-"+channelNr); //remove saved aspect pref
			} else {
				Prefs.putPref("ar-"+channelNr, Integer.toString(aspectMode)); //save aspect pref
			}
		} else {
			if (!Prefs.getPref("ar-"+channelNr).isEmpty()) { //apply aspect pref
				aspectMode = Integer.parseInt(Prefs.getPref("ar-"+channelNr));
			} else {
				aspectMode = 1; //else Letterbox default
			}
		}
		switch (aspectMode) {
			case 1:
				playerView.setResizeMode(0);
				aspectView.setText("Letterbox");
				break;
			case 2:
				playerView.setResizeMode(3);
				aspectView.setText("Fullscreen");
				break;
			case 3:
				playerView.setResizeMode(1);
				aspectView.setText("Zoom");
				aspectMode = 0; // next manual press wraps back to Letterbox
				break;
			default:
		}
	}
	
	/**
	 * Used when the guide is empty, so no stale programme stays on screen.
	 */
	private void clearEpgInfo() {
		epgView.setText("");
		infoTitleView.setText("");
		infoDescView.setText("");
		infoDescView.setVisibility(View.GONE);
		channelInfo.setVisibility(View.GONE);
		timeView.setText("");
		leftView.setText("");
		epgProgress.setProgress(0);
		epgProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Same URL format as refreshArcUrl, but it takes the time from archiveStart + timeOffset and
	 * keeps the channel fields already loaded.
	 */
	private void buildArchiveUrl() {
		localUtc = System.currentTimeMillis()/1000L;
		archiveTime = archiveStart + timeOffset;
		if (channelUrl.contains("?")) {
			archiveUrl = channelUrl + "&utc=" + archiveTime + "&lutc=" + localUtc;
		} else {
			archiveUrl = channelUrl + "?utc=" + archiveTime + "&lutc=" + localUtc;
		}
		streamUri = Uri.parse(archiveUrl);
	}
	
	/**
	 * The first call shows the exit label for 3 s and arms exitPending. A second call before
	 * hideExitTask runs saves lastState and closes every activity in the task.
	 */
	private void showExitPrompt() {
		hideHandler.removeCallbacks(hideExitTask); //stop exit hide timeout
		exitView.setVisibility(View.VISIBLE);
		hideHandler.postDelayed(hideExitTask, 3000);
		if (exitPending) {
			hideHandler.removeCallbacks(hideExitTask); //stop exit hide timeout
			Prefs.putPref("lastState", "fullscreen");

			finishAffinity();
		}
		exitPending = true;
	}
	
	/**
	 * Stored sizes under 500 are counted in steps of 500 ms, so 3 becomes 1500; larger values are
	 * milliseconds, and 2500 is used when unset. The rebuffer target is twice the start target
	 * capped at 15000, so 1500 gives 3000 and 10000 gives 15000, while a target of 0 gets 1000.
	 */
	private void applyBufferSettings() {
		if(!Prefs.getPref("bufferSize").isEmpty()) {
			bufferForPlaybackMs = Integer.parseInt(Prefs.getPref("bufferSize"));
			if (bufferForPlaybackMs < 500) bufferForPlaybackMs *= 500; //compatibility with 0.5 & 1.0 & 1.5
		} else {
			bufferForPlaybackMs = 2500;
		}
		minBufferMs = 15000;
		maxBufferMs = 50000;
		if (bufferForPlaybackMs == 0) {
			bufferAfterRebufferMs = 1000;
		} else {
			bufferAfterRebufferMs = (bufferForPlaybackMs * 2);
			if (bufferAfterRebufferMs > 15000) {
				bufferAfterRebufferMs = 15000;
			}
		}
	}
	
	private void resetPlaybackState() {
	}
	
	/**
	 * Immersive sticky mode hides the status and navigation bars; onResume applies it again each
	 * time the screen returns.
	 */
	public void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	private void resetSubtitleState() {
	}
	
	/**
	 * Rebuilds dataFactory only when the agent differs from the last one applied, and an empty
	 * agent restores the app's default once. It must run before buildMediaSource, which reads
	 * dataFactory.
	 */
	private void updateUserAgent() {
		if (!userAgent.isEmpty()) {
			if (!userAgent.equals(lastUserAgent)) {		
				lastUserAgent = userAgent;
				((App) getApplication()).setUserAgent(lastUserAgent); //set user agent
				dataFactory = createDataSourceFactory(true);
			}
		} else {
			if (!userAgent.equals(lastUserAgent)) {			
				((App) getApplication()).resetUserAgent(); //reset to default
				dataFactory = createDataSourceFactory(true);
			}
			lastUserAgent = "";
		}
	}
		
	/**
	 * The state is saved as fsClock, which restoreVolumeAndClock reads at the next load.
	 */
	private void toggleClock() {
		if (clockView.getVisibility() == View.VISIBLE) {
			clockView.setVisibility(View.GONE);
			Prefs.putPref("fsClock", "off");
		} else {
			clockView.setVisibility(View.VISIBLE);
			Prefs.putPref("fsClock", "on");
		}
	}
	
	/**
	 * Called from initPlayer right after resetState has cleared the id, so a saved per-channel
	 * choice survives the reset; without one the id stays null.
	 */
	private void loadAudioPref() {
		resolveAudioKey();
		if (!Prefs.getPref("audio-"+channelKey).isEmpty()) audioTrackId = Prefs.getPref("audio-"+channelKey);
		else audioTrackId = null;
		FullscreenActivity.audioId = audioTrackId;
	}
	
	private void resolveAudioKey() {
		if (channelNr.equals("ext")) channelKey = channelPos;
		else channelKey = channelNr;
	}
	
	/**
	 * Runs only once track info exists and while the list is empty, reading renderer 1's groups.
	 * Names are the language in upper case, with the codec added when there are more than two
	 * channels: eng with audio/ac3 on 6 channels gives ENG AC3. Without a language, surround
	 * tracks use the codec and others use Audio n, where n is group plus track plus 1. Ids take
	 * the form 1-group-track for selectAudioTrack.
	 */
	private void buildAudioTracks() {
		if (trackInfo != null) {
			if (audioItems.size() <= 0 && trackInfo.getRendererCount() > 1) {
				audioGroups = trackInfo.getTrackGroups(1);
				for (int i = 0; i < audioGroups.length; i++) {
					TrackGroup trackGroup = audioGroups.get(i);
					for (int j = 0; j < trackGroup.length; j++) {
						String audioLang = trackGroup.getFormat(j).language;
						String audioMime = trackGroup.getFormat(j).sampleMimeType.replace("audio/","").replace("vnd.","");
						Integer audioChannels = trackGroup.getFormat(j).channelCount;
						String audioName = "";
						if (audioLang != null && !audioLang.equals("und") && !audioLang.equals("")) {
							if (audioChannels > 2) {
								audioLang = audioLang + " " + audioMime;
							}
							audioName = audioLang.toUpperCase();
						} else {
							if (audioChannels > 2) {
								audioName = audioMime.toUpperCase();
							} else {
								audioName = "Audio " + (i + j + 1);
							}
						}
						audioItems.add(new ChannelItem(audioName, "1-" + i + "-" + j));
					}
				}
			}
		}
	}
	
	private void resolveSubsKey() {
		if (channelNr.equals("ext")) subsKey = channelPos;
		else subsKey = channelNr;
	}
	
	/**
	 * A saved off choice loads as null, so initPlayer starts with subtitles disabled.
	 */
	private void loadSubsPref() {
		resolveSubsKey();
		if (!Prefs.getPref("subs-"+subsKey).isEmpty()) {
			subtitleTrackId = Prefs.getPref("subs-"+subsKey);
			if (subtitleTrackId.contains("off")) subtitleTrackId = null;
		} else {
			subtitleTrackId = null;
		}
		FullscreenActivity.subtitleId = subtitleTrackId;
	}
	
	/**
	 * Builds subtitle entries from renderer 3's groups, skipping CEA-608 tracks that have no
	 * language. Names use the language in upper case, else the format with application/ removed,
	 * and an empty language gives SUB n. The audio button's icon then shows whether subtitles
	 * exist.
	 */
	private void buildSubtitleTracks() {
		if (trackInfo != null) {
			if (subtitleItems.size() <= 0 && trackInfo.length > 1) {
				subsGroups = trackInfo.getTrackGroups(3);
	
				for (int i = 0; i < subsGroups.length; i++) {
					TrackGroup trackGroup = subsGroups.get(i);
					for (int j = 0; j < trackGroup.length; j++) {
						String subLang = trackGroup.getFormat(j).language;
						String subMime = trackGroup.getFormat(j).sampleMimeType.replace("application/","");
						if (subLang != null || !subMime.equals("cea-608")) {
							String subName;
							if (subLang != null) {
								subName = subLang.toUpperCase();
							} else {
								subName = subMime.toUpperCase();
							}
							if (subName.equals("")) subName = "SUB " + (i + j + 1);
							subtitleItems.add(new ChannelItem(subName, "3-" + i + "-" + j));
						}
					}
				}
				if (subtitleItems.size() > 0) {
					audioButton.setBackgroundResource(R.drawable.ic_audio_subs);
				} else {
					audioButton.setBackgroundResource(R.drawable.ic_audio);
				}
			}
		}
	}
	
	/**
	 * Opened by a long centre press. The release of that same press arrives with firstPress false,
	 * because its repeats cleared it, so the panel stays open, and a later short centre press
	 * opens settings. Releasing down toggles pause, left opens the track menu, right toggles the
	 * clock, and pressing up cycles the aspect.
	 */
	private void showToolsPanel() {
		buildSubtitleTracks();
		toolsPanel.setVisibility(View.VISIBLE);
		toolsPanel.requestFocus();
		toolsPanel.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_B:
						case KeyEvent.KEYCODE_BUTTON_B:
						case KeyEvent.KEYCODE_DEL:
							hideToolsPanel();
							return true;
						case KeyEvent.KEYCODE_NUMPAD_ENTER:
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							if (firstPress) {
								showSettingsMenu();
								hideToolsPanel();
							}
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							togglePlayPause();
							hideToolsPanel();
							return true;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							showAudioMenu();
							hideToolsPanel();
							return true;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							toggleClock();
							hideToolsPanel();
							return true;
						default:
							return false;
					}
				}
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_B:
					case KeyEvent.KEYCODE_BUTTON_B:
					case KeyEvent.KEYCODE_DEL:
						return true;
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						event.startTracking();
						firstPress = event.getRepeatCount() == 0;
						return true;
					case KeyEvent.KEYCODE_DPAD_UP:
						applyAspectMode("manual");
						return true;
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						return true;
					default:
						return false;
				}
			}
		});
	}
	
	private void hideToolsPanel() {
		toolsPanel.setVisibility(View.GONE);
	}

    private class PlayerEventListener extends Player.DefaultEventListener {
   
		/**
		 * Ended rebuilds the URL at the current offset and restarts. Buffering resets the frame
		 * counter and shows Buffering... after 300 ms. Ready hides the spinner, shows the video
		 * size, restarts the ticks, schedules the bar to hide unless it is pinned or details are
		 * open, and starts frame-rate checks when a frameRate pref exists.
		 */
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			String text;
			switch (playbackState) {
				case 4: // ended
					streamEnded = true;
					buildArchiveUrl();
					restartPlayback();
					text = "Ended";
					break;
				case 2: // buffering
					lastFrameCount = 0;
					if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) loadingSpinner.setVisibility(View.VISIBLE);
					hideHandler.removeCallbacks(bufferingTask);
					hideHandler.postDelayed(bufferingTask, 300);
					text = "Connecting...";
					break;
				case 3: // ready
					hideHandler.removeCallbacks(bufferingTask);
					if(loadingSpinner.getVisibility() == View.VISIBLE) loadingSpinner.setVisibility(View.GONE);
					Format format = player.getVideoFormat();
					text = (format != null ? format.width + "x" + format.height : "Live");
					playbackHandler.removeCallbacks(tickTask);
					playbackHandler.post(tickTask);
					if (!infoBarPinned && infoBar.getVisibility() == View.VISIBLE) {
						hideHandler.removeCallbacks(hideInfoBarTask);
						if (channelInfo.getVisibility() != View.VISIBLE) {
							hideHandler.postDelayed(hideInfoBarTask, 4000);
						}
					}
					if (!Prefs.getPref("frameRate").isEmpty()) {
						frameTicks = 1;
						checkFrameRate();
					}
					break;
				case 1: // idle
					if(loadingSpinner.getVisibility() == View.VISIBLE) loadingSpinner.setVisibility(View.GONE);
					text = "Stream failed!";
					break;
				default:
					text = "Unknown";
			}
			statusView.setText(text); //show status
		}

		/**
		 * Decoder initialization failures get a specific message. A behind-live-window source
		 * error re-initialises the player on the same URL; other errors go to syncPosition.
		 */
		@Override
		public void onPlayerError(ExoPlaybackException e) {
			String errorString = null;
			if (e.type == 1) { // renderer error
				Exception cause = e.getRendererException();
				if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
					// Special case for decoder initialization failures.
					MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
					if (decoderInitializationException.decoderName == null) {
						if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
							errorString = getString(R.string.error_querying_decoders);
						} else if (decoderInitializationException.secureDecoderRequired) {
							errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
						} else {
							errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
						}
					} else {
						errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
					}
				}
			}
			if (errorString != null) {
				showToastText(errorString);
			}
			playerError = true;
			if (isBehindLiveError(e)) {
				resetSubtitleState();
				initPlayer();
			} else {
				syncPosition();
			}
	   	}
		
		@Override
		public void onPositionDiscontinuity(int reason) {
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		}

		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest) {
		}   

		/**
		 * Stores the mapped track info that the track menus are built from, and shows a warning
		 * toast when the video or audio type-support result equals 1.
		 */
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			trackInfo = trackSelector.getCurrentMappedTrackInfo();
			if (trackInfo != null) {
				if (trackInfo.getTypeSupport(2) == 1) {
					showToastRes(R.string.error_unsupported_video);
				}
				if (trackInfo.getTypeSupport(1) == 1) {
					showToastRes(R.string.error_unsupported_audio);
				}
			}
        }

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		}

    }

	private void showToastRes(int val) {
		showToastText(getString(val));
	}

	/**
	 * Called at the start of every initPlayer, so the menus are rebuilt from the new stream's
	 * tracks.
	 */
	private void resetState() {
		streamEnded = false;
		audioTrackId = null;
		selectedAudioPos = -1;
		subtitleTrackId = null;
		selectedSubsPos = -1;
		selectedTrackType = 1;
		audioGroups = null;
		subsGroups = null;
		selectionOverride = null;
		trackInfo = null;
		audioItems.clear();
		subtitleItems.clear();
	}
	
	private void restartApp() {
		startActivity(new Intent(this, MainActivity.class));
		finishAffinity();
	}
	
	/**
	 * The Restarting notice goes to a toast when the info bar is hidden and to the status line
	 * otherwise; it is skipped after the stream ended.
	 */
	private void restartPlayback() {
		if (!streamEnded) {
			if (infoBar.getVisibility() == View.GONE && loadingSpinner.getVisibility() == View.GONE) loadingSpinner.setVisibility(View.VISIBLE);
			if (infoBar.getVisibility() == View.GONE) {
				showToast("Restarting");
			} else {
				statusView.setText("Restarting...");
			}
		}
		releasePlayerIfNeeded();
		initPlayer();
	}
	
	private void syncPosition() {
	   	player.getCurrentWindowIndex();
		if (player.isCurrentWindowSeekable()) {
			Math.max(0L, player.getCurrentPosition());
		}
	}

	/**
	 * Clears subtitle cues so the last line does not stay over the next stream, and drops the
	 * selector together with the player so initPlayer creates both again.
	 */
	private void releasePlayer() {
		if (player != null) {
			playerView.getSubtitleView().setCues(null);
			resetSubtitleState();
			player.release();
			player = null;
			trackSelector = null;
		}
	}

	/**
	 * Long toast on the application context; unlike showToast, later messages do not cancel it.
	 */
	private void showToastText(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Follows the cause chain of a source error, so a wrapped BehindLiveWindowException also
	 * counts.
	 */
	private static boolean isBehindLiveError(ExoPlaybackException e) {
		if (e.type != ExoPlaybackException.TYPE_SOURCE) {
			return false;
		}
		Throwable cause = e.getSourceException();
		while (cause != null) {
			if (cause instanceof BehindLiveWindowException) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	/**
	 * Passes the shared meter, or null, to the application's factory builder.
	 */
	private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
		return ((App) getApplication()).buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
	}
	
	/**
	 * Sends a Launch/Settings analytics event before opening the settings screen.
	 */
	private void openSettingsActivity() {
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setCategory("Launch");
		eventBuilder.setAction("Settings");
		tracker.send(eventBuilder.build());
		startActivity(new Intent(this, NoListActivity.class));
	}

	/**
	 * The player is released in onStop and onBackPressed; here only the tick chain and the media
	 * session are cleaned up.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("onDestroy " + this.getClass().getSimpleName());
		playbackHandler.removeCallbacks(tickTask);
		mediaSession.release();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.logInfo("onPause " + this.getClass().getSimpleName());
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					downloadUpdate(true);
				}
			}
		}
	}

  	/**
  	 * Acts only while the player view, the info bar or the details scroll has focus, except that X
  	 * and Escape reach the exit prompt from anywhere. firstPress is reset to true for every press,
  	 * and keys that can be held call startTracking, so onKeyLongPress fires and repeats clear
  	 * firstPress.
  	 */
  	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 
		firstPress = true;

		if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {

			// Digits 1 to 9 are consumed; 0 lies outside the range and falls through.
			if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				return true;
			}
			
			switch (keyCode) {
				case KeyEvent.KEYCODE_R:
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BUTTON_L1:
				case KeyEvent.KEYCODE_CAPTIONS:
				case KeyEvent.KEYCODE_PROG_RED:
				case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
				case 999999999:
					showAudioMenu();
					return true;
				case KeyEvent.KEYCODE_S:
				case KeyEvent.KEYCODE_MEDIA_STOP:
				case KeyEvent.KEYCODE_BUTTON_R2:
					goBack();
					return true;
				case KeyEvent.KEYCODE_Y:
				case KeyEvent.KEYCODE_PROG_YELLOW:
					toggleClock();
					return true;
				case KeyEvent.KEYCODE_Z:
				case KeyEvent.KEYCODE_BUTTON_R1:
					applyAspectMode("manual");
					return true;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_P:
					resumePlayback();
					return true;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_A:
					pausePlayback();
					return true;
				// The first press of up or down does nothing here, since onKeyUp then shows the
				// info bar or toggles pause; each auto-repeat while the key is held changes volume
				// by 5.
				case KeyEvent.KEYCODE_DPAD_UP:
					event.startTracking();
					firstPress = event.getRepeatCount() == 0;
					if (!channelInfoScroll.isFocused() && !firstPress) {
						adjustVolume(5);
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					event.startTracking();
					firstPress = event.getRepeatCount() == 0;
					if (!channelInfoScroll.isFocused() && !firstPress) {
						adjustVolume(-5);
					}
					return true;
				// Left and right seek one minute; next, previous, F and W seek five minutes.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					seekStep = 60;
					seekBackward();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					seekStep = 60;
					seekForward();
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					event.startTracking();
					firstPress = event.getRepeatCount() == 0;
					return true;
				case KeyEvent.KEYCODE_F:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					seekStep = 5*60;
					seekForward();
					return true;
				case KeyEvent.KEYCODE_W:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					seekStep = 5*60;
					seekBackward();
					return true;
				case KeyEvent.KEYCODE_M:
				case KeyEvent.KEYCODE_MENU:
					if (!App.menuKeysEnabled) break;
					event.startTracking();
					firstPress = event.getRepeatCount() == 0;
					return true;
				case KeyEvent.KEYCODE_U:
				case KeyEvent.KEYCODE_BUTTON_START:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_BUTTON_L2:
					togglePlayPause();
					return true;
				case KeyEvent.KEYCODE_GUIDE:
				case KeyEvent.KEYCODE_PROG_GREEN:
				case KeyEvent.KEYCODE_PROG_BLUE:
					return true;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					// In volume mode the break skips the return, so the key also falls through to
					// the exit check and the default handling.
					if (!ffrwButtons.equals("0")) {
						adjustVolume(-5);
						break;
					}
			   		seekStep = 5*60;
					seekBackward();
					return true;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					if (!ffrwButtons.equals("0")) {
						adjustVolume(5);
						break;
					}
			   		seekStep = 5*60;
					seekForward();
					return true;
				default:
			}
		}
		
		if (keyCode == KeyEvent.KEYCODE_X || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			showExitPrompt();
			return true;	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fires for keys tracked in onKeyDown: a held menu key opens settings when menu keys are
	 * enabled, and a held centre key opens the tools panel.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused() || volumeProgressLayout.isFocused()) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_M:
				case KeyEvent.KEYCODE_MENU:
					if (App.menuKeysEnabled) {
						showSettingsMenu();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					showToolsPanel();
					return true;
				default:
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Short-press actions run on release and only while firstPress holds, so the release of a held
	 * key is ignored.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
			if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				return true;
			}
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_B:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_BUTTON_B:
					onBackPressed();
					return true;
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_I:
				case KeyEvent.KEYCODE_BUTTON_Y:
				case KeyEvent.KEYCODE_INFO:
					if (!firstPress) return false;
					showInfoBar();
					// showInfoBar has cancelled any pending hide; this posts a new one for 5 s.
					hideHandler.postDelayed(hideInfoBarTask, 5000);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (firstPress) togglePlayPause();
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					// With the bar up and no double-press window, a centre release hides and
					// unpins the bar. With the bar up inside the window and details closed, it
					// opens details. Otherwise it shows the bar pinned and opens a pressDelayMs
					// window, so two presses 200 ms apart with the bar hidden show the bar and
					// then its details.
					if (firstPress) {
						if (infoBar.getVisibility() == View.VISIBLE && !urlTimeoutActive) {
							debugView.setVisibility(View.GONE);
							infoBarPinned = false;
							hideInfoBar();
						} else if (infoBar.getVisibility() == View.VISIBLE
								   && channelInfo.getVisibility() != View.VISIBLE) {
							hideHandler.removeCallbacks(urlTimeoutTask);
							showChannelOptions();
							urlTimeoutActive = false;
						} else {
							hideHandler.removeCallbacks(hideInfoBarTask); //stop hide timeout
							hideHandler.removeCallbacks(urlTimeoutTask);
							urlTimeoutActive = true;
							if (!(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
								  || keyCode == KeyEvent.KEYCODE_SPACE
								  || keyCode == KeyEvent.KEYCODE_U
								  || keyCode == KeyEvent.KEYCODE_BUTTON_L2
								  || keyCode == KeyEvent.KEYCODE_BUTTON_START)) {
								infoBarPinned = true;
							}
							hideHandler.postDelayed(urlTimeoutTask, pressDelayMs);
							showInfoBar();
						}
					}
					return true;
				case KeyEvent.KEYCODE_G:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_GUIDE:
				case KeyEvent.KEYCODE_PROG_GREEN:
					return true;
				case KeyEvent.KEYCODE_L:
				case KeyEvent.KEYCODE_PROG_BLUE:
					// Ticks stop before leaving, so timeOffset holds while the other screen is
					// open.
					playbackHandler.removeCallbacks(tickTask);
					startActivity(new Intent(this, NoListActivity.class));
					return true;
				case KeyEvent.KEYCODE_M:
				case KeyEvent.KEYCODE_MENU:
					if (!App.menuKeysEnabled) break;
					if (firstPress) applyAspectMode("manual");
					return true;
				case KeyEvent.KEYCODE_SPACE:
					togglePlayPause();
					return true;
				default:
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The superclass finishes the activity; the player is then released and lastState set to
	 * fullscreen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logInfo("onBackPressed " + this.getClass().getSimpleName());
		releasePlayer();
		Prefs.putPref("lastState", "fullscreen");
	}
	
	/**
	 * onStop released the player, so reloadStream builds a new one with freshly read buffer
	 * settings at archiveStart + timeOffset.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	    Logger.logInfo("onRestart " + this.getClass().getSimpleName());

		applyBufferSettings();
		
		reloadStream();
		showInfoBar();
	}

	/**
	 * timeOffset is kept, so onRestart resumes near the same point.
	 */
	@Override
	public void onStop() {
		super.onStop(); 
		Logger.logInfo("onStop " + this.getClass().getSimpleName());
		playbackHandler.removeCallbacks(tickTask);
		releasePlayer();
	}
	
	@Override
	public void onVisibleBehindCanceled() {
		Logger.logInfo("onVisibleBehindCanceled " + this.getClass().getSimpleName());
		pausePlayback();
		super.onVisibleBehindCanceled();
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logInfo("onStart " + this.getClass().getSimpleName());
		tracker.setScreenName("Archive");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Records archive as the last state. On the first start the player does not exist yet, so
	 * resumePlayback only starts the ticks and sets the status text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("onResume " + this.getClass().getSimpleName());
		Prefs.putPref("lastState", "archive");

		hideSystemUi();
		
		resumePlayback();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Logger.logInfo("onSaveInstanceState " + this.getClass().getSimpleName());
		super.onSaveInstanceState(savedInstanceState);
	}
}
