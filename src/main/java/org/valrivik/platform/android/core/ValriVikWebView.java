/*
 * Creates a WebView tied to a ValriVikFragment's lifecycle: it loads a blank page when the
 * fragment is destroyed. Navigation goes either through the fragment or through a given URL
 * handler. It can be made transparent and non-focusable, and applies web-theme-only dark mode when
 * asked and supported; file access and JavaScript are always enabled.
 */
package org.valrivik.platform.android.core;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.annimon.stream.function.Function;

public class ValriVikWebView extends WebView {
    public ValriVikWebView(ValriVikFragment valriVikFragment, Function<Uri, Boolean> urlHandler, boolean transparent, boolean respectDarkModeIfEnabled) {
        super(valriVikFragment.getContext());

        // Loading a blank page stops the current page's content and scripts once the fragment is
        // destroyed.
        valriVikFragment.addOnDestroyTask(() -> loadUrl("about:blank"));

        if (urlHandler == null) {
            setWebViewClient(new ValriVikWebViewClient(valriVikFragment));
        }
        else {
            setWebViewClient(new ValriVikWebViewClient(urlHandler));
        }

        if (transparent) {
            this.setFocusable(false);
            this.setFocusableInTouchMode(false);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        // Both features must be supported. Only pages that declare their own dark theme are
        // darkened, with no automatic recoloring of others.
        if (respectDarkModeIfEnabled && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDark(getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            WebSettingsCompat.setForceDarkStrategy(getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }

        getSettings().setAllowFileAccess(true);
        getSettings().setJavaScriptEnabled(true);
    }
}
