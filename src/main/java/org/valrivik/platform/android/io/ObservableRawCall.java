/*
 * Fetches one raw plugin response over the shared HTTP client and turns it into a reply through a
 * ResponseReader, shared by the MemoryCachedCall base. The first subscribeToData starts run on an
 * io thread. run resets the progress, executes the call, and wraps the body so that every read
 * pushes a percent into downloadProgress; it then delivers the reply, or forgets the run and
 * reports the error. subscribeToWorkingProgressChange and getGlueFor turn that progress into a
 * ProgressBar state, and cancelOnUnsubscribe cancels whichever HTTP call was last started.
 */
package org.valrivik.platform.android.io;

import android.content.Context;
import android.widget.ProgressBar;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.TrackingProgressOption;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

/**
 * One raw request of a plugin (a file, a page), that screens subscribe to. The request goes through
 * the shared client to {@code <server base URL>/[<variant>/]raw-<pluginId>?<query of the request
 * URL>}, with silent re-authentication, and the reader turns the response into the reply.
 *
 * Like ObservableThriftCall, the call runs when the first observer subscribes, and its reply is
 * kept in memory for later observers; errors are not kept.
 */
public class ObservableRawCall<T> extends MemoryCachedCall<T> {

    /** Turns a successful response into the reply, on the call's thread. */
    public interface ResponseReader<T> {
        T read(Response response) throws IOException;
    }

    private final GlobalContext globalContext;
    private final String pluginId;
    private final String variant;
    private final Supplier<Request.Builder> requestSupplier;
    private final ResponseReader<T> responseReader;

    /** Percent of the response body read, or -1 while its length is unknown */
    private final BehaviorSubject<Integer> downloadProgress = BehaviorSubject.create(0);

    /**
     * volatile because run sets it on an io thread while the cancel action reads it from the
     * unsubscribing thread.
     */
    private volatile Call currentCall = null;

    /**
     * @param requestSupplier gives the request of each attempt; only the query of its URL is kept
     *                        (e.g. ValriVikHttpClient.DUMMY_URL with query parameters)
     */
    public ObservableRawCall(Context context, String pluginId, String variant, Supplier<Request.Builder> requestSupplier, ResponseReader<T> responseReader) {
        this.globalContext = (GlobalContext) context.getApplicationContext();
        this.pluginId = pluginId;
        this.variant = variant;
        this.requestSupplier = requestSupplier;
        this.responseReader = responseReader;
    }

    /** Delivers the reply, on the main thread. The observer invalidates the memory cache on error. */
    public Subscription subscribeToData(ValriVikFragment.RequestObserver<T> observer) {
        // The invalidate function is handed over before subscribing, so it is in place before any
        // reply or error can arrive.
        observer.setInvalidateCacheFunction(this::invalidateCache);
        return getData().subscribe(observer);
    }

    /** Tells the glue, on the main thread, how far the call is. */
    public Subscription subscribeToWorkingProgressChange(Action1<Integer> glue, TrackingProgressOption option) {
        // Every option, TRACKING_DOWNLOAD or any other, tracks the download.
        switch (option) {
            case TRACKING_DOWNLOAD:
            default:
                return downloadProgress.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(glue);
        }
    }

    /** Unsubscribing cancels the HTTP call in progress. */
    public Subscription cancelOnUnsubscribe() {
        return Subscriptions.create(() -> {
            Call call = currentCall;
            if (call != null) {
                call.cancel();
            }
        });
    }

    /** Progress glue: the bar shows the percent, or turns indeterminate while it is unknown. */
    public static Action1<Integer> getGlueFor(ProgressBar progressBar) {
        return percent -> {
            // A value of -1 from trackDownload means the body length is unknown; the bar then
            // spins instead of showing a value.
            if (percent < 0) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(percent);
            }
        };
    }

    @Override
    protected void run(Subscriber<? super ServerResponseWrapper<T, ?>> subscriber, Object observable) {
        // Resets the bar for a new run, since the subject keeps the last value, such as 100 from a
        // run before an invalidation.
        downloadProgress.onNext(0);
        // The consumer is placed in the request tag through RawRequestInfo and is also applied to
        // this call at once, so currentCall is set before execute and a cancel can reach the call.
        Consumer<Call> callPreprocessor = call -> currentCall = call;
        RawRequestInfo info = RawRequestInfo.of(pluginId, variant, callPreprocessor);
        Call call = ValriVikHttpClient.get(globalContext).newCall(requestSupplier.get().tag(info).build());
        callPreprocessor.accept(call);
        // try-with-resources closes the response when the reader returns, so the reader must be
        // done with the body by then.
        try (Response response = call.execute()) {
            // A non-2xx status becomes an IOException and so takes the same forget-and-report path
            // as a network failure.
            if (!response.isSuccessful()) {
                throw new IOException("Raw call to " + pluginId + " returned status code " + response.code());
            }
            T reply = responseReader.read(response.newBuilder().body(trackDownload(response.body())).build());
            // 100 is sent once reading is done, even when the length was unknown or the reader
            // left bytes unread.
            downloadProgress.onNext(100);
            // The server headers of raw calls are applied by the client and not kept
            subscriber.onNext(new ServerResponseWrapper<>(reply, new ServerHeaderCapturer()));
            subscriber.onCompleted();
        } catch (Throwable e) {
            // Forgetting before onError lets the next subscriber retry, while subscribers already
            // attached still get this error from the cached observable.
            forget(observable);
            subscriber.onError(e);
        }
    }

    /** The same body, whose reads update the download progress */
    private ResponseBody trackDownload(ResponseBody body) {
        long length = body.contentLength();
        // Starts at -1 when the length is unknown, so the glue shows an indeterminate bar.
        AtomicInteger percent = new AtomicInteger(length < 0 ? -1 : 0);
        downloadProgress.onNext(percent.get());
        ForwardingSource source = new ForwardingSource(body.source()) {
            private long read = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // Together these conditions skip end of stream (-1) and bodies of unknown or zero
                // length, so there is never a division by zero.
                if (n > 0 && length > 0) {
                    read += n;
                    // For example, a length of 2000 with 500 bytes read so far gives 100*500/2000
                    // = 25. Multiplying before dividing keeps whole percents, and the long product
                    // does not overflow on large bodies.
                    int now = (int) (100 * read / length);
                    // getAndSet sends a percent only when it changes, not on every read.
                    if (percent.getAndSet(now) != now) {
                        downloadProgress.onNext(now);
                    }
                }
                return n;
            }
        };
        // The new body keeps the original content type and length, so the reader sees the same
        // values as before the wrapping.
        return ResponseBody.create(Okio.buffer(source), body.contentType(), length);
    }
}
