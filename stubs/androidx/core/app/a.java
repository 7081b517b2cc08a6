// Stand-in for androidx ActivityCompat (a): l(activity, permissions, code) is the platform's permission request.
package androidx.core.app;

import android.app.Activity;

public class a {
	public static void l(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
