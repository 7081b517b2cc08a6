// Stand-in for androidx ContextCompat (a): a(context, permission) is the platform's permission check.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class a {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
