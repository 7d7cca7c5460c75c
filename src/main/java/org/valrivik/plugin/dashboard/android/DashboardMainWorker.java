/*
 * Registers one call factory for each dashboard Thrift call type when the worker is created. Each
 * factory sits behind an in-memory cache sized by MEMORY_CACHE_MAX_SIZE (30) and builds an
 * ObservableThriftCall from the request r it receives. Screens then get these calls through
 * methodCall with a call class and a request, as DashboardOsWidgetConfigureFragment does for the
 * config. The config and widget-data calls also get a disk cache of at most 30 days; the two
 * plugin URL calls get no cache mode.
 */
package org.valrivik.plugin.dashboard.android;

import android.os.Bundle;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetResponse;

/**
 * Binds the dashboard's Thrift calls. The config and the widget data are also kept on disk
 * (EMIT_TWICE: the saved reply shows at once, then the fresh one), so the home screen has content
 * while offline; the plugin URLs are always asked afresh.
 */
public class DashboardMainWorker extends ValriVikWorker {

    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    /** 30 days, in ms */
    private static final long DISK_CACHE_MAX_VALIDITY = 1000L * 60L * 60L * 24L * 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config call takes no request: r is passed to ObservableThriftCall but not to
        // GetConfigCall, and callers pass null for it.
        bindCall(DashboardServiceClient.GetConfigCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
            ObservableThriftCall<DashboardConfigResponse> call = new ObservableThriftCall<>(getContext(),
                    () -> new DashboardServiceClient.GetConfigCall(getDummyCallback()),
                    getThriftRequestInfo(),
                    reply -> false,
                    r);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, DashboardConfigResponse.ADAPTER, false);
            // A saved reply counts only while its file is younger than 30 days: one written 31
            // days ago is 2,678,400,000 ms old, above the limit, so it is not used.
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            return call;
        }));

        bindCall(DashboardServiceClient.GetWidgetDataCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
            ObservableThriftCall<DashboardWidgetResponse> call = new ObservableThriftCall<>(getContext(),
                    () -> new DashboardServiceClient.GetWidgetDataCall((DashboardWidgetRequest) r, getDummyCallback()),
                    getThriftRequestInfo(),
                    reply -> false,
                    r);
            call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, DashboardWidgetResponse.ADAPTER, false);
            call.setUseCachedObjectCondition(file -> System.currentTimeMillis() - file.lastModified() < DISK_CACHE_MAX_VALIDITY);
            return call;
        }));

        // No setCacheMode here, so plugin URLs are never read from disk.
        bindCall(DashboardServiceClient.GetPluginUrlCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<DashboardPluginUrlResponse>(getContext(),
                        () -> new DashboardServiceClient.GetPluginUrlCall((DashboardPluginUrlRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        reply -> false,
                        r)));

        // GetPluginUrlExtendedCall gets a binding and a cache of its own, apart from
        // GetPluginUrlCall's, though both take the same request type.
        bindCall(GetPluginUrlExtendedCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<DashboardPluginUrlResponse>(getContext(),
                        () -> new GetPluginUrlExtendedCall((DashboardPluginUrlRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        reply -> false,
                        r)));
    }
}
