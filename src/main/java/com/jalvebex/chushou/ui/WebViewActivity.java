package com.jalvebex.chushou.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.base.TrackedActivity;

/**
 * Shows the web page given as the intent's data, under the title given in "web_view_title".
 */
public class WebViewActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((TextView) findViewById(R.id.web_view_title)).setText(getIntent().getStringExtra("web_view_title"));
        WebView webView = (WebView) findViewById(R.id.web_view);
        // links open in this page, not in a browser
        webView.setWebViewClient(new WebViewClient());
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }
}
