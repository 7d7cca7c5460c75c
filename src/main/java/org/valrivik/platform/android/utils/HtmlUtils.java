/*
 * Loads an HTML template from the app assets and fills its placeholders with a body, the theme
 * accent colour as hex, and extra CSS. The three shorter overloads only choose the template name,
 * the CSS and the offset flag, then delegate to the full method.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class HtmlUtils {

    /**
     * A null body returns "" without reading the asset, and a read failure also returns "".
     * String.replace substitutes every occurrence of each placeholder. When threadOffset is true,
     * fixed padding and margin rules are appended after additionalCSS; for example, "p{}" becomes
     * "p{} #mainDiv {...} body {...}". A null additionalCSS is inserted as the text "null".
     */
    public static String htmlWrapper(Context context, String htmlBody, String htmlWrapper, String additionalCSS, boolean threadOffset) {
        if (htmlBody == null) {
            return "";
        }
        try {
            InputStream is = context.getAssets().open(htmlWrapper);
            return IOUtils.fromStream(is, StandardCharsets.UTF_8)
                    .replace("$HTML_BODY$", htmlBody)
                    .replace("$$$THEME_ACCENT_COLOR$$$", ThemeUtils.colorToHex(ThemeUtils.getThemeAccentColor(context)))
                    .replace("$$$ADDITIONAL_CSS$$$", additionalCSS + (threadOffset ? " #mainDiv {padding: 15px; padding-top: 5px;} body {margin: 0; padding: 0;}" : ""));
        } catch (IOException e) {
            Timber.e(e, "Failed to read asset: html_wrapper.html");
            return "";
        }
    }

    public static String htmlWrapper(Context context, String htmlBody, String additionalCSS, boolean threadOffset) {
        return HtmlUtils.htmlWrapper(context, htmlBody, "html_wrapper.html", additionalCSS, threadOffset);
    }

    public static String printHelpHtmlWrapper(Context context, String htmlBody) {
        // Uses the separate print-help template, with no extra CSS and no offset.
        return HtmlUtils.htmlWrapper(context, htmlBody, "print_help_html_wrapper.html", "", false);
    }

    public static String aboutPageHtmlWrapper(Context context, String htmlBody) {
        // Centres the body text and applies the offset padding rules.
        return HtmlUtils.htmlWrapper(context, htmlBody, "html_wrapper.html", "body{text-align: center;}", true);
    }
}
