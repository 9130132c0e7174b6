/*
 * Shows a web page in a WebView with a title bar. onCreate takes the title and URL from the intent
 * extras, falls back to a fixed policy page when no URL is given, and uses an integer resource to
 * decide which of two header buttons is visible. The back button goes through WebViewBackListener
 * and the other button through WebViewActionListener. onDestroy drops the view references.
 */
package com.telviren.idg.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import config.ButtonPosition;

import res.Ids;
import res.Integers;
import res.Layouts;

import util.StringUtils;

public class WebViewActivity extends AppCompatActivity {
    public WebView webView;
    public ImageView backButton;
    public ImageView actionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityWebView);

        Intent intent = getIntent();
        // Either extra may be absent, and a missing title simply leaves the title text empty.
        String policyTitle = intent.getStringExtra("extra.TITLE");
        String url = intent.getStringExtra("extra.URL");

        webView = findViewById(Ids.webView);
        backButton = findViewById(Ids.backButton);
        actionButton = findViewById(Ids.actionButton);

        TextView textView = findViewById(Ids.titleText);
        textView.setText(policyTitle);

        // The scrollbars draw over the content, and wide viewport plus DOM storage let pages laid
        // out for wider screens and scripts that use local storage work.
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A null or empty URL loads the built-in policy page instead.
        if (!StringUtils.isEmpty(url))
            webView.loadUrl(url);
        else
            webView.loadUrl("https://sdk.example/vi/policy");

        // The layout decides which of the two buttons is shown
        if (getResources().getInteger(Integers.viewMode) == ButtonPosition.FIRST.getValue()) {
            backButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        } else if (getResources().getInteger(Integers.viewMode) == ButtonPosition.SECOND.getValue()) {
            backButton.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
        }

        // Both listeners are attached whatever their visibility, so a hidden button simply never
        // receives clicks.
        actionButton.setOnClickListener(new WebViewActionListener(this));

        backButton.setOnClickListener(new WebViewBackListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the view fields after super.onDestroy so the destroyed activity no longer holds
        // them.
        actionButton = null;
        backButton = null;
        webView = null;
    }
}
