/*
 * Receives geofence broadcasts and reports each triggering geofence as type "geo", using the
 * geofence's request id as the region id.
 */
package org.valrivik.plugin.beacons.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.valrivik.platform.android.core.GlobalContext;

import timber.log.Timber;

/**
 * Target of the geofence PendingIntent of GlobalContext: reports each entered or left region to
 * the backend.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A missing or failed event is logged with its error code, or with null when there is no
        // event, and nothing is reported.
        if (event == null || event.hasError()) {
            Timber.w("Geofence event error %s", event == null ? null : event.getErrorCode());
            return;
        }
        int transition = event.getGeofenceTransition();
        // Only enter and exit are forwarded; any other transition, such as dwell, is dropped.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
        // One event can name several geofences; each is reported separately with the same
        // transition.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            BeaconsUtils.reportTransition(globalContext, "geo", geofence.getRequestId(), transition == Geofence.GEOFENCE_TRANSITION_ENTER);
        }
    }
}
