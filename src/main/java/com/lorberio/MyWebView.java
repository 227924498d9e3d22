package com.lorberio;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView of the comment screen and its pop-up windows. */
public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
