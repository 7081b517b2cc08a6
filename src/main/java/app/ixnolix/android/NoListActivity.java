/*
 * Shows a status screen for when no channel list is available, filling it once in onCreate from
 * stored preferences and device info: the MAC address, an activation or trial badge, a playlist
 * notice and an update message. The restart button stores "plistUpdate" = "1" and relaunches
 * MainActivity, closing every activity of the task. Remote-control keys are mapped to back
 * handling, and menu keys record their first use in the "menuButton" preference but act as back
 * only when App.menuKeysEnabled is set. Immersive fullscreen is reapplied on every resume.
 */
package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ixnolix.android.common.App;
import app.ixnolix.android.common.DeviceInfo;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;

import ixnolix.app.R;

/**
 * Empty Page when no channel list is set
 */

public class NoListActivity extends Activity {

    private TextView versionText, macText, deviceStatusText, plistStatusText;
    private Button restartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nolist);

        // The "firstRun" preference is cleared each time this screen is created, whatever the
        // later button or key choices are.
        Prefs.removePref("firstRun");

        // Layout Objects
        versionText = (TextView) findViewById(R.id.versionStatus);
        macText = (TextView) findViewById(R.id.macAddress);
        deviceStatusText = (TextView) findViewById(R.id.deviceStatus);
        plistStatusText = (TextView) findViewById(R.id.plistStatus);

        restartButton = (Button) findViewById(R.id.restartButton);

        // Restart Button
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written before restartApp(), which finishes the task, so it is
                // already stored when MainActivity is started.
                Prefs.putPref("plistUpdate", "1");
                restartApp();
            }
        });

        restartButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);

        // Set MAC Address
        String macAddress = DeviceInfo.getInfo().optString("mac");
        // If the device info has no "mac" entry, optString yields an empty string, so the label is
        // blank rather than null.
        macText.setText(macAddress);

        // Set Playlist Status Message according to last used list
        if (!Prefs.getPref("deviceStatus").isEmpty()) {
            // The playlist notice is decided only when "deviceStatus" is non-empty; otherwise it
            // keeps the visibility set in the layout. It is shown for the "nolist" and "demo"
            // values and hidden for any other.
            if (Prefs.getPref("myUzer").equals("nolist") || Prefs.getPref("myUzer").equals("demo")) {
                plistStatusText.setVisibility(View.VISIBLE);
            } else {
                plistStatusText.setVisibility(View.GONE);
            }
        }

        // Set Device Status Message according to user
        if (!Prefs.getPref("deviceStatus").isEmpty()) {
            // "active" and "trial" each get their own text and badge tint, and any other value,
            // including an empty one, hides the badge.
            if (Prefs.getPref("deviceStatus").equals("active")) {
                deviceStatusText.setText(R.string.tv_activated);
                deviceStatusText.getBackground().setColorFilter(0xFF315600, PorterDuff.Mode.MULTIPLY);
            } else if (Prefs.getPref("deviceStatus").equals("trial")) {
                deviceStatusText.setText(R.string.trial_period);
                deviceStatusText.getBackground().setColorFilter(0xFFC49014, PorterDuff.Mode.MULTIPLY);
            } else {
                deviceStatusText.setVisibility(View.GONE);
            }
        } else {
            deviceStatusText.setVisibility(View.GONE);
        }

        // Set Version Status
        if (!Prefs.getPref("newVersion").isEmpty() ) {
            String version = Prefs.getPref("newVersion");
            // "0" leaves the label as the layout set it, "1" shows the generic message without a
            // number, and any other value is appended directly after the resource text, e.g. "2.3"
            // gives updated_version + "2.3 is available".
            if (!version.equals("0")) {
                versionText.setVisibility(View.VISIBLE);
                if (!version.equals("1")) {
                    versionText.setText(getResources().getString(R.string.updated_version) + version + " is available");
                } else {
                    versionText.setText(getResources().getString(R.string.updated_version) + " is available");
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally empty: no instance state is saved
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("onDestroy " + getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume " + getClass().getSimpleName());
        // Runs on every resume so fullscreen is restored each time the screen returns to the
        // foreground.
        hideSystemUi();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.logInfo("onRestart " + getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo("onStart " + getClass().getSimpleName());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // These keys act on release and go straight to Activity.onBackPressed(), skipping this
        // class's override and its finish() call. Returning true consumes the key-up event.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_B:
                super.onBackPressed();
                return true;
            // Menu keys act as back only when App.menuKeysEnabled is set. Otherwise they fall through
            // to the default handling.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
                if (App.menuKeysEnabled) {
                    super.onBackPressed();
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
                // App.menuButtonUsed keeps the preference write to the first menu press in the
                // process.
                if (!App.menuButtonUsed) {
                    Prefs.putPref("menuButton", "1");
                    App.menuButtonUsed = true;
                }
                if (App.menuKeysEnabled) {
                    super.onBackPressed();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            // The key-down is consumed with no action, so PROG_BLUE acts only through its key-up
            // handling.
            case KeyEvent.KEYCODE_PROG_BLUE:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * finishAffinity() closes this and the activities below it in the task, so back from
     * MainActivity can't return here.
     */
    private void restartApp() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finishAffinity();
    }

    public void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY hides the status and navigation bars. A swipe reveals them only
        // briefly, and the LAYOUT_* flags keep the content laid out as if the bars were absent.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
