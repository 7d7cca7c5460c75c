/*
 * Builds a WebView whose content and behaviour come from the fragment arguments. If the in-place
 * flag is set, a link handler keeps http and https pages inside the view and sends other schemes
 * and applinks to the parent ValriVikActivity. The arguments can also set the action bar title and
 * turn on zoom. Content comes from exactly one source, in this order: URL, then HTML string, then
 * file.
 */
package org.valrivik.platform.android.core;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.annimon.stream.function.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.valrivik.platform.android.utils.HtmlUtils;
import org.valrivik.platform.android.utils.IOUtils;

import timber.log.Timber;

public class WebViewFragment extends ValriVikFragment {

    public static final String ARG_BODY_URL_KEY = "ARG_BODY_URL_KEY";
    public static final String ARG_BODY_HTML_KEY = "ARG_BODY_HTML_KEY";
    public static final String ARG_BODY_FILE_KEY = "ARG_BODY_FILE_KEY";
    public static final String ARG_APPBAR_TITLE_KEY = "ARG_APPBAR_TITLE_KEY";
    public static final String ARG_IS_ZOOMABLE_KEY = "ARG_IS_ZOOMABLE_KEY";
    public static final String ARG_OPEN_HTTP_LINKS_IN_PLACE_KEY = "ARG_OPEN_HTTP_LINKS_IN_PLACE_KEY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = this.getArguments();

        // A null handler leaves all link handling to ValriVikWebView. The handler returns true
        // once it has forwarded the URL to the activity, and false to let the WebView load it.
        Function<Uri, Boolean> urlHandler = null;
        // The flag defaults to false, so a missing key gives the same result as a null handler.
        if (args != null && args.getBoolean(ARG_OPEN_HTTP_LINKS_IN_PLACE_KEY, false)) {
            // Keep HTTP/HTTPS URLs in place
            urlHandler = url -> {
                // Forward other URLs to the system URL handler
                if (!url.getScheme().toLowerCase().matches("^https?$") || GlobalContext.isApplink(url)) {
                    this.safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(url.toString()));
                    return true;
                }
                return false;
            };
        }

        final WebView wv = new ValriVikWebView(this, urlHandler, false, isDark);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

            }
        });
        // A transparent background lets whatever is behind the fragment show through while a page
        // loads, and behind pages that set no background of their own.
        wv.setBackgroundColor(Color.TRANSPARENT);

        // With no arguments the view keeps the defaults set above and loads nothing.
        if (args == null) {
            return wv;
        }


        if (args.containsKey(ARG_APPBAR_TITLE_KEY)) {
            this.safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(args.getString(ARG_APPBAR_TITLE_KEY)));
        }
        // This turns on pinch zoom but hides the on-screen zoom buttons.
        if (args.containsKey(ARG_IS_ZOOMABLE_KEY) && args.getBoolean(ARG_IS_ZOOMABLE_KEY)) {
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
        }

        // Only the first key present is used, so a URL wins over HTML and HTML wins over a file.
        if (args.containsKey(ARG_BODY_URL_KEY)) {
            wv.loadUrl(args.getString(ARG_BODY_URL_KEY));
        } else if (args.containsKey(ARG_BODY_HTML_KEY)) {
            // The HTML is wrapped by HtmlUtils and loaded against a fixed backend base URL, so
            // relative links and resources resolve against that host.
            wv.loadDataWithBaseURL("https://backend.valrivik.org/", HtmlUtils.htmlWrapper(this.getContext(), args.getString(ARG_BODY_HTML_KEY), "", true), "text/html", "UTF-8", null);
        } else if (args.containsKey(ARG_BODY_FILE_KEY)){
            File fileToBeDisplayed = new File(args.getString(ARG_BODY_FILE_KEY));
            try {
                // The whole file is read as UTF-8 and then shown exactly like the HTML argument.
                String fileContent = IOUtils.fromStream(new FileInputStream(fileToBeDisplayed), StandardCharsets.UTF_8);
                wv.loadDataWithBaseURL("https://backend.valrivik.org/", HtmlUtils.htmlWrapper(this.getContext(), fileContent, "", true), "text/html", "UTF-8", null);
            } catch (FileNotFoundException e) {
                Timber.e(e, "Failed to read " + args.getString(ARG_BODY_FILE_KEY));
            }
        }

        return wv;
    }
}
