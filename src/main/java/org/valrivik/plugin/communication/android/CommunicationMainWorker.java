/*
 * Registers, at creation, how each communication call is built. The folder call and the search
 * call each get a GenericInMemoryCache whose factory turns a request into an ObservableThriftCall.
 * The factory casts its request argument, so a caller must pass a CommMessagesRequest for
 * GetCommMessagesCall and a CommSearchRequest for SearchCommMessagesCall.
 */
package org.valrivik.plugin.communication.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;

/**
 * Binds the calls of the plugin: the messages of a folder and the search, one call per request,
 * kept in memory only. The messages belong to the signed-in user, so the server answers 401
 * without a session, which leads to a silent authentication or the login.
 */
public class CommunicationMainWorker extends ValriVikWorker {

    /**
     * Shared size limit of both caches.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The call object comes from a supplier, so a new GetCommMessagesCall is made each time
        // the observable invokes it. The request r is also handed to the ObservableThriftCall.
        bindCall(CommunicationServiceClient.GetCommMessagesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<CommEntriesReply>(getContext(),
                        () -> new CommunicationServiceClient.GetCommMessagesCall((CommMessagesRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        // Same shape as the folder binding; only the call class and the request cast differ.
        bindCall(CommunicationServiceClient.SearchCommMessagesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<CommEntriesReply>(getContext(),
                        () -> new CommunicationServiceClient.SearchCommMessagesCall((CommSearchRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));
    }
}
