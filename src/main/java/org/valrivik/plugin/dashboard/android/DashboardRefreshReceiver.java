/*
 * Handles each refresh broadcast in two steps: first the SilentUriReceiver forwarding, then a
 * redraw of the home-screen widgets.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.Context;
import android.content.Intent;

import org.valrivik.platform.android.core.SilentUriReceiver;

/**
 * Receives the silent URLs {@code <pc>://dashboard.plugin.valrivik.org/[variant/]refresh} and
 * {@code .../refreshWidget}, which GlobalContext.openUrl sends as broadcasts (the second one at
 * every login and logout). It passes them on to the open screens as SilentUriReceiver does (the
 * local broadcast SILENT_URI_BROADCAST_dashboard_[variant]_[endpoint]), and redraws the
 * home-screen widgets.
 */
public class DashboardRefreshReceiver extends SilentUriReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Forwarding runs first, so open screens are told before the OS widgets are redrawn.
        super.onReceive(context, intent);
        DashboardOsWidget.refreshOSWidget(context, null);
    }
}
