/*
 * Click listener that hands a tap on the header back button to the activity's standard back
 * handling.
 */
package com.telviren.idg.sdk.activity;

import android.view.View;

public class WebViewBackListener implements View.OnClickListener {
    public final WebViewActivity activity;

    public WebViewBackListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
