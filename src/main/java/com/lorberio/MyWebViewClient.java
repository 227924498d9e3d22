package com.lorberio;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps every page, pop-ups included, inside the app's WebView. */
public class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
