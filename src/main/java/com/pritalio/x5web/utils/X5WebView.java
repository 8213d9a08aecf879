/*
 * WebView subclass that turns on JavaScript in its own settings when it is inflated from layout
 * XML.
 */
package com.pritalio.x5web.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 开启 JavaScript 的 WebView
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getSettings().setJavaScriptEnabled(true);
    }
}
