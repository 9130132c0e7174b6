/*
 * Builds WebViewActivity through Robolectric's full lifecycle, with the title and URL passed as
 * intent extras. The tests then check the title text, the URL the WebView last loaded (read from
 * its shadow), the visibility of the two buttons, and that clicking either button finishes the
 * activity. All tests start the screen through launch, and loadedUrl reads what the shadow
 * recorded as the last requested URL.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.Ids;

/**
 * The policy page: the host's title and URL (or the fixed policy page), the button the view mode
 * shows, and both buttons leaving the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static WebViewActivity launch(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra.TITLE", title)
                .putExtra("extra.URL", url);
        // setup() runs create, start, resume and visible, so the views are inflated and the URL
        // has already been requested before the activity is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String loadedUrl(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(Ids.webView)).getLastLoadedUrl();
    }

    @Test
    public void showsTheTitleLoadsTheUrlAndTheButtonOfTheViewMode() {
        WebViewActivity activity = launch("Privacy", "http://127.0.0.1/policy");
        assertEquals("Privacy", ((TextView) activity.findViewById(Ids.titleText)).getText().toString());
        assertEquals("http://127.0.0.1/policy", loadedUrl(activity));
        // viewMode is 0 (ButtonPosition.FIRST): the action button is shown, the back button hidden
        assertEquals(View.VISIBLE, activity.actionButton.getVisibility());
        assertEquals(View.GONE, activity.backButton.getVisibility());
    }

    @Test
    public void emptyUrlLoadsTheFixedPolicyPage() {
        // An empty URL extra makes the activity load its fixed policy page instead of the host's
        // URL.
        assertEquals("https://sdk.example/vi/policy", loadedUrl(launch("Terms", "")));
    }

    @Test
    public void bothButtonsLeaveThePage() {
        WebViewActivity shown = launch("Privacy", "http://127.0.0.1/policy");
        assertFalse(shown.isFinishing());
        shown.actionButton.performClick();
        assertTrue(shown.isFinishing());

        // A second instance is needed because the first is already finishing. backButton is GONE
        // in this mode, but performClick still runs its click listener.
        WebViewActivity hidden = launch("Privacy", "http://127.0.0.1/policy");
        hidden.backButton.performClick();
        assertTrue(hidden.isFinishing());
    }
}
