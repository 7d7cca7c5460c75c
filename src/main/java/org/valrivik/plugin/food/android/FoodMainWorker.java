/*
 * Binds one call type, GetRestaurantsCall, to a cache of observable calls when the worker is
 * created. Nothing else happens here.
 */
package org.valrivik.plugin.food.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.food.thrift.FoodRestaurantsReply;
import org.valrivik.plugin.food.thrift.FoodServiceClient;

/**
 * Binds the restaurant list call of the food screens (no request: the key is null).
 */
public class FoodMainWorker extends ValriVikWorker {

    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache keeps up to 30 entries keyed by request r. It builds a missing entry with a
        // factory that makes a fresh GetRestaurantsCall each time, and r is also handed to the
        // observable call.
        bindCall(FoodServiceClient.GetRestaurantsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
            new ObservableThriftCall<FoodRestaurantsReply>(getContext(),
                () -> new FoodServiceClient.GetRestaurantsCall(getDummyCallback()),
                getThriftRequestInfo(),
                a -> false,
                r)));
    }
}
