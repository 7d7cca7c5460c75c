/*
 * Binds the sign-in service's session-for-scope call to a worker so screens can run it through
 * performGenericCall. Each request is mapped, through an in-memory cache of five entries, to an
 * observable Thrift call that builds a fresh service call whenever it runs.
 */
package org.valrivik.plugin.authentication.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.authentication.thrift.AuthStatusCode;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;
import org.valrivik.plugin.authentication.thrift.AuthenticationServiceClient.GetSessionForScopeCall;

/** A worker that binds the sign-in service's call, as the plugins' workers bind theirs. */
public class SessionWorker extends ValriVikWorker {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base worker is created first so the context and request info used below are
        // available.
        super.onCreate(savedInstanceState);
        // A new GetSessionForScopeCall is built on each run from the cached request; the reply
        // test passed in holds for every status except OK.
        bindCall(GetSessionForScopeCall.class, new GenericInMemoryCache<>(5, r -> new ObservableThriftCall<AuthenticationScopeResponse>(getContext(),
                () -> new GetSessionForScopeCall((AuthenticationScopeRequest) r, getDummyCallback()),
                getThriftRequestInfo(), reply -> reply.statusCode != AuthStatusCode.OK, r)));
    }
}
