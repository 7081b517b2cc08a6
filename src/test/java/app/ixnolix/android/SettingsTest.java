/*
 * Drives the live FullscreenActivity with remote keys to check the settings menu, the update
 * download, the parental code window and refresh-rate switching. Each test calls start with
 * alternating pref keys and values. It starts a backend, opens the activity and waits until a
 * channel plays or the parental window shows. The After hook stops that backend, so every test
 * runs against a fresh server. The settings list and the value of its highlighted row are read
 * through settings and selectedValue, so those helpers only work once the menu is open, which the
 * tests always do with the L key.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.ixnolix.android.common.Prefs;
import ixnolix.app.R;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept in a field between start and the After hook so stopBackend can stop the server the test
     * started.
     */
    private BackendServer backend;
    private FullscreenActivity activity;

    private void start(String... prefs) throws Exception {
        backend = backend();
        activity = live(prefs);
        // Either outcome counts as ready because a locked start channel shows the parental window
        // instead of playing, and the lock tests begin from that state.
        waitFor(() -> isPlaying(activity) || shown(activity, R.id.parentWindow));
    }

    @After
    public void stopBackend() {
        stop(backend);
    }

    private ListView settings() {
        return activity.findViewById(R.id.settingsMenuList);
    }

    /**
     * Reads the value column of the highlighted row; getSelectedView gives null when nothing is
     * selected, so the menu must be open before this is called.
     */
    private String selectedValue() {
        return ((TextView) settings().getSelectedView().findViewById(R.id.settingsValue)).getText().toString();
    }

    @Test
    public void settingsOpenAtTheLastItemChangeAValueAndApplyItOnClose() throws Exception {
        // settingsItem 4 makes the menu open on its fifth row, whose value moves from Seek to
        // Volume with a single right press.
        start("settingsItem", "4");
        press(activity, KeyEvent.KEYCODE_L);

        assertTrue(shown(activity, R.id.settingsMenuOuter));
        assertEquals(4, settings().getSelectedItemPosition());
        assertEquals("Seek", selectedValue());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Volume", selectedValue());
        // The pref is written as soon as the value changes, before the menu is closed.
        assertEquals("1", Prefs.getPref("ffrwButtonsInMenu"));

        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.settingsMenuOuter).getVisibility());
        // Once the menu is closed the new value takes effect: rewind now lowers the volume instead
        // of seeking, so the vertical volume bar reads 95.
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(95, ((ProgressBar) activity.findViewById(R.id.volProgVertical)).getProgress());
    }

    @Test
    public void theUpdateIsDownloadedAndItsInstallPromptedOnceStorageIsAllowed() throws Exception {
        // newVersion 2.0 makes an update available, and settingsItem 8 opens the menu on the
        // update row, so center starts the update.
        start("newVersion", "2.0", "settingsItem", "8");
        press(activity, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        // Before any download starts, storage permission is requested with request code 0, and the
        // result below must carry that same code.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission in the shadow is not enough on its own, because the activity
        // only reacts when its result callback is called the way the system would call it.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertTrue(request.getUri().toString().endsWith(".apk"));
        // Exactly one download is queued: an .apk saved as update.apk in the public Download
        // folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/update.apk"));

        // The install is triggered by the completion broadcast; the started intent is only read
        // after the idle step has run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle(0);
        Intent install = started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install prompt is a VIEW intent carrying the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aRefusedStoragePermissionCancelsTheUpdate() throws Exception {
        // newVersion 1 also offers the update, but a denied permission ends the flow with a toast
        // and no queued download.
        start("newVersion", "1", "settingsItem", "8");
        press(activity, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Update cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aLockedStartChannelPlaysOnlyAfterTheRightCode() throws Exception {
        // Channel 7 is locked, so starting on it shows the parental window instead of playing.
        start("currentChannel", "7");
        assertTrue(shown(activity, R.id.parentWindow));

        // A full wrong code, 1111, is rejected and the PIN field is cleared for a new try.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        assertEquals("", text(activity, R.id.parentPIN));
        // DPAD_LEFT removes the last typed digit, so 1, 5, left, 2, 3, 4 enters 1234, the code
        // that unlocks.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);

        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        waitFor(() -> text(activity, R.id.debugWindow).endsWith("/streams/7.m3u8"));
        assertEquals("Late Movies", text(activity, R.id.channelName));
        assertEquals("on", Prefs.getPref("parentCode"));
    }

    @Test
    public void aLongMenuOpensTheSettingsWithoutItsReleaseClosingThem() throws Exception {
        start();
        // The long MENU press opens the settings, and its own release must not count as a second
        // MENU that would close them again; a later short MENU does close them.
        hold(activity, KeyEvent.KEYCODE_MENU, 1);
        assertTrue(shown(activity, R.id.settingsMenuOuter));
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, activity.findViewById(R.id.settingsMenuOuter).getVisibility());
    }

    @Test
    public void bufferSizeStopsAtItsEndsWhileOtherValuesAndRowsWrap() throws Exception {
        start();
        press(activity, KeyEvent.KEYCODE_L);
        // The buffer size starts at 2.5 s, three right presses reach 10 s, and the pref stores the
        // value in milliseconds as 10000.
        assertEquals("2.5 s", selectedValue());
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("10 s", selectedValue());
        assertEquals("10000", Prefs.getPref("bufferSize"));

        // Down moves to the next row, the zap type, where left selects Last frame, stored as
        // zapType 1.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Last frame", selectedValue());
        assertEquals("1", Prefs.getPref("zapType"));
        // From row 1, two ups pass row 0 and wrap to the last row; one down from there wraps back
        // to row 0.
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(settings().getCount() - 1, settings().getSelectedItemPosition());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, settings().getSelectedItemPosition());
    }

    @Test
    public void aRefreshRateChosenInTheSettingsSwitchesTheDisplay() throws Exception {
        // The current display mode is copied into a second supported mode with the next id and 50
        // Hz, so the settings have another rate to offer.
        Display.Mode now = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, now,
                new Display.Mode(now.getModeId() + 1, now.getPhysicalWidth(), now.getPhysicalHeight(), 50f));
        // settingsItem 2 opens the menu on the refresh-rate row, and left selects the 50 Hz mode.
        start("settingsItem", "2");
        press(activity, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(selectedValue().endsWith(" 50 Hz"));

        // The switch is not immediate; after 1300 ms of idle time the window's preferred mode id
        // has become the new mode's id.
        idle(1300);
        assertEquals(now.getModeId() + 1, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void theOtherActionsOpenTheirScreensOrRestartWithAPlaylistUpdate() throws Exception {
        // Starting on row 6, center starts NoListActivity, the row below starts
        // PrivacyPolicyActivity, and two rows up from there, row 5, restarts MainActivity.
        start("settingsItem", "6");
        press(activity, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NoListActivity.class.getName(), started(activity).getComponent().getClassName());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PrivacyPolicyActivity.class.getName(), started(activity).getComponent().getClassName());

        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        // That restart sets plistUpdate to 1 and finishes the live screen, so MainActivity starts
        // over with a playlist update.
        assertEquals("1", Prefs.getPref("plistUpdate"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromTheNumberEntryBackCancelsAndThreeWrongCodesLockTheChannel() throws Exception {
        // Channel 6 is open and 7 is locked: typing 7 and ENTER asks for the code, and BACK closes
        // the window with channel 6 still tuned.
        start("currentChannel", "6");
        press(activity, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        assertTrue(shown(activity, R.id.parentWindow));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Cartoon Time", text(activity, R.id.channelName));

        press(activity, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        // Three wrong four-digit codes close the window; after that, channel up towards channel 7
        // is refused with a toast and no new prompt.
        for (int i = 0; i < 3; i++)
            press(activity, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Channel locked!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Cartoon Time", text(activity, R.id.channelName));
    }

    @Test
    public void theRightCodeFromTheChannelListUnlocksLockedChannelsForTheSession() throws Exception {
        start("currentChannel", "6");
        // Center opens the channel list, then down and center pick the locked channel 7, which
        // asks for the code.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> shown(activity, R.id.chanMenuOuter));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(activity, R.id.parentWindow));
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        waitFor(() -> text(activity, R.id.debugWindow).endsWith("/streams/7.m3u8"));

        // After BACK, tuning 1 by number and then 7 shows that the code given once keeps channel 7
        // unlocked with no new prompt.
        press(activity, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        assertEquals("News One", text(activity, R.id.channelName));
        press(activity, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        assertEquals("Late Movies", text(activity, R.id.channelName));
    }

    @Test
    public void cancellingTheLockedStartChannelOpensTheListAtTheFirstChannel() throws Exception {
        start("currentChannel", "7");
        // BACK on the locked start window cancels it and opens the channel list on row 0 instead
        // of playing channel 7.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.parentWindow).getVisibility());
        waitFor(() -> shown(activity, R.id.chanMenuOuter));
        assertEquals(0, ((ListView) activity.findViewById(R.id.chanList)).getSelectedItemPosition());
    }
}
