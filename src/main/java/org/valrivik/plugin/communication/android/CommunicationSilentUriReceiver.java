package org.valrivik.plugin.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Receives the plugin's silent URLs ({@code <pc_scheme>://communication.plugin.valrivik.org/[<variant>/]refreshFolder?…},
 * which open no screen) and passes each on to the screens as the local broadcast
 * {@code SILENT_URI_BROADCAST_communication_<variant>_<endpoint>} with the URL as extra SILENT_URI
 * (see ValriVikFragment.intentFilterForSilentUri).
 */
public class CommunicationSilentUriReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri uri = intent.getData();
        final List<String> segments = uri.getPathSegments();
        final String variant = segments.size() > 1 ? segments.get(0) : null;
        final String endpoint = uri.getLastPathSegment();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("SILENT_URI_BROADCAST_communication_" + variant + "_" + endpoint).putExtra("SILENT_URI", uri));
    }
}
