/*
 * Resolves the worker and the call class from the argument strings in onCreate. The call starts in
 * onResume and is dropped in onPause, so each return to the foreground starts a fresh call; this
 * is how it runs again after a login screen. Every outcome, reply or error, goes through
 * finishWith with RESULT_OK, so callers tell them apart by which extra is non-null.
 */
package org.valrivik.platform.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.CastUtils;

import rx.subscriptions.CompositeSubscription;

/**
 * Headless popup that runs one call of a worker (ValriVikActivity.performGenericCall) while it shows
 * a progress indicator, then finishes with RESULT_OK and the reply (RESPONSE_OBJECT) or the error
 * (RESPONSE_EXCEPTION). Authentication errors open the login screens, and the call runs again once
 * the popup is resumed. Back cancels (RESULT_CANCELED), unless the argument PREVENT_CANCEL is set.
 *
 * Arguments: REQUEST_OBJECT (Parcelable), WORKER_CLASS and CALL_CLASS (class names).
 */
public class GenericCallFragment extends ValriVikFragment {
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private ValriVikWorker worker;
    private Class<?> callClass;
    private Parcelable request;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Passed to the worker unchanged on every attempt, so the same request is sent after a
        // login as before it.
        request = CastUtils.getParcelable(args, "REQUEST_OBJECT", Parcelable.class);
        try {
            // Both names must resolve; an unknown class makes creation throw, since the popup
            // cannot do anything without them.
            callClass = Class.forName(args.getString("CALL_CLASS"));
            worker = createOrGetWorker(this, (Class<? extends ValriVikWorker>) Class.forName(args.getString("WORKER_CLASS")));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Missing means false, so cancelling is allowed unless the caller sets the flag
        // explicitly.
        if (args.getBoolean("PREVENT_CANCEL")) {
            safeCallOnParent(ValriVikActivity.class, activity -> {
                activity.setFinishOnTouchOutside(false);
                // The interceptor returns true for every back press, and finishing on an outside
                // touch is off as well, so only finishWith ends the popup.
                activity.setBackButtonInterceptor(() -> true);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_progress, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops any subscription left from an earlier resume before subscribing, so at most one
        // call is observed.
        subscriptions.clear();
        ObservableThriftCall<Parcelable> call = worker.methodCall(callClass, request);
        subscriptions.add(call.subscribeToData(new RequestObserver<Parcelable>() {
            @Override
            public void onEmit(Parcelable response) {
                finishWith(response, null);
            }

            @Override
            public void onLegitimateError(LegitimateError legitimateError) {
                finishWith(null, legitimateError);
            }

            @Override
            public void onGenericError(Throwable e) {
                finishWith(null, e);
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing here means a call that ends while the popup is in the background is
        // ignored; the next onResume starts a new one.
        subscriptions.clear();
    }

    private void finishWith(Parcelable response, Throwable exception) {
        Intent result = new Intent();
        // Both extras are always written, one of them null, so a reader checks RESPONSE_EXCEPTION
        // first to know whether the call failed.
        result.putExtra("RESPONSE_OBJECT", response);
        result.putExtra("RESPONSE_EXCEPTION", exception);
        sendResultAndFinish(Activity.RESULT_OK, result);
    }
}
