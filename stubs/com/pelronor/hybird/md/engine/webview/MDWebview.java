/*
 * Stand-in for the hybrid app engine's web view (the engine is not served): a plain WebView.
 */
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.webkit.WebView;

public class MDWebview extends WebView {

    public MDWebview(Context context) {
        super(context);
    }
}
