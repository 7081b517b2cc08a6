// Stand-in for androidx FileProvider: e(context, authority, file) gives the file's content URI under that authority.
package androidx.core.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
	public static Uri e(Context context, String authority, File file) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
				.encodedPath(Uri.fromFile(file).getEncodedPath()).build();
	}
}
