/*
 * Runs one Thrift method call of a plugin over HTTP and shares its reply through the
 * MemoryCachedCall base. On the first subscription, run reads the optional disk cache and, in
 * EMIT_TWICE mode, emits it first. fetch then sends the call, retrying after a silent
 * authentication while the session is refused, and the reply is written to disk, delivered, or
 * replaced by an error built on the cached reply. executeThriftCall drives one send: CallClient
 * serialises the MethodCall through a BinaryProtocol over HttpTransport, which buffers the written
 * bytes and posts them on flush. The setters are read when run starts.
 */
package org.valrivik.platform.android.io;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;
import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.service.ClientBase;
import com.microsoft.thrifty.service.MethodCall;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.Okio;

import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.cache.CacheRefreshError;
import org.valrivik.platform.android.cache.FromCacheBecauseError;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.BiometricAuthError;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.errors.SecondFactorNeededError;
import org.valrivik.platform.android.utils.HashingUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * One Thrift call of a plugin, for one request, that screens subscribe to.
 *
 * The call runs when the first observer subscribes, and its reply is kept in memory: later
 * observers get the same reply (the same ServerResponseWrapper) without a new request, until
 * invalidateCache. Errors and error replies are not kept. A 401, or a reply that the auth error
 * check recognises, leads to a silent authentication and a new attempt.
 *
 * With a cache mode, replies are also kept on disk, in one file per call and request.
 */
public class ObservableThriftCall<T> extends MemoryCachedCall<T> {
    private static final MediaType THRIFT_MEDIA_TYPE = MediaType.get("application/x-thrift");

    /** At most 10 sends, each one after the first preceded by a silent authentication */
    private static final int MAX_ATTEMPTS = 10;

    private final GlobalContext globalContext;
    private final Supplier<MethodCall<T>> methodCallSupplier;
    private final ThriftRequestInfo thriftRequestInfo;
    private final Function<T, Boolean> isErrorReply;
    private final Object request;

    /**
     * null means no disk cache: run then neither reads nor writes a file.
     */
    private ThriftyCacheUsageMode cacheMode = null;
    private Adapter<T, ?> cacheAdapter = null;
    private boolean cacheOnErrorReply = false;
    /**
     * With the defaults, every reply is kept, every file is accepted and no reply counts as an
     * auth error, so only an AuthenticationError from the call triggers a silent authentication.
     */
    private Function<T, Boolean> keepInCacheCondition = reply -> true;
    private Function<File, Boolean> useCachedObjectCondition = file -> true;
    private Function<T, Boolean> checkAuthError = reply -> false;

    /**
     * Runs can overlap when the cache is invalidated during one, so a count rather than a flag
     * decides working: it is true while the count is above zero.
     */
    private final AtomicInteger runningCount = new AtomicInteger();
    /**
     * Starts false and replays its last value, so a glue subscribed later gets the current state
     * at once.
     */
    private final BehaviorSubject<Boolean> working = BehaviorSubject.create(false);

    /** The HTTP call being executed, to cancel it */
    private volatile Call currentCall = null;

    /**
     * @param methodCallSupplier gives a new MethodCall for each attempt
     * @param isErrorReply tells the error replies: they are not kept in memory, and stand for a
     *                     failure when there is a cached reply to fall back on
     * @param request the request of the call, which names its on-disk cache
     */
    public ObservableThriftCall(Context context, Supplier<MethodCall<T>> methodCallSupplier, ThriftRequestInfo thriftRequestInfo, Function<T, Boolean> isErrorReply, Object request) {
        this.globalContext = (GlobalContext) context.getApplicationContext();
        this.methodCallSupplier = methodCallSupplier;
        this.thriftRequestInfo = thriftRequestInfo;
        this.isErrorReply = isErrorReply;
        this.request = request;
    }

