/*
 * Receives activity-transition broadcasts and reports each event as type "activity", using the
 * activity's integer type as the id and enter or exit as the transition.
 */
package org.valrivik.plugin.beacons.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import org.valrivik.platform.android.core.GlobalContext;

/**
 * Target of the activity-transition PendingIntent of GlobalContext: reports each started or
 * stopped activity (its DetectedActivity type) to the backend.
 */
public class DetectedActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a transition result are ignored.
        if (!ActivityTransitionResult.hasResult(intent)) {
            return;
        }
        // Requires the application object to be a GlobalContext; any other application class makes
        // this cast throw.
        GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
        for (ActivityTransitionEvent event : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
            // The integer type is sent as its decimal string. Every transition type other than
            // ENTER is reported as an exit.
            BeaconsUtils.reportTransition(globalContext, "activity", String.valueOf(event.getActivityType()),
                    event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER);
        }
    }
}
