/*
 * Runs the device check once at launch on a background thread and saves the answer's fields as
 * prefs for the rest of the app. It then replaces itself with the live screen or the expired
 * screen, chosen by the saved deviceStatus.
 */
package app.ixnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.ixnolix.android.common.DeviceInfo;
import app.ixnolix.android.common.HttpClient;
import app.ixnolix.android.common.Logger;
import app.ixnolix.android.common.Prefs;

import org.json.JSONObject;

/**
 * Launcher: asks the backend's device check with this device's details (MAC) and stores what it
 * answers; an active or trial device goes on to the live screen, any other to TrialExpiredActivity.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DeviceCheckTask().execute();
	}

	private class DeviceCheckTask extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject answer = HttpClient.toJsonObject(HttpClient.postJson(
					"https://scr.tvlist.example/common/scripts/check_device.php", DeviceInfo.getInfo()));
			// A failed request gives "", and toJsonObject turns that into null, so an empty object
			// takes its place and every saved field below becomes "".
			return answer != null ? answer : new JSONObject();
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			// A key missing from the answer is saved as "", which overwrites whatever an earlier
			// launch stored under it.
			for (String key : new String[]{"deviceStatus", "myUzer", "newVersion", "epgId", "privateList", "secret"}) {
				Prefs.putPref(key, answer.optString(key));
			}
			String status = Prefs.getPref("deviceStatus");
			Logger.logInfo("Device status: " + status);
			// An empty status, as after a failed check, counts as not allowed and leads to the
			// expired screen.
			boolean allowed = status.equals("active") || status.equals("trial");
			startActivity(new Intent(MainActivity.this, allowed ? FullscreenActivity.class : TrialExpiredActivity.class));
			// finish() takes the launcher off the back stack, so Back from the next screen does
			// not return here.
			finish();
		}
	}
}