    /**
     * Keeps the replies on disk, written with the adapter.
     *
     * @param cacheOnErrorReply when the server gives an error reply and a cached one exists, the
     *                          observers get FromCacheBecauseError with the cached one instead
     */
    public void setCacheMode(ThriftyCacheUsageMode cacheMode, Adapter<T, ?> adapter, boolean cacheOnErrorReply) {
        this.cacheMode = cacheMode;
        this.cacheAdapter = adapter;
        this.cacheOnErrorReply = cacheOnErrorReply;
    }

    /** Which replies are written to the disk cache (all by default) */
    public void setKeepInCacheCondition(Function<T, Boolean> keepInCacheCondition) {
        this.keepInCacheCondition = keepInCacheCondition;
    }

    /** Whether a cache file may be used, e.g. from its age (always by default) */
    public void setUseCachedObjectCondition(Function<File, Boolean> useCachedObjectCondition) {
        this.useCachedObjectCondition = useCachedObjectCondition;
    }

    /** Replies that mean the session is missing, to be handled as a 401 */
    public void setCheckAuthError(Function<T, Boolean> checkAuthError) {
        this.checkAuthError = checkAuthError;
    }

    /** Makes the wrapper the reply kept in memory, so the next subscriber gets that same object. */
    public synchronized void setCache(ServerResponseWrapper<T, ?> wrapper) {
        // Observable.just emits at once on the subscribing thread, without the io and main-thread
        // scheduling of getData.
        setData(Observable.just(wrapper));
    }

    /**
     * Delivers the replies, on the main thread. A RequestObserver gets the function that invalidates
     * the memory cache, which it runs on error.
     */
    public Subscription subscribeToData(Observer<ServerResponseWrapper<T, ?>> observer) {
        // Only a RequestObserver takes the invalidate function; other observers are subscribed as
        // they are.
        if (observer instanceof ValriVikFragment.RequestObserver) {
            ((ValriVikFragment.RequestObserver<?>) observer).setInvalidateCacheFunction(this::invalidateCache);
        }
        return getData().subscribe(observer);
    }

