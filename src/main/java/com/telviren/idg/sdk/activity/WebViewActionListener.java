/*
 * Keeps the WebViewActivity given at construction. Each click on the view calls that activity's
 * onBackPressed, so any back handling the activity overrides also applies to the button.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

/**
 * Sends the on-screen action button to the activity's normal back handling, so it leaves the page
 * the same way as the back button.
 */
public class WebViewActionListener implements View.OnClickListener {
    public final WebViewActivity activity;

    public WebViewActionListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
