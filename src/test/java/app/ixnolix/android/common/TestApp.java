/*
 * Sets up the test environment in onCreate before App's own start-up runs: the storage roots
 * first, then the image loader's provider, then the superclass.
 */
package app.ixnolix.android.common;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robolectric starts a class named Test + the application's name in its place. As Android does and
 * Robolectric does not, it creates the manifest's image-loader provider before the application, and
 * keeps the public folders inside one external storage, the same in every test (FileProvider keeps
 * the roots it found first).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Made absolute once, from the working directory the tests start in.
        Path storage = Paths.get("target", "external-storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Robolectric.setupContentProvider(PicassoProvider.class, "ixnolix.app.com.squareup.picasso");
        // Called last, so App's own start-up finds the storage and the provider ready.
        super.onCreate();
    }
}