    /** Tells the glue, on the main thread, whether the call is running. */
    public Subscription subscribeToWorkingStateChange(Action1<Boolean> glue) {
        // distinctUntilChanged drops repeats, such as the second true when a run starts while
        // another is running.
        return working.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(glue);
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

    /**
     * Working state glue: a SwipeRefreshLayout shows its refresh spinner, any other view (a
     * ProgressBar) is shown, while the call runs.
     */
    public static Action1<Boolean> getGlueFor(View view) {
        return isWorking -> {
            if (view instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) view).setRefreshing(isWorking);
            } else {
                view.setVisibility(isWorking ? View.VISIBLE : View.GONE);
            }
        };
    }

    @Override
    protected void run(Subscriber<? super ServerResponseWrapper<T, ?>> subscriber, Object observable) {
        // getCacheFile builds its key from a fresh MethodCall, so the supplier is called once more
        // than there are sends.
        File cacheFile = cacheMode == null ? null : getCacheFile();
        T cached = cacheFile == null ? null : readCache(cacheFile);
        // In EMIT_TWICE the cached reply goes out with empty headers before the network result; in
        // the other modes it is used only as a fallback when the fetch fails.
        if (cached != null && cacheMode == ThriftyCacheUsageMode.EMIT_TWICE) {
            subscriber.onNext(new ServerResponseWrapper<>(cached, new ServerHeaderCapturer()));
        }

        // incrementAndGet is at least 1 here, so this always sends true.
        working.onNext(runningCount.incrementAndGet() > 0);
        try {
            ServerResponseWrapper<T, ?> fresh = fetch();
            T reply = fresh.getWrappedResponse();
            // An error reply is still delivered below, but it is forgotten so the next subscriber
            // asks again, and it is never written to disk.
            if (isErrorReply.apply(reply)) {
                forget(observable);
                if (cached != null && cacheOnErrorReply) {
                    subscriber.onError(new FromCacheBecauseError(cached));
                    // return leaves without onNext, and the finally block still lowers the running
                    // count.
                    return;
                }
            } else if (cacheFile != null && keepInCacheCondition.apply(reply)) {
                writeCache(cacheFile, reply);
            }
            // Observers get the fresh wrapper with its headers; in EMIT_TWICE mode with a cached
            // reply, this is the second value.
            subscriber.onNext(fresh);
            subscriber.onCompleted();
        } catch (Throwable e) {
            forget(observable);
            // Authentication and server messages are for the user, even when a cached reply exists
            boolean forUser = e instanceof AuthenticationError || e instanceof SecondFactorNeededError
                    || e instanceof BiometricAuthError || e instanceof LegitimateError;
            // For example, a timeout with a cached reply becomes a CacheRefreshError carrying that
            // reply, while a LegitimateError is delivered as it is.
            subscriber.onError(cached != null && !forUser ? new CacheRefreshError(cached, e) : e);
        } finally {
            // In finally, so working falls back also after an error or the early return.
            working.onNext(runningCount.decrementAndGet() > 0);
        }
    }

    /** Runs the call, with a silent authentication before each new attempt. */
    private ServerResponseWrapper<T, ?> fetch() throws IOException {
        // Holds the capturer of the last attempt, which the silent authentication reads and which
        // the returned wrapper carries.
        ServerHeaderCapturer headers = null;
        T reply = null;
        boolean authNeeded = false;
        int attempts = 0;
        // For example, attempt 1 gets an AuthenticationError; the loop then runs a silent
        // authentication with attempt 1's headers and sends again, and if attempt 2 succeeds its
        // reply and headers are returned. After the tenth refused attempt the loop ends with
        // authNeeded still true.
        do {
            if (authNeeded) {
                // The headers of the refused response tell the scope to renew
                globalContext.performSilentAuth(thriftRequestInfo.variant(), this::setCurrentCall, headers);
            }
            attempts++;
            // A new capturer per attempt keeps the headers of a refused response apart from those
            // of the retry.
            ServerHeaderCapturer capturer = new ServerHeaderCapturer();
            headers = capturer;
            // Wraps the caller's info only to supply this attempt's capturer; the plugin id and
            // variant are read through on each call.
            ThriftRequestInfo info = new ThriftRequestInfo() {
                @Override
                public String variant() {
                    return thriftRequestInfo.variant();
                }

                @Override
                public String pluginId() {
                    return thriftRequestInfo.pluginId();
                }

                @Override
                public ServerHeaderCapturer serverHeaderCapturer() {
                    return capturer;
                }
            };
            try {
                // The supplier gives a new MethodCall for each send.
                reply = executeThriftCall(globalContext, methodCallSupplier.get(), info, this::setCurrentCall);
                // A reply can also count as a refusal; it is then dropped by the next attempt, or
                // by the throw below after the last attempt.
                authNeeded = checkAuthError.apply(reply);
            } catch (AuthenticationError e) {
                authNeeded = true;
            }
        } while (authNeeded && attempts < MAX_ATTEMPTS);
        if (authNeeded) {
            // A refused reply is never delivered; callers see a plain AuthenticationError.
            throw new AuthenticationError();
        }
        return new ServerResponseWrapper<>(reply, headers);
    }

    private void setCurrentCall(Call call) {
        currentCall = call;
    }

    private File getCacheFile() {
        // The request's string form is part of the key, so two requests share a file only when
        // plugin id, variant, call class and toString all match.
        String key = thriftRequestInfo.pluginId() + "/" + thriftRequestInfo.variant() + "/"
                + methodCallSupplier.get().getClass().getName() + "/" + request;
        return new File(globalContext.getCacheDir(), "thrifty-cache/" + HashingUtils.sha1(key));
    }

    /** The cached reply, or null if there is none or it may not be used */
    private T readCache(File file) {
        // A file that the condition rejects stays on disk but is ignored by this run.
        if (!file.exists() || !useCachedObjectCondition.apply(file)) {
            return null;
        }
        try {
            Buffer buffer = new Buffer();
            buffer.writeAll(Okio.source(file));
            return cacheAdapter.read(new BinaryProtocol(new BufferTransport(buffer)));
        } catch (Exception e) {
            // Any failure to read or decode deletes the file, so later runs stop trying it.
            Timber.w(e, "Unreadable cache file, removing it");
            file.delete();
            return null;
        }
    }

    private void writeCache(File file, T reply) {
        try {
            Buffer buffer = new Buffer();
            // Serialising into memory first means an adapter failure leaves the old file as it
            // was.
            cacheAdapter.write(new BinaryProtocol(new BufferTransport(buffer)), reply);
            // Creates the thrifty-cache directory on the first write.
            file.getParentFile().mkdirs();
            try (okio.BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(buffer);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the reply is still delivered.
            Timber.w(e, "Could not write the cache file");
        }
    }

    /**
     * Runs a Thrift call on this thread: the message goes in one HTTP POST through the shared
     * client, tagged with the request info, and the response body is the reply message.
     *
     * @param callPreprocessor gets the HTTP call before it is executed
     * @throws AuthenticationError if the server answers 401
     */
    public static <T> T executeThriftCall(GlobalContext globalContext, MethodCall<T> methodCall, ThriftRequestInfo thriftRequestInfo, Consumer<Call> callPreprocessor) throws IOException {
        // A new transport, protocol and client are made for every call, and the client is closed
        // when the call ends.
        try (CallClient client = new CallClient(new BinaryProtocol(new HttpTransport(globalContext, thriftRequestInfo, callPreprocessor)))) {
            return client.run(methodCall);
        }
    }

    /** Runs one MethodCall through ClientBase, which writes the message and reads the reply. */
    private static class CallClient extends ClientBase {
        CallClient(Protocol protocol) {
            super(protocol);
        }

        @SuppressWarnings("unchecked")
        <T> T run(MethodCall<T> methodCall) throws IOException {
            try {
                return (T) execute(methodCall);
            } catch (IOException | RuntimeException e) {
                // IOException and runtime exceptions such as AuthenticationError and
                // LegitimateError pass through unchanged, which lets fetch and run recognise them;
                // only other checked exceptions are wrapped.
                throw e;
            } catch (Exception e) {
                // Exceptions declared by the Thrift method
                throw new IOException(e);
            }
        }
    }

    /**
     * Buffers what the protocol writes; flush posts it and makes the response body what the
     * protocol reads.
     */
    private static class HttpTransport extends Transport {
        private final GlobalContext globalContext;
        private final ThriftRequestInfo thriftRequestInfo;
        private final Consumer<Call> callPreprocessor;
        /**
         * out gathers the request message, and in holds the response body for reading.
         */
        private final Buffer out = new Buffer();
        private final Buffer in = new Buffer();

        HttpTransport(GlobalContext globalContext, ThriftRequestInfo thriftRequestInfo, Consumer<Call> callPreprocessor) {
            this.globalContext = globalContext;
            this.thriftRequestInfo = thriftRequestInfo;
            this.callPreprocessor = callPreprocessor;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // Reads only from the body held since the last flush; nothing is read from the network
            // here.
            return in.read(buffer, offset, count);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
        }

        @Override
        public void flush() throws IOException {
            // readByteArray drains out, so each flush posts exactly the bytes written since the
            // previous one.
            Request request = new Request.Builder()
                    .url(ValriVikHttpClient.DUMMY_URL)
                    .tag(thriftRequestInfo)
                    .post(RequestBody.create(out.readByteArray(), THRIFT_MEDIA_TYPE))
                    .build();
            Call call = ValriVikHttpClient.get(globalContext).newCall(request);
            // ObservableThriftCall passes setCurrentCall here, so the call can be cancelled while
            // execute is running.
            if (callPreprocessor != null) {
                callPreprocessor.accept(call);
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Thrift call to " + thriftRequestInfo.pluginId() + " returned status code " + response.code());
                }
                // The whole body is copied into memory before the response is closed, replacing
                // anything left from an earlier flush.
                in.clear();
                in.writeAll(response.body().source());
            }
        }

        @Override
        public void close() {
            // Clearing both buffers drops any unsent request bytes and unread reply bytes.
            out.clear();
            in.clear();
        }
    }
}
