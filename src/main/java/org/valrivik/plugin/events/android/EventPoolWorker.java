/*
 * onCreate registers the factory behind methodCall for GetEventPoolCall. On each cache miss it
 * builds an ObservableThriftCall whose supplier creates a new client call from the request. The
 * call's predicate treats any status other than OK as an error reply.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventsServiceClient;
import org.valrivik.plugin.events.thrift.EventsStatusCode;

/**
 * Binds the pool call of an event pool screen, shared by its tab pages: one call per request
 * (pool, category, tags), from an in-memory cache of at most MEMORY_CACHE_MAX_SIZE entries.
 */
public class EventPoolWorker extends ValriVikWorker {

    /**
     * Bounds how many distinct requests keep a call in memory; for example, 31 different category
     * and tag combinations exceed it.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindCall(EventsServiceClient.GetEventPoolCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
            new ObservableThriftCall<EventPoolReply2>(getContext(),
                () -> new EventsServiceClient.GetEventPoolCall((EventPoolRequest2) r, getDummyCallback()),
                getThriftRequestInfo(),
                a -> (EventsStatusCode.OK != a.status),
                r)));
    }
}
