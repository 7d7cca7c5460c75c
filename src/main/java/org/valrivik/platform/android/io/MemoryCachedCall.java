/*
 * Holds at most one shared Observable per call. getData builds it on first use, and cache() makes
 * the first subscription start run once while all subscribers share its replies. invalidateCache
 * and forget drop it so that the next getData starts a fresh run. All access goes through this
 * object's lock.
 */
package org.valrivik.platform.android.io;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The memory cache of ObservableThriftCall and ObservableRawCall: the call runs on the io scheduler
 * when the first observer subscribes, and its replies are replayed, on the main thread, to every
 * later subscriber until the cache is invalidated or the run forgets itself (on an error).
 */
abstract class MemoryCachedCall<T> {
    /** The running or finished call, replayed to every subscriber */
    private Observable<ServerResponseWrapper<T, ?>> data = null;

    /** Runs the call for the subscriber; {@code observable} is this run's own, to forget it on error. */
    protected abstract void run(Subscriber<? super ServerResponseWrapper<T, ?>> subscriber, Object observable);

    /** Forgets the reply kept in memory, so the next subscriber runs the call again. */
    public synchronized void invalidateCache() {
        data = null;
    }

    protected synchronized void setData(Observable<ServerResponseWrapper<T, ?>> data) {
        this.data = data;
    }

    protected synchronized Observable<ServerResponseWrapper<T, ?>> getData() {
        if (data == null) {
            // The observable needs a reference to itself in order to forget itself, but the lambda
            // is written before it exists. The array is filled right after, and run only starts on
            // subscription, by which time self[0] is set.
            Object[] self = new Object[1];
            Observable<ServerResponseWrapper<T, ?>> observable = Observable.<ServerResponseWrapper<T, ?>>create(subscriber -> run(subscriber, self[0]))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache();
            self[0] = observable;
            data = observable;
        }
        return data;
    }

    /** Forgets the memory cache if it is still the given one. */
    protected synchronized void forget(Object observable) {
        // Comparing identity means an old run's error never drops a newer observable that was put
        // in place by invalidateCache and getData, or by setData.
        if (data == observable) {
            data = null;
        }
    }
}
