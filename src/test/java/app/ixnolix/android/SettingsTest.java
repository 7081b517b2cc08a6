package app.ixnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BackendServer backend;
    private FullscreenActivity activity;

    /** Starts the stand-in backend and the screen with the prefs the licence check stores. */
    private void start(String... prefs) throws Exception {
        backend = BackendServer.start(0, new File("stubs/data/playlist.json"), new File("stubs/data/programmes.json"));
        System.setProperty("ixnolix.backend", "http://127.0.0.1:" + backend.port());
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Prefs.putPref("myUzer", "viewer");
        Prefs.putPref("secret", "key");
        Prefs.putPref("epgId", "1");
        for (int i = 0; i < prefs.length; i += 2)
            Prefs.putPref(prefs[i], prefs[i + 1]);
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        waitFor(() -> text(R.id.bitrateValue).matches("Live|\\d+x\\d+") || activity.findViewById(R.id.parentWindow).isShown());
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("ixnolix.backend");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void press(int... codes) {
        for (int code : codes) {
            long time = SystemClock.uptimeMillis();
            activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
            shadowOf(Looper.getMainLooper()).idle();
            activity.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void hold(int code) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView settings() {
        return activity.findViewById(R.id.settingsMenuList);
    }

    private String selectedValue() {
        return ((TextView) settings().getSelectedView().findViewById(R.id.settingsValue)).getText().toString();
    }

    @Test
    public void settingsOpenAtTheLastItemChangeAValueAndApplyItOnClose() throws Exception {
        start("settingsItem", "4");
        press(KeyEvent.KEYCODE_L);

        assertTrue(activity.findViewById(R.id.settingsMenuOuter).isShown());
        assertEquals(4, settings().getSelectedItemPosition());
        assertEquals("Seek", selectedValue());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Volume", selectedValue());
        assertEquals("1", Prefs.getPref("ffrwButtonsInMenu"));

        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.settingsMenuOuter).getVisibility());
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(95, ((ProgressBar) activity.findViewById(R.id.volProgVertical)).getProgress());
    }

    @Test
    public void theUpdateIsDownloadedAndItsInstallPromptedOnceStorageIsAllowed() throws Exception {
        start("newVersion", "2.0", "settingsItem", "8");
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertTrue(request.getUri().toString().endsWith(".apk"));
        assertTrue(request.getDestination().getPath().endsWith("/Download/update.apk"));

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aRefusedStoragePermissionCancelsTheUpdate() throws Exception {
        start("newVersion", "1", "settingsItem", "8");
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Update cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aLockedStartChannelPlaysOnlyAfterTheRightCode() throws Exception {
        start("currentChannel", "7");
        assertTrue(activity.findViewById(R.id.parentWindow).isShown());

        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertEquals("", text(R.id.parentPIN));
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);

        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        waitFor(() -> text(R.id.debugWindow).endsWith("/streams/7.m3u8"));
        assertEquals("Late Movies", text(R.id.channelName));
        assertEquals("on", Prefs.getPref("parentCode"));
    }

    @Test
    public void aLongMenuOpensTheSettingsWithoutItsReleaseClosingThem() throws Exception {
        start();
        hold(KeyEvent.KEYCODE_MENU);
        assertTrue(activity.findViewById(R.id.settingsMenuOuter).isShown());
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, activity.findViewById(R.id.settingsMenuOuter).getVisibility());
    }

    @Test
    public void bufferSizeStopsAtItsEndsWhileOtherValuesAndRowsWrap() throws Exception {
        start();
        press(KeyEvent.KEYCODE_L);
        assertEquals("2.5 s", selectedValue());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("10 s", selectedValue());
        assertEquals("10000", Prefs.getPref("bufferSize"));

        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Last frame", selectedValue());
        assertEquals("1", Prefs.getPref("zapType"));
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(settings().getCount() - 1, settings().getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, settings().getSelectedItemPosition());
    }

    @Test
    public void aRefreshRateChosenInTheSettingsSwitchesTheDisplay() throws Exception {
        Display.Mode now = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, now,
                new Display.Mode(now.getModeId() + 1, now.getPhysicalWidth(), now.getPhysicalHeight(), 50f));
        start("settingsItem", "2");
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(selectedValue().endsWith(" 50 Hz"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(now.getModeId() + 1, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void theOtherActionsOpenTheirScreensOrRestartWithAPlaylistUpdate() throws Exception {
        start("settingsItem", "6");
        press(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", Prefs.getPref("plistUpdate"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromTheNumberEntryBackCancelsAndThreeWrongCodesLockTheChannel() throws Exception {
        start("currentChannel", "6");
        press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.findViewById(R.id.parentWindow).isShown());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Cartoon Time", text(R.id.channelName));

        press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        for (int i = 0; i < 3; i++)
            press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Channel locked!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Cartoon Time", text(R.id.channelName));
    }

    @Test
    public void theRightCodeFromTheChannelListUnlocksLockedChannelsForTheSession() throws Exception {
        start("currentChannel", "6");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> activity.findViewById(R.id.chanMenuOuter).isShown());
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.findViewById(R.id.parentWindow).isShown());
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        waitFor(() -> text(R.id.debugWindow).endsWith("/streams/7.m3u8"));

        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        assertEquals("News One", text(R.id.channelName));
        press(KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Late Movies", text(R.id.channelName));
    }

    @Test
    public void cancellingTheLockedStartChannelOpensTheListAtTheFirstChannel() throws Exception {
        start("currentChannel", "7");
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        waitFor(() -> activity.findViewById(R.id.chanMenuOuter).isShown());
        assertEquals(0, ((ListView) activity.findViewById(R.id.chanList)).getSelectedItemPosition());
    }
}
