/*
 * Turns a silent plugin URL delivered to this receiver into an app-local broadcast whose action
 * names the plugin, variant and endpoint, so that only screens listening for that exact action
 * react to it. The intent's data must be a URL whose host contains a dot.
 */
package org.valrivik.platform.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Receives a plugin's silent URLs ({@code <pc_scheme>://<pluginId>.plugin.valrivik.org/[<variant>/]<endpoint>?…},
 * which GlobalContext.openUrl broadcasts and which open no screen, e.g. communication's
 * refreshFolder and survey's refreshSurvey) and passes each on to the screens as the local
 * broadcast {@code SILENT_URI_BROADCAST_<pluginId>_<variant>_<endpoint>} with the URL as extra
 * SILENT_URI (see ValriVikFragment.intentFilterForSilentUri). The plugin id is the URL host's
 * first label.
 */
public class SilentUriReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri uri = intent.getData();
        final String pluginId = uri.getHost().substring(0, uri.getHost().indexOf('.'));
        final List<String> segments = uri.getPathSegments();
        // Only a path of two or more segments has a variant, taken from the first segment, and any
        // middle segments are ignored. For /refreshFolder there is none, so the action reads
        // SILENT_URI_BROADCAST_communication_null_refreshFolder, with the word null in it.
        final String variant = segments.size() > 1 ? segments.get(0) : null;
        final String endpoint = uri.getLastPathSegment();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("SILENT_URI_BROADCAST_" + pluginId + "_" + variant + "_" + endpoint).putExtra("SILENT_URI", uri));
    }
}
