/*
 * Wraps one process-wide FirebaseAnalytics handle behind a singleton: start must run before any
 * send or userProperty call, since those use the handle that start sets and would hit a null field
 * before it.
 */
package org.valrivik.platform.android.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends events, screen views and user properties to Firebase Analytics.
 */
public class FirebaseAnalyticsTracker {

    private static final FirebaseAnalyticsTracker INSTANCE = new FirebaseAnalyticsTracker();

    private FirebaseAnalytics firebaseAnalytics;

    private FirebaseAnalyticsTracker() {
    }

    public static FirebaseAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Called once at app start. */
    public void start(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs an event named after the action.
     *
     * @param screenName the screen it happened on, or null
     * @param action the event name
     * @param label the event's label, or null
     * @param extras more event parameters, or null
     */
    public void sendEvent(String screenName, String action, String label, Bundle extras) {
        Bundle params = new Bundle();
        // Null arguments are simply left out of the bundle rather than sent as empty parameters.
        if (screenName != null) {
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        }
        if (label != null) {
            params.putString("label", label);
        }
        if (extras != null) {
            // Added last, so an extra with the key of the screen name or label replaces that
            // value.
            params.putAll(extras);
        }
        // The action is used as the event name unchanged, so it must meet Firebase's event-name
        // rules.
        firebaseAnalytics.logEvent(action, params);
    }

    /** Logs a screen view. */
    public void sendScreen(Activity activity, String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // The screen class is the activity's simple class name, so a subclass reports its own
        // name.
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public void userProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
