/*
 * Checks that PrivacyPolicyActivity loads its policy page into its WebView, and that BACK steps
 * back through the page history while there is any, finishing the activity only once none is left.
 */
package app.ixnolix.android;

import static app.ixnolix.android.Remote.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void loadsThePolicyPageAndBackStepsThroughItsHistory() {
        ActivityController<PrivacyPolicyActivity> controller =
                Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        PrivacyPolicyActivity activity = controller.get();
        // The test reads the activity's webView field directly, and the shadow both records loads
        // and answers canGoBack.
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://policy-host.example/about/policy.html", shadow.getLastLoadedUrl());

        // With history available, BACK must call goBack once and keep the screen open.
        shadow.setCanGoBack(true);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, BACK finishes the activity.
        shadow.setCanGoBack(false);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
