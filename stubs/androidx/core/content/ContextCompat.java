// Stand-in for androidx ContextCompat: c(context, id) is the platform's colour lookup.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	public static int c(Context context, int id) {
		return context.getColor(id);
	}
}
