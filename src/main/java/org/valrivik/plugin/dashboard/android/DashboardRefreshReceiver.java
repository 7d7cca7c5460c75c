package org.valrivik.plugin.dashboard.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Receives the silent URLs {@code <pc>://dashboard.plugin.valrivik.org/[variant/]refresh} and
 * {@code .../refreshWidget}, which GlobalContext.openUrl sends as broadcasts (the second one at
 * every login and logout). It passes them on to the open screens as the local broadcast
 * SILENT_URI_BROADCAST_dashboard_[variant]_[endpoint], and redraws the home-screen widgets.
 */
public class DashboardRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        List<String> segments = uri.getPathSegments();
        String variant = segments.size() > 1 ? segments.get(0) : null;
        String endpoint = uri.getLastPathSegment();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("SILENT_URI_BROADCAST_dashboard_" + variant + "_" + endpoint));
        DashboardOsWidget.refreshOSWidget(context, null);
    }
}
