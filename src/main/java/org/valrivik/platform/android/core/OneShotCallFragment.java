/*
 * Gives subclasses a launch cycle driven by the started flag: onResume calls launch only when
 * nothing is running and nothing has succeeded yet. Observers built on CallObserver reset the flag
 * on failure, so the next resume relaunches. The snackbar's retry relaunches at once.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;

import rx.subscriptions.CompositeSubscription;

/**
 * A popup that runs one call as soon as it is in the foreground (GenericDownloadFileFragment, the
 * survey's submit and upload), and runs it again when it comes back after a failure, e.g. from a
 * login. Unsubscribing, at the latest when the popup is destroyed, cancels the call.
 */
public abstract class OneShotCallFragment extends ValriVikFragment {
    protected final CompositeSubscription subscriptions = new CompositeSubscription();

    /** Whether the call runs or has succeeded; a failure sets it back to false. */
    protected boolean started = false;

    /** Starts the call, adding its subscriptions to {@link #subscriptions}. */
    protected abstract void start();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscriptions are handed over as a destroy task, so an unfinished call is dropped
        // with the fragment.
        addOnDestroyTask(subscriptions::clear);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!started) {
            // After a success started stays true, so coming back to the popup does not repeat a
            // finished call.
            launch();
        }
    }

    /** Ends the previous subscriptions and starts the call. */
    protected void launch() {
        subscriptions.clear();
        // Set before start() so that a failure reported synchronously inside start, which sets it
        // back to false, is not overwritten.
        started = true;
        start();
    }

    /** Observer of the call: a failure lets the call run again, and the snackbar's retry runs it now. */
    protected abstract class CallObserver<T> extends RequestObserver<T> {
        @Override
        public void onError(Throwable e) {
            // Reset before the inherited handling runs, so a login screen opened from there leads
            // to a relaunch when the popup resumes.
            started = false;
            super.onError(e);
        }

        @Override
        public void onErrorRetry() {
            launch();
        }
    }
}
