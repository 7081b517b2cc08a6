/*
 * Shows the trial-expired screen with the device MAC address and a restart button. The button
 * clears "firstRun" and relaunches MainActivity while closing the whole task, and back also closes
 * the task. Each onStart reports a "Trial Expired" screen view to the application's analytics
 * tracker. That tracker is fetched in onCreate, which must run first. onDestroy clears "firstRun"
 * again, so the flag is removed however the screen is left.
 */
package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ixnolix.android.common.App;
import app.ixnolix.android.common.DeviceInfo;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import ixnolix.app.R;

public class TrialExpiredActivity extends Activity {

	/**
	 * Shared analytics tracker taken from the App instance in onCreate, then used in onStart for
	 * screen views.
	 */
	private Tracker tracker;
	private String macAddress;
	private TextView macText;
	private Button restartButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expired);

		// Setup Analytics Tracker
		App application = (App) getApplication();
		tracker = application.getTracker();
		FirebaseAnalytics.getInstance(this);

		// Layout Objects
		macText = (TextView) findViewById(R.id.macAddress);
		restartButton = (Button) findViewById(R.id.restartButton);

		// Restart Button
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Prefs.removePref("firstRun");
				restartApp();
			}
		});

		restartButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);

		// Get MAC Address
		loadMacAddress();
	}

	@Override
	public void onBackPressed() {
		// finishAffinity() closes every activity below this one in the task, so back does not
		// return to an earlier screen.
		finishAffinity();
		super.onBackPressed();
	}

	// Shows the device MAC address
	public void loadMacAddress() {
		// optString gives an empty string when "mac" is missing, so the label shows blank instead
		// of failing.
		macAddress = DeviceInfo.getInfo().optString("mac");
		macText.setText(macAddress);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logInfo("onDestroy " + getClass().getSimpleName());
		// Clearing here as well covers leaving by back, where the restart button's removal never
		// ran.
		Prefs.removePref("firstRun");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("onResume " + getClass().getSimpleName());
		hideSystemUi();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Logger.logInfo("onRestart " + getClass().getSimpleName());
	}

	@Override public void onStart() {
		super.onStart();
		Logger.logInfo("onStart " + getClass().getSimpleName());

		Logger.logInfo("Setting screen name: " + getClass().getSimpleName());
		// Sent on every onStart, so each return from the background counts as another view of this
		// screen.
		tracker.setScreenName("Trial Expired");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void restartApp() {
		// Restart App from MainActivity using an Intent
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finishAffinity();
	}

	// Function to Hide Android System UI - Status & NavBar
	public void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
	}
}
