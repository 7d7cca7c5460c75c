/*
 * Registers a factory for each Camipro service call; each factory builds an ObservableThriftCall
 * from a request and sits behind a GenericInMemoryCache sized with MEMORY_CACHE_MAX_SIZE. All six
 * calls share the same AUTHENTICATION_ERROR check. Only the account and card lookups also set a
 * cache mode: they write only OK replies and reuse a cached file younger than 30 days. Block,
 * unblock, recharge and transfer are built without a cache mode, and the transfer call also
 * differs in which statuses its status predicate flags.
 */
package org.valrivik.plugin.camipro.android;

import android.os.Bundle;

import java.util.Arrays;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;

public class CamiproWorker extends ValriVikWorker {

    /**
     * Size passed to every in-memory call cache in this worker.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    /**
     * 30 days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000. The 1000L makes the
     * product a long; in int arithmetic it would exceed 2,147,483,647 and overflow.
     */
    private static final long DISK_CACHE_MAX_VALIDITY = 1000L * 60L * 60L * 24L * 30; // 1 month

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The call supplier casts the generic request r to CamiproAccountRequest, so a request of
        // another type bound to this call fails with ClassCastException when the supplier runs.
        bindCall(CamiproServiceClient.GetCamiproAccountCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
            // The status predicate passed third is true for any status other than OK.
            ObservableThriftCall<CamiproAccountReply> call = new ObservableThriftCall<>(getContext(),
                () -> new CamiproServiceClient.GetCamiproAccountCall((CamiproAccountRequest) r, getDummyCallback()),
                getThriftRequestInfo(),
                a -> (CamiproStatus.OK != a.status),
                r);
            // EMIT_TWICE mode serializes replies with CamiproAccountReply.ADAPTER. The next two
            // conditions limit what is written (OK status only) and what is read back (files
            // younger than DISK_CACHE_MAX_VALIDITY).
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CamiproAccountReply.ADAPTER, true);
            call.setKeepInCacheCondition(x -> CamiproStatus.OK == x.status);
            // Age check on the cache file: a file modified 31 days ago gives 2,678,400,000 ms,
            // which is above the limit, so the file is not used.
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            // Sends a login request when no session id is available
            call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));

        bindCall(CamiproServiceClient.GetCamiproCardsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
            // The cards request takes no parameters, so r is passed only to the
            // ObservableThriftCall and not to the generated call.
            ObservableThriftCall<CamiproCardReply> call = new ObservableThriftCall<>(getContext(),
                () -> new CamiproServiceClient.GetCamiproCardsCall(getDummyCallback()),
                getThriftRequestInfo(),
                a -> (CamiproStatus.OK != a.status),
                r);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, CamiproCardReply.ADAPTER, true);
            call.setKeepInCacheCondition(x -> CamiproStatus.OK == x.status);
            // Caches for a month
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            // Sends a login request when no session id is available
            call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
            return call;
        }));

        // Block and unblock share request and reply types and differ only in the generated call
        // class; neither sets a cache mode.
        bindCall(CamiproServiceClient.BlockCamiproCardCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
                ObservableThriftCall<CamiproBlockReply> call = new ObservableThriftCall<>(getContext(),
                        () -> new CamiproServiceClient.BlockCamiproCardCall((CamiproBlockRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> (CamiproStatus.OK != a.status),
                        r);
                // Sends a login request when no session id is available
                call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
                return call;
        }));

        bindCall(CamiproServiceClient.UnblockCamiproCardCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
                ObservableThriftCall<CamiproBlockReply> call = new ObservableThriftCall<>(getContext(),
                        () -> new CamiproServiceClient.UnblockCamiproCardCall((CamiproBlockRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> (CamiproStatus.OK != a.status),
                        r);
                // Sends a login request when no session id is available
                call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
                return call;
        }));
        // Recharge likewise has no cache mode, only the shared auth-error check.
        bindCall(CamiproServiceClient.RechargeCamiproAccountCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
                ObservableThriftCall<CamiproRechargeReply> call = new ObservableThriftCall<>(getContext(),
                        () -> new CamiproServiceClient.RechargeCamiproAccountCall((CamiproRechargeRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> (CamiproStatus.OK != a.status),
                        (r));
                // Sends a login request when no session id is available
                call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
                return call;
        }));
        bindCall(CamiproServiceClient.TransferCamiproCreditsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
                // Unlike the other five calls, the status predicate here is false for both OK and
                // NETWORK_ERROR, so this predicate treats NETWORK_ERROR the same as OK.
                ObservableThriftCall<CamiproTransferReply> call = new ObservableThriftCall<>(getContext(),
                        () -> new CamiproServiceClient.TransferCamiproCreditsCall((CamiproTransferRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> (!Arrays.asList(new CamiproStatus[]{CamiproStatus.OK, CamiproStatus.NETWORK_ERROR}).contains(a.status)),
                        r);
                // Sends a login request when no session id is available
                call.setCheckAuthError(rep -> rep.status == CamiproStatus.AUTHENTICATION_ERROR);
                return call;
        }));
    }
}
