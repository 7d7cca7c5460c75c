/*
 * Keeps, in a retained headless fragment, one cache of call objects per call class. A subclass
 * registers each cache with bindCall in onCreate, and screens then fetch a call with methodCall by
 * class and request, getting the same object for equal requests as long as this fragment lives.
 * getThriftRequestInfo reads the plugin id and variant from the fragment arguments on each call,
 * for the subclass to give to its calls.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.microsoft.thrifty.service.ServiceMethodCallback;

import java.util.HashMap;
import java.util.Map;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.io.ThriftRequestInfo;

/**
 * Headless fragment that holds the calls of a plugin (ObservableThriftCall, ObservableRawCall),
 * one per call class and request, so that screens find a running or finished call again. It is
 * retained across configuration changes. Subclasses bind their calls in onCreate.
 *
 * Its arguments ARG_PLUGIN_KEY and ARG_VARIANT_KEY are set by ValriVikFragment.createOrGetWorker.
 */
public abstract class ValriVikWorker extends Fragment {
    /**
     * Keyed by call class; binding the same class twice replaces the earlier cache.
     */
    private final Map<Class<?>, GenericInMemoryCache<Object, ?>> boundCalls = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance through configuration changes keeps boundCalls, and with it the
        // running calls, instead of rebuilding them.
        setRetainInstance(true);
    }

    /**
     * Callback for MethodCall constructors: the calls are run by ObservableThriftCall, which reads
     * the reply itself, so the callback is never used.
     */
    public static <T> ServiceMethodCallback<T> getDummyCallback() {
        return new ServiceMethodCallback<T>() {
            @Override
            public void onSuccess(T result) {
            }

            @Override
            public void onError(Throwable error) {
            }
        };
    }

    /** The calls of this class come from the cache, keyed by request. */
    protected void bindCall(Class<?> callClass, GenericInMemoryCache<Object, ?> calls) {
        boundCalls.put(callClass, calls);
    }

    /**
     * The call bound to the call class for this request (which may be null), an
     * ObservableThriftCall or ObservableRawCall. Equal requests give the same call object.
     */
    @SuppressWarnings("unchecked")
    public <T> T methodCall(Class<?> callClass, Object request) {
        // An unbound class fails at once with IllegalArgumentException. The result is cast to T
        // unchecked, so a wrong T fails with ClassCastException only where the caller uses the
        // result.
        GenericInMemoryCache<Object, ?> calls = boundCalls.get(callClass);
        if (calls == null) {
            throw new IllegalArgumentException("No call bound for " + callClass.getName() + " in " + getClass().getName());
        }
        return (T) calls.get(request);
    }

    /** Plugin id and variant of this worker, for its calls */
    protected ThriftRequestInfo getThriftRequestInfo() {
        // Both values are read once here and captured by the returned object.
        String pluginId = getArguments().getString("ARG_PLUGIN_KEY");
        String variant = getArguments().getString("ARG_VARIANT_KEY");
        return new ThriftRequestInfo() {
            @Override
            public String variant() {
                return variant;
            }

            @Override
            public String pluginId() {
                return pluginId;
            }
        };
    }
}
