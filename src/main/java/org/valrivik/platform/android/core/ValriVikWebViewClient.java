/*
 * Routes every link a WebView follows through one function from Uri to Boolean, whose result tells
 * the WebView whether the app took the link. The default handler sends each link to the hosting
 * activity's openUrl and always keeps the WebView on its page.
 */
package org.valrivik.platform.android.core;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.annimon.stream.function.Function;

/**
 * Decides what happens to the links followed in a WebView. A URL for which the handler returns
 * true is handled and the WebView stays where it is; false lets the WebView load it.
 */
public class ValriVikWebViewClient extends WebViewClient {

    private final Function<Uri, Boolean> urlHandler;

    /**
     * Every link is opened by the fragment's activity (openUrl: pc-scheme and applinks in the app,
     * http(s) in a browser tab), so the WebView keeps its content.
     */
    public ValriVikWebViewClient(ValriVikFragment fragment) {
        this(url -> {
            fragment.safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(url.toString()));
            // The handler returns true whatever happens in the call, so the WebView never loads a
            // link itself.
            return true;
        });
    }

    public ValriVikWebViewClient(Function<Uri, Boolean> urlHandler) {
        this.urlHandler = urlHandler;
    }

    /**
     * WebView calls this overload on Android before 7.0 and the WebResourceRequest one from 7.0
     * on; both go to the same handler.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return urlHandler.apply(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return urlHandler.apply(request.getUrl());
    }
}
