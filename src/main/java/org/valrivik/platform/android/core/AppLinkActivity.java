/*
 * Forwards the external URL it was started with to openUrl and then gets out of the way. In the
 * home task the plugin stack is closed first.
 */
package org.valrivik.platform.android.core;

import android.net.Uri;
import android.os.Bundle;

import org.valrivik.platform.android.utils.ClientUriUtils;

/**
 * Entry point for URLs opened from outside the app (https applinks, pc-scheme links). The URL goes
 * through GlobalContext.openUrl, which turns an applink into its pc-scheme URL, and this activity
 * finishes.
 */
public class AppLinkActivity extends ValriVikActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri url = getIntent().getData();
        // As for other external URLs (see ValriVikActivity.onCreate): in the home task the opened
        // plugins are closed first (which also finishes this activity); elsewhere the URL is
        // opened on top and this activity finishes.
        if (url != null && isRunningInHomeTask()) {
            // The exit request is issued before the URL so that the URL opens on a cleared stack
            // rather than underneath the plugins being closed.
            openUrl(ClientUriUtils.createPlatformUri(this, null, null, "exitAllPlugins", null));
            openUrl(url.toString());
        } else {
            if (url != null) {
                openUrl(url.toString());
            }
            // Also reached when the intent has no data URI, so the activity then closes without
            // opening anything.
            finish();
        }
    }
}
