/*
 * Hosts DashboardRedicrectUrlFragment as its main fragment, with headless() returning true, so the
 * fragment alone decides what the popup shows.
 */
package org.valrivik.plugin.dashboard.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * The popup that asks the dashboard service which URL opens a plugin link
 * ({@code <pc>://dashboard.plugin.valrivik.org/redirect?pluginId=..&redirectUrl=..}, or a web link of
 * the institution), then opens it.
 */
public class DashboardRedirectUrlActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return DashboardRedicrectUrlFragment.class;
    }

    @Override
    protected boolean headless() {
        return true;
    }
}
