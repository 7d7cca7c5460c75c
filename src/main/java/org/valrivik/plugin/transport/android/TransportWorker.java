/*
 * Registers one binding, for GetTripsCall, when the worker is created; fragments then ask the
 * worker for calls by request.
 */
package org.valrivik.plugin.transport.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.transport.thrift.TransportServiceClient;
import org.valrivik.plugin.transport.thrift.TransportTripSearchRequest;
import org.valrivik.plugin.transport.thrift.TransportTripSearchResponse;

/**
 * Binds the Thrift calls of the plugin: the trips between two stations, one call per request.
 */
public class TransportWorker extends ValriVikWorker {

    /**
     * Size bound handed to GenericInMemoryCache for trip calls.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache's factory takes a request r and builds an ObservableThriftCall around a
        // supplier, so each run creates a fresh GetTripsCall from the same r; r is also passed as
        // the call's last argument.
        bindCall(TransportServiceClient.GetTripsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<TransportTripSearchResponse>(getContext(),
                        () -> new TransportServiceClient.GetTripsCall((TransportTripSearchRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));
    }
}
